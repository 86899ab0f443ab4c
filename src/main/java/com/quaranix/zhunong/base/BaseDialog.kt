package com.quaranix.zhunong.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment

abstract class BaseDialog : DialogFragment() {

    /** loading的显示计数 */
    private var loadingCount = 0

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

    /**
     * 显示Loading，用所在BaseActivity的Loading
     */
    fun showLoading() {
        if (loadingCount++ == 0) {
            (activity as? BaseActivity)?.showLoading(LOADING_BLOCK_ALL)
        }
    }

    /**
     * 隐藏Loading，多余的隐藏不起作用
     */
    fun hideLoading() {
        if (loadingCount > 0 && --loadingCount == 0) {
            (activity as? BaseActivity)?.hideLoading()
        }
    }
}
