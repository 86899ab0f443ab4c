// Stands in for the Alipay SDK's PayTask: a billing service that answers unpaid (6001, user cancelled) unless a test sets testResult.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /**
     * orderInfo and isShowPayLoading are ignored here, and no payment is ever made.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        testResult ?: mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")

    companion object {
        /** Set only by a test's own call; null (the default) means every payment stays unpaid. */
        @JvmStatic
        var testResult: Map<String, String>? = null
    }
}
