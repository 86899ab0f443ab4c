/*
 * Success callback for the read-message request; it does not inspect the response.
 */
package com.quaranix.zhunong.dialog

import com.quaranix.zhunong.base.BaseResponse
import io.reactivex.functions.Consumer

object ReadMsgSuccessConsumer :Consumer<BaseResponse>{
    override fun accept(t: BaseResponse?) {
    }
}
