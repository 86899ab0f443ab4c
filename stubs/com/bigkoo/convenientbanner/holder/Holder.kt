// Replaces ConvenientBanner 2.1.x's Holder and CBViewHolderCreator: the page holder the app writes and the factory that makes it.
package com.bigkoo.convenientbanner.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Holder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** Called once, right after the holder is created. */
    abstract fun initView(itemView: View)

    abstract fun updateUI(data: T)
}

interface CBViewHolderCreator {
    fun createHolder(itemView: View): Holder<*>

    fun getLayoutId(): Int
}
