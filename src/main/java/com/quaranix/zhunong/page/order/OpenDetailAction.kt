/*
 * Click handler that opens OrderDetailActivity for the row's order, using the adapter's context
 * and passing the id under the "order_id" extra.
 */
package com.quaranix.zhunong.page.order

import android.content.Intent
import android.view.View

import com.quaranix.zhunong.entity.OrderDataBean

class OpenDetailAction(
    private val adapter: OrderAdapter,
    private val item: OrderDataBean.OrderDataInfo
) : (View) -> Unit {
    override fun invoke(v: View) {
        adapter.context.startActivity(
            Intent(
                adapter.context,
                OrderDetailActivity::class.java
            )
                .putExtra("order_id", item.order_id)
        )
    }
}
