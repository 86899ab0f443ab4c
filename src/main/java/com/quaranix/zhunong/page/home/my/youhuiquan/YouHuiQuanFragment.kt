/*
 * Shows one tab of the coupon list and pages through it with pull-to-refresh and load-more. The
 * tab index from the arguments becomes the coupon type sent to the server. getData requests the
 * current page on the IO scheduler and handles the result on the main thread. Page 1 replaces the
 * list, and later pages are appended. The page counter advances only when a page returns items.
 * hideLoading also stops both pull indicators, so every request ends with the indicators cleared.
 */
package com.quaranix.zhunong.page.home.my.youhuiquan

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.CouponDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.quaranix.zhunong.base.BaseFragment

class YouHuiQuanFragment : BaseFragment(), OnRefreshLoadMoreListener {

    /**
     * Built in initView and filled by getData's success handler.
     */
    private var adapter: BaseQuickAdapter<CouponDataBean.Coupon, BaseViewHolder>? = null

    override fun getContentView(): Int {
        return R.layout.fragment_you_hui_quan
    }

    /**
     * This is the next page to request. It starts at 1, onRefresh resets it to 1, and it goes up
     * by one after each non-empty response.
     */
    private var page: Int = 1

    /**
     * The server's coupon type, which is the tab index plus one.
     */
    private var type: String = ""

    override fun initView() {
        super.initView()
        // The pager index stored by YouHuiQuanMenuAdapter.newInstance is shifted by one, so tab 0
        // requests type "1" and tab 2 requests type "3".
        val number = arguments?.get(YouHuiQuanMenuAdapter.TAG).toString().toInt() + 1
        type = number.toString()
        adapter = object : BaseQuickAdapter<CouponDataBean.Coupon, BaseViewHolder>(R.layout.item_youhuiquan) {
            override fun convert(holder: BaseViewHolder, item: CouponDataBean.Coupon) {
                holder.setText(R.id.coupon_name, item.coupon_name)
                holder.setText(R.id.goods_name, "适用商品：" + item.can_buy_goods_name)
                holder.setText(R.id.date_tv, "有效期至：" + item.expire_date)
            }
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).setOnRefreshLoadMoreListener(this)
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // Only this first load shows the loading dialog, while refresh and load-more rely on the
        // pull indicators.
        getData(true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Resetting to 1 makes the success branch replace the list instead of appending to it.
        page = 1
        getData(false)
    }

    /**
     * 获取数据
     */
    fun getData(isOnce: Boolean) {
        if (isOnce) {
            showLoading()
        }
        compositeDisposable.add(
            APIServer.api().CouponList(page, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // For any other code the list and page stay as they are, and the completion
                    // handler still hides loading.
                    if (it.code == 200) {
                        // Because page is still the page just requested here, page 1 replaces the
                        // list and later pages add to it.
                        if (page == 1) {
                            adapter?.setList(it.data.list)
                        } else {
                            adapter?.addData(it.data.list)
                        }
                        // An empty page leaves the counter unchanged and shows that there is no
                        // more data, so the list stops asking for further pages.
                        if (it.data.list.size > 0) {
                            page++
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMoreWithNoMoreData()
                        }
                    }
                }, {
                    // In RxJava the completion handler does not run after an error, so loading is
                    // hidden here as well.
                    hideLoading()
                    ToastUtil.showToast(context, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    /**
     * Both indicators are finished because the request may have come from either a refresh or a
     * load-more.
     */
    override fun hideLoading() {
        super.hideLoading()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMore()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishRefresh()
    }

}
