/*
 * Runs a buy-now checkout page for one product: it loads the product, a default delivery address
 * and a coupon, shows the totals, then sends the order and starts payment. A shared HashMap
 * collects the order fields (id, num, address_id, coupon_id, explain) from initView, getData,
 * onActivityResult and pay, and buy_goods sends it as the request. Payment can end in three ways:
 * through PayDialog's payResult callback, through a PayH5Activity result, or through an EventBus
 * string event. Each of these can open the order list and close this page.
 */
package com.quaranix.zhunong.page.goods

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.dialog.PayDialog
import com.quaranix.zhunong.entity.AddressDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.PayH5Activity
import com.quaranix.zhunong.page.home.my.address.AddressActivity
import com.quaranix.zhunong.page.order.MyOrderActivity
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.YunSuanUtils
import com.quaranix.zhunong.utils.ext.click
import com.vondear.rxtool.view.RxToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_by_goods.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * A checkout screen whose state lives in the map field and in the views. Registration with
 * EventBus spans from initView until onDestroy.
 */
class ByGoodsActivity : BaseActivity() {
    private var goodsId = ""
    private var type = ""
    private var num = 1
    /**
     * Request codes for startActivityForResult. They must stay distinct so onActivityResult can
     * tell the address picker apart from the web payment page.
     */
    private val ADDRESSRESULT = 520
    private val PAYCODE = 510
    /**
     * Order fields later passed whole to buy_goods. A key that is never set is simply absent, so
     * coupon_id exists only when type is "1".
     */
    val map = HashMap<String, Any>()
    override fun getContentView() = R.layout.activity_by_goods

    override fun initView() {
        goodsId = "${intent.getStringExtra("id")}"
        num = intent.getIntExtra("num", 1)
        type = "${intent.getStringExtra("type")}"
        // When type is "1", the coupon section is hidden, and getData later sets coupon_id to an
        // empty string.
        if (type == "1") {
            //  不能选择优惠券
            duihuanquan_parent.visibility = View.GONE
        } else {
            duihuanquan_parent.visibility = View.VISIBLE
        }
        // The isRegistered check stops a second registration if initView runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The call is asynchronous, so the map entries set at the end of initView are in place
        // before any response arrives.
        getData()
        address_btn.click {
            // The ischeck flag opens AddressActivity in picking mode. The picked address comes
            // back in onActivityResult under ADDRESSRESULT.
            startActivityForResult<AddressActivity>(ADDRESSRESULT, "ischeck" to true)

        }
        order_btn3.click {
            // An order may only be placed with an address. A cleared picker leaves address_id as
            // "", and getData leaves it absent when there is no saved address, so both cases are
            // rejected here.
            if (map["address_id"] != "" && map["address_id"] != null) {
                var dialog = PayDialog(object : PayDialog.BtnClickListener {
                    override fun okBtn(payType: String, payDialog: PayDialog) {
                        pay(payType, payDialog)
                    }

                    override fun payResult(result: String, payDialog: PayDialog) {
                        // The result code chooses the exit. "9000" opens the order list on tab
                        // position 2 and closes the page. "6001" only closes it. Any other code
                        // just dismisses the dialog and leaves the page open for another try.
                        var alertTs = when (result) {
                            "9000" -> {
                                startActivity<MyOrderActivity>("position" to 2)
                                payDialog.dismiss()
                                finish()
                                "支付成功"
                            }
                            "6001" -> {
                                payDialog.dismiss()
                                finish()
                                "您取消了支付"
                            }
                            else -> {
                                payDialog.dismiss()
                                "支付失败"
                            }
                        }
                        ToastUtil.showToast(this@ByGoodsActivity, alertTs)
                    }
                }, this,
                        yes_money_tv.text.toString())
                dialog.show(supportFragmentManager, "")

            } else {
                ToastUtil.showToast(this@ByGoodsActivity, "请选择收货地址!!")
            }

        }
        map["id"] = goodsId
        map["num"] = num.toString()
    }

    fun getData() {
        // Loading is hidden only in the error or completion callback, not in the success handler.
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api()
                .buy_prepare(goodsId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        // Only the first saved address is used. Its id becomes address_id, and the
                        // user can replace it through the picker.
                        if (it.data.take_address != null && it.data.take_address.size > 0) {
                            add_address.visibility = View.GONE
                            address_layout.visibility = View.VISIBLE
                            address_name.text = it.data.take_address[0].a_name + "    " + it.data.take_address[0].a_tel
                            address_tv.text = "收货地址：" + it.data.take_address[0].a_province + " " + it.data.take_address[0].a_city + " " + it.data.take_address[0].a_area + " " + it.data.take_address[0].a_address
                            map["address_id"] = it.data.take_address[0].id
                        } else {
                            add_address.visibility = View.VISIBLE
                            address_layout.visibility = View.GONE
                        }
                        ImageUtils.loadImage(goods_layout.findViewById<ImageView>(R.id.goods_img).context, it.data.goods.list_img, goods_layout.findViewById<ImageView>(R.id.goods_img))
                        goods_layout.findViewById<TextView>(R.id.goods_name).text = it.data.goods.goods_name
                        goods_layout.findViewById<TextView>(R.id.integral_tv).text = "完成可获得" + it.data.goods.integral + "积分"
                        goods_layout.findViewById<TextView>(R.id.price_tv).text = it.data.goods.price
                        goods_layout.findViewById<TextView>(R.id.num_tv).text = num.toString()
                        // Postage is shown per unit, for example "5/件", using the unit text from
                        // the server.
                        postage_tv.text = it.data.goods.postage + "/" + it.data.goods.unit
                        if (type != "1") {
                            coupon_tv.text = it.data.coupon.name + "x" + num.toString()
                        } else {
                            map["coupon_id"] = ""
                        }
                        num_next_tv.text = "共" + num + "件商品 合计："
                        // Total = price × num + postage × num, worked out with YunSuanUtils from
                        // the string fields parsed as Float. For example, price "10.5", postage
                        // "2" and num 3 give 31.5 + 6 = 37.5. The same sum fills yes_money_tv
                        // below.
                        price_all.text = YunSuanUtils.add(YunSuanUtils.mul(it.data.goods.price.toFloat(),
                                num), YunSuanUtils.mul(it.data.goods.postage.toFloat(), num)).toString()
                        yunfei_tv.text = "(含运费¥" + YunSuanUtils.mul(it.data.goods.postage.toFloat(), num) + "）"
                        yes_money_tv.text = YunSuanUtils.add(
                                YunSuanUtils.mul(it.data.goods.price.toFloat(), num),
                                YunSuanUtils.mul(it.data.goods.postage.toFloat(), num)).toString()

                    } else {
                        // A non-200 code shows the server message and leaves the page's default
                        // texts in place.
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    hideLoading()
                    // Errors are shown twice, once through RxToast and once through ToastUtil.
                    RxToast.normal("${it.message}")
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                }
                ))
    }

    fun pay(payType: String, payDialog: PayDialog) {
        // "explain" stays in map and is overwritten on each attempt.
        map.put("explain", et_explain.text.trim().toString())


        // The dialog is dismissed before the request. For "ali" and "wexin" the same dialog object
        // is then used to start payment, and its payResult callback still arrives.
        payDialog.dismiss()
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api()
                .buy_goods(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        // Only "yin", "ali" and "wexin" are handled. Any other payType places the
                        // order but starts no payment.
                        if (payType == "yin") {
                            // The web payment page reports back under PAYCODE. Only RESULT_OK
                            // leads on to the order list.
                            startActivityForResult<PayH5Activity>(PAYCODE, "title" to "支付", "id" to it.data.id)
                        } else if (payType == "ali") {
                            payDialog.pay(it.data.id)
                        } else if (payType == "wexin") {
                            payDialog.payWx(it.data.id)
                        }
                    } else {
                        ToastUtil.showToast(this, it.msg)
                    }

                }, {
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                }
                ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled address picker clears the chosen address; a cancelled payment page
        // keeps it.
        if (resultCode ==Activity.RESULT_OK&&requestCode ==ADDRESSRESULT) {
            // The picked address replaces the one shown and its id overwrites address_id in the
            // map.
            var addressBean = data?.getSerializableExtra("address") as AddressDataBean.Data
            add_address.visibility = View.GONE
            address_layout.visibility = View.VISIBLE
            address_name.text = addressBean.name + "    " + addressBean.tel
            address_tv.text = "收货地址：" + addressBean.province + " " + addressBean.city + " " + addressBean.area + " " + addressBean.address
            map["address_id"] = addressBean.id
        } else if (resultCode ==Activity.RESULT_CANCELED&&requestCode ==ADDRESSRESULT) {
            add_address.visibility = View.VISIBLE
            address_layout.visibility = View.GONE
            map["address_id"] = ""
        }else if (resultCode ==Activity.RESULT_OK&& requestCode ==PAYCODE && !isFinishing){
            startActivity<MyOrderActivity>("position" to 2)
            finish()
        }
    }

    /**
     * Delivered on the main thread so the handler can start activities and finish. Any String
     * posted on the default bus reaches this method, but only two values act.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        // "pay_ok" goes to the order list the same way a successful payResult does. "pay_cancle"
        // only closes the page.
        if (event == "pay_ok") {
            startActivity<MyOrderActivity>("position" to 2)
            finish()
        } else if (event == "pay_cancle") {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here ends the registration made in initView, so a destroyed page no longer
        // receives events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
