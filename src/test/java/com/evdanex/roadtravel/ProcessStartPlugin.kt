package com.evdanex.roadtravel

import androidx.startup.AppInitializer
import org.robolectric.internal.TestEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.inject.Injector
import javax.inject.Inject

/**
 * The host's part of a process start that Robolectric leaves off by default: Android creates the
 * manifest's ContentProviders before Application.onCreate, so androidx.startup's
 * InitializationProvider runs the manifest's initializers first. Robolectric's test environment
 * does the same once its content-provider step is switched on, which this plugin does before
 * each test's application is set up (registered in META-INF/services). Each test's application is
 * a new process start, where AppInitializer doesn't yet know of initializers an earlier one ran.
 */
class ProcessStartPlugin @Inject constructor(private val injector: Injector) : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val environment = injector.getInstance(TestEnvironment::class.java)
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
    }
}
