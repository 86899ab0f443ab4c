/*
 * Lists paged points records for one of three tabs, type "1", "2" or "3", and shows the user's
 * total in jife_all. Tab clicks, pull-to-refresh and load-more all go through getData, which reads
 * the shared page and type fields. A reply for page 1 replaces the list, while later pages append,
 * and page advances only after a reply that has rows. hideLoading is overridden so that each error
 * or completion also ends the refresh and load-more animations.
 */
package com.quaranix.zhunong.page.home.my

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.IntegralDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_ji_fen.*

class JiFenActivity : BaseActivity(), OnRefreshLoadMoreListener {

    // Next page to request. It is reset to 1 on tab switch and refresh, and incremented after each
    // non-empty reply.
    private var page = 1
    private var type = "1"
    private var adapter: BaseQuickAdapter<IntegralDataBean.Integral, BaseViewHolder>? = null
    // The page request in flight; a new one cancels it, so a late reply never lands on another tab or page.
    private var request: Disposable? = null

    override fun initView() {
        jifen_tv1.isSelected = true
        initClick()
        adapter = object : BaseQuickAdapter<IntegralDataBean.Integral, BaseViewHolder>(R.layout.item_jifen) {
            override fun convert(holder: BaseViewHolder, item: IntegralDataBean.Integral) {
                // The compare ignores case: "-1" unselects the price view and any other value
                // selects it.
                if (item.type_state.equals("-1", true)) {
                    holder.getView<TextView>(R.id.price).isSelected = false
                } else {
                    holder.getView<TextView>(R.id.price).isSelected = true
                }
                holder.setText(R.id.jifen_number, item.change)
                holder.setText(R.id.jifen_hint, item.type_intro)
                holder.setText(R.id.jifen_time, item.addtime)
            }
        }
        smartrefreshlayout.setOnRefreshLoadMoreListener(this)
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        recycler.adapter = adapter
        // Only this first load blocks the screen with LOADING_BLOCK_ALL. Later loads rely on the
        // refresh layout's own indicators.
        getData(true)
    }

    private fun initClick() {
        jifen_tv1.click {
            type = "1"
            chenge(jifen_tv1)
            // Resetting page and the no-more-data flag before getData makes the reply replace the
            // old tab's rows instead of appending to them.
            page = 1
            smartrefreshlayout.setNoMoreData(false)
            getData(false)
        }
        jifen_tv2.click {
            type = "2"
            page = 1
            chenge(jifen_tv2)
            smartrefreshlayout.setNoMoreData(false)
            getData(false)
        }
        jifen_tv3.click {
            type = "3"
            page = 1
            chenge(jifen_tv3)
            smartrefreshlayout.setNoMoreData(false)
            getData(false)
        }
    }

    fun getData(isOnce: Boolean) {
        if (isOnce) showLoading(LOADING_BLOCK_ALL)
        request?.dispose()
        compositeDisposable.add(APIServer.api().integral_list(page,type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // A non-200 reply changes nothing and leaves page as it was, so the next
                    // load-more asks for the same page again.
                    if (it.code == 200) {
                        jife_all.text = it.data.user_integral
                        if (page == 1) {
                            adapter?.setList(it.data.list)
                        } else {
                            adapter?.addData(it.data.list)
                        }
                        // For example, page 2 returns 10 rows and page becomes 3; page 3 then
                        // returns 0 rows, page stays 3 and the footer switches to no more data.
                        if (it.data.list.size > 0) {
                            page++
                        } else {
                            smartrefreshlayout.setNoMoreData(true)
                        }
                    }
                }, {
                    // Errors also stop the refresh and load-more animations through the overridden
                    // hideLoading.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                }).also { request = it })
    }

    override fun hideLoading() {
        super.hideLoading()
        // Both finish calls run each time, because nothing records which gesture started the load.
        smartrefreshlayout.finishRefresh()
        smartrefreshlayout.finishLoadMore()
    }

    fun chenge(tv: TextView) {
        jifen_tv1.isSelected = false
        jifen_tv2.isSelected = false
        jifen_tv3.isSelected = false
        tv.isSelected = true
    }

    // Requests the page left by the last non-empty reply.
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getData(false)
    }

    // Unlike the tab clicks, this does not call setNoMoreData(false) itself.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        getData(false)
    }

    override fun getContentView(): Int {
        return R.layout.activity_ji_fen
    }
}
