/*
 * Fragment that lists seckill items. It shows the cached list from SpConfig.MIAOSHADATE when the
 * last server load was under a minute ago, and otherwise fetches the list from the server. Server
 * loads go through getData, which caches the response through SaveSeckillData before filling the
 * adapter. A claim goes through take_active, and TakeActiveConsumer handles its response.
 * Pull-to-refresh and claim clicks are each throttled by a flag that is reset on the shared timer
 * 5000 ms later. The timer is cancelled in onDestroy.
 */
package com.quaranix.zhunong.page.home.home.seckill

import android.os.Bundle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_seckill.*
import com.quaranix.zhunong.base.BaseFragment

class SeckillFragment : BaseFragment(), OnRefreshListener {


    /**
     * The adapter is built in initView, and TakeActiveConsumer also reaches it to redraw a changed
     * row.
     */
    internal var adapter: BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>? = null
    internal var postion: Int = 0
    val timer = Timer()
    /**
     * ExchangeClickHandler reads and writes this flag to block repeated claims.
     */
    internal var isCanClick = true
    /**
     * Guards onRefresh so that a server reload starts at most once per 5000 ms.
     */
    private var isCanRefresh = true

    override fun getContentView(): Int {
        return R.layout.fragment_seckill
    }

    override fun initView() {
        super.initView()
        // The index is read from the key that newInstance writes, the TAG value.
        postion = Integer.parseInt(arguments?.get("SeckillFragment").toString())
        adapter = SeckillAdapter(this, R.layout.item_seckill)
        smartrefreshlayout.setOnRefreshListener(this)
        smartrefreshlayout.setEnableLoadMore(false)
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))
        recycler.adapter = adapter
        SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES)
        // A value of -1L is treated as no timestamp stored yet, which leads to the else branch
        // that stamps the time and loads.
        if (SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES) != -1L) {
            val oldTime = SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES)
            val currTime = System.currentTimeMillis()
            // Reload from the server at most once a minute
            if ((currTime - oldTime) > 60000) {
                // The timestamp moves only when a server load happens. For example, with a stamp
                // at T, opening at T+45000 shows the cache, while opening at T+90000 reloads and
                // restamps.
                SPUtils.getInstance().put(SpConfig.TEN_MINUTES, System.currentTimeMillis())
                getData(true)
            } else {
                // Within the minute the cached list is shown; with no cache yet it loads from the server.
                if (SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)==null||SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)==""){
                    getData(true)
                }else{
                    val saveStrDate = SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)
                    // The cache holds exactly the list that SaveSeckillData serialised from the
                    // response data.
                    val saveDataList = Gson().fromJson<List<SeckillDataBean.SeckillDataInfo>>(saveStrDate, object :
                        TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type)
                    adapter?.setList(saveDataList)
                }
            }
        } else {
            SPUtils.getInstance().put(SpConfig.TEN_MINUTES, System.currentTimeMillis())
            getData(true)
        }


    }

    /**
     * Every load path ends here, on success or on error, so the pull-to-refresh header is closed
     * as well.
     */
    override fun hideLoading() {
        super.hideLoading()
        smartrefreshlayout.finishRefresh()
    }

    /**
     * isOnce picks a full loading indicator. The refresh path passes false, because the refresh
     * header already shows progress.
     */
    fun getData(isOnce: Boolean) {
        if (isOnce) {
            showLoading()
        }
        compositeDisposable.add(
            APIServer.api().active()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    Consumer<SeckillDataBean> { SaveSeckillData.accept(it); if (it.code == 200) adapter?.setList(it.data) },
                    Consumer { t -> hideLoading();ToastUtil.showToast(context, t.message) },
                    Action { hideLoading() }
                )
        )
    }


    fun take_active(data: SeckillDataBean.SeckillDataInfo, postion: Int, goodsId: String) {
        showLoading()
        compositeDisposable.add(
            APIServer.api().take_active(data.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(TakeActiveConsumer(this, goodsId, data, postion),
                    Consumer { t -> hideLoading();ToastUtil.showToast(context, t.message) },
                    Action { hideLoading() }
                )
        )
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (isCanRefresh){
            isCanRefresh=false
            getData(false)

            // The timer task runs off the main thread and only resets the flag.
            timer.schedule(object : TimerTask() {
                //重写计时器方法
                override fun run() {
                    isCanRefresh = true
                }
            }, 5000)
        }else{
            // A throttled pull skips the request and closes the header after 800 ms.
            refreshLayout.finishRefresh(800)
        }

    }

    companion object {
        private const val TAG = "SeckillFragment"

        @JvmStatic
        fun newInstance(index: Int) =
            SeckillFragment().apply {
                arguments = Bundle().apply {
                    // The index is stored under TAG, the same key that initView parses back.
                    putInt(TAG, index)
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending flag resets after the fragment is gone.
        timer.cancel()
    }
}
