/*
 * Lets the user pick a courier company and enter a tracking number for an order, then submits
 * them. The company list is fetched on the first tap of wuliu_parent, cached in datas and shown in
 * a DataListDialog; later taps reopen the dialog from the cache. Choosing an entry sets the shown
 * name and express_company_id, which the submit button requires before calling subData. A
 * successful submit posts a refresh event and closes the screen.
 */
package com.quaranix.zhunong.page.order

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.dialog.DataListDialog
import com.quaranix.zhunong.entity.KuaiDiDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.PublicUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class WuLiuTuiHuoActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_wu_liu_tui_huo
    }

    override fun initView() {
        order_id = intent.getStringExtra("id").toString()
        findViewById<LinearLayout>(R.id.wuliu_parent).click {
            // A null cache means the list was never loaded or the last load did not return code
            // 200, so the tap fetches again.
            if (datas == null) {
                getWuLiu()
            } else {
                val dataListDialog = DataListDialog(
                    datas!!,
                    object : DataListDialog.BtnClickListener {
                        override fun okBtn(data: KuaiDiDataBean.Data, dialog: DataListDialog) {
                            findViewById<TextView>(R.id.wuliu_name_tv).text = data.name
                            express_company_id = data.id
                            dialog.dismiss()
                        }
                    })
                dataListDialog.show(supportFragmentManager, "")
            }
        }
        findViewById<TextView>(R.id.sub_btn).click {
            // Empty means no company has been chosen yet; the tracking number is checked only
            // after that, and subData runs only when PublicUtils.checkInput accepts the field.
            if (express_company_id == "") {
                ToastUtil.showToast(this, "请选择物流公司")
                return@click
            }
            if (PublicUtils.checkInput(findViewById<EditText>(R.id.et_order))) {
                subData()
            }
        }
    }
    var datas: ArrayList<KuaiDiDataBean.Data>? = null
    /**
     * Id of the chosen company, set by either dialog's okBtn; empty until the user picks one.
     */
    var express_company_id = ""
    private var order_id: String = ""
    fun subData() {
        showLoading(LOADING_BLOCK_ALL)
        // Sends the order id, an empty second argument, the chosen company id and the trimmed
        // tracking number; the request runs on an IO thread with callbacks on the main thread.
        compositeDisposable.add(
            APIServer.api().user_send(
                order_id,
                "",
                express_company_id,
                findViewById<EditText>(R.id.et_order).text.trim().toString()
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // On code 200 the "REFRESHORDER" string is posted on the default EventBus for
                    // any subscriber, then the screen finishes; the server message is shown
                    // whatever the code.
                    if (it.code == 200) {
                        EventBus.getDefault().post("REFRESHORDER")
                        finish()
                    }
                    ToastUtil.showToast(this@WuLiuTuiHuoActivity, it.msg)
                },
                    Consumer {
                        hideLoading()
                        ToastUtil.showToast(this@WuLiuTuiHuoActivity, it.message)
                    },
                    Action {
                        hideLoading()
                    })
        )
    }

    fun getWuLiu() {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().express_company()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // Only a 200 response fills the cache and opens the dialog; otherwise datas
                    // stays null and the message is shown.
                    if (it.code == 200) {
                        datas = it.data
                        val dataListDialog =
                            DataListDialog(datas!!, object : DataListDialog.BtnClickListener {
                                override fun okBtn(data: KuaiDiDataBean.Data, dialog: DataListDialog) {
                                    findViewById<TextView>(R.id.wuliu_name_tv).text = data.name
                                    express_company_id = data.id
                                    dialog.dismiss()
                                }
                            })
                        dataListDialog.show(supportFragmentManager, "")
                    } else {
                        ToastUtil.showToast(this@WuLiuTuiHuoActivity, it.msg)
                    }
                },
                    Consumer {
                        hideLoading()
                        ToastUtil.showToast(this@WuLiuTuiHuoActivity, it.message)
                    },
                    Action {
                        hideLoading()
                    })
        )
    }
}
