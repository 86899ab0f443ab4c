/*
 * Gives dialogs a title-less window inflated from the subclass layout, runs initView once the view
 * exists, and routes loading through FragmentLoading, which counts nested show calls and drives
 * the host BaseActivity's blocking loading only on the first show and the matching last hide.
 */
package com.quaranix.zhunong.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

abstract class BaseDialog : DialogFragment() {

    abstract fun getContentView(): Int

    /**
     * View创建之后调用
     */
    open fun initView() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(getContentView(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private val loading = FragmentLoading(this)

    /**
     * 显示Loading，用所在BaseActivity的Loading
     */
    fun showLoading() = loading.show()

    /**
     * 隐藏Loading，多余的隐藏不起作用
     */
    fun hideLoading() = loading.hide()
}

/**
 * Fragment和Dialog共用的Loading：计数显示在所在BaseActivity上，多余的隐藏不起作用
 */
class FragmentLoading(private val fragment: Fragment) {
    private var count = 0

    fun show() {
        // Example: show, show, hide leaves the loading visible; a second hide removes it.
        if (count++ == 0) {
            (fragment.activity as? BaseActivity)?.showLoading(LOADING_BLOCK_ALL)
        }
    }

    fun hide() {
        // Without the count > 0 check an extra hide would make the count negative, and the next
        // show would then not display the loading.
        if (count > 0 && --count == 0) {
            (fragment.activity as? BaseActivity)?.hideLoading()
        }
    }
}
