package com.evdanex.roadtravel.common.models

/**
 * Alias, so callers name the phone-code reply without spelling out the generic.
 */
typealias SendPhoneCodeResponse = BaseResponse<SendPhoneCodeResponseData>
