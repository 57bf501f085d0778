/*
 * Checks that preference values written through the DataStoreRepository singleton persist to disk
 * and can be read back by a separate DataStore opened on a copy of the file. It also checks that
 * the Compose helpers recompose when the store changes. A second class runs with its own
 * Application, which seeds the old SharedPreferences in attachBaseContext. That class expects the
 * repository's first read to move those values into the store and delete them from the old file.
 * storeFile uses reflection to find the filesDir the singleton actually writes to, because that is
 * fixed by whichever context first initialised it in this JVM.
 */
package com.evdanex.roadtravel.basiclibrary.datastore

import com.evdanex.roadtravel.offMain
import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.ComposeHostRule
import com.evdanex.roadtravel.basiclibrary.datastore.compose.rememberLoginState
import com.evdanex.roadtravel.basiclibrary.datastore.compose.rememberThemeMode
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.fragments.home.models.GeoData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The store file: DataStoreManager keeps the context it was first initialised with, which under
 * Robolectric is the first test's application of this JVM.
 */
private fun storeFile(): File {
    // Reads the private applicationContext field by reflection, passing DataStoreManager itself as
    // the receiver. If the field is renamed, getDeclaredField throws NoSuchFieldException and
    // every test that calls storeFile fails.
    val field = DataStoreManager::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }
    val context = field.get(DataStoreManager) as Context
    // The path follows the layout androidx's preferencesDataStoreFile gives the name
    // road_travel_preferences: filesDir/datastore/<name>.preferences_pb.
    return File(context.filesDir, "datastore/road_travel_preferences.preferences_pb")
}

/**
 * DataStoreRepository as the screens call it, read back the way a restarted app reads it,
 * and the Compose helpers the screens use (AIChatActivity's rememberLoginState).
 */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use calls getInstance again rather than keeping one instance in
     * the test object.
     */
    private val repository get() = DataStoreRepository.getInstance()

    /**
     * The lower order makes ComposeHostRule the outer rule, so it is set up before the compose
     * rule and torn down after it.
     */
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun storedValuesReadBackAfterARestartOfTheStore() = runBlocking {
        repository.setThemeMode("dark")
        // The store is expected to still hold "dark" afterwards, so this "purple" write must not
        // replace the stored theme.
        repository.setThemeMode("purple")
        repository.setLanguage("en")
        repository.setPrivacyPolicyAgreed(true)
        repository.addFavoriteCity("杭州")
        // Adding two cities and then removing one must leave exactly {"厦门"} on disk, which proves
        // that both add and remove persist.
        repository.addFavoriteCity("厦门")
        repository.removeFavoriteCity("杭州")
        repository.setConversionID("conv-42")
        repository.updateInitLocationInfo("杭州", 30.27, 120.15)
        repository.updateGeoInfo(GeoData(address = "浙江省杭州市", lng = 120.16, lat = 30.28, city = "杭州", zoneId = 8))

        // 重启：一个新的 DataStore 只从磁盘读出这些值
        val copy = File(app.cacheDir, "restart.preferences_pb").also { storeFile().copyTo(it, overwrite = true) }
        // The second DataStore gets its own scope, which is cancelled right after one read so its
        // coroutines do not outlive the test.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // This reads the copy rather than the live file, because DataStore rejects two active
        // instances on one file in one process. The fresh instance can therefore only decode what
        // was actually persisted.
        val restarted: Preferences = PreferenceDataStoreFactory.create(scope = scope) { copy }.data.first()
        scope.cancel()

        assertEquals("dark", restarted[CommonPreferenceKeys.THEME_MODE.key])
        assertEquals("en", restarted[CommonPreferenceKeys.LANGUAGE.key])
        assertEquals(true, restarted[CommonPreferenceKeys.PRIVACY_POLICY_AGREED.key])
        assertEquals(setOf("厦门"), restarted[CommonPreferenceKeys.FAVORITE_CITIES.key])
        assertEquals("conv-42", restarted[CommonPreferenceKeys.CONVERSION_ID.key])
        assertEquals("杭州", restarted[CommonPreferenceKeys.INIT_ZONE_NAME.key])
        // A delta of 0.0 demands exact equality: the Double must be stored without any conversion.
        assertEquals(30.27, restarted[CommonPreferenceKeys.INIT_LAT.key]!!, 0.0)
        assertEquals("杭州", restarted[CommonPreferenceKeys.GEO_CITY.key])
        assertEquals(8, restarted[CommonPreferenceKeys.GEO_ZONE_ID.key])
        assertEquals(30.28, restarted[CommonPreferenceKeys.GEO_LAT.key]!!, 0.0)
        // 读取方法与写入使用同一组键
        assertEquals(30.27 to 120.15, repository.getInitLocation())
        assertEquals(8, repository.getGeoZoneId())
    }

    @Test
    fun composeHelpersFollowTheStore() {
        // logout runs first so the login state is false whatever the previous test left in the
        // shared store.
        offMain { repository.logout(); repository.setThemeMode("light") }
        rule.setContent {
            // Destructuring takes only the first component, the current value, from each helper.
            val (isLoggedIn) = rememberLoginState()
            val (theme) = rememberThemeMode()
            Text("登录:$isLoggedIn 主题:$theme")
        }
        rule.awaitCondition { rule.onAllNodesWithText("登录:false 主题:light").fetchSemanticsNodes().isNotEmpty() }

        // No recomposition is triggered by the test here: the text can only change to
        // "true"/"dark" if the helpers observe the store.
        offMain { repository.setUserInfo("u1", "路游", "13800000000"); repository.setThemeMode("dark") }
        rule.awaitCondition { rule.onAllNodesWithText("登录:true 主题:dark").fetchSemanticsNodes().isNotEmpty() }
    }
}

/**
 * Own JVM. The old SharedPreferences are those an earlier version left on the device, there before
 * the process starts: RoadTravelApplication can't be subclassed, so a plain Application writes them
 * as it is attached, before the manifest's initializers and the first read of the store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DataStoreMigrationTest.EarlierInstall::class)
class DataStoreMigrationTest {

    /**
     * The values are written with commit, which is synchronous, inside attachBaseContext. This
     * means the old file exists before any initializer or repository read runs.
     */
    class EarlierInstall : Application() {
        override fun attachBaseContext(base: Context) {
            super.attachBaseContext(base)
            base.getSharedPreferences("road_travel_prefs", Context.MODE_PRIVATE).edit()
                .putString("theme_mode", "dark").putBoolean("privacy_policy_agreed", true).commit()
        }
    }

    @Test
    fun oldSharedPreferencesMoveIntoTheStoreOnFirstOpen() = runBlocking {
        val app: Application = ApplicationProvider.getApplicationContext()
        // This first read is the point where the old values are expected to have been migrated.
        assertEquals("dark", DataStoreRepository.getInstance().getThemeMode())
        assertEquals(true, DataStoreRepository.getInstance().isPrivacyPolicyAgreed())
        // A successful migration must also remove the moved key from the old SharedPreferences
        // file.
        assertFalse(app.getSharedPreferences("road_travel_prefs", Context.MODE_PRIVATE).contains("theme_mode"))
    }
}
