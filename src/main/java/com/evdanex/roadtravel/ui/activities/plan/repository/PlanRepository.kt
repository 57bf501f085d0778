package com.evdanex.roadtravel.ui.activities.plan.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.ui.activities.plan.models.MapV2Response
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import javax.inject.Inject

/**
 * 规划（攻略详情）数据仓库。
 *
 * 封装网络请求，统一包装响应结果为 [Resource]。
 */
class PlanRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

    /**
     * 获取攻略详情。
     *
     * @param planId 攻略 ID
     * @param aiReqid 可选的 AI 请求 ID
     * @return 统一包装的攻略详情数据
     */
    suspend fun getPlanDetail(planId: Int, aiReqid: String? = null): Resource<PlanDetailData> =
        safeApiCall {
            // Unwraps the payload or throws; the call runs inside safeApiCall, whose Resource is
            // what callers receive.
            apiService.getPlanDetail(planId = planId, aiReqid = aiReqid).getDataOrThrow()
        }

    /**
     * 获取攻略折线坐标。
     *
     * @param planId 攻略 ID
     * @param aiReqid 可选的 AI 请求 ID
     * @return 统一包装的折线坐标数据
     */
    suspend fun getPlanPolyline(planId: Int, aiReqid: String? = null): Resource<MapV2Response> =
        safeApiCall {
            // Same flow as the detail call: a response that getDataOrThrow rejects ends up in the
            // returned Resource.
            apiService.getPlanPolyline(planId = planId, aiReqid = aiReqid).getDataOrThrow()
        }

    companion object {
        private const val TAG = "PlanRepository"
    }
}
