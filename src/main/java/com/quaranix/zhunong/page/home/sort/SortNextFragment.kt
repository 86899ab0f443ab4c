/*
 * Shows goods for one category passed in through newInstance, with a sub-category menu in one list
 * and paged goods in another. initView reads the category, builds the menu, wires the sort buttons
 * and loads page 1. Each filter change (a menu pick, the price, seall or news button, or a
 * SortEvent from EventBus) updates sort, category_id, cate_child_id or search_et, resets page to 1
 * and calls getGoodsData. getGoodsData replaces the list on page 1 and appends on later pages,
 * advancing page after each non-empty reply; pull-to-refresh and load-more reuse the current
 * filters.
 */
package com.quaranix.zhunong.page.home.sort

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.SortDataBean
import com.quaranix.zhunong.entity.SortEvent
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.JsonUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.quaranix.zhunong.base.BaseFragment

class SortNextFragment : BaseFragment(), OnRefreshLoadMoreListener {
    private var data: SortDataBean.Data? = null

    private var adapterData: BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>? = null
    private var adapterMenu: BaseQuickAdapter<SortDataBean.Son, BaseViewHolder>? = null
    /**
     * Click counters for the price and seall buttons; only their value modulo 3 matters, picking
     * no sort, "2" or "1" for price and no sort, "4" or "3" for seall. Clicking any other sort
     * button sets a counter back to 0.
     */
    private var priceNum: Int = 0
    private var secllNum: Int = 0
    /**
     * Next page to request; reset to 1 by every filter change and by refresh, and advanced only by
     * getGoodsData after a non-empty reply.
     */
    private var page: Int = 1
    // The goods request in flight; a new one cancels it, so a late reply never lands on other filters or pages.
    private var request: Disposable? = null
     /**
      * Current filters passed to getGoodsData by refresh, load-more and every filter change; they
      * start empty and stay empty until initView, a button, a menu item or an event sets them.
      */
     var sort = ""
     var category_id = ""
     var search_et = ""
     var cate_child_id = ""

    companion object {
        private const val TAG = "SortNextFragment"
        /**
         * 获取这个Fragment实例的方法。需要从外部传递参数
         */
        @JvmStatic
        fun newInstance(data: SortDataBean.Data): SortNextFragment {
            val sortNextFragment = SortNextFragment()
            val bundle = Bundle().apply {
                // The key must match the one initView reads back, and the data must be
                // Serializable to go into the Bundle.
                putSerializable("SortNextFragment", data)
            }
            sortNextFragment.arguments = bundle
            return sortNextFragment
        }
    }

    override fun getContentView(): Int {
        return R.layout.fragment_sort_next
    }

    override fun initView() {
        super.initView()
        // Requires arguments set by newInstance, since the value is cast to a non-null Data.
        data = arguments?.getSerializable("SortNextFragment") as SortDataBean.Data

        // The son list is written to JSON and parsed back into a mutable list of Son, which the
        // menu adapter then holds and whose isCheck flags it changes.
        val sonJson = Gson().toJson(data!!.son)
        val sons = JsonUtils.getObjList(sonJson, SortDataBean.Son::class.java)
        // Category id "0" gets a single checked "全部" entry with an empty id, leaving category_id
        // and cate_child_id empty; any other id becomes category_id, and its first sub-category,
        // if there is one, starts checked and becomes cate_child_id.
        if (data!!.id == "0"){
            sons.clear()
            sons.add(SortDataBean.Son("全部","",true))
        }else{
            category_id = data!!.id
            if (sons.size>0){
                sons[0].isCheck = true
                cate_child_id = sons[0].id
            }

        }

        initClick()

        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView harmless; onDestroy undoes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        adapterMenu =
            object : BaseQuickAdapter<SortDataBean.Son, BaseViewHolder>(R.layout.layout_sort_menu_item) {
                override fun convert(holder: BaseViewHolder, item: SortDataBean.Son) {
                    holder.itemView.findViewById<TextView>(R.id.menu_title).isSelected = item.isCheck
                    holder.itemView.findViewById<TextView>(R.id.menu_title).text = item.c_name
                    click(holder.itemView, 0L) {
                        // Tapping the already selected item does nothing, so the same sub-category
                        // is never reloaded.
                        if (!holder.itemView.findViewById<TextView>(R.id.menu_title).isSelected){
                            // Inside the adapter, data is the adapter's own Son list, not the
                            // fragment's category, so this clears every menu item's check before
                            // marking the tapped one.
                            data.forEach {
                                it.isCheck = false
                            }
                            item.isCheck = true

                            // A full rebind is needed because the previously checked row changes
                            // too, not just the tapped one.
                            notifyDataSetChanged()

                            cate_child_id = item.id
                            page = 1
                            // The new sub-category starts a fresh paged list, so an earlier
                            // end-of-data mark must be cleared.
                            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)

                            getGoodsData(
                                sort,
                                category_id,
                                cate_child_id,search_et)
                        }
                    }
                }

            }
        requireView().findViewById<RecyclerView>(R.id.recycler_menu).adapter = adapterMenu
        adapterMenu!!.setList(sons)


        adapterData = GoodsAdapter(R.layout.item_home_good)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapterData
        adapterData!!.setEmptyView(EmptyViewUtils.getEmptyView(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(this)

        //获取商品列表数据
        getGoodsData(
            sort,
            category_id,
            cate_child_id,search_et)

    }

    private fun initClick() {
        // Both arrow buttons clear the end-of-data mark before their cycle step reloads from page
        // 1.
        click(requireView().findViewById(R.id.price), 0L) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
            priceclickChenge(requireView().findViewById(R.id.price_img))
        }
        click(requireView().findViewById(R.id.seall), 0L) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
            seallclickChenge(requireView().findViewById(R.id.seall_img))
        }

        click(requireView().findViewById(R.id.news)) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
            requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
            requireView().findViewById<ImageView>(R.id.price_img)
                    .setImageDrawable(
                        context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })

            requireView().findViewById<ImageView>(R.id.seall_img)
                    .setImageDrawable(
                        context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })

            // The "new" button toggles between sort "5" and no sort, and puts both arrow icons
            // back to their neutral image and both cycles back to their first step.
            priceNum = 0
            secllNum = 0
            if (!requireView().findViewById<TextView>(R.id.new_tv).isSelected) {
                requireView().findViewById<TextView>(R.id.new_tv).isSelected = true
                page = 1
                sort = "5"
                getGoodsData(
                        sort,
                        category_id,
                    cate_child_id, search_et)
            } else {
                requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
                page = 1
                sort = ""
                getGoodsData(
                        sort,
                        category_id,
                        cate_child_id,search_et)
            }
        }

    }

    /**
     * Advances the price cycle after clearing the seall and news buttons and zeroing the seall
     * counter, so only one sort button shows as active.
     */
    fun priceclickChenge(img: ImageView) {
        secllNum = 0
        requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
        requireView().findViewById<ImageView>(R.id.seall_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
        // Example: from 0, clicks give priceNum 1 (sort "2", icon11), 2 (sort "1", icon9), then 3,
        // which is 0 modulo 3 and clears the sort and restores icon10; a seall or news click in
        // between sets priceNum back to 0.
        priceNum++
        if (priceNum % 3 == 0) {
            requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
            page = 1
            sort = ""
            getGoodsData(
                sort,
                category_id,
                    cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
        } else if (priceNum % 3 == 1) {
            requireView().findViewById<TextView>(R.id.price_tv).isSelected = true
            page = 1
            sort = "2"
            getGoodsData(
                "2",
                category_id, cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon11) })
        } else if (priceNum % 3 == 2) {
            requireView().findViewById<TextView>(R.id.price_tv).isSelected = true
            page = 1
            sort = "1"
            getGoodsData(
                "1",
                category_id, cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon9) })
        }

    }

    /**
     * Mirrors priceclickChenge for the seall button, clearing the price and news buttons and
     * zeroing priceNum first.
     */
    private fun seallclickChenge(img: ImageView) {

        priceNum = 0
        requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
        requireView().findViewById<ImageView>(R.id.price_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
        // Example: clicks give secllNum 1 (sort "4", icon11), 2 (sort "3", icon9), 3 (no sort,
        // icon10), and the cycle repeats.
        secllNum++
        if (secllNum % 3 == 0) {
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
            page = 1
            sort = ""
            getGoodsData(
                sort,
                category_id,
                cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })

        } else if (secllNum % 3 == 1) {
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = true
            page = 1
            sort = "4"
            getGoodsData(
                "4",
                category_id, cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon11) })
        } else if (secllNum % 3 == 2) {
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = true
            page = 1
            sort = "3"
            getGoodsData(
                "3",
                category_id, cate_child_id,search_et)
            img.setImageDrawable(
                context?.let { ContextCompat.getDrawable(it, R.drawable.icon9) })
        }
    }

    /**
     * The parameters shadow the fields of the same names, but the page number always comes from
     * the page field, so callers set page before calling.
     */
    fun getGoodsData(
        sort: String,
        category_id: String,
        cate_child_id: String,
        search: String
    ) {
        request?.dispose()
        compositeDisposable.add(
            APIServer.api().GoodsList(
                sort, category_id,
                cate_child_id, search, page
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Replies with any other code leave the list and page as they were.
                    if (it.code == 200) {
                        // Example: page 1 returning 10 items replaces the list and moves page to
                        // 2; a load-more then asks for page 2 and appends; an empty reply leaves
                        // page unchanged and marks no more data.
                        if (page == 1) {
                            adapterData!!.setList(it.data)
                        } else {
                            adapterData!!.addData(it.data)
                        }
                        if (it.data.size > 0) {
                            page++
                        } else {
                            // Every filter change clears this mark again before reloading.
                            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(true)
                        }
                    }

                }, {

                    // On failure the indicators are finished and the error message is shown, while
                    // the list keeps its items.
                    hideLoading()
                    ToastUtil.showToast(context, it.message)

                }, {

                    // The completion callback stops the indicators on the success path, since the
                    // first callback does not.
                    hideLoading()
                }).also { request = it }
        )
    }

    /**
     * Uses the page left by the last non-empty reply, so it asks for the next page with unchanged
     * filters.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {

        getGoodsData(
            sort,
            category_id,
            cate_child_id,search_et)
    }

    /**
     * Restarts from page 1 so the reply replaces the list instead of appending.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1

        getGoodsData(
            sort,
            category_id,
            cate_child_id,search_et)
    }

    /**
     * Adds finishing both SmartRefreshLayout animations to the base behavior, so whichever gesture
     * started the request stops its indicator.
     */
    override fun hideLoading() {
        super.hideLoading()

        requireView()
                .findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .finishLoadMore()
        requireView()
                .findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .finishRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 判断是否注册："是"就移除掉该订阅者
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }




    /**
     * Receives SortEvent on the main thread. With isgetdata set, the search text is applied at
     * once and the list reloads from page 1 with the current filters; otherwise the text is only
     * stored and takes effect with the next request made by a button, refresh or load-more.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: SortEvent) {
                if (event.isgetdata){
                    page = 1
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
                    search_et = event.search_et
                    getGoodsData(sort,category_id,cate_child_id,search_et)
                }else{

                    search_et = event.search_et
                }
            }
}
