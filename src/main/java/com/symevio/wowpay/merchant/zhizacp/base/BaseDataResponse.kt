/*
 * Carries a typed data payload alongside the code and msg of BaseResponse.
 */
package com.symevio.wowpay.merchant.zhizacp.base

import com.quaranix.zhunong.base.BaseResponse

class BaseDataResponse<T>(val data : T) : BaseResponse()
