package com.evdanex.roadtravel.common.models

import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse

/**
 * Unit payload: callers get no data beyond ApiResponse's own fields.
 */
typealias UnCollectPlanResponse = ApiResponse<Unit>
