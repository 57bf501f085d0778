package com.evdanex.roadtravel.common.models

/**
 * Unit payload: callers get no data beyond BaseResponse's own fields.
 */
typealias UnCollectPlanResponse = BaseResponse<Unit>
