package com.evdanex.roadtravel.basiclibrary.datastore.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.PreferenceKey
import kotlinx.coroutines.launch

/**
 * Compose-specific DataStore utilities and state management helpers.
 * 
 * These composables provide convenient ways to integrate DataStore with Jetpack Compose.
 */

/**
 * Composable that provides reactive access to a DataStore preference value.
 * 
 * Usage:
 * ```
 * @Composable
 * fun UserProfileScreen() {
 *     val (theme, setTheme) = rememberDataStoreValue(ThemeKeys.THEME_MODE)
 *     
 *     // UI automatically updates when theme changes
 *     Text("Current theme: $theme")
 *     
 *     Button(onClick = { 
 *         // setTheme is called from a suspend context
 *         // In practice, wrap this in a coroutine scope
 *     }) {
 *         Text("Toggle Theme")
 *     }
 * }
 * ```
 */
@Composable
fun <T : Any> rememberDataStoreValue(key: PreferenceKey<T>): Pair<T, suspend (T) -> Unit> {
    val coroutineScope = rememberCoroutineScope()
    
    // Collect the current value as state
    val value by DataStoreManager.getValueFlow(key).collectAsState(initial = key.defaultValue)
    
    // Create setter function
    val setValue: suspend (T) -> Unit = remember(coroutineScope, key) {
        { newValue: T ->
            coroutineScope.launch {
                // The write runs in the composition-bound scope, so the returned suspend function
                // returns once the write is launched, not when it finishes. Leaving composition
                // cancels a write still in flight.
                DataStoreManager.setValue(key, newValue)
            }
        }
    }
    
    return Pair(value, setValue)
}

/**
 * Composable that provides reactive access to a DataStore preference value with immediate state.
 * This is useful when you need the current value immediately without suspending.
 */
@Composable
fun <T : Any> rememberDataStoreValueAsState(key: PreferenceKey<T>): T {
    // Returns key.defaultValue until the flow's first emission, so the first frame can show the
    // default even when another value is stored.
    return DataStoreManager.getValueFlow(key).collectAsState(initial = key.defaultValue).value
}

/**
 * Composable that provides reactive access to DataStore with automatic initialization.
 * 
 * This composable will initialize the DataStore value if it hasn't been set yet.
 */
@Composable
fun <T : Any> rememberDataStoreValueWithDefault(
    key: PreferenceKey<T>,
    initialValue: T? = null
): Pair<T, suspend (T) -> Unit> {
    val coroutineScope = rememberCoroutineScope()
    // Remembered without keys, so once set it stays true for this composition even if key or
    // initialValue later change.
    val isInitialized = remember { mutableStateOf(false) }
    
    // Collect the current value as state
    val value by DataStoreManager.getValueFlow(key).collectAsState(initial = key.defaultValue)
    
    // Initialize with provided value if not set
    LaunchedEffect(key, initialValue) {
        // A null initialValue never writes and leaves the flag false.
        if (!isInitialized.value && initialValue != null) {
            val currentValue = DataStoreManager.getValue(key)
            // A stored value equal to key.defaultValue counts as unset. For a key whose default is
            // false and an initialValue of true, a stored false is replaced by true.
            if (currentValue == key.defaultValue) {
                DataStoreManager.setValue(key, initialValue)
            }
            // Set only after the check-and-write, so this composition seeds the key at most once.
            isInitialized.value = true
        }
    }
    
    // Create setter function
    val setValue: suspend (T) -> Unit = remember(coroutineScope, key) {
        { newValue: T ->
            coroutineScope.launch {
                DataStoreManager.setValue(key, newValue)
            }
        }
    }
    
    return Pair(value, setValue)
}

/**
 * Composable for managing login state with reactive updates.
 * 
 * Usage:
 * ```
 * @Composable
 * fun MainScreen() {
 *     val (isLoggedIn, logout) = rememberLoginState()
 *     
 *     if (isLoggedIn) {
 *         HomeScreen(onLogout = { scope.launch { logout() } })
 *     } else {
 *         LoginScreen()
 *     }
 * }
 * ```
 */
@Composable
fun rememberLoginState(): Pair<Boolean, suspend () -> Unit> {
    val repository = remember { DataStoreRepository.getInstance() }
    val coroutineScope = rememberCoroutineScope()
    
    // Shows logged-out until the repository's first emission.
    val isLoggedIn by repository.getLoginStatusFlow().collectAsState(initial = false)
    
    val logout: suspend () -> Unit = remember(coroutineScope) {
        {
            coroutineScope.launch {
                // The logout is launched in the composition scope, so the returned function
                // returns before the logout finishes.
                repository.logout()
            }
        }
    }
    
    return Pair(isLoggedIn, logout)
}

/**
 * Composable for managing theme mode with reactive updates.
 * 
 * Usage:
 * ```
 * @Composable
 * fun MyApp() {
 *     val (theme, setTheme) = rememberThemeMode()
 *     val systemInDarkTheme = isSystemInDarkTheme()
 *     
 *     MaterialTheme(
 *         colorScheme = when (theme) {
 *             "dark" -> darkColorScheme()
 *             "light" -> lightColorScheme()
 *             else -> if (systemInDarkTheme) darkColorScheme() else lightColorScheme()
 *         }
 *     ) {
 *         // App content
 *     }
 * }
 * ```
 */
@Composable
fun rememberThemeMode(): Pair<String, suspend (String) -> Unit> {
    val repository = remember { DataStoreRepository.getInstance() }
    val coroutineScope = rememberCoroutineScope()
    
    // "system" is shown until the stored mode is first emitted.
    val themeMode by repository.getThemeModeFlow().collectAsState(initial = "system")
    
    val setThemeMode: suspend (String) -> Unit = remember(coroutineScope) {
        { mode: String ->
            coroutineScope.launch {
                repository.setThemeMode(mode)
            }
        }
    }
    
    return Pair(themeMode, setThemeMode)
}

/**
 * Composable for managing location data.
 * 
 * Usage:
 * ```
 * @Composable
 * fun WeatherScreen() {
 *     val (lastCity, setCity) = rememberLastKnownCity()
 *     val (favoriteCities, addFavorite, removeFavorite) = rememberFavoriteCities()
 *     
 *     // UI that reacts to city changes
 * }
 * ```
 */
@Composable
fun rememberLastKnownCity(): Pair<String, suspend (String) -> Unit> {
    val repository = remember { DataStoreRepository.getInstance() }
    val coroutineScope = rememberCoroutineScope()
    
    // This fixed city is shown until the stored city is first emitted.
    val lastKnownCity by repository.getLastKnownCityFlow().collectAsState(initial = "上海市")
    
    val setLastKnownCity: suspend (String) -> Unit = remember(coroutineScope) {
        { city: String ->
            coroutineScope.launch {
                repository.setLastKnownCity(city)
            }
        }
    }
    
    return Pair(lastKnownCity, setLastKnownCity)
}

/**
 * Composable for managing favorite cities.
 */
@Composable
fun rememberFavoriteCities(): Triple<Set<String>, suspend (String) -> Unit, suspend (String) -> Unit> {
    val repository = remember { DataStoreRepository.getInstance() }
    val coroutineScope = rememberCoroutineScope()
    
    // An empty set is shown until the stored favorites are first emitted.
    val favoriteCities by repository.getFavoriteCitiesFlow().collectAsState(initial = emptySet())
    
    val addFavoriteCity: suspend (String) -> Unit = remember(coroutineScope) {
        { city: String ->
            coroutineScope.launch {
                repository.addFavoriteCity(city)
            }
        }
    }
    
    val removeFavoriteCity: suspend (String) -> Unit = remember(coroutineScope) {
        { city: String ->
            coroutineScope.launch {
                repository.removeFavoriteCity(city)
            }
        }
    }
    
    return Triple(favoriteCities, addFavoriteCity, removeFavoriteCity)
}

/**
 * Composable that provides access to the DataStoreRepository instance.
 * 
 * Use this when you need to access less common DataStore operations or
 * when you need to access multiple DataStore values at once.
 */
@Composable
fun rememberDataStoreRepository(): DataStoreRepository {
    return remember { DataStoreRepository.getInstance() }
}

/**
 * Side effect for responding to DataStore changes.
 * 
 * This is useful when you need to perform side effects (like saving to database, logging, etc.)
 * in response to DataStore changes without updating UI state.
 */
@Composable
fun DataStoreEffect(
    key: Any?,
    operation: suspend () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    
    LaunchedEffect(key) {
        // The operation runs in the composition scope, not the effect's own coroutine. A change of
        // key restarts the effect without cancelling an earlier operation, so two can overlap.
        // Only leaving composition cancels them.
        coroutineScope.launch {
            operation()
        }
    }
}

/**
 * Side effect for batch DataStore operations.
 * 
 * Useful when you need to perform multiple DataStore operations as a single side effect.
 */
@Composable
fun BatchDataStoreEffect(
    key: Any?,
    operations: List<suspend () -> Unit>
) {
    val coroutineScope = rememberCoroutineScope()
    
    LaunchedEffect(key) {
        coroutineScope.launch {
            // Operations run one after another in list order. An exception in one skips the rest.
            operations.forEach { operation ->
                operation()
            }
        }
    }
}

/**
 * Composable for conditional DataStore effects.
 * 
 * Only performs the operation when the condition is true.
 */
@Composable
fun ConditionalDataStoreEffect(
    condition: Boolean,
    operation: suspend () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    
    LaunchedEffect(condition) {
        // Runs only when condition changes to true, once per change. A later switch to false does
        // not cancel an operation already launched.
        if (condition) {
            coroutineScope.launch {
                operation()
            }
        }
    }
}
