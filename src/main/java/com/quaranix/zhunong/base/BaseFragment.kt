/*
 * Base fragment that inflates the subclass layout, calls initView after view creation, collects
 * subclass subscriptions in compositeDisposable until onDestroy, and shares the counted loading of
 * FragmentLoading with BaseDialog; token is read from PreferenceUtil on every access.
 */
package com.quaranix.zhunong.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {

    protected val compositeDisposable = CompositeDisposable()

    private val loading = FragmentLoading(this)

    /**
     * 登录后保存的token，每次都重新读取，退出登录后即为空
     */
    val token: String?
        get() = PreferenceUtil.loadToken()

    abstract fun getContentView(): Int

    /**
     * View创建之后调用
     */
    open fun initView() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getContentView(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * 显示Loading，用所在BaseActivity的Loading
     */
    fun showLoading() = loading.show()

    /**
     * 隐藏Loading，多余的隐藏不起作用
     */
    open fun hideLoading() = loading.hide()

    /**
     * 防重复点击，同View.click
     */
    fun click(view: View, time: Long? = 500, block: (View) -> Unit) = view.click(time, block)

    override fun onDestroy() {
        // Disposing cancels every subscription added so far; a CompositeDisposable that is already
        // disposed also disposes anything added later, so requests started after this deliver no
        // results.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
