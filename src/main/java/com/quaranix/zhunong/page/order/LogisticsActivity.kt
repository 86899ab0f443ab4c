/*
 * Shows the tracking history of one shipment. initView reads the image, item count, id and type
 * from the launching intent, fills the header, builds the list adapter and then calls getData.
 * getData fetches the express record off the main thread. Back on the main thread it fills the
 * list, the courier name and the waybill number, and caches that number for fuzi to copy to the
 * clipboard.
 */
package com.quaranix.zhunong.page.order

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.WuLiuDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.PublicUtils
import com.quaranix.zhunong.utils.ToastUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LogisticsActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_logistics
    }

    private var adapter: BaseQuickAdapter<WuLiuDataBean.Expres, BaseViewHolder>? = null

    override fun initView() {
        val img = intent.getStringExtra("img")
        val num = intent.getStringExtra("num")
        val id = intent.getStringExtra("id")
        val type = intent.getStringExtra("type")
        val head_img = findViewById<ImageView>(R.id.head_img)
        ImageUtils.loadImage(this, img, head_img)
        val num_tv = findViewById<TextView>(R.id.num_tv)
        // With num "3" the label reads 共3件商品.
        num_tv.text = "共" + num + "件商品"
        adapter = object : BaseQuickAdapter<WuLiuDataBean.Expres, BaseViewHolder>(
            R.layout.item_wuliu, null
        ) {
            override fun convert(helper: BaseViewHolder, item: WuLiuDataBean.Expres) {
                // Row 0 gets the darker title color and first_bg, and every other row gets the
                // lighter color and two_bg. Both branches set all three properties because holders
                // are recycled, so a reused row would otherwise keep styling from its old
                // position. In a three-entry list only the top row shows first_bg.
                if (helper.layoutPosition == 0) {
                    helper.itemView.findViewById<TextView>(R.id.title_name)
                        .setTextColor(ContextCompat.getColor(this@LogisticsActivity, R.color.black_11))
                    helper.itemView.findViewById<LinearLayout>(R.id.first_bg).visibility =
                        View.VISIBLE
                    helper.itemView.findViewById<RelativeLayout>(R.id.two_bg).visibility =
                        View.GONE
                } else {
                    helper.itemView.findViewById<TextView>(R.id.title_name)
                        .setTextColor(ContextCompat.getColor(this@LogisticsActivity, R.color.black_99))
                    helper.itemView.findViewById<LinearLayout>(R.id.first_bg).visibility =
                        View.GONE
                    helper.itemView.findViewById<RelativeLayout>(R.id.two_bg).visibility =
                        View.VISIBLE
                }
                helper.setText(R.id.wuliu_content, item.AcceptStation)
                helper.setText(R.id.wuliu_time, item.AcceptTime)
            }
        }
        // Shown while the list is empty: before the response arrives and when the response has no
        // entries.
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = adapter
        getData(id.toString(), type.toString())
    }

    /**
     * Waybill number from the last successful response; it stays empty until then, so fuzi copies
     * empty text if tapped earlier.
     */
    private var express_nums = ""

    fun getData(id: String, type: String) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api().get_express(type, id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                // Any code other than 200 leaves the list and labels unchanged and only shows the
                // server message.
                if (it.code == 200) {
                    express_nums = it.data.header.express_num
                    adapter!!.setList(it.data.express)
                    val wuliu_name = findViewById<TextView>(R.id.wuliu_name)
                    wuliu_name.text = "物流公司：" + it.data.header.express_company_name
                    val wuliu_order = findViewById<TextView>(R.id.wuliu_order)
                    wuliu_order.text = "运单号码：" + it.data.header.express_num
                } else {
                    ToastUtil.showToast(this, it.msg)
                }
            }, Consumer {
                // Hidden here as well as in onComplete, because a failed stream never completes.
                hideLoading()
                ToastUtil.showToast(this@LogisticsActivity, it.message)
            }, Action {
                hideLoading()
            })
        )
    }

    fun fuzi(view: View) {
        PublicUtils.ClipDataTxt(this, express_nums, "复制到粘贴板成功")
    }
}
