/*
 * Shows the signed-in user's invited team as a paged list, with the user's level and points
 * percentage in header labels. initView sets up the adapter and refresh listener, then loads page
 * 1 with a blocking loader. Pull-to-refresh and load-more call getData, which fetches the current
 * page and either replaces or appends the list. The page counter advances only after a non-empty
 * page. hideLoading closes both the blocking loader and the refresh-layout spinners.
 */
package com.quaranix.zhunong.page

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.YaoQingDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_my_team.*

class MyTeamActivity : BaseActivity() , OnRefreshLoadMoreListener {

    // Nullable until initView assigns it; getData reaches it with safe calls.
    private var adapter: BaseQuickAdapter<YaoQingDataBean.YaoQingData,BaseViewHolder>?=null

    // Next page to request: reset to 1 on refresh and advanced only after a non-empty page.
    private var page = 1
    override fun getContentView(): Int {
        return R.layout.activity_my_team
    }

    override fun initView() {
         adapter = object : BaseQuickAdapter<YaoQingDataBean.YaoQingData, BaseViewHolder>(R.layout.layout_yaoqing_list_item) {

            override fun convert(holder: BaseViewHolder, item: YaoQingDataBean.YaoQingData) {

                // Each row shows the member's round avatar, nickname and creation time.
                ImageUtils.loadCircleImage(this@MyTeamActivity,item.u_headimg,holder.itemView.findViewById<CircleImageView>(R.id.head_img))
                holder.setText(R.id.name_tv,item.u_nickname)
                holder.setText(R.id.date_tv,item.u_create_time)
            }
        }
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        recycler.adapter = adapter

        smartrefreshlayout.setOnRefreshLoadMoreListener(this)

        // Only this first load passes true, so only it blocks the screen; refresh and load-more
        // rely on the layout's own spinner.
        getData(true)
    }

    // Closes refresh and load-more together, since the same callback ends either kind of request.
    override fun hideLoading() {
        super.hideLoading()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishRefresh()
        findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMore()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        getData(false)
    }

    // Sends the request on the IO scheduler and delivers results on the main thread. On failure,
    // hideLoading runs and a toast shows the error message. On completion, hideLoading also runs.
    fun getData(isOnce:Boolean) {
        if (isOnce){
            showLoading(LOADING_BLOCK_ALL)
        }
        compositeDisposable.add(
            APIServer.api().see_share_list(page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it.code == 200) {
                        // The header labels are rewritten on every successful response, including
                        // later pages.
                        findViewById<TextView>(R.id.dengji_tv).text = "代理等级：" + it.data.user.level_name
                        findViewById<TextView>(R.id.jifen_bilie).text = "积分奖励比列" + it.data.user.point + "%"

                        // For example, a page-1 response of 10 rows replaces the list and sets
                        // page to 2. The next load-more then appends page 2.
                        if (page == 1){
                            adapter?.setList(it.data.list)
                        }else{
                            adapter?.addData(it.data.list)
                        }

                        if (it.data.list.size > 0){
                            page ++
                        }else{
                            // An empty page leaves page unchanged and stops further load-more.
                            smartrefreshlayout.finishLoadMoreWithNoMoreData()
                        }
                    }
                }, Consumer{
                    hideLoading()
                    ToastUtil.showToast(this,it.message)
                },Action{
                    hideLoading()
                })
        )
    }

}
