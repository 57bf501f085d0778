/*
 * Backs the city picker screen: on creation it starts coroutines that fetch the city list, restore
 * the saved selected city, restore the location city, and watch the search query. Every derived
 * list (filteredCities, groupedCities, alphabetList) is rebuilt from the latest successful
 * citiesState, either sorted and grouped in full when the query is blank or filtered first. Both
 * loadCities and the combine collector in observeSearchQuery write these derived flows, so they
 * must keep the same grouping rule. Only setLocationCity persists anything; selecting a city
 * changes in-memory state only.
 */
package com.evdanex.roadtravel.ui.activities.city.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.ui.activities.city.models.CitiesResponseData
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import com.evdanex.roadtravel.ui.activities.city.repository.CitiesRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 城市选择页面ViewModel
 * 职责：
 * 1. 城市数据状态管理（加载、搜索、分组、热门城市）
 * 2. 搜索功能实现（支持中文/拼音搜索）
 * 3. 城市分组和排序（按拼音首字母）
 * 4. 定位城市状态管理
 * 5. 已选择城市状态管理
 * 6. 事件总线通信（通过AppEventBus）
 */
@HiltViewModel
class CitySelectionViewModel @Inject constructor(
    private val citiesRepository: CitiesRepository
) : ViewModel() {

    companion object {
        private const val TAG = "CitySelectionViewModel"
    }

    /**
     * Singleton used here only by loadLocationCity to read geolocation data.
     */
    private val dataStoreRepository = DataStoreRepository.getInstance()


    // ==================== 状态管理 ====================

    // 城市列表状态
    private val _citiesState =
        MutableStateFlow<Resource<CitiesResponseData>>(Resource.Loading())
    /**
     * Starts as Loading, so observers see a loading state before the first fetch finishes; the
     * combine in observeSearchQuery reacts to every change of this flow.
     */
    val citiesState: StateFlow<Resource<CitiesResponseData>> = _citiesState.asStateFlow()

    // 搜索关键词状态
    private val _searchQuery = MutableStateFlow("")
    /**
     * A blank or whitespace-only value means no filter and shows the full list.
     */
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // 过滤后的城市列表
    private val _filteredCities = MutableStateFlow<List<CityItemData>>(emptyList())
    /**
     * Keeps the input order of the source list, not the pinyin order used for grouping.
     */
    val filteredCities: StateFlow<List<CityItemData>> = _filteredCities.asStateFlow()

    // 分组城市列表（按首字母）
    private val _groupedCities = MutableStateFlow<Map<String, List<CityItemData>>>(emptyMap())
    /**
     * Keys are the uppercased first pinyin character, or "#" when pinyin is empty.
     */
    val groupedCities: StateFlow<Map<String, List<CityItemData>>> = _groupedCities.asStateFlow()

    // 热门城市列表
    private val _hotCities = MutableStateFlow<List<CityItemData>>(emptyList())
    val hotCities: StateFlow<List<CityItemData>> = _hotCities.asStateFlow()

    // 已选择的城市
    private val _selectedCity = MutableStateFlow<CityItemData?>(null)
    val selectedCity: StateFlow<CityItemData?> = _selectedCity.asStateFlow()

    // 定位城市
    private val _locationCity = MutableStateFlow<CityItemData?>(null)
    val locationCity: StateFlow<CityItemData?> = _locationCity.asStateFlow()

    // 字母列表（用于右侧索引）
    private val _alphabetList = MutableStateFlow<List<String>>(emptyList())
    /**
     * Sorted keys of groupedCities; "#" (code 35) sorts before "A" (code 65), so it appears first
     * in the index.
     */
    val alphabetList: StateFlow<List<String>> = _alphabetList.asStateFlow()


    /**
     * Each call only launches a coroutine, so the four loads run concurrently and can finish in
     * any order.
     */
    init {
        // 加载城市列表
        loadCities()
        // 加载已保存的城市
        loadSavedCities()
        // 加载定位城市
        loadLocationCity()
        // 监听搜索关键词变化
        observeSearchQuery()
    }

    /**
     * 加载城市列表
     */
    private fun loadCities() {
        // Resetting to Loading lets a refresh show the loading state again before the new result
        // arrives.
        viewModelScope.launch {
            _citiesState.value = Resource.Loading()

            // The result replaces the state whatever its type; only Success updates hot cities and
            // lists, so on failure the previous lists stay visible.
            citiesRepository.getCities().let { result ->
                _citiesState.value = result

                if (result is Resource.Success) {
                    val citiesData = result.data
                    // 设置热门城市
                    _hotCities.value = citiesData.hots

                    // 处理城市列表
                    val query = _searchQuery.value
                    // The query is read when the result arrives; the combine collector also sees
                    // the new state and recomputes the same lists.
                    if (query.isBlank()) {
                        processCityList(citiesData.list)
                    } else {
                        filterCities(query, citiesData.list)
                    }
                }
            }


        }
    }

    /**
     * 处理城市列表：排序、分组、生成索引
     */
    private fun processCityList(cities: List<CityItemData>) {
        // 按拼音排序
        val sortedCities = cities.sortedBy { it.pinyin }

        // 按首字母分组
        val grouped = sortedCities.groupBy { city ->
            val firstChar = city.pinyin.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
            // For example pinyin "beijing" gives key "B", and "" gives "#".
            firstChar
        }

        // 更新分组城市列表
        _groupedCities.value = grouped

        // 生成字母列表（排序）
        val alphabets = grouped.keys.sorted()
        // Drives the side index; it lists only letters that actually have cities.
        _alphabetList.value = alphabets

        // 更新过滤后的城市列表（初始为全部，不包含热门城市）
        _filteredCities.value = cities
    }

    /**
     * 监听搜索关键词变化，实现实时搜索
     */
    private fun observeSearchQuery() {
        // combine emits as soon as both StateFlows have values (immediately) and again on every
        // change of either; the empty collect only keeps the chain running for the lifetime of
        // viewModelScope.
        viewModelScope.launch {
            combine(
                _searchQuery,
                _citiesState
            ) { query, citiesState ->
                if (citiesState is Resource.Success) {
                    // With a query of "  " the full list is shown, not an empty result.
                    if (query.isBlank()) {
                        // 搜索词为空，显示全部城市
                        processCityList(citiesState.data.list)
                    } else {
                        // 搜索过滤
                        filterCities(query, citiesState.data.list)
                    }
                }
            }.collect { }
        }
    }

    /**
     * 过滤城市列表
     * 支持中文名称和拼音全拼搜索（不区分大小写）
     *
     * @param query 搜索关键词
     * @param cities 原始城市列表
     */
    private fun filterCities(query: String, cities: List<CityItemData>) {
        // Case-insensitive substring match on name or pinyin, so "bei" matches pinyin "beijing"
        // and "BEI" does too; a query with stray spaces such as " bei" matches nothing.
        val filteredList = cities.filter { city ->
            // 匹配中文名称或拼音
            city.name.contains(query, ignoreCase = true) ||
                    city.pinyin.contains(query, ignoreCase = true)
        }

        // Published in input order; the grouped map below is built from a pinyin-sorted copy.
        _filteredCities.value = filteredList

        // 重新分组
        val sortedCities = filteredList.sortedBy { it.pinyin }
        // Same key rule as processCityList, so the index letters stay consistent between filtered
        // and unfiltered views.
        val grouped = sortedCities.groupBy { city ->
            city.pinyin.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        }
        _groupedCities.value = grouped

        // 更新字母列表
        val alphabets = grouped.keys.sorted()
        // An empty match list leaves both the map and the letter list empty.
        _alphabetList.value = alphabets
    }

    /**
     * 更新搜索关键词
     */
    fun updateSearchQuery(query: String) {
        // StateFlow ignores an equal value, so setting the same query twice does not trigger a new
        // filter pass.
        _searchQuery.value = query
    }

    /**
     * 清空搜索
     */
    fun clearSearch() {
        // Through the combine collector this restores the full sorted, grouped list.
        _searchQuery.value = ""
    }

    /**
     * 选择城市
     * 更新已选择城市状态；保存到DataStore和发送城市变更事件由接收结果的首页
     * （MainViewModel.updateSelectedCity）完成一次
     *
     * @param city 选择的城市数据
     */
    fun selectCity(city: CityItemData) {
        // Only updates in-memory state and logs; nothing is written to DataStore here.
        viewModelScope.launch {
            LogManager.d("城市信息是:" + city)
            _selectedCity.value = city
        }
    }

    /**
     * 设置定位城市
     *
     * @param city 定位获取的城市数据
     */
    fun setLocationCity(city: CityItemData) {
        // State is updated before the suspend writes, so observers see the new city even if saving
        // is slow.
        viewModelScope.launch {
            _locationCity.value = city

            // 保存到DataStore
            saveCityToDataStore(city, false)
        }
    }

    /**
     * 保存城市到DataStore
     *
     * @param city 城市数据
     * @param isSelected true表示保存为已选择城市，false表示保存为定位城市
     */
    private suspend fun saveCityToDataStore(city: CityItemData, isSelected: Boolean) {
        // The true branch writes the SELECTED_* keys and mirrors id, name, lat and lng into the
        // INIT_* keys.
        if (isSelected) {
            // 保存为已选择城市
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_ID, city.id)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_ZONE_ID, city.id)

            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_NAME, city.name)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_ZONE_NAME, city.name)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_PINYIN, city.pinyin)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_LNG, city.lng)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_LNG, city.lng)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_LAT, city.lat)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_LAT, city.lat)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_PROVINCE, city.province)
        } else {
            // 保存为定位城市
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_ID, city.id)
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_NAME, city.name)
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_PINYIN, city.pinyin)
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_LNG, city.lng)
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_LAT, city.lat)
            DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_CITY_PROVINCE, city.province)

            DataStoreManager.setValue(CommonPreferenceKeys.INIT_LAT, city.lat)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_LNG, city.lng)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_ZONE_NAME, city.name)
            DataStoreManager.setValue(CommonPreferenceKeys.INIT_ZONE_ID, city.id)
        }
    }

    /**
     * 加载已保存的城市
     */
    private fun loadSavedCities() {
        // A stored id of 0 is treated as no saved selection and leaves selectedCity null.
        viewModelScope.launch {
            // 加载已选择的城市
            val selectedCityId =
                DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID)
            if (selectedCityId != 0) {
                val cityName =
                    DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME)
                val cityPinyin =
                    DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_PINYIN)
                val cityLng = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LNG)
                val cityLat = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LAT)
                val cityProvince =
                    DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_PROVINCE)

                // Rebuilt field by field from the separate stored keys written by
                // saveCityToDataStore.
                _selectedCity.value = CityItemData(
                    id = selectedCityId,
                    name = cityName,
                    pinyin = cityPinyin,
                    lng = cityLng,
                    lat = cityLat,
                    province = cityProvince
                )

                LogManager.d(TAG, "已加载选择的城市: $cityName")
            }
        }
    }

    /**
     * 加载定位城市
     * 优先从DataStoreRepository的定位数据读取，备用从DataStore中保存的定位城市读取
     */
    private fun loadLocationCity() {
        viewModelScope.launch {
            // Any exception while reading is logged and leaves locationCity as it was.
            try {
                // 优先从定位数据读取
                val geoCity = dataStoreRepository.getGeoCity()
                val geoZoneId = dataStoreRepository.getGeoZoneId()
                val initLocation = dataStoreRepository.getInitLocation()//默认地理位置

                // The pair is read as first = latitude, second = longitude; geo data wins only
                // when the city name is non-blank and the zone id is non-zero, and then pinyin is
                // the lowercased name and province is empty.
                val locationLat = initLocation.first
                val locationLng = initLocation.second
                //俩个都有值才能定位上了
                if (geoCity.isNotBlank() && geoZoneId != 0) {
                    // 从定位数据加载定位城市
                    _locationCity.value = CityItemData(
                        id = geoZoneId,
                        name = geoCity,
                        pinyin = geoCity.lowercase(),  // 以城市名小写作为拼音
                        lng = locationLng,
                        lat = locationLat,
                        province = ""
                    )
                    LogManager.d(TAG, "已加载定位城市: $geoCity")
                } else {
                    // 备用：从DataStore加载
                    val locationCityId =
                        DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_ID)
                    // Fallback to the LOCATION_* keys, again treating id 0 as nothing stored.
                    if (locationCityId != 0) {
                        val cityName =
                            DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_NAME)
                        val cityPinyin =
                            DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_PINYIN)
                        val cityLng =
                            DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_LNG)
                        val cityLat =
                            DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_LAT)
                        val cityProvince =
                            DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_CITY_PROVINCE)

                        _locationCity.value = CityItemData(
                            id = locationCityId,
                            name = cityName,
                            pinyin = cityPinyin,
                            lng = cityLng,
                            lat = cityLat,
                            province = cityProvince
                        )

                        LogManager.d(TAG, "已从备用数据加载定位城市: $cityName")
                    }
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "加载定位城市失败", e)
            }
        }
    }

    /**
     * 刷新城市列表
     */
    fun refreshCities() {
        // Resets citiesState to Loading and refetches; the combine collector reapplies the current
        // query to the new data.
        loadCities()
    }

    /**
     * 根据字母获取城市列表
     */
    fun getCitiesByAlphabet(alphabet: String): List<CityItemData> {
        // Reads the current grouping, so while a search is active only matching cities are
        // returned; an unknown key gives an empty list.
        return _groupedCities.value[alphabet] ?: emptyList()
    }

    /**
     * 定位失败时，提供重新定位的方法
     * 清除之前的定位结果，重新尝试获取定位
     */
    fun retryLocation() {
        // Clearing first lets observers show a pending state; loadLocationCity then launches a
        // separate coroutine that reads the stored values again.
        viewModelScope.launch {
            try {
                // 清除之前的定位城市数据
                _locationCity.value = null

                LogManager.d(TAG, "已清除定位城市，等待重新定位")

                // 重新加载定位城市
                loadLocationCity()
            } catch (e: Exception) {
                LogManager.e(TAG, *arrayOf<Any>("重新定位失败", e))
            }
        }
    }

    /**
     * 更新定位城市
     *
     * @param city 新的定位城市数据
     */
    fun updateLocationCity(city: CityItemData) {
        viewModelScope.launch {
            try {
                // Unlike setLocationCity, this change is kept only in memory and is not written to
                // DataStore.
                _locationCity.value = city
                LogManager.d(TAG, "定位城市已更新: ${city.name}")
            } catch (e: Exception) {
                LogManager.e(TAG, *arrayOf<Any>("更新定位城市失败", e))
            }
        }
    }
}
