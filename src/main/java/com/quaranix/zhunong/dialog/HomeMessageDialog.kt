/*
 * Centered popup that shows a home-screen promotion image from HomeDataBean.Poupup and routes taps
 * on the image by its jump code. The data is stored in the fragment arguments and read back
 * through the datas getter each time it is used. For users with a stored token, closing through
 * the delete icon also marks the message as read on the server. Back presses and outside touches
 * cannot cancel the dialog, so the delete icon is the close control it offers.
 */
package com.quaranix.zhunong.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.entity.HomeDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.goods.GoodsListActivity
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.startActivity

class HomeMessageDialog:BaseDialog {

    // Kept in the arguments, so a dialog that the system recreates through the no-argument
    // constructor still has it.
    private val datas get() = requireArguments().getSerializable("datas") as HomeDataBean.Poupup

    constructor()

    constructor(datas: HomeDataBean.Poupup) : this() {
        arguments = Bundle().apply { putSerializable("datas", datas) }
    }

    override fun getContentView(): Int {
         return R.layout.doalog_home_message
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so back presses and outside touches never close the popup.
        isCancelable=false
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        //获取屏幕的宽高
        val metric = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metric)

        //获得窗口属性
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER

        val widthPixels = metric.widthPixels
        // On a 1080-pixel-wide screen this gives 982 pixels, because toInt truncates 982.8. The
        // height follows the content.
        lp?.width = (widthPixels * 0.91).toInt()
        //设置窗口高度为包裹内容
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }

    override fun initView() {
        super.initView()

        requireView().findViewById<ImageView>(R.id.delete).click {

            //已读
            if (PreferenceUtil.loadToken() != null && PreferenceUtil.loadToken() != "") {
                // Not tied to the dialog, which closes at once: the read mark still reaches the server.
                APIServer.api().read_msg(datas.id)
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                                ReadMsgSuccessConsumer, ReadMsgErrorConsumer, ReadMsgCompleteAction)
            }
            // Dismissal does not wait for the request, and it happens whether or not a token
            // exists.
            dismiss()
        }
        ImageUtils.loadImage(context!!, datas.img, requireView().findViewById(R.id.img))
        requireView().findViewById<ImageView>(R.id.img).click {
            // Codes map to destinations. 1 opens goods details for res_id, 2 opens the goods list
            // with res_id and title, 3 opens YouHuiQuanActivity, and 4 opens XiTongTZH5Activity at
            // url. 0 and any value not listed do nothing, and the popup stays open after
            // navigating.
            when (datas.jump) {
                "0" -> {
                    //不跳转
                }
                "1" ->{
                    GoodsDetailsActivity.start(this@HomeMessageDialog.context!!, datas.res_id)
                }
                "2" -> {
                    context!!.startActivity<GoodsListActivity>("id" to datas.res_id,"title" to datas.title)
                }
                "3" ->{
                    context!!.startActivity<YouHuiQuanActivity>()
                }
                "4" ->{

                    XiTongTZH5Activity.open(context, "", null, datas.url)
                }
            }
        }
    }



}
