/*
 * Bottom-aligned dialog for picking a goods spec and a quantity before opening ByGoodsActivity. It
 * is built with a goods detail record and a dismiss listener. initView fills the header views and
 * builds one chip per spec through setGuiGe. Tapping an unselected chip calls getData, which loads
 * that spec's details, replaces this_data and good_id, clamps num and rebuilds the chips. On
 * dismiss the listener gets the latest good_id, and pending requests in compositeDisposable are
 * disposed in onDestroy.
 */
package com.quaranix.zhunong.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.entity.GoodsDetailsDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.goods.ByGoodsActivity
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.dialog_by_goods.*

import net.lucode.hackware.magicindicator.buildins.UIUtil

import org.jetbrains.anko.startActivity

class ByGoodsDialog : BaseDialog {

    val compositeDisposable = CompositeDisposable()
    /**
     * Quantity shown in num_tv; jian_btn keeps it at 1 or more, and a non-empty
     * user_has_coupon_num caps it from above.
     */
    private var num: Int = 1//默认从1开始
    private lateinit var listener: OnDismissListener
    /**
     * Id of the currently loaded spec; it is passed to ByGoodsActivity and to the listener on
     * dismiss, and getData updates it when the spec changes.
     */
    private var good_id: String = ""
    private lateinit var this_data: GoodsDetailsDataBean.Data

    constructor()

    /**
     * Sets both lateinit fields, which initView, onDismiss and getData all read.
     */
    constructor(this_data: GoodsDetailsDataBean.Data, listener: OnDismissListener) : this() {
        this.this_data = this_data
        this.listener = listener
    }

    override fun getContentView(): Int {
        return R.layout.dialog_by_goods
    }

    override fun onStart() {
        super.onStart()
        // 处理宽高
        // dialog is expected to exist by onStart; the window is made transparent, dimmed, pinned
        // to the bottom and full width.
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        val dm = DisplayMetrics()
        //获取屏幕大小
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)

        // Width MATCH_PARENT with Gravity.BOTTOM makes the dialog span the screen along its lower
        // edge, with the height following the content.
        val layoutParams = window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = layoutParams
    }

    override fun initView() {
        super.initView()
        good_id = this_data.id

        ImageUtils.loadImage(context!!, this_data.list_img, goods_img)
        goods_name.text = this_data.goods_name
        goods_hint.text = this_data.explain
        price.text = this_data.price
        setGuiGe(this_data.goods_norms)
        num_tv.text = num.toString()

        delete_btn.click {
            dismiss()
        }


        // At 1 the count stays and a toast is shown; otherwise it drops by one.
        jian_btn.click(0L) {
            if (num <= 1) {
                ToastUtil.showToast(context!!, "最少数量为1")
                return@click
            }
            num--
            num_tv.text = num.toString()
        }

        jia_btn.click(0L) {
            // An empty user_has_coupon_num means no upper limit. For example, with "3" and num
            // already 3, the tap only shows the toast.
            if (this_data.user_has_coupon_num != "") {//够兑优惠券数量
                if (num >= this_data.user_has_coupon_num.toInt()) {
                    ToastUtil.showToast(context, "可用优惠券达上限")
                    return@click
                }
                num++
                num_tv.text = num.toString()
            } else {
                num++
                num_tv.text = num.toString()
            }
        }

        //立即购买
        by_btn.click {
            // Type "1" opens the purchase screen directly with id, num and type as extras; any
            // other type also needs user_has_coupon to differ from "-1".
            if (this_data.type == "1") {//现金购买
                dismiss()
                context!!.startActivity<ByGoodsActivity>(
                    "id" to good_id,
                    "num" to num,
                    "type" to this_data.type
                )
            } else {//优惠券兑换
                if (this_data.user_has_coupon == "-1") {
                    ToastUtil.showToast(context, "请领取兑换券再购买商品")
                } else {
                    dismiss()
                    context!!.startActivity<ByGoodsActivity>(
                        "id" to good_id,
                        "num" to num,
                        "type" to this_data.type
                    )
                }
            }

        }

    }


    interface OnDismissListener {
        fun onDismiss(id: String)
    }


    /**
     * Because getData updates good_id, the caller learns which spec was last loaded, not only the
     * one the dialog opened with.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDismiss(good_id)
    }

    fun setGuiGe(goodsNorms: ArrayList<GoodsDetailsDataBean.GoodsNorm>) {
        // Clearing first keeps the rebuild after getData from stacking a second set of chips.
        flowlayout.removeAllViews()

        for (biaoqian in goodsNorms) {
            val textView = TextView(context!!)
            textView.text = biaoqian.c_norms
            textView.textSize = 12f
            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The top margin is 9dp converted to pixels, while the right margin of 24 is in raw
            // pixels.
            layoutParams.setMargins(
                0, UIUtil.dip2px(
                    context!!,
                    9.0
                ), 24, 0
            )//这个px可以换成dp,它们是转换关系
            textView.layoutParams = layoutParams
            textView.setBackgroundResource(R.drawable.selector_specifications)

            textView.setPadding(55, 15, 55, 15)
            textView.gravity = Gravity.CENTER
            if (biaoqian.ischeck) {
                textView.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.white
                ))
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gray_66
                    )
                )
            }

            // The selected state drives the selector_specifications background, and the text
            // colour is set to match it.
            textView.isSelected = biaoqian.ischeck

            textView.setOnClickListener {
                if (!textView.isSelected) {
                    // A tap on the already selected chip does nothing. The reset loop uses index i
                    // for both the child view and goodsNorms, which works because setGuiGe adds
                    // exactly one view per norm, in list order.
                    val childCount = flowlayout.childCount
                    for (i in 0 until childCount) {
                        flowlayout.getChildAt(i).isSelected = false
                        (flowlayout.getChildAt(i) as TextView).setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.gray_66
                            )
                        )
                        goodsNorms[i].ischeck = false
                    }
                    textView.isSelected = true
                    biaoqian.ischeck = true
                    textView.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.white
                        )
                    )
                    // The chip is marked before the request returns, so the choice shows at once;
                    // the rebuild in getData then redraws it from the new data.
                    getData(biaoqian.id)
                }
            }
            flowlayout.addView(textView)
        }
    }


    fun getData(id: String) {
        compositeDisposable.add(
            APIServer.api().GoodsDetail(id)
                //在主线程发送数据
                .observeOn(AndroidSchedulers.mainThread())
                //发送一次网络请求就在子线程
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Any code other than 200 keeps the old data and only shows the server
                    // message.
                    if (it.code == 200) {
                        this_data = it.data
                        good_id = this_data.id
                        // The count stays within the coupons usable for this spec.
                        if (this_data.user_has_coupon_num != "" && num > this_data.user_has_coupon_num.toInt()) {
                            // For example, num 5 with "3" becomes 3; maxOf keeps the count at 1
                            // when the cap is 0.
                            num = maxOf(1, this_data.user_has_coupon_num.toInt())
                            num_tv.text = num.toString()
                        }

                        ImageUtils.loadImage(context!!, this_data.list_img, goods_img)
                        goods_name.text = this_data.goods_name
                        goods_hint.text = this_data.explain
                        price.text = this_data.price
                        // Only the requested spec is marked checked before the chips are rebuilt.
                        for (temp in this_data.goods_norms) {
                            temp.ischeck = temp.id == id
                        }
                        setGuiGe(this_data.goods_norms)
                    } else {
                        ToastUtil.showToast(context!!, it.msg)
                    }
                }, {
                    // Both the error and completion paths call hideLoading; errors also show the
                    // exception message.
                    hideLoading()
                    ToastUtil.showToast(context!!, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending callbacks from touching views after the dialog is destroyed.
        compositeDisposable.dispose()
    }

}
