/*
 * Checks at run time, by loading classes by name through reflection, whether the application's
 * Hilt setup looks complete, and reports every finding only through LogManager. runDiagnostics()
 * runs five private checks in a fixed order: annotation markers, library classes, a printed
 * build-setup checklist, expected Hilt-related classes, and the @Module annotation on three
 * modules. Nothing is returned from runDiagnostics(). getDiagnosticSummary() supplies a static
 * checklist string, and isHiltAvailable() gives a boolean that other code can act on.
 */
package com.evdanex.roadtravel.basiclibrary.di

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * Hilt诊断配置工具
 * 用于验证Hilt配置是否正确
 */
object HiltDiagnostics {

    private const val TAG = "HiltDiagnostics"

    /**
     * 运行Hilt配置诊断
     */
    fun runDiagnostics(context: Context) {
        LogManager.w("🔍 [%s] ========== Hilt 诊断开始 ==========", TAG)

        // 1. 检查Hilt注解
        checkHiltAnnotations()

        // 2. 检查Hilt依赖
        checkHiltDependencies()

        // 3. 检查KAPT配置
        checkKaptConfiguration()

        // 4. 检查生成的类
        checkGeneratedClasses(context)

        // 5. 检查DI模块
        checkModules()

        LogManager.w("🔍 [%s] ========== Hilt 诊断结束 ==========", TAG)
    }

    /**
     * 检查Hilt注解
     */
    private fun checkHiltAnnotations() {
        LogManager.w("🔍 [%s] 检查Hilt注解...", TAG)

        try {
            // 检查RoadTravelApplication是否有@HiltAndroidApp注解
            val appClass = Class.forName("com.evdanex.roadtravel.application.RoadTravelApplication")
            // The annotation is inferred from the superclass name, not read directly:
            // RoadTravelApplication counts as annotated only if its direct superclass is named
            // Hilt_RoadTravelApplication. A missing class or marker here is logged as an error.
            val hiltApp = appClass.superclass?.takeIf { it.simpleName == "Hilt_" + appClass.simpleName }
            if (hiltApp != null) {
                LogManager.w("✅ [%s] @HiltAndroidApp 注解已正确添加", TAG)
            } else {
                LogManager.e("❌ [%s] @HiltAndroidApp 注解未找到", TAG)
            }
        } catch (e: ClassNotFoundException) {
            LogManager.e(e, "❌ [%s] Application类未找到", TAG)
        } catch (e: Exception) {
            LogManager.e(e, "❌ [%s] 检查@HiltAndroidApp注解时出错", TAG)
        }

        try {
            // MainActivity实际在ui.activities.main包下
            val mainActivityClass = Class.forName("com.evdanex.roadtravel.ui.activities.main.MainActivity")
            // Uses the same superclass-name test as above, but every negative outcome for
            // MainActivity is logged only as a warning, since the message treats a plain activity
            // as acceptable when injection is not used.
            val hiltActivity = mainActivityClass.superclass?.takeIf { it.simpleName == "Hilt_" + mainActivityClass.simpleName }
            if (hiltActivity != null) {
                LogManager.w("✅ [%s] @AndroidEntryPoint 注解已正确添加", TAG)
            } else {
                LogManager.w("⚠️ [%s] @AndroidEntryPoint 注解未找到（如果不使用依赖注入可忽略）", TAG)
            }
        } catch (e: ClassNotFoundException) {
            LogManager.w("⚠️ [%s] MainActivity类未找到", TAG)
        } catch (e: Exception) {
            LogManager.w(e, "⚠️ [%s] 检查@AndroidEntryPoint注解时出错", TAG)
        }
    }

    /**
     * 检查Hilt依赖
     */
    private fun checkHiltDependencies() {
        LogManager.w("🔍 [%s] 检查Hilt依赖...", TAG)

        val requiredClasses = listOf(
            "dagger.hilt.android.HiltAndroidApp",
            "dagger.hilt.android.AndroidEntryPoint",
            "dagger.Module",
            "dagger.Provides",
            "javax.inject.Inject",
            "javax.inject.Singleton"
        )

        // Each class is loaded separately, so one missing entry is logged and the loop continues
        // with the rest; only ClassNotFoundException is caught.
        requiredClasses.forEach { className ->
            try {
                Class.forName(className)
                LogManager.w("✅ [%s] %s 可用", TAG, className)
            } catch (e: ClassNotFoundException) {
                LogManager.e("❌ [%s] %s 不可用 - 检查依赖配置", TAG, className)
            }
        }
    }

    /**
     * 检查KAPT配置
     */
    private fun checkKaptConfiguration() {
        // Only logs a list of build settings to confirm by hand; it inspects nothing at run time.
        LogManager.d("HiltDiagnostics 检查KAPT配置...")

        LogManager.d("HiltDiagnostics 请确认以下KAPT配置:")
        LogManager.d("HiltDiagnostics 1. build.gradle.kts中是否添加了 kotlin(\"kapt\")")
        LogManager.d("HiltDiagnostics 2. 是否添加了 kapt(libs.hilt.compiler)")
        LogManager.d("HiltDiagnostics 3. 是否配置了 kapt { correctErrorTypes = true }")
    }

    /**
     * 检查生成的类
     */
    private fun checkGeneratedClasses(context: Context) {
        LogManager.d("HiltDiagnostics 检查Hilt生成的类...")

        // 检查是否可以找到Hilt生成的核心类
        val generatedClasses = listOf(
            "com.evdanex.roadtravel.application.RoadTravelApplication_HiltComponents",
            "dagger.hilt.internal.aggregatedroot.codegen._com_evdanex_roadtravel_application_RoadTravelApplication",
            "com.evdanex.roadtravel.ui.activities.main.MainActivity_GeneratedInjector"
        )

        // A class that cannot be loaded is reported as a warning rather than an error, with a hint
        // to rebuild.
        generatedClasses.forEach { className ->
            try {
                Class.forName(className)
                LogManager.i("HiltDiagnostics ✅ 生成类 $className 存在")
            } catch (e: ClassNotFoundException) {
                LogManager.w("HiltDiagnostics ⚠️ 生成类 $className 不存在（可能需要重新编译）")
            }
        }
    }

    /**
     * 检查模块
     */
    private fun checkModules() {
        LogManager.d("HiltDiagnostics 检查Hilt模块...")

        val moduleClasses = listOf(
            "com.evdanex.roadtravel.basiclibrary.di.modules.LoggerModule",
            "com.evdanex.roadtravel.basiclibrary.di.modules.NetworkModule",
            "com.evdanex.roadtravel.basiclibrary.di.modules.DataStoreModule"
        )

        moduleClasses.forEach { className ->
            try {
                val clazz = Class.forName(className)
                // getAnnotation returns null when no runtime-visible @Module is found on the
                // class, and that case lands in the warning branch below.
                val hasModule = clazz.getAnnotation(dagger.Module::class.java) != null

                // @InstallIn is not kept at runtime, so only @Module can be checked here; a class
                // without it logs a warning.
                if (hasModule) {
                    LogManager.i("HiltDiagnostics ✅ 模块 $className 配置正确")
                } else {
                    LogManager.w("HiltDiagnostics ⚠️ 模块 $className 注解不完整")
                }
            } catch (e: ClassNotFoundException) {
                LogManager.e("HiltDiagnostics ❌ 模块 $className 未找到")
            } catch (e: Exception) {
                // ClassNotFoundException is caught first, so a missing module gets its own
                // message; any other failure while loading or inspecting the class falls to this
                // broader handler.
                LogManager.e("HiltDiagnostics ❌ 检查模块 $className 时出错", e)
            }
        }
    }

    /**
     * 获取诊断摘要
     */
    fun getDiagnosticSummary(): String {
        // Returns the same fixed text on every call, independent of any results from
        // runDiagnostics().
        return """Hilt诊断摘要:
1. 检查@HiltAndroidApp注解是否添加到Application类
2. 检查@AndroidEntryPoint注解是否添加到Activity类
3. 检查build.gradle.kts中的Hilt依赖配置
4. 检查kapt配置是否正确
5. 检查Hilt模块是否正确配置
6. 尝试Clean Project并重新编译
7. 检查proguard规则是否正确
"""
    }

    /**
     * 检查Hilt是否可用
     */
    fun isHiltAvailable(): Boolean {
        // Loads both annotation classes in order and returns false at the first
        // ClassNotFoundException; other throwables are not caught here and reach the caller.
        return try {
            Class.forName("dagger.hilt.android.HiltAndroidApp")
            Class.forName("dagger.hilt.android.AndroidEntryPoint")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
