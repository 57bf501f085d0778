/*
 * Requests the city list through ApiService and returns it as a Resource of CitiesResponseData,
 * which holds both the hot cities and the full city list.
 */
package com.evdanex.roadtravel.ui.activities.city.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.ui.activities.city.models.CitiesResponseData
import javax.inject.Inject

/**
 * 城市列表数据仓库
 */
class CitiesRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

    /**
     * 获取城市列表
     */
    suspend fun getCities(): Resource<CitiesResponseData> {
        // getDataOrThrow throws when the response has no usable data, and that throw happens
        // inside the safeApiCall block that builds the returned Resource.
        return safeApiCall {
            apiService.getCities().getDataOrThrow()
        }
    }
    
    companion object {
        private const val TAG = "CitiesRepository"
    }
}
