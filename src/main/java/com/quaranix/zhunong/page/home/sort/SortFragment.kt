/*
 * Shows a category screen: a menu of categories loaded once from the server, where the checked row
 * expands into its sub-categories, beside a paged goods list filtered by sort key, category,
 * sub-category and search text. Menu taps, sort tabs, search, pull-to-refresh and load-more all
 * set the fields page, sort, category_id and cate_child_id, then call getGoodsData. getGoodsData
 * replaces the list when page is 1 and appends to it otherwise. priceNum and secllNum hold the
 * three-step cycles of the price and sales tabs, and picking any tab resets the other cycle.
 * hideLoading also ends the refresh layout's animations, so each finished or failed request closes
 * them.
 */
package com.quaranix.zhunong.page.home.sort

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.SortDataBean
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
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import com.quaranix.zhunong.base.BaseFragment

class SortFragment : BaseFragment(), OnRefreshLoadMoreListener {

    /**
     * Category rows; each bound row that is not first also gets its own nested sub-category
     * adapter.
     */
    private var adapterMenu: BaseQuickAdapter<SortDataBean.Data, BaseViewHolder>? = null
    private var adapterData: BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>? = null
    override fun getContentView(): Int {
        return R.layout.fragment_sort
    }

    /**
     * Tap counters for the price and sales tabs; each handler reads the counter modulo 3 to choose
     * the tab's state, so it only needs to be reset to 0 to restart a cycle.
     */
    private var priceNum = 0
    private var secllNum = 0

    /**
     * Next page to request. 1 means the reply replaces the list; getGoodsData is the only place
     * that advances it, and only on a reply with items.
     */
    var page = 1
    // The goods request in flight; a new one cancels it, so a late reply never lands on other filters or pages.
    private var request: Disposable? = null
    /**
     * Sort key sent to GoodsList: "" for default, "5" for the new tab, "4" or "3" for sales, "2"
     * or "1" for price.
     */
    var sort = ""
    /**
     * Last top-level category and sub-category chosen, reused by tabs, search, refresh and
     * load-more; tapping a top-level row clears cate_child_id.
     */
    var category_id = ""
    var cate_child_id = ""

    override fun initView() {
        super.initView()
        // The fragment itself receives pull-to-refresh and load-more events.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(this)

        adapterMenu =
            object : BaseQuickAdapter<SortDataBean.Data, BaseViewHolder>(R.layout.item_sort_menu) {
                override fun convert(holder: BaseViewHolder, item: SortDataBean.Data) {
                    // The row's look follows item.isCheck: a checked row shows its check image and
                    // expands its nested sub-category list.
                    holder.itemView.findViewById<LinearLayout>(R.id.parent_layout).isSelected =
                        item.isCheck
                    holder.itemView.findViewById<TextView>(R.id.tv_title).isSelected = item.isCheck
                    if (item.isCheck) {
                        holder.itemView.findViewById<View>(R.id.check_img).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<RecyclerView>(R.id.recycler).visibility =
                            View.VISIBLE
                    } else {
                        holder.itemView.findViewById<View>(R.id.check_img).visibility =
                            View.GONE
                        holder.itemView.findViewById<RecyclerView>(R.id.recycler).visibility =
                            View.GONE
                    }
                    // The first row never shows a sub-list even when checked, and below it gets no
                    // nested adapter.
                    if (holder.layoutPosition == 0) {
                        holder.itemView.findViewById<RecyclerView>(R.id.recycler).visibility =
                            View.GONE
                    }
                    if (holder.layoutPosition != 0) {
                        // A new sub-category adapter is built on every bind of this row, from
                        // item.son written with Gson and read back through JsonUtils.getObjList.
                        holder.itemView.findViewById<RecyclerView>(R.id.recycler).adapter =
                            object :
                                BaseQuickAdapter<SortDataBean.Son, BaseViewHolder>(R.layout.item_sort_next_menu,
                                    JsonUtils.getObjList(Gson().toJson(item.son), SortDataBean.Son::class.java)) {
                                override fun convert(
                                    holder: BaseViewHolder,
                                    itemChild: SortDataBean.Son,
                                ) {
                                    holder.itemView.findViewById<TextView>(R.id.tv_title).isSelected =
                                        itemChild.isCheck
                                    holder.setText(R.id.title_tv, itemChild.c_name)
                                    // Sub-category tap: checks only this entry, restarts at page 1
                                    // and queries with the parent's item.id and this child's id,
                                    // keeping the current sort and search text.
                                    holder.itemView.click(0L) {
                                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                                            .setNoMoreData(false)
                                        page = 1
                                        // data here is the nested adapter's list, so only sibling
                                        // sub-categories are unchecked.
                                        data.forEach {
                                            it.isCheck = false
                                        }
                                        itemChild.isCheck = true
                                        notifyDataSetChanged()
                                        cate_child_id = itemChild.id
                                        getGoodsData(sort,
                                            item.id,
                                            itemChild.id,
                                            requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                                    }
                                }

                            }
                    }
                    holder.setText(R.id.title_tv, item.c_name)
                    // Top-level tap: unchecks every category so only this row expands, drops any
                    // sub-category filter and reloads page 1 for this category.
                    holder.itemView.click(0L) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                            .setNoMoreData(false)
                        page = 1
                        // data here is the menu adapter's full category list.
                        data.forEach {
                            it.isCheck = false
                        }
                        item.isCheck = true
                        // Rebinding every row collapses the previously checked one and rebuilds
                        // this row's sub-list.
                        notifyDataSetChanged()
                        cate_child_id = ""
                        category_id = item.id
                        getGoodsData(sort,
                            item.id,
                            "",
                            requireView().findViewById<EditText>(R.id.search_et).text.trim()
                                .toString())

                    }
                }
            }
        requireView().findViewById<RecyclerView>(R.id.recycler_menu).adapter = adapterMenu

        // Goods list; the empty view appears whenever its data is empty, including after a first
        // page with no items.
        adapterData = HomeGoodAdapter(R.layout.item_home_good)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapterData

        adapterData!!.setEmptyView(EmptyViewUtils.getEmptyView(requireContext()))
        // Default starts selected, matching the initial empty sort key.
        requireView().findViewById<TextView>(R.id.moren_tv).isSelected = true
        initClick()
        // Loads categories; its reply also starts the first goods request.
        getHomeData()

        // The keyboard's search action hides the keyboard and reloads page 1 with the current
        // filters and text; other actions return false so the editor handles them as usual.
        requireView().findViewById<EditText>(R.id.search_et).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm =
                    this@SortFragment.requireView().findViewById<EditText>(R.id.search_et).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS)
                page = 1
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                return@setOnEditorActionListener true
            }
            false
        }

        // The search icon reloads the same way but leaves the keyboard as it is.
        requireView().findViewById<ImageView>(R.id.search_img).click {
            page = 1
            getGoodsData(sort,
                category_id,
                cate_child_id,
                requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
        }
    }

    private fun initClick() {
        // Price and sales taps each run one step of their own three-step cycle.
        requireView().findViewById<LinearLayout>(R.id.price).click(0L) {
            priceclickChenge(requireView().findViewById(R.id.price_img))
        }
        requireView().findViewById<LinearLayout>(R.id.seall).click(0L) {
            seallclickChenge(requireView().findViewById(R.id.seall_img))
        }
        requireView().findViewById<LinearLayout>(R.id.news).click {
            requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
            requireView().findViewById<TextView>(R.id.moren_tv).isSelected = false
            requireView().findViewById<ImageView>(R.id.price_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            requireView().findViewById<ImageView>(R.id.seall_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            // The "new" tab only reloads when it was not already selected. The price and sales
            // cycles start again at their first step.
            priceNum = 0
            secllNum = 0
            // Inside run, isSelected refers to new_tv, so a second tap on an already selected new
            // tab resets the other tabs but sends no request.
            requireView().findViewById<TextView>(R.id.new_tv).run {
                if (!isSelected) {
                    requireView().findViewById<TextView>(R.id.new_tv).isSelected = true
                    page = 1
                    sort = "5"
                    getGoodsData(sort,
                        category_id,
                        cate_child_id,
                        requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                }
            }

        }
        requireView().findViewById<TextView>(R.id.moren_tv).click {
            // A tap on an already selected default tab does nothing: no request and no counter
            // reset.
            if (requireView().findViewById<TextView>(R.id.moren_tv).isSelected) {
                return@click
            }
            requireView().findViewById<TextView>(R.id.moren_tv).isSelected = true

            requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
            requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
            requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
            // Default ends both sort cycles: their counters and arrows start again.
            priceNum = 0
            secllNum = 0
            requireView().findViewById<ImageView>(R.id.price_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            requireView().findViewById<ImageView>(R.id.seall_img)
                .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            page = 1
            sort = ""
            getGoodsData(sort,
                category_id,
                cate_child_id,
                requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
        }

    }

    /**
     * Fetches the category list. On code 200 with items, the first category is marked checked and
     * goods are loaded with empty category and sub-category ids. An empty list sends no goods
     * request and leaves the menu empty. Other codes change nothing. A failure shows the error
     * message, and both failure and completion call hideLoading.
     */
    private fun getHomeData() {
        showLoading()
        compositeDisposable.add(APIServer.api()
            .CategoryList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { bean ->
                if (bean.code == 200) {
                    if (bean.data.size > 0) {
                        bean.data[0].isCheck = true
                        getGoodsData(sort,
                            "",
                            "",
                            requireView().findViewById<EditText>(R.id.search_et).text.trim()
                                .toString())
                    }
                    // setList runs after the first item is checked, so the first row binds already
                    // expanded.
                    adapterMenu?.setList(bean.data)
                }
            }, Consumer { e ->
                hideLoading()
                ToastUtil.showToast(context, e.message)
            }, Action {
                hideLoading()
            }))
    }


    /**
     * The parameters shadow the fields of the same name, so a menu tap can query its own ids. page
     * is still read from the field, both when the request is built and when the reply arrives.
     */
    fun getGoodsData(sort: String, category_id: String, cate_child_id: String, search: String) {
        // A first page starts a new result set, so load-more is open again.
        if (page == 1) requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
        // Disposing stops the old request's callbacks, including its hideLoading, so the newer
        // request is left to close the indicators.
        request?.dispose()
        compositeDisposable.add(APIServer.api()
            .GoodsList(sort, category_id, cate_child_id, search, page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer { bean ->
                if (bean.code == 200) {
                    // Example: page 1 returns 10 items, the list is replaced and page becomes 2.
                    // Load-more then asks for page 2, and an empty reply there keeps page at 2 and
                    // marks no more data.
                    if (page == 1) {
                        adapterData!!.setList(bean.data)
                    } else {
                        adapterData!!.addData(bean.data)
                    }
                    // page only advances when a response has items. An empty page marks the end
                    // through setNoMoreData, and every first-page request resets that flag to false.
                    if (bean.data.size > 0) {
                        page += 1
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                            .setNoMoreData(true)
                    }
                }
            }, Consumer { e ->
                hideLoading()
                ToastUtil.showToast(context, e.message)
            }, Action {
                hideLoading()
            }).also { request = it })
    }

    /**
     * 点击排序 0 1 2
     */
    private fun seallclickChenge(img: ImageView) {
        // Choosing sales ends the price cycle and clears the price, new and default tabs.
        priceNum = 0
        requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.moren_tv).isSelected = false
        requireView().findViewById<ImageView>(R.id.price_img)
            .setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })

        // The counter is incremented first and is never reset here. Taps 1, 2, 3 give 1, 2, 0:
        // sort "4" with icon11, then "3" with icon9, then back to "" with icon10 and the sales
        // label unselected. Tap 4 starts again at "4".
        when (++secllNum % 3) {
            0 -> {
                // Leaving the cycle sets sort to "" but does not select the default tab again, so
                // no tab looks selected.
                requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
                page = 1
                sort = ""
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            }

            1 -> {
                requireView().findViewById<TextView>(R.id.seall_tv).isSelected = true
                page = 1
                sort = "4"
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let {
                    ContextCompat.getDrawable(it, R.drawable.icon11)
                })
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.seall_tv).isSelected = true
                page = 1
                sort = "3"
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon9) })

            }
        }
    }

    /**
     * Same three-step cycle as seallclickChenge, for price: it ends the sales cycle, then steps
     * through "2", "1" and back to "".
     */
    fun priceclickChenge(img: ImageView) {
        secllNum = 0
        requireView().findViewById<TextView>(R.id.seall_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.new_tv).isSelected = false
        requireView().findViewById<TextView>(R.id.moren_tv).isSelected = false
        requireView().findViewById<ImageView>(R.id.seall_img)
            .setImageDrawable(context?.let {
                ContextCompat.getDrawable(it, R.drawable.icon10)
            })

        // Example: from priceNum 0, the first tap gives 1, sort "2" with icon11; the second gives
        // 2, sort "1" with icon9; the third gives 0, unsorted with icon10 and the price label
        // unselected.
        when (++priceNum % 3) {
            0 -> {
                requireView().findViewById<TextView>(R.id.price_tv).isSelected = false
                page = 1
                sort = ""
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon10) })
            }

            1 -> {
                requireView().findViewById<TextView>(R.id.price_tv).isSelected = true
                page = 1
                sort = "2"
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon11) })
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.price_tv).isSelected = true
                page = 1
                sort = "1"
                getGoodsData(sort,
                    category_id,
                    cate_child_id,
                    requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
                img.setImageDrawable(context?.let { ContextCompat.getDrawable(it, R.drawable.icon9) })
            }
        }
    }

    /**
     * Load-more keeps page as it is, which holds the next page after the last reply with items.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getGoodsData(sort,
            category_id,
            cate_child_id,
            requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
    }

    /**
     * Refresh restarts at page 1, so the reply replaces the list and load-more opens again.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        getGoodsData(sort,
            category_id,
            cate_child_id,
            requireView().findViewById<EditText>(R.id.search_et).text.trim().toString())
    }

    /**
     * Also stops the refresh and load-more animations, because both request subscriptions end in
     * hideLoading on completion or error.
     */
    override fun hideLoading() {
        super.hideLoading()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()

    }
}
