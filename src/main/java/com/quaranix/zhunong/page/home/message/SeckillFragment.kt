/*
 * Shows limited-time coupon activities twice, as a selectable list and as a swipeable banner of
 * cards, and keeps the highlighted row matched to the visible banner page. The data comes from the
 * network, or from a JSON copy saved in SPUtils if the last fetch was less than 60 seconds ago.
 * Each banner card runs a countdown to the activity's start or end and lets the user redeem the
 * coupon through take_active. One shared Timer drives the 5-second throttles for refresh and
 * redemption, and onDestroy cancels it.
 */
package com.quaranix.zhunong.page.home.message

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.MyDateUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.utils.ext.clickLogin
import com.quaranix.zhunong.view.MySeclillView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import org.jetbrains.anko.startActivity

import com.quaranix.zhunong.base.BaseFragment

//限时特惠秒杀
class SeckillFragment : BaseFragment() , OnRefreshListener {
    override fun getContentView(): Int {
        return R.layout.fragment_seckills
    }

    /**
     * The MenuImageHolderView instances use this same Timer, so the cancel in onDestroy also drops
     * their pending reset tasks.
     */
    val timer = Timer()
    /**
     * Created in initView; getData and chengeCheck dereference it with !!, so they must not run
     * before initView.
     */
    var adapter: BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>? = null
    override fun initView() {
        super.initView()
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this) // 注册
        }
        // Each row is highlighted through isSelected from the item's isselecter flag. The times
        // are stored in seconds and multiplied by 1000 for MyDateUtils, so "90" becomes 90000 ms.
        adapter = object: BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>(R.layout.layout_ntt_seckill){
            override fun convert(holder: BaseViewHolder, item: SeckillDataBean.SeckillDataInfo) {
                val parentLayout =holder.itemView.findViewById<LinearLayout>(R.id.parent_layout)
                parentLayout.isSelected = item.isselecter
                holder.setText(R.id.quan_name_item , item.c_active_name)
                holder.setText(R.id.quanstart_time ,"时间："+MyDateUtils.getTime(item.c_begin_time.toLong() * 1000 , "yyyy.MM.dd HH:mm:ss") + " - " + MyDateUtils.getTime(item.c_end_time.toLong() * 1000 , "yyyy.MM.dd HH:mm:ss"))
                // A row tap selects the row and scrolls the banner to the same index. The banner's
                // onPageSelected then calls chengeCheck with that index again, so both paths end
                // on the same selection.
                holder.itemView.click { 
                    chengeCheck(holder.layoutPosition)
                    requireView().findViewById<ConvenientBanner>(R.id.myBanner).setCurrentItem(holder.layoutPosition, true)
                }
            }

        }
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(this)
        // Only pull-to-refresh is enabled, because the whole list arrives in one request.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES)
        // -1 is treated as "no fetch stamp saved". Example: stamp 30 s old gives 30000 ≤ 60000, so
        // the cached list is used; stamp 90 s old gives 90000 > 60000, so the stamp is renewed and
        // getData runs.
        if(SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES) != -1L){
            val timeMm = SPUtils.getInstance().getLong(SpConfig.TEN_MINUTES)
            if((System.currentTimeMillis() - timeMm) > 60000){
                val currentTimess = System.currentTimeMillis()
                SPUtils.getInstance().put(SpConfig.TEN_MINUTES , currentTimess)
                getData()
            }else{
                // The cache is used only if the saved JSON is non-null and non-empty; otherwise
                // nothing is loaded until the next refresh. Cached items keep the isselecter flags
                // they had when saved.
                if(SPUtils.getInstance().getString(SpConfig.MIAOSHADATE) != null && SPUtils.getInstance().getString(SpConfig.MIAOSHADATE) != ""){
                    val info = SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)
                    val infos: ArrayList<SeckillDataBean.SeckillDataInfo> =
                        Gson().fromJson(info, object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type)
                    initMenuBanner(infos)
                    adapter?.setList(infos)
                }
            }
        }else{
            val currentTime = System.currentTimeMillis()
            SPUtils.getInstance().put(SpConfig.TEN_MINUTES , currentTime)
            getData()
        }
    }



    /**
     * Builds one MenuImageHolderView per item on the layout_miaosha_banner layout. The indicator
     * uses the two drawables for its unselected and selected states. Changing pages moves the list
     * highlight through chengeCheck.
     */
    private fun initMenuBanner(lists: java.util.ArrayList<SeckillDataBean.SeckillDataInfo>) {
        requireView().findViewById<ConvenientBanner>(R.id.myBanner).setPages(object :
            CBViewHolderCreator {
            override fun createHolder(itemView: View): Holder<SeckillDataBean.SeckillDataInfo> {
                return MenuImageHolderView(itemView, this@SeckillFragment)
            }

            override fun getLayoutId(): Int {
                return R.layout.layout_miaosha_banner
            }

        }, lists)
            .setPageIndicator(intArrayOf(R.drawable.shape_hui_oval, R.drawable.shape_quanxiabiao))
        requireView().findViewById<ConvenientBanner>(R.id.myBanner).setOnPageChangeListener(object :
            OnPageChangeListener {
            override fun onPageSelected(index: Int) {
                chengeCheck(index)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {

            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {

            }

        })
    }
    /**
     * The request runs on the io scheduler and its results are delivered on the main thread. On
     * code 200 the list and banner are rebuilt and the JSON is saved under MIAOSHADATE so initView
     * can reuse it within 60 s. Any other code changes nothing on screen, but completion still
     * calls hideLoading. On error, a toast shows the message.
     */
    fun getData(){
        compositeDisposable.add(APIServer.api().active()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                //result
                if (it.code == 200){
                    // Only the first item is selected. Example: three items get the flags true,
                    // false, false, which matches the banner's first page.
                    for ((i, _) in it.data.withIndex()){
                        it.data[i].isselecter = if(i==0) true else false
                    }
                    adapter!!.setList(it.data)
                    initMenuBanner(it.data)
                    var mData = Gson().toJson(it.data)
                    SPUtils.getInstance().put(SpConfig.MIAOSHADATE , mData)
                }

            }, {
                //error
                hideLoading()
                ToastUtil.showToast(context , it.message)
            }, {
                //complete
                hideLoading()
            }))
    }
    /**
     * Clears every flag and then sets the one at postion, so exactly one row stays highlighted.
     * postion must be a valid index into adapter.data, or the indexing throws. The whole list is
     * redrawn because the previously selected row also changes.
     */
    fun chengeCheck(postion: Int){
        for(item in adapter!!.data){
            item.isselecter = false
        }
        adapter!!.data[postion].isselecter = true
        adapter!!.notifyDataSetChanged()

    }
    /**
     * Banner page view. It keeps the fragment for context, the activity's fragment manager, the
     * loading calls and compositeDisposable, so that requests are disposed with the fragment.
     */
    class  MenuImageHolderView(itemView: View, val fragment: SeckillFragment) : Holder<SeckillDataBean.SeckillDataInfo>(itemView) {
        /**
         * After a confirmed redemption this is false for 5 s, which blocks repeat requests. The
         * reset runs on the Timer thread.
         */
        var isCanClick = true
        // The fragment's timer, cancelled with it.
        val timer = fragment.timer
        /**
         * Sets type "0" (not started) or "1" (running) by comparing c_begin_time with the current
         * epoch seconds. It then starts the matching countdown and wires the redeem button.
         */
        override fun updateUI(data: SeckillDataBean.SeckillDataInfo) {
            ImageUtils.loadImage(fragment.context!!,data.c_list_img,itemView.findViewById(R.id.my_qimg))
            val time = System.currentTimeMillis() / 1000//现在时间
            itemView.findViewById<TextView>(R.id.menu_date).text = data.c_day
            itemView.findViewById<TextView>(R.id.quan_name).text = data.c_active_name
            itemView.findViewById<TextView>(R.id.b_times).text =
                "时间：" + MyDateUtils.getTime(data.c_begin_time.toLong() * 1000 , "HH:mm:ss") + "~" + MyDateUtils.getTime(data.c_end_time.toLong() * 1000 , "HH:mm:ss")
            itemView.findViewById<TextView>(R.id.b_goods_name).text = "本券只是用于购买：" + data.g_name
            itemView.findViewById<TextView>(R.id.b_jifen_tv).text = data.c_use_integral
            // A type already "1" is never recomputed. Example: with now = 1000 and begin = 1200,
            // type becomes "0"; with begin = 900, type becomes "1".
            if (data.type !="1") {
                if (data.c_begin_time.toInt() <= time) {
                    data.type = "1"
                }else if (data.c_begin_time.toInt() > time){
                    data.type = "0"
                }
            }

            // type:0===未开始，倒计时直到活动开始   type:1===进行中，倒计时直到活动结束
            if (data.type == "1"){
                itemView.findViewById<TextView>(R.id.b_btn).visibility = View.VISIBLE
                // A store value of "" or "0" means no stock. The button's isSelected state is the
                // only thing the click handler checks to decide whether redemption is allowed.
                if (data.c_store!= "" && data.c_store!= "0"){
                    itemView.findViewById<TextView>(R.id.b_btn).text = "抢购"
                    itemView.findViewById<TextView>(R.id.b_btn).isSelected = true
                }else{
                    itemView.findViewById<TextView>(R.id.b_btn).text = "已抢光"
                    itemView.findViewById<TextView>(R.id.b_btn).isSelected = false
                }
                itemView.findViewById<TextView>(R.id.daojishi_tvv).text = "剩余倒计时："
                // Seconds left until the end. Example: end = 1500 and now = 1000 gives 500.
                val allTime = data.c_end_time.toInt() - time
                itemView.findViewById<MySeclillView>(R.id.b_seclillView).setOnTimeOverListener(object : MySeclillView.TimeOverListener {
                    override fun timeOver() {
                        //倒计时结束了
                        itemView.findViewById<TextView>(R.id.b_btn).text = "已结束"
                        itemView.findViewById<TextView>(R.id.b_btn).isSelected = false
                    }
                }).setallTime(allTime.toInt()).start()
            }else if (data.type == "0"){
                itemView.findViewById<TextView>(R.id.b_btn).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.daojishi_tvv).text =  "开始倒计时："
                // Seconds left until the start. Example: begin = 1200 and now = 1000 gives 200.
                val allTime = data.c_begin_time.toInt() - time
                itemView.findViewById<MySeclillView>(R.id.b_seclillView).setOnTimeOverListener(object : MySeclillView.TimeOverListener {
                    override fun timeOver() {
                        //倒计时结束了
                        // 将type设置为1
                        data.type = "1"
                        // Switching type to "1" and rebinding moves the card into the running
                        // layout, with a new countdown to the end time.
                        updateUI(data)
                    }
                }).setallTime(allTime.toInt()).start()
            }
            // An enabled button asks for confirmation before spending points. A disabled button
            // only repeats its own label, such as the sold-out or ended text, in a toast.
            itemView.findViewById<TextView>(R.id.b_btn).clickLogin(0L) {
                if (itemView.findViewById<TextView>(R.id.b_btn).isSelected){
                    if (isCanClick) {
                        val dialog = TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                            override fun okBtn(dialog: TuiChuDialog) {
                                isCanClick = false
                                // layoutPosition is used later as the index into the cached JSON
                                // list, so it relies on the cached order matching the banner
                                // order.
                                take_active(data , layoutPosition , data.goods_id)
                                timer.schedule(object : TimerTask(){
                                    override fun run() {
                                        isCanClick = true
                                    }
                                } , 5000)
                                dialog.dismiss()
                            }
                        }, "确定兑换", "是否确定用"+ data.c_use_integral + "积分兑换该优惠券", null)
                        dialog.show(fragment.activity!!.supportFragmentManager, "")
                    }
                }else{
                    ToastUtil.showToast(fragment.context,itemView.findViewById<TextView>(R.id.b_btn).text.toString())
                }
            }
        }
        /**
         * Code 200 opens a success dialog that leads to GoodsDetailsActivity with goodsId as "id".
         * Code 402 marks the coupon as out of stock both in the bound item and in the cached copy,
         * then rebinds the card so the button turns to the sold-out state. Any other code only
         * shows a toast with the message.
         */
        fun take_active(data: SeckillDataBean.SeckillDataInfo , postion : Int , goodsId: String){

            fragment.showLoading()
            fragment.compositeDisposable.add(
                APIServer.api().take_active(data.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        if (it.code == 200){
                            val dialog =
                                TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                                    override fun okBtn(dialog: TuiChuDialog) {
                                        fragment.context!!.startActivity<GoodsDetailsActivity>("id" to goodsId)
                                        dialog.dismiss()
                                    }
                                }, "抢券成功", "前往购买商品", null)
                            dialog.show(fragment.activity!!.supportFragmentManager, "")
                        }else if (it.code == 402){
                            ToastUtil.showToast(fragment.context,it.msg)
                            data.c_store = "0"
                            // The cache is rewritten as well, so that a reload from cache within
                            // 60 s also shows the item as sold out.
                            val info = SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)
                            val infos: List<SeckillDataBean.SeckillDataInfo> =
                                Gson().fromJson(info, object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type)
                            infos[postion].c_store = "0"
                            var mData = Gson().toJson(infos)
                            SPUtils.getInstance().put(SpConfig.MIAOSHADATE , mData)
                            updateUI(data)
                        } else{
                            ToastUtil.showToast(fragment.context,it.msg)
                        }
                    }, {
                        fragment.hideLoading()
                        ToastUtil.showToast(fragment.context,it.message)
                    }, {
                        fragment.hideLoading()
                    })
            )
        }

        override fun initView(itemView: View) {
        }
    }
    /**
     * Registered in initView and called on the main thread for String events; none of the three
     * branches does anything.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        when(event){
            "show_point"->{

            }
            "hide_point"->{

            }
            "refresh_data"->{

            }
        }
    }

    /**
     * Unregisters from EventBus and cancels the shared Timer, so that no reset task runs after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this) // 解绑
        }
        timer.cancel()
    }
    /**
     * Allows one network refresh per 5 s. Pulls inside that window skip the request and just end
     * the animation after 800 ms.
     */
    var isCanRefresh = true
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if(isCanRefresh){
            isCanRefresh = false
            getData()
            timer.schedule(object : TimerTask(){
                override fun run() {
                    isCanRefresh = true
                }

            } , 5000)
        }else{
            refreshLayout.finishRefresh(800)
        }

    }
    /**
     * getData's error and complete paths both call this, so every request that finishes also
     * closes the pull-to-refresh indicator.
     */
    override fun hideLoading() {
        super.hideLoading()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }
}
