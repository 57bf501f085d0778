package com.evdanex.roadtravel.common.models

import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse

/**
 * Reuses ApiResponse with an Int payload instead of a dedicated data class.
 */
typealias CollectPlanResponse = ApiResponse<Int>
