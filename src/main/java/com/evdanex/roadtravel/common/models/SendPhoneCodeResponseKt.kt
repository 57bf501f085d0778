/*
 * Names ApiResponse carrying SendPhoneCodeResponseData, so callers avoid spelling out the generic
 * type.
 */
package com.evdanex.roadtravel.common.models

import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse

typealias SendPhoneCodeResponse = ApiResponse<SendPhoneCodeResponseData>
