/*
 * Runs app startup in a fixed order and times each phase with PerformanceMonitor. super.onCreate()
 * goes first so Hilt can inject hiltConfig. Then the Hilt config is set up, the androidx.startup
 * components are checked, direct connection is forced, and warmups begin. Log statistics and the
 * startup report run on their own threads. The stale-on-error URL rules and the StaleFallback
 * listener are installed only on the report thread, after its one-second sleep. Memory callbacks
 * clear image caches according to the trim level, and onTerminate releases the framework managers.
 */
package com.evdanex.roadtravel.application

import com.evdanex.roadtravel.basiclibrary.di.HiltConfig
import com.evdanex.roadtravel.basiclibrary.di.HiltDiagnostics
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.logger.LogUtils
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheWarmupManager
import com.evdanex.roadtravel.basiclibrary.network.cache.StaleFallbackNotifier
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.utils.BackgroundWarmupManager
import com.evdanex.roadtravel.utils.PerformanceMonitor
import com.evdanex.roadtravel.utils.StartupPerformanceReport

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject

import kotlinx.coroutines.runBlocking

/**
 * RoadTravel应用主类
 * 
 * 直接继承Hilt_RoadTravelApplication，获得Hilt支持
 * 整合网络框架和日志框架，提供统一的应用级服务管理
 */
@HiltAndroidApp
class RoadTravelApplication : Hilt_RoadTravelApplication() {
    
    /**
     * Hilt fills this during super.onCreate(). Reading it earlier throws
     * UninitializedPropertyAccessException, which is why initializeHiltConfig checks isInitialized
     * first.
     */
    @Inject
    lateinit var hiltConfig: HiltConfig
    
    /**
     * Each startTiming key ("app_startup", "hilt_init", "proxy_config", "delayed_components") is
     * closed by an endTiming with the same key. "app_startup" covers only the synchronous work
     * here, not the two threads started below.
     */
    override fun onCreate() {
        // 开始总体启动时间监控
        PerformanceMonitor.startTiming("app_startup", "应用总启动时间")
        
        // The generated Hilt base class performs member injection in its onCreate, so this call
        // must come before initializeHiltConfig or hiltConfig would still be unset.
        super.onCreate()

        // 初始化Hilt配置（关键第一步）
        PerformanceMonitor.startTiming("hilt_init", "Hilt依赖注入初始化")
        initializeHiltConfig()
        
        // 运行Hilt诊断（仅调试模式）
        if (isDebugBuild()) {
            // Runs only when the manifest's debuggable flag is set. On release builds this phase's
            // timing covers initializeHiltConfig alone.
            HiltDiagnostics.runDiagnostics(this)
        }
        PerformanceMonitor.endTiming("hilt_init", "Hilt依赖注入初始化完成")
        
        // 关键组件已通过androidx.startup自动初始化完成
        PerformanceMonitor.recordStartupPhase("androidx.startup组件已自动初始化")

        // 核心组件初始化监控
        PerformanceMonitor.startTiming("proxy_config", "网络代理配置")
        
        // 配置网络代理（必需步骤）
        configureNetworkProxy()
        
        // Ends the timing even when configureNetworkProxy returned early because the network
        // framework was not ready.
        PerformanceMonitor.endTiming("proxy_config", "网络代理配置完成")

        // 初始化需要延迟的组件
        PerformanceMonitor.startTiming("delayed_components", "延迟组件初始化")
        
        // 延迟初始化的组件配置
        initializeDelayedComponents()
        
        PerformanceMonitor.endTiming("delayed_components", "延迟组件初始化完成")

        // 记录启动完成日志
        LogManager.i("应用启动完成（使用androidx.startup优化）")
        // getVersionInfo falls back to "Unknown" if the package lookup fails, so this log line is
        // always written.
        LogManager.d("应用信息 - 包名: $packageName, 版本: ${getVersionInfo()}")
        
        // 延迟启动后台预热任务（确保androidx.startup组件完全初始化后再预热）
        BackgroundWarmupManager.startWarmup(
            context = this,
            delayMs = 1000
        ) { taskName, completed, total ->
            LogManager.d("BackgroundWarmup", "预热进度: $taskName ($completed/$total)")
        }
        
        // 启动缓存预热（在系统启动时执行）
        CacheWarmupManager.startWarmup(this)
        
        // 执行日志统计（异步执行避免阻塞启动）
        performLogStatisticsAsync()
        
        // 标记启动完成
        PerformanceMonitor.endTiming("app_startup", "应用启动完成")
        
        // 在后台线程延迟显示和生成报告，减少主线程损耗
        Thread {
            // Sleeps on this worker thread, not the main thread. By the time logReport runs,
            // "app_startup" has already ended.
            Thread.sleep(1000) // 延迟1秒显示报告，确保启动完成
            // Everything after this point runs off the main thread, including the NetworkConfig
            // rule setup and the listener registration.
            PerformanceMonitor.logReport()
            
            // 配置离线回退URL规则
            configureStaleOnErrorRules()
            
            // 注册StaleFallback通知监听器
            StaleFallbackNotifier.register(object : StaleFallbackNotifier.Listener {
                // Called with the URL of each cache hit that StaleFallbackNotifier reports; this
                // listener only logs it.
                override fun onCacheHit(url: String) {
                    LogManager.i("StaleFallback", "✅ 离线回退命中缓存: $url")
                }
            })
            
            // 生成优化前后对比报告
            StartupPerformanceReport.generateComparisonReport()
        }.start()
    }

    /**
     * 初始化Hilt配置
     * 必须在所有其他操作之前执行
     */
    private fun initializeHiltConfig() {
        // Any exception from initialize or getConfigInfo is caught and logged, so onCreate carries
        // on with the remaining phases.
        try {
            LogManager.w("🔍 [RoadTravelApp] 开始检查Hilt依赖注入状态")
            
            // 首先尝试使用标准的Hilt初始化
            if (::hiltConfig.isInitialized) {
                // Runs only when injection succeeded; getConfigInfo is read after initialize so
                // the logged info reflects the initialized state.
                LogManager.w("✅ [RoadTravelApp] Hilt依赖注入可用，开始初始化")
                hiltConfig.initialize()
                LogManager.w("🎉 [RoadTravelApp] Hilt依赖注入框架初始化成功")
                
                // 输出Hilt配置信息
                LogManager.w("📋 [RoadTravelApp] Hilt配置信息: %s", hiltConfig.getConfigInfo())
            } else {
                // Reached when super.onCreate() left hiltConfig unset. This branch only writes log
                // lines and calls nothing else.
                LogManager.w("❌ [RoadTravelApp] Hilt未注入，可能的原因:")
                LogManager.w("1. @HiltAndroidApp注解未生效")
                LogManager.w("2. Hilt编译器未正确处理")
                LogManager.w("3. kapt配置问题")
                LogManager.w("4. 需要Clean Project并重新编译")
                
                LogManager.w("🔄 [RoadTravelApp] 使用手动初始化模式")
            }
        } catch (e: Exception) {
            // The failure is logged with its exception; hiltConfig stays in whatever state
            // initialize left it.
            LogManager.e(e, "💥 [RoadTravelApp] Hilt初始化失败，回退到手动初始化")
            
        }
    }



    /**
     * 初始化延迟加载组件（androidx.startup方式）
     */
    private fun initializeDelayedComponents() {
        // Errors from the status check are caught here as well as inside
        // monitorStartupInitialization, so neither can abort onCreate.
        try {
            LogManager.i("开始配置延迟加载组件")

            
            // 监控androidx.startup初始化状态
            monitorStartupInitialization()

            LogManager.i("延迟加载组件配置完成")
        } catch (e: Exception) {
            LogManager.e(e, "延迟加载组件初始化失败")
        }
    }
    
    /**
     * 监控androidx.startup初始化状态
     */
    private fun monitorStartupInitialization() {
        try {
            // 检查androidx.startup组件初始化状态
            val initializer = androidx.startup.AppInitializer.getInstance(this)
            
            // 验证关键组件是否正常初始化
            val logManagerReady = com.evdanex.roadtravel.basiclibrary.logger.LogManager.isInitialized
            // Uses runBlocking on the main thread, so a slow DataStore read delays startup by that
            // much.
            val dataStoreReady = checkDataStoreInitialized()
            // Each of the three flags is read from its manager's own state; none of them triggers
            // initialization.
            val networkReady = com.evdanex.roadtravel.basiclibrary.network.NetworkManager.isInitialized
            
            // 记录初始化状态
            LogManager.i("androidx.startup初始化状态检查:")
            LogManager.i("- LogManager: ${if (logManagerReady) "✅" else "❌"}")
            LogManager.i("- DataStore: ${if (dataStoreReady) "✅" else "❌"}")
            LogManager.i("- Network: ${if (networkReady) "✅" else "❌"}")
            
            // 如果有组件未初始化，记录警告
            if (!logManagerReady || !dataStoreReady || !networkReady) {
                // Warns if any single check fails. For example, a DataStore read that throws makes
                // dataStoreReady false and produces this warning even though the other two are
                // ready.
                LogManager.w("部分核心组件未通过androidx.startup正确初始化，可能影响应用功能")
            }
            
        } catch (e: Exception) {
            LogManager.e(e, "监控androidx.startup状态时发生错误")
        }
    }
    
    /**
     * 手动初始化图片框架（如果androidx.startup失败）
     */
    fun initializeImageManagerIfNeeded() {
        try {
            // Public so other code can call it later. It is a no-op when ImageManager already
            // reports itself as initialized.
            if (!com.evdanex.roadtravel.basiclibrary.image.ImageManager.isInitialized) {
                // 使用androidx.startup重新初始化
                val initializer = androidx.startup.AppInitializer.getInstance(this)
                // AppInitializer runs the named Initializer together with its declared
                // dependencies and caches the result, so a repeated request returns the cached
                // instance.
                initializer.initializeComponent(com.evdanex.roadtravel.startup.ImageManagerInitializer::class.java)
                LogManager.i("图片框架已通过手动startup初始化")
            }
        } catch (e: Exception) {
            LogManager.e(e, "手动初始化图片框架失败")
        }
    }
    
    /**
     * 手动初始化支付框架（如果androidx.startup失败）
     */
    fun initializePaymentManagerIfNeeded() {
        try {
            // Treats a throwing paymentState read as "not initialized" and reruns
            // PaymentManagerInitializer through AppInitializer.
            if (!checkPaymentManagerInitialized()) {
                // 使用androidx.startup重新初始化
                val initializer = androidx.startup.AppInitializer.getInstance(this)
                initializer.initializeComponent(com.evdanex.roadtravel.startup.PaymentManagerInitializer::class.java)
                LogManager.i("支付框架已通过手动startup初始化")
            }
        } catch (e: Exception) {
            LogManager.e(e, "手动初始化支付框架失败")
        }
    }
    

    
    /**
     * 检查数据存储是否已正确初始化
     */
    private fun checkDataStoreInitialized(): Boolean {
        // Returns true whenever getValue completes without throwing, whatever value it returns
        // (including null). Only an exception yields false.
        return try {
            // 尝试访问数据存储，如果成功说明已初始化
            runBlocking {
                com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager.getValue(
                    com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys.APP_VERSION
                )
            }
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 检查支付管理器是否已正确初始化
     */
    private fun checkPaymentManagerInitialized(): Boolean {
        // Reading paymentState.value is the whole probe; the value itself is discarded.
        return try {
            // 尝试访问支付管理器状态，如果成功说明已初始化
            PaymentManager.paymentState.value
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 异步执行日志统计操作
     */
    private fun performLogStatisticsAsync() {
        // Runs on its own thread. Directories are created first so that the cleanup and the
        // statistics operate on paths that exist; 7 is passed as the age threshold to
        // clearLogsOlderThan.
        Thread {
            try {
                // 1. 确保日志目录存在
                LogUtils.createLogDirectories(this)

                // 2. 清理过期日志
                LogUtils.clearLogsOlderThan(this, 7)

                // 3. 获取日志统计信息
                val stats = LogUtils.getLogStatistics(this)
                // formatFileSize turns the raw totalLogSize into a readable string for the log.
                LogManager.d("日志统计 - 日志文件: ${stats.totalLogFiles}, 崩溃文件: ${stats.totalCrashFiles}, 总大小: ${LogUtils.formatFileSize(stats.totalLogSize)}")
                
                LogManager.i("日志统计完成（后台执行）")
            } catch (e: Exception) {
                LogManager.e(e, "日志统计执行失败")
            }
        }.start()
    }



    
    /**
     * 配置离线回退URL规则
     * 允许的请求：首页、套餐列表、地理信息、套餐详情
     * 不允许的请求：登录、认证、支付等涉及登录鉴权的接口
     */
    private fun configureStaleOnErrorRules() {
        // Clears all rules first, so calling this again replaces the rule set instead of adding
        // duplicates.
        try {
            LogManager.i("配置离线回退URL规则")
            
            // 清空所有现有规则
            com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig.clearRules()
            
            // 白名单规则（允许的离线回退請求）
            com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig.apply {
                // 首页相关API
                addAllowRule(".*/api/v1/front/init.*")      // 前端应用初始化
                addAllowRule(".*/api/v1/front/index.*")     // 前端首页数据
                addAllowRule(".*/api/v1/front/plans.*")     // 套餐列表
                addAllowRule(".*/api/v1/front/geo.*")       // 前端地理信息
                addAllowRule(".*/api/v1/front/plan/detail.*") // 前端套餐详情
                
                // 黑名单规则（明确拒绝离线回退的请求）
                addDenyRule(".*/api/v1/front/login.*")          // 前端登录
                // Needs a slash on both sides of "auth", so "/api/v1/auth/token" matches but
                // "/api/v1/authorize" does not.
                addDenyRule(".*/auth/.*")                       // 所有认证相关请求
                // How allow and deny rules combine when a URL matches both is decided inside
                // NetworkConfig, not here.
                addDenyRule(".*/payment/.*")                    // 所有支付相关请求
            }
            
            LogManager.i("离线回退URL规则配置完成")
        } catch (e: Exception) {
            LogManager.e(e, "配置离线回退URL规则失败")
        }
    }
    
    /**
     * 检查是否为调试版本
     */
    private fun isDebugBuild(): Boolean {
        // Tests the FLAG_DEBUGGABLE bit in applicationInfo.flags; any exception yields false, so
        // debug-only steps are skipped.
        return try {
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 配置网络代理设置
     * 检测系统代理并自动启用直连模式以避免网关错误
     */
    private fun configureNetworkProxy() {
        try {
            LogManager.i("=== 开始配置网络代理设置 ===")
            
            // 检查网络框架是否已初始化
            if (!com.evdanex.roadtravel.basiclibrary.network.NetworkManager.isInitialized) {
                LogManager.w("网络框架尚未初始化，跳过代理配置")
                // Returning inside try skips the status logging, and the catch fallback does not
                // run, so direct connection stays off on this path.
                return
            }
            
            // 检测系统代理设置
            val hasProxy = com.evdanex.roadtravel.basiclibrary.network.proxy.ProxyManager.isProxyEnabled(this)
            LogManager.i("系统代理检测结果: ${if (hasProxy) "已启用" else "未启用"}")
            
            if (hasProxy) {
                // 检测到代理，启用直连模式
                LogManager.i("检测到系统代理，启用直连模式以避免网关错误")
                // Both branches call enableDirectConnection; hasProxy only changes which log lines
                // are written.
                com.evdanex.roadtravel.basiclibrary.network.NetworkManager.enableDirectConnection(this)
                LogManager.i("✅ 直连模式已启用")
                
            } else {
                // 未检测到代理，同样启用直连模式
                LogManager.i("未检测到系统代理，使用默认网络配置")
                com.evdanex.roadtravel.basiclibrary.network.NetworkManager.enableDirectConnection(this)
                LogManager.i("✅ 直连模式已启用（默认配置）")
            }
            
            // 验证配置
            val status = com.evdanex.roadtravel.basiclibrary.network.NetworkManager.getStatus()
            LogManager.i("网络配置完成:")
            // The safe call prints "null" when no current environment is set, instead of throwing.
            LogManager.i("- 环境: ${status.currentEnvironment?.displayName}")
            LogManager.i("- Base URL: ${status.baseUrl}")
            LogManager.i("- 直连模式: 已启用")
            LogManager.i("=== 网络代理配置完成 ===")
            
        } catch (e: Exception) {
            LogManager.e(e, "配置网络代理时发生错误")
            
            // 发生异常时也启用直连模式作为备用方案
            try {
                // Reached for any exception above, including one thrown by enableDirectConnection
                // itself, which is then retried once. The inner try keeps a second failure from
                // escaping onCreate.
                com.evdanex.roadtravel.basiclibrary.network.NetworkManager.enableDirectConnection(this)
                LogManager.i("⚠️ 代理配置出错，已启用直连模式作为备用方案")
            } catch (fallbackError: Exception) {
                LogManager.e(fallbackError, "启用备用直连模式也失败")
            }
        }
    }

    /**
     * 获取版本信息
     */
    private fun getVersionInfo(): String {
        return try {
            // Passes 0 as flags because only versionName and longVersionCode are needed;
            // longVersionCode requires API 28 or later.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "${packageInfo.versionName} (${packageInfo.longVersionCode})"
        } catch (e: Exception) {
            "Unknown"
        }
    }
    
    /**
     * Android calls onTerminate only in emulated process environments, so this cleanup does not
     * run on real devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        
        LogManager.i("应用正在终止")
        
        // 清理资源
        com.evdanex.roadtravel.basiclibrary.network.NetworkManager.cleanup()
        com.evdanex.roadtravel.basiclibrary.image.ImageManager.clearAllCache()
        com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager.cleanup()
        // LogManager is cleaned up last so the earlier cleanup calls can still log.
        LogManager.cleanup()
    }
    
    override fun onLowMemory() {
        super.onLowMemory()
        
        // Only logs; no cache is cleared here, unlike the critical levels in onTrimMemory.
        LogManager.w("系统内存不足警告")
    }
    
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        
        // Maps the level to a readable name for the log; unlisted levels appear as, for example,
        // "UNKNOWN(7)".
        val levelName = when (level) {
            TRIM_MEMORY_COMPLETE -> "COMPLETE"
            TRIM_MEMORY_MODERATE -> "MODERATE"  
            TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            else -> "UNKNOWN($level)"
        }
        
        LogManager.w("内存修剪请求: $levelName")
        
        // 根据内存压力级别清理缓存
        when (level) {
            // The most severe levels clear every image cache through clearAllCache.
            TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_COMPLETE -> {
                // 清理所有图片缓存
                com.evdanex.roadtravel.basiclibrary.image.ImageManager.clearAllCache()
                LogManager.d("已清理所有图片缓存（内存压力: $levelName）")
            }
            // Milder running levels clear only the image memory cache. UI_HIDDEN, BACKGROUND,
            // MODERATE and unknown levels match neither branch and are only logged.
            TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW -> {
                // 清理内存缓存
                com.evdanex.roadtravel.basiclibrary.image.ImageManager.clearMemoryCache()
                LogManager.d("已清理图片内存缓存（内存压力: $levelName）")
            }
        }
    }
}
