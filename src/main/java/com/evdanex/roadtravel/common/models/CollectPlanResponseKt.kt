package com.evdanex.roadtravel.common.models

/**
 * Reuses BaseResponse with an Int payload instead of a dedicated data class.
 */
typealias CollectPlanResponse = BaseResponse<Int>
