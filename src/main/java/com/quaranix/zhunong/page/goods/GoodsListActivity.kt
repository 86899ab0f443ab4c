/*
 * Shows a two-column grid of goods for the id passed in the launching intent, fetched one page at
 * a time. initView reads the intent, wires the refresh layout and adapter, then loads the first
 * page behind a full-screen loader. Pull-to-refresh resets page to 1 and reloads; load-more
 * requests the current page. A response replaces the list when page is 1 and appends otherwise,
 * and hideLoading also ends both refresh-layout animations.
 */
package com.quaranix.zhunong.page.goods

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.GoodsAdapter
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.view.MyTitleBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GoodsListActivity : BaseActivity(), OnRefreshLoadMoreListener {
    /**
     * Next page to request; it only advances after a non-empty page arrives, so a failed or empty
     * response requests the same page again.
     */
    private var page = 1
    private var id=""
    private var goodsAdapter: BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>? = null

    override fun initView() {
        // getStringExtra returns null when the extra is absent, and toString then yields the text
        // "null", which is sent as the id.
        id=intent.getStringExtra("id").toString()
        findViewById<MyTitleBar>(R.id.mytitbar).settext(intent.getStringExtra("title").toString())
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).setOnRefreshLoadMoreListener(this)

        findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(this, 2)
        goodsAdapter = GoodsAdapter(R.layout.item_home_good)
        goodsAdapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        findViewById<RecyclerView>(R.id.recycler).adapter = goodsAdapter
        getGoodsData(true)
    }

    override fun getContentView(): Int {
        return R.layout.activity_goods_list
    }


    private fun getGoodsData(isonce: Boolean) {
        if (isonce){
            showLoading(LOADING_BLOCK_ALL)
        }
        compositeDisposable.add(
            APIServer.api()
                .GoodsList("",id,"","",page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Non-200 codes are ignored without a message, and the list stays as it was.
                    if (it.code == 200) {
                        if (page == 1) {
                            goodsAdapter!!.setList(it.data)
                        } else {
                            goodsAdapter!!.addData(it.data)
                        }
                        // An empty page marks the end and stops load-more; for example, pages 1
                        // and 2 with items leave page at 3, and an empty page 3 ends loading.
                        if (it.data.size > 0) {
                            page++
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMoreWithNoMoreData()
                        }
                    }
                }, {
                    // hideLoading runs on error as well as on completion, so the spinners stop
                    // either way.
                    hideLoading()
                    ToastUtil.showToast(this@GoodsListActivity, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    /**
     * Called after every request, so it closes whichever refresh or load-more animation is
     * running.
     */
    override fun hideLoading() {
        super.hideLoading()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMore()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getGoodsData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Reset before fetching so the response replaces the list instead of being appended to it.
        page = 1
        getGoodsData(false)
    }
}
