/*
 * Checks that starting the app under Robolectric ran each of the seven listed androidx.startup
 * initializers eagerly, and that the logger, DataStore and network manager are usable afterwards.
 */
package com.evdanex.roadtravel.startup

import android.app.Application
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start runs the manifest's androidx.startup initializers before RoadTravelApplication.onCreate. */
@RunWith(RobolectricTestRunner::class)
class StartupInitializersTest {

    @Test
    fun theManifestsInitializersRunWhenTheAppStarts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        listOf(
            LogManagerInitializer::class.java, DataStoreInitializer::class.java, NetworkCoreInitializer::class.java,
            ImageManagerInitializer::class.java, PaymentManagerInitializer::class.java,
            PermissionInitializer::class.java, SpeechRecognitionInitializer::class.java
        ).forEach { assertTrue(it.simpleName, AppInitializer.getInstance(app).isEagerlyInitialized(it)) }
        assertTrue(LogManager.isInitialized)
        // This read fails with an exception if DataStoreManager was not set up, which makes it a
        // check with no assert.
        runBlocking { DataStoreManager.getValue(CommonPreferenceKeys.APP_VERSION) }
        assertTrue(NetworkManager.isInitialized)
    }
}
