/*
 * Completion callback for the read-message request; it takes no action.
 */
package com.quaranix.zhunong.dialog

import io.reactivex.functions.Action

object ReadMsgCompleteAction : Action {
        override fun run() {
        }
    }
