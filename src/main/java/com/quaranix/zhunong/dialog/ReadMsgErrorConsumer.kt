/*
 * Error callback for the read-message request; it receives the failure and does nothing.
 */
package com.quaranix.zhunong.dialog

import io.reactivex.functions.Consumer

object ReadMsgErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
