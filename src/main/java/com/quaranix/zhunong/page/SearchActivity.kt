/*
 * Searches goods by keyword and shows the results in a two-column paged grid. The IME search
 * action, the search icon and pull-to-refresh each restart at page 1 using the field's current
 * text. Load-more continues the last query sent. getGoodsData stores that query, fetches the
 * current page, and either replaces or appends results. The page counter advances only when a page
 * is non-empty.
 */
package com.quaranix.zhunong.page

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.GridLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity() , OnRefreshLoadMoreListener{

    // Next page to request; it stays unchanged when a page comes back empty.
    private var page = 1
    // The query of the list shown, which later pages continue.
    private var query = ""
    private var goodsAdapter: BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>?=null

    override fun getContentView(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        smartrefreshlayout.setOnRefreshLoadMoreListener(this)
        // Two columns per row.
        recycler.layoutManager = GridLayoutManager(this,2)
         goodsAdapter = GoodsAdapter(R.layout.item_home_good)
        goodsAdapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        recycler.adapter = goodsAdapter

        // Returning true marks the search action as handled; other editor actions return false and
        // are left to the default handling.
        search_et.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Hides the soft keyboard before searching.
                val imm: InputMethodManager = search_et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // A new search starts from the first page so its results replace the old list,
                // with load-more switched on again.
                page = 1
                smartrefreshlayout.setNoMoreData(false)
                getGoodsData(search_et.text.trim().toString())
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }



        // Same restart as the keyboard's search action.
        search_img.click {
            page = 1
            smartrefreshlayout.setNoMoreData(false)
            getGoodsData(search_et.text.trim().toString())
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Continues the query of the list shown, even if the field has been edited since.
        getGoodsData(query)
    }

    // Takes the field's current text, so an edited field becomes the new query.
    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        getGoodsData(search_et.text.trim().toString())
    }

    override fun hideLoading() {
        super.hideLoading()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMore()
    }




    // The query is stored before the request, so load-more reuses it even if this request fails.
    // The first three arguments are passed as empty strings and only search and page vary. Failure
    // or completion both end the loaders.
    private fun getGoodsData(search:String){
        query = search
        compositeDisposable.add(APIServer.api().GoodsList("","","",search,page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                if (it.code == 200) {
                    // For example, a page-1 response of 8 goods replaces the grid and sets page to
                    // 2.
                    if (page == 1) {
                        goodsAdapter!!.setList(it.data)
                    } else {
                        goodsAdapter!!.addData(it.data)
                    }
                    if (it.data.size > 0) {
                        page++
                    } else {
                        // Blocks load-more until a new search calls setNoMoreData(false).
                        smartrefreshlayout.setNoMoreData(true)
                    }
                }

            },Consumer {
                hideLoading()
                ToastUtil.showToast(this,it.message)
            },Action{
                hideLoading()
            }))
    }
}
