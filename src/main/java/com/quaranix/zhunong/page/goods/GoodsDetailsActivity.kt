/*
 * Shows one goods item's details for the spec id passed in by start(). getData fetches the item on
 * a background thread, stores it in this_data and spec_id, and redraws the banner, text, favourite
 * and buy buttons, spec chips and rich-text web view on the main thread. The spec chips, the
 * purchase dialog's dismissal and a "refresh_data" bus event all call getData again with a spec
 * id, so spec_id and this_data follow the last successful load. The buy button's selected state,
 * set in getData, serves as the in-stock flag that byGoodsDialog reads. Items needing real-name
 * checks pass through getUserData before the dialog opens.
 */
package com.quaranix.zhunong.page.goods

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.dialog.ByGoodsDialog
import com.quaranix.zhunong.entity.GoodsDetailsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.home.my.RealNameActivity
import com.quaranix.zhunong.utils.FuWenBenUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.clickLogin
import com.quaranix.zhunong.view.FlowLayout
import com.quaranix.zhunong.view.nannerstyle.CircleIndicatorView
import com.quaranix.zhunong.view.nannerstyle.ImageGoodsRoundHolderCreator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_goods_details.*

import net.lucode.hackware.magicindicator.buildins.UIUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class GoodsDetailsActivity : BaseActivity() {

    /**
     * Null until the first successful getData; the buy button checks it before any dialog, and
     * byGoodsDialog relies on that check when it uses !!.
     */
    private var this_data: GoodsDetailsDataBean.Data? = null
    private var spec_id = ""
    private var goods_id = ""
    companion object {
        /**
         * Passes the spec id under the "id" extra that initView reads.
         */
        fun start(context: Context, id: String) {
            context.startActivity<GoodsDetailsActivity>("id" to id)
        }
    }

    override fun getContentView(): Int {
        return R.layout.activity_goods_details
    }

    override fun initView() {
        // Throws if the activity is started without an "id" extra; start() always supplies one.
        // spec_id starts as this opening id and follows the spec that getData last showed.
        spec_id = intent.getStringExtra("id")!!
        //设置WebView属性，能够执行Javascript脚本
        web_view.settings.domStorageEnabled = true
        web_view.settings.javaScriptEnabled = true
        web_view.settings.allowContentAccess = true
        web_view.settings.defaultTextEncodingName = "utf-8"

        fav_btn.clickLogin {
            couponGoods() //收藏商品
        }
        bu_btn.clickLogin {
            if (this_data == null) {
                ToastUtil.showToast(this, "暂无商品数据")
            } else {
                // Only is_realname "1" goes through getUserData to check the account's
                // verification state; any other value opens the purchase flow directly.
                when (this_data!!.is_realname) {
                    "1" -> { //需要认证
                        getUserData()
                    }
                    else -> { //不需要认证
                        byGoodsDialog()
                    }
                }
            }
        }
        //用于更新当前页面数据
        if (!EventBus.getDefault().isRegistered(this))EventBus.getDefault().register(this)

        // The first load shows the blocking loading view; later reloads from chips, the dialog or
        // bus events pass false and refresh without it.
        getData(spec_id,true)
    }

    fun byGoodsDialog(){
        // bu_btn.isSelected is set by getData: true when storge is non-empty and not "0", so here
        // it decides whether the item can be bought.
        if (!bu_btn.isSelected){//售罄
            ToastUtil.showToast(this,"该商品已售罄")
        }else{
            // Type "1" opens the dialog straight away; any other type is a coupon item, which
            // needs the coupon claimed first.
            when (this_data!!.type) {
                "1" -> { //实物商品
                    ByGoodsDialog(this_data!!,
                            object : ByGoodsDialog.OnDismissListener{
                                override fun onDismiss(fanid: String) {
                                    // The dialog reports the spec id it ended on. The page reloads
                                    // only when that id differs from spec_id, the spec shown now.
                                    if (fanid != spec_id){ //不是现在的商品，更新一下
                                        getData(fanid,false)
                                    }
                                }
                            }).show(supportFragmentManager, "")
                }
                else -> { //优惠券
                    // user_has_coupon "-1" means not yet claimed; every other value lets the
                    // dialog open.
                    if (this_data!!.user_has_coupon=="-1"){//待领取
                        ToastUtil.showToast(this,"请领取兑换券再购买商品")
                    }else{//可以，待核销，已使用
                        ByGoodsDialog(this_data!!,
                                object : ByGoodsDialog.OnDismissListener {
                                    override fun onDismiss(fanid: String) {
                                        if (fanid != spec_id) { //不是现在的商品，更新一下
                                            getData(fanid, false)
                                        }
                                    }
                                }).show(supportFragmentManager, "")
                    }
                }
            }
        }
    }

    /**
     * Runs on every successful getData, so setPages replaces the images with the current spec's
     * img_set; the page-click listener does nothing.
     */
    private fun initBanner(bannerList: ArrayList<String>) {
        val indicatorView = CircleIndicatorView(this)
        indicatorView.setCircleColor(Color.WHITE)
        indicatorView.setFollowTouch(true)
        banner.setIndicator(indicatorView)
                .setHolderCreator(ImageGoodsRoundHolderCreator())
                .setOnPageClickListener { banner, item ->

                }
                .setPages(bannerList)
    }


    /**
     * Rebuilds every chip from scratch so that the child at index i of flowlayout matches
     * goodsNorms[i]; the click handler's loop depends on that one-to-one order.
     */
    fun setGuiGe(goodsNorms: ArrayList<GoodsDetailsDataBean.GoodsNorm>) {
        flowlayout.removeAllViews()
        for (biaoqian in goodsNorms) {
            val subItem = TextView(this)
            subItem.text = biaoqian.c_norms
            subItem.textSize = 12f
            val subItemParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
            // The top margin is 9dp converted to pixels, while the 24 right margin and the 55/15
            // padding below are raw pixel values.
            subItemParams.setMargins(0, UIUtil.dip2px(this, 9.0),24, 0)
            subItem.layoutParams = subItemParams
            subItem.setBackgroundResource(R.drawable.selector_specifications)
            subItem.setPadding(55,15,55,15)
            subItem.gravity = Gravity.CENTER
            // Text colour and isSelected both follow ischeck, which getData sets true only for the
            // chip whose id matches the loaded spec.
            if (biaoqian.ischeck)subItem.setTextColor(ContextCompat.getColor(this, R.color.white))
            else subItem.setTextColor(ContextCompat.getColor(this, R.color.gray_66))
            subItem.isSelected = biaoqian.ischeck

            subItem.setOnClickListener {
                // Clicking the chip that is already selected does nothing, so no extra request is
                // made.
                if (!subItem.isSelected){ //触发点击
                    val childCount = flowlayout.childCount
                    //先处理其他商品的点击样式
                    for (index in 0 until childCount) {
                        flowlayout.getChildAt(index).isSelected = false
                        (flowlayout.getChildAt(index) as TextView).setTextColor(ContextCompat.getColor(this, R.color.gray_66))
                        // Clears the model flags in step with the views, so only the clicked spec
                        // stays checked.
                        goodsNorms[index].ischeck = false
                    }
                    subItem.isSelected = true
                    biaoqian.ischeck = true
                    subItem.setTextColor(ContextCompat.getColor(this, R.color.white))
                    // Loads the clicked spec; on success getData rebuilds all chips with this id
                    // checked, replacing the ones just styled.
                    getData(biaoqian.id,false)
                }
            }
            flowlayout.addView(subItem)
        }
    }

    //获取商品详情：弹窗关闭、切换规格时用对应的规格id刷新
    fun getData(id: String,isshow:Boolean) {
        if (isshow)showLoading(LOADING_BLOCK_ALL)
        // The request runs on the io scheduler and its result is handled on the main thread; the
        // subscription is kept in compositeDisposable with the page's other requests.
        compositeDisposable.add(APIServer.api().GoodsDetail(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        goods_id = it.data.goods_id
                        // spec_id changes only when the load succeeds; on a non-200 code or an
                        // error it keeps the previous id.
                        spec_id = id
                        this_data = it.data
                        initBanner(it.data.img_set) //banner
                        goods_name.text = it.data.goods_name
                        goods_jiesao.text = it.data.explain
                        // For example price "12.5" and unit "kg" show as "12.5/kg".
                        price.text = "${it.data.price}/${it.data.unit}"
                        if (it.data.is_fav == "1"){
                            fav_btn.isSelected = true
                            fav_btn.text = "取消"
                        }else{
                            fav_btn.isSelected = false
                            fav_btn.text = "收藏"
                        }
                        it.data.goods_norms.forEach {avs -> //只选中当前id对应的规格
                            avs.ischeck = avs.id == id
                        }
                        setGuiGe(it.data.goods_norms) //设置规格
                        // A value such as "5" shows the points row with "5"; "0" or an empty
                        // string hides it.
                        if (it.data.get_integral!="0"&& it.data.get_integral!=""){
                            jifen_parent.visibility = View.VISIBLE //显示可获得的积分
                            jifen_tv.text = it.data.get_integral //设置可获得的积分数量
                        }else {
                            jifen_parent.visibility = View.GONE //隐藏可获得的积分
                        }
                        //优惠券商品数据
                        if (it.data.type == "1"){
                            yhuiquan_p.visibility = View.GONE
                        }else {
                            yhuiquan_p.visibility = View.VISIBLE
                            coupon.text = it.data.coupon_name
                        }
                        //是否售罄
                        if (it.data.storge==null||it.data.storge==""||it.data.storge=="0"){ //售罄
                            bu_btn.isSelected = false
                            bu_btn.text = "售罄"
                        }else{
                            bu_btn.isSelected = true
                            bu_btn.text = "立即购买"
                        }
                        //商品详情富文本
                        FuWenBenUtils.setHtml(web_view, it.data.content)
                    } else {
                        // On a non-200 code the page keeps its previous contents and only shows
                        // the server message.
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    // hideLoading runs on both error and completion, which also covers loads
                    // started with isshow false.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }
    fun couponGoods() {
        showLoading(LOADING_BLOCK_ALL)
        // The favourite toggle uses spec_id, the spec shown.
        compositeDisposable.add(APIServer.api().heart_goods(spec_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    if (it.code == 200) {//is_fav：-1 未收藏，1 已收藏
                        // The response data is serialized again with Gson and read back through
                        // JSONObject to get is_fav as a string; only "-1.0" and "1.0" change the
                        // button's selected state.
                        val jsonObject = JSONObject(Gson().toJson(it.data))
                        val is_fav = jsonObject.getString("is_fav")
                        if (is_fav == "-1.0") fav_btn.isSelected = false
                        else if (is_fav == "1.0") fav_btn.isSelected = true

                        // The server message is shown only for code 200; other codes end with just
                        // hideLoading on completion.
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, { hideLoading() }))

    }
    fun getUserData(){
        compositeDisposable.add(APIServer.api().personal()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        // States "1" and "-2" open RealNameActivity, "2" and "-9" show the
                        // verification toast, "9" opens the purchase dialog, and any other state
                        // does nothing.
                        when(it.data.user.u_state){
                            "1"->{
                                startActivity<RealNameActivity>()
                            }
                            "2"->{
                                ToastUtil.showToast(this,getString(R.string.renzheng_toast))
                            }
                            "-2"->{
                                startActivity<RealNameActivity>()
                            }
                            "9"->{//能确定可以购买
                                byGoodsDialog()
                            }
                            "-9"->{
                                ToastUtil.showToast(this,getString(R.string.renzheng_toast))
                            }
                        }

                    }
                }, {
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        when (event) {
            "show_point" -> {//此页面不处理
            }
            "hide_point" -> {//此页面不处理
            }
            "refresh_data" -> {//刷新当前页面数据
                // This reloads spec_id, the spec shown.
                getData(spec_id,false)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration in initView, so the bus stops delivering
        // events to a destroyed page.
        if (EventBus.getDefault().isRegistered(this))EventBus.getDefault().unregister(this)
    }
}
