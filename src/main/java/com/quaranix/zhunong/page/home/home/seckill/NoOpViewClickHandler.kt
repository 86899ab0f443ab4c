/*
 * Click handler that deliberately does nothing when a view is tapped.
 */
package com.quaranix.zhunong.page.home.home.seckill

import android.view.View

internal object NoOpViewClickHandler : (View) -> Unit {
    override fun invoke(it: View) {
    }
}
