package com.evdanex.roadtravel.basiclibrary

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import android.location.LocationManager as AndroidLocationManager

val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * The process-wide singletons (LocationManager, PermissionManager, SpeechRecognitionManager) keep the application context
 * they were first created with; Robolectric makes a new Application for every test method, so a
 * later test in the same JVM also grants, denies and sets its fix on that first application.
 */
private fun keptApp(singleton: Any, field: String = "applicationContext"): Application =
    singleton.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(singleton) as Application

fun locationSingletonApp(app: Context): Application = keptApp(LocationManager.getInstance(app))

/** This test's application and those the permission-checking singletons kept. */
fun appsOf(app: Application): List<Application> = listOf(
    app,
    locationSingletonApp(app),
    keptApp(PermissionManager.getInstance(app)),
    keptApp(SpeechRecognitionManager.getInstance(app), "appContext")
).distinct()

fun setPermission(app: Application, granted: Boolean, vararg permissions: String) {
    appsOf(app).forEach {
        if (granted) shadowOf(it).grantPermissions(*permissions) else shadowOf(it).denyPermissions(*permissions)
    }
}

fun setLocationPermission(app: Application, granted: Boolean) = setPermission(app, granted, *LOCATION_PERMISSIONS)

fun systemLocationOf(app: Application) =
    shadowOf(locationSingletonApp(app).getSystemService(AndroidLocationManager::class.java))

/** Sets the device's GPS fix, as the AMap stand-in reads it. */
fun moveDeviceTo(app: Application, lat: Double, lng: Double) {
    systemLocationOf(app).simulateLocation(Location(AndroidLocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 8f
        time = System.currentTimeMillis()
    })
}

/** Waits in real time, idling the main looper, until [condition] holds. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Answers the system permission dialog Robolectric recorded on [activity], the way the system
 * returns it (Activity.dispatchActivityResult with the permission request's "who"), so the
 * activity's one-request-at-a-time flag is cleared as on a device.
 */
fun answerPermissionDialog(activity: Activity, request: ShadowActivity.PermissionsRequest, granted: Boolean) {
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
}

/**
 * Registers androidx's plain ComponentActivity, which the app's manifest does not declare, so a
 * compose test can host a library composable in it (use before createComposeRule, order 0).
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
