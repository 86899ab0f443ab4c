/*
 * Builds the "my" tab: a profile header with order-count badges, points and coupon totals, a menu
 * of shortcuts, and a paged coupon list that switches between two coupon types. getData fetches
 * platform settings into SPUtils on every call. When a token exists it also loads the user's
 * profile; otherwise it resets the header to logged-out defaults. getDataYhqData loads coupon
 * pages using the shared page and type fields, which the tab buttons, pull-to-refresh and the
 * "refresh_data" EventBus message reset to 1 before reloading. initView must run first because it
 * fills orderMenus, installs the adapter and registers with EventBus; onDestroy undoes the
 * registration.
 */
package com.quaranix.zhunong.page.home.my

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.dialog.WeiXingDialog
import com.quaranix.zhunong.entity.BaseDataBean
import com.quaranix.zhunong.entity.CouponDataBean
import com.quaranix.zhunong.entity.UserDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.MyTeamActivity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.page.order.MyOrderActivity
import com.quaranix.zhunong.page.order.shouhou.ShouHouActivity
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.utils.ext.clickLogin
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.collections.ArrayList

import kotlinx.android.synthetic.main.fragment_my.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

import com.quaranix.zhunong.base.BaseFragment

/**
 * Implementing OnRefreshLoadMoreListener lets smartRefreshLayout call onRefresh and onLoadMore
 * here once initView registers this fragment.
 */
class MyFragment : BaseFragment(), OnRefreshLoadMoreListener {

    /**
     * Holds the last user record from a successful profile reply and stays null until the first
     * one arrives.
     */
    private var userdata: UserDataBean.User? = null
    /**
     * Order matters: the index in this list becomes the "position" extra for MyOrderActivity, so
     * all_order is 0, pay 1, fahuo 2 and shouhuo 3.
     */
    private lateinit var orderMenus: ArrayList<View>
    /**
     * Next coupon page to request. It starts at 1 and advances only when a reply holds at least
     * one coupon.
     */
    private var page = 1
    private var adapter: BaseQuickAdapter<CouponDataBean.Coupon, BaseViewHolder>? = null
    // The coupon request in flight; a new one cancels it, so a late reply never lands on another tab or page.
    private var request: Disposable? = null
    /**
     * Coupon filter sent to CouponList: "2" while weishiyong_btn is selected and "3" while
     * yishiyong_btn is selected.
     */
    private var type="2"
    override fun getContentView(): Int {
        return R.layout.fragment_my
    }


    /**
     * Decides whether tapping shiming_tv opens RealNameActivity. It is set from u_state on each
     * profile reply; an unlisted state leaves it unchanged.
     */
    private var can_click_renzheng = true
    override fun initView() {
        super.initView()

        // One listener receives both pull-to-refresh and load-more callbacks.
        smartRefreshLayout.setOnRefreshLoadMoreListener(this)

        orderMenus = arrayListOf(
            all_order, pay_layout, fahuo_layout, shouhuo_layout
        )

        // The check avoids a second registration if initView runs again, because EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        pay_layout.findViewById<TextView>(R.id.tv_title).text = "待付款"
        fahuo_layout.findViewById<TextView>(R.id.tv_title).text = "待发货"
        shouhuo_layout.findViewById<TextView>(R.id.tv_title).text = "待收货"
        shouhou_layout.findViewById<TextView>(R.id.tv_title).text = "售后服务"
        all_order.findViewById<TextView>(R.id.tv_title).text = "全部订单"

        // The shouhou badge may be shown again later by orderNum through setNum. The all_order
        // badge stays hidden, because orderNum never touches it.
        shouhou_layout.findViewById<TextView>(R.id.msg_num).visibility=View.GONE
        all_order.findViewById<TextView>(R.id.msg_num).visibility=View.GONE



        pay_layout.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong4)))

        fahuo_layout.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong36)))

        shouhuo_layout.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong3)))

        shouhou_layout.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong27)))

        all_order.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong20)))

        shouchang_btn.findViewById<TextView>(R.id.tv_title).text = "我的收藏"
        about_us.findViewById<TextView>(R.id.tv_title).text = "关于我们"
        kefu_phone.findViewById<TextView>(R.id.tv_title).text = "联系我们"
        fenxiang.findViewById<TextView>(R.id.tv_title).text = "服务微信"

        shouchang_btn.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong32)))
        about_us.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong11)))
        kefu_phone.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong16)))
        fenxiang.findViewById<ImageView>(R.id.img)
            .setImageDrawable((ContextCompat.getDrawable(context!!, R.drawable.zhunong43)))


        // These four menu rows never show a count badge.
        shouchang_btn.findViewById<TextView>(R.id.msg_num).visibility=View.GONE
        about_us.findViewById<TextView>(R.id.msg_num).visibility=View.GONE
        kefu_phone.findViewById<TextView>(R.id.msg_num).visibility=View.GONE
        fenxiang.findViewById<TextView>(R.id.msg_num).visibility=View.GONE



        //优惠券

        adapter = object : BaseQuickAdapter<CouponDataBean.Coupon, BaseViewHolder>(R.layout.item_youhuiquan) {
            // Binds one coupon row: its name, the goods it applies to and its expiry, each with a
            // fixed label prefix.
            override fun convert(holder: BaseViewHolder, item: CouponDataBean.Coupon) {
                holder.setText(R.id.coupon_name, item.coupon_name)
                holder.setText(R.id.goods_name, "适用商品：" + item.can_buy_goods_name)
                holder.setText(R.id.date_tv, "有效期至：" + item.expire_date)
            }
        }
        // The empty view appears whenever the list has no rows, for example after the logged-out
        // branch clears it.
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))
        recycler.adapter = adapter

        initClick()

        // The first load passes true so the profile request shows the loading dialog. The coupon
        // call starts on page 1 with type "2".
        getData(true)
        getDataYhqData()

        // Marks the default tab to match type "2". The tab handlers rely on isSelected to skip
        // reloading a tab that is already active.
        weishiyong_btn.isSelected=true
    }

    /**
     * Runs two independent requests; the profile request runs only when logged in. isOne only
     * decides whether a loading dialog is shown. Each request ends through hideLoading, which also
     * stops the refresh spinners.
     */
    private fun getData(isOne: Boolean) {

        compositeDisposable.add(APIServer.api().base_info()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ it: BaseDataBean ->

                if (it.code == 200) {
                    // Caches platform contact details and agreement texts; kefu_phone reads
                    // KEFUPHONE back. Logging out clears this store, and the "refresh_data" reload
                    // refetches it. A reply whose code is not 200 writes nothing and shows
                    // nothing.
                    SPUtils.getInstance().put(SpConfig.KEFUPHONE, it.data.platform_tel)
                    SPUtils.getInstance().put(SpConfig.KEFUWEIXIN, it.data.platform_wx)
                    SPUtils.getInstance().put(SpConfig.KEFUWEIXINIMG, it.data.platform_wx_img)
                    SPUtils.getInstance().put(SpConfig.ZHUCHEXIEYI, it.data.login_agreement)
                    SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI, it.data.take_agreement)
                    SPUtils.getInstance().put(SpConfig.YSXIEYI, it.data.secret_agreement)
                    SPUtils.getInstance().put(SpConfig.FUWUXIEYI, it.data.service_agreement)
                    SPUtils.getInstance().put(SpConfig.TUIHUOXIEYI, it.data.refund_agreement)
                    SPUtils.getInstance().put(SpConfig.ZHIFUXIEYI, it.data.pay_agreement)
                    SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI2, it.data.receiving_agreement)
                    SPUtils.getInstance().put(SpConfig.SHAREURL, it.data.share_url)
                }


            }, {
                // A failed request hides loading and toasts the error message; the completion
                // callback only hides loading.
                hideLoading()
                ToastUtil.showToast(context, it.message)
            }, {
                hideLoading()
            }))

        // The logged-in branch runs only when token is neither null nor empty.
        if (token != null && token != "") {
            shiming_tv.visibility = View.VISIBLE
            tuichu_btn.visibility = View.VISIBLE

            if (isOne) {
                showLoading()
            }
            compositeDisposable.add(APIServer.api().personal()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it: UserDataBean ->


                    if (it.code == 200) {
                        userdata = it.data.user
                        tv_name.text = it.data.user.u_nickname
                        fenxiangt.text = it.data.share_num
                        ImageUtils.loadCircleImage(
                            head.context,
                            it.data.user.u_headimg,
                            head
                        )
                        // Passes the pending-payment, pending-shipment, pending-receipt and
                        // after-sale counts, in the badge order orderNum expects.
                        orderNum(
                            it.data.order.no_pay,
                            it.data.order.no_send,
                            it.data.order.no_take_goods,
                            it.data.order.after
                        )

                        // An empty value is shown as "0": u_integral "" displays "0", while "15"
                        // displays "15". coupon_count below follows the same rule.
                        if (it.data.user.u_integral==""){
                            jifen.text = "0"
                        }else{
                            jifen.text = it.data.user.u_integral
                        }
                        if (it.data.user.coupon_count==""){
                            yhq.text = "0"
                        }else{
                            yhq.text = it.data.user.coupon_count
                        }


                        //实名认证状态
                        when (it.data.user.u_state) {
                            "1" -> {
                                // States "1" and "-2" show their label and leave verification
                                // open. States "-9", "2" and "9" show their label and block it.
                                // Any other value keeps the previous label and flag.
                                shiming_tv.text = "未实名认证"
                                can_click_renzheng = true
                            }
                            "-2" -> {
                                shiming_tv.text = "认证失败"
                                can_click_renzheng = true
                            }
                            "-9" -> {
                                shiming_tv.text = "冻结"
                                can_click_renzheng = false
                            }
                            "2" -> {
                                shiming_tv.text = "审核中"
                                can_click_renzheng = false
                            }
                            "9" -> {
                                shiming_tv.text = "已认证"
                                can_click_renzheng = false
                            }
                        }
                    }


                }, {
                    hideLoading()
                    ToastUtil.showToast(context, it.message)
                }, {
                    hideLoading()
                }
                ))
        }else{

            // The logged-out state shows a placeholder avatar and the login prompt, hides
            // verification and logout, and shows zero counters. Passing "0" hides every badge
            // through setNum. userdata is left as it was.
            ImageUtils.loadCircleImage(
                head.context,
                R.drawable.new14,
                head
            )
            tv_name.text = "请登录"
            orderNum("0","0","0","0")
            shiming_tv.visibility=View.GONE
            tuichu_btn.visibility=View.GONE
            jifen.text = "0"
            yhq.text= "0"

        }
    }


    /**
     * Maps the four counts onto the pay, fahuo, shouhuo and shouhou badges in that order.
     */
    fun orderNum(num1: String, num2: String, num3: String, num4: String) {


        setNum(pay_layout.findViewById(R.id.msg_num),num1)
        setNum(fahuo_layout.findViewById(R.id.msg_num),num2)
        setNum(shouhuo_layout.findViewById(R.id.msg_num),num3)
        setNum(shouhou_layout.findViewById(R.id.msg_num),num4)


    }

    /**
     * An empty string or "0" hides the badge. Any other text is shown as given, so "3" shows "3".
     */
    fun setNum(tv: TextView ,num :String){
        if (num == "" || num == "0"){
            tv.visibility = View.GONE
        }else{
            tv.visibility = View.VISIBLE
            tv.text = num
        }
    }

    /**
     * Wires each handler once. This must run after orderMenus is filled, or the order-menu loop
     * has nothing to bind.
     */
    private fun initClick() {


        head.clickLogin {
            context?.startActivity<UserInfoActivity>()
        }
        tv_name.clickLogin {
            context?.startActivity<UserInfoActivity>()
        }

        //退出登录

        tuichu_btn.click {
            // Confirming logout wipes both preference stores. It then posts "refresh_data", which
            // reaches every registered subscriber, this fragment included, so the screen reloads
            // from the cleared state.
            TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                override fun okBtn(dialog: TuiChuDialog) {
                    //清理登录信息

                    PreferenceUtil.clear()
                    SPUtils.getInstance().clear()

                    EventBus.getDefault().post("refresh_data")
                    dialog.dismiss()
                }
            }, null, null, null).show(activity!!.supportFragmentManager, "")
        }

        jifen_btn.clickLogin {
            context?.startActivity<JiFenActivity>()
        }

        //优惠券
        yhq_btn.clickLogin {
            context?.startActivity<YouHuiQuanActivity>()
        }

        // Uses click rather than clickLogin. The view is only visible when logged in, and the flag
        // blocks the frozen, under-review and verified states.
        shiming_tv.click {
            if (can_click_renzheng) {
                context?.startActivity<RealNameActivity>()
            }
        }

        shouchang_btn.clickLogin {
            context?.startActivity<ShouChangActivity>()
        }


        // withIndex yields indexes 0 to 3, matching the order of orderMenus.
        for (i in orderMenus.withIndex()) {
            i.value.clickLogin {
                context?.startActivity<MyOrderActivity>("position" to i.index)
            }
        }

        shouhou_layout.clickLogin {
            context?.startActivity<ShouHouActivity>()
        }

        //关于我们
        about_us.click {
            context?.startActivity<AboutUsActivity>()
        }

        // ACTION_DIAL opens the dialer with the stored service number filled in rather than
        // placing the call.
        kefu_phone.click {

            var intent = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse("tel:${SPUtils.getInstance().getString(SpConfig.KEFUPHONE)}")
            intent.data = data
            startActivity(intent)
        }
        // Acts only when this tab is not already active. It switches type, restarts at page 1 and
        // clears the no-more-data flag so load-more works again for the new list.
        weishiyong_btn.click(0) {

            if (!weishiyong_btn.isSelected){
                weishiyong_btn.isSelected=true
                yishiyong_btn.isSelected=false
                type="2"
                page=1
                getDataYhqData()
                smartRefreshLayout.setNoMoreData(false)
            }

        }
        yishiyong_btn.click(0) {
            if (!yishiyong_btn.isSelected){
                yishiyong_btn.isSelected=true
                weishiyong_btn.isSelected=false
                type="3"
                page=1
                getDataYhqData()
                smartRefreshLayout.setNoMoreData(false)
            }
        }
        //微信客服
        fenxiang.clickLogin {
            WeiXingDialog(context!!).show()
        }
        fx_btn.click{
            context!!.startActivity<MyTeamActivity>()
        }

    }


    /**
     * Page 1 replaces the list and later pages append to it. For example, pages 1 and 2 each
     * return ten coupons, so page becomes 3; if page 3 comes back empty, load-more is disabled and
     * page stays 3. Without a token the list is emptied instead.
     */
    fun getDataYhqData() {
        if (PreferenceUtil.loadToken() != null && PreferenceUtil.loadToken() != "") {

            request?.dispose()
            compositeDisposable.add(APIServer.api().CouponList(page,type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it: CouponDataBean ->
                    if (it.code == 200) {
                        if (page == 1) {
                            adapter?.setList(it.data.list)
                        } else {
                            adapter?.addData(it.data.list)
                        }


                        if (it.data.list.size > 0) {
                            page += 1
                        } else {
                            smartRefreshLayout.setNoMoreData(true)
                        }

                    }

                }, {
                    hideLoading()
                    ToastUtil.showToast(context, it.message)
                }, {
                    hideLoading()
                }).also { request = it })
        } else {
            // Clearing the backing list alone does not redraw the RecyclerView, so
            // notifyDataSetChanged must follow.
            adapter?.data?.clear()
            adapter?.notifyDataSetChanged()
            smartRefreshLayout.setNoMoreData(true)
            hideLoading()
        }

    }

    /**
     * Every request end passes through here, so stopping both spinners keeps a pull or load-more
     * animation from hanging after a reply or error.
     */
    override fun hideLoading() {
        super.hideLoading()
        smartRefreshLayout.finishLoadMore()
        smartRefreshLayout.finishRefresh()
    }

    /**
     * Each time the tab resumes, the header and badges are refreshed without a dialog. The coupon
     * list is not reloaded here.
     */
    override fun onResume() {
        super.onResume()
        getData(false)
    }


    /**
     * MAIN thread mode is needed because the handler touches views. "show_point" and "hide_point"
     * are accepted but do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        when (event) {
            "show_point" -> {

            }
            "hide_point" -> {
            }
            "refresh_data" -> {
                getData(false)
                // The coupons are read again from the first page.
                page = 1
                smartRefreshLayout.setNoMoreData(false)
                getDataYhqData()
            }
        }
    }

    /**
     * Pairs with the registration in initView so a destroyed fragment stops receiving events.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Requests whatever page the last non-empty reply advanced to.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getDataYhqData()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // page is reset before the request, so the reply replaces the list instead of appending.
        // The header reload runs alongside it, and whichever finishes first stops the spinner
        // through hideLoading.
        page = 1

        getDataYhqData()

        getData(false)
    }



}
