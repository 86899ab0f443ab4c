/*
 * Shows the items returned by my_heart in a two-column grid with pull-to-refresh, and each cell
 * opens GoodsDetailsActivity for its goods_id. initView builds the adapter and calls
 * getData(true), while a pull calls getData(false), so only the first load blocks the screen.
 * hideLoading is overridden to also finish the refresh, so both the error and completion paths
 * stop the pull animation.
 */
package com.quaranix.zhunong.page.home.my

import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.ShouChangDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_shou_chang.*

class ShouChangActivity : BaseActivity(), OnRefreshListener {
    // Created in initView and nullable until then.
    private var adapter: BaseQuickAdapter<ShouChangDataBean.Data, BaseViewHolder>? = null

    override fun getContentView(): Int {
        return R.layout.activity_shou_chang
    }

    override fun initView() {
        recycler.layoutManager = GridLayoutManager(this,2)
        // Binds each item's list_img, goods_name and price into the item_home_good views.
        adapter = object : BaseQuickAdapter<ShouChangDataBean.Data, BaseViewHolder>(R.layout.item_home_good){
            override fun convert(holder: BaseViewHolder, item: ShouChangDataBean.Data) {
                ImageUtils.loadImage(
                    this@ShouChangActivity,
                    item.list_img,
                    holder.itemView.findViewById(R.id.img_good)
                )
                holder.setText(R.id.g_name,item.goods_name)
                holder.setText(R.id.c_price,item.price)
                // The listener is set again on every bind, so a recycled view opens the item it
                // shows now.
                holder.itemView.click {
                    GoodsDetailsActivity.start(this@ShouChangActivity,item.goods_id)
                }
            }
        }

        smartrefreshlayout.setOnRefreshListener(this)
        // The whole list comes from a single request, so load-more is turned off.
        smartrefreshlayout.setEnableLoadMore(false)
        // Shown whenever setList receives an empty list.
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        recycler.adapter = adapter
        getData(true)
    }

    fun getData(isOnce:Boolean){
        if(isOnce){
            showLoading(LOADING_BLOCK_ALL)
        }
        compositeDisposable.add(APIServer.api().my_heart()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<ShouChangDataBean> {
                if (it.code == 200) {
                    // setList replaces every item, while a non-200 code leaves the current list as
                    // it was.
                    adapter?.setList(it.data)
                }
            }, Consumer {
                hideLoading()
            }, Action {
                hideLoading()
            }))
    }

    override fun hideLoading() {
        super.hideLoading()
        smartrefreshlayout.finishRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(false)
    }
}
