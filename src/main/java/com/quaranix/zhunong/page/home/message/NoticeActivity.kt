/*
 * Shows the user's push notices in a pull-to-refresh list, with an edit mode for deleting or
 * marking notices as read in batches. initView builds the adapter and wires the title button and
 * select-all box, then getData fills the list from the push endpoint. Each row either toggles its
 * own ischeck flag in edit mode or marks itself read and opens a related screen. The batch actions
 * collect checked ids, call the server and reload the list. The shared state is is_bianji plus the
 * ischeck flag on each Msg, and every request is added to compositeDisposable.
 */
package com.quaranix.zhunong.page.home.message

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.base.BaseResponse
import com.quaranix.zhunong.entity.MessageDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.page.goods.GoodsListActivity
import com.quaranix.zhunong.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.zhunong.page.order.OrderDetailActivity
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_notice.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class NoticeActivity : BaseActivity(), OnRefreshListener {
    /**
     * Created only in initView, so every later `!!` depends on initView having run first.
     */
    private var adapter: BaseQuickAdapter<MessageDataBean.Msg, BaseViewHolder>? = null
    /**
     * Edit-mode flag, read by convert on every bind, so changing it needs a full
     * notifyDataSetChanged to show or hide the checkboxes.
     */
    var is_bianji = false
    override fun getContentView(): Int {
        return R.layout.activity_notice
    }
    override fun initView() {
        titleBar.findViewById<TextView>(R.id.rightTitle).text = "编辑"
        smartrefreshlayout.setOnRefreshListener(this)
        //不允许加载更多
        smartrefreshlayout.setEnableLoadMore(false)
        adapter = object : BaseQuickAdapter<MessageDataBean.Msg, BaseViewHolder>(R.layout.item_notice_message) {
            override fun convert(holder: BaseViewHolder, item: MessageDataBean.Msg) {
                // The title is marked selected whenever read is anything other than "1".
                holder.itemView.findViewById<TextView>(R.id.title_tv).isSelected = item.read != "1"
                if (is_bianji) {
                    holder.itemView.findViewById<CheckBox>(R.id.checked_bx).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<CheckBox>(R.id.checked_bx).visibility = View.GONE
                }
                holder.itemView.findViewById<CheckBox>(R.id.checked_bx).isChecked = item.ischeck
                // The listener is set again on each bind, so it always captures the item currently
                // bound to this recycled view.
                holder.itemView.click(0L) {
                    if (is_bianji) {
                        item.ischeck = item.ischeck.not();
                        // Only this row is rebound, which refreshes its checkbox from the flipped
                        // ischeck.
                        notifyItemChanged(holder.layoutPosition)
                    } else {
                        // Fired without waiting for the result; the row's read state is updated
                        // later in redMsg2's callback.
                        redMsg2(item.id)
                        // Types 4 and 5 are order messages; the rest jump by item.jump
                        if (item.type != "4" && item.type != "5") {
                            when (item.jump) {
                                "1" -> GoodsDetailsActivity.start(this@NoticeActivity, item.res_id)
                                "2" -> startActivity<GoodsListActivity>("id" to item.res_id, "title" to item.jump_title)
                                "3" -> startActivity<YouHuiQuanActivity>()
                            }
                        } else {
                            // Order messages open by msg_id, while goods messages use res_id.
                            startActivity<OrderDetailActivity>("order_id" to item.msg_id)
                        }
                    }
                }

                holder.setText(R.id.tv_name, item.title)
                holder.setText(R.id.content, item.content)
                holder.setText(R.id.from_tv, item.last_time)
            }
        }
        // Toggles edit mode: it swaps the button label, shows or hides the bottom bar, then flips
        // the flag and rebinds all rows.
        titleBar.findViewById<TextView>(R.id.rightTitle).click(0L) {
            /**
             * 是否是编辑状态
             */
            if (is_bianji) {
                titleBar.findViewById<TextView>(R.id.rightTitle).text = "编辑"
                bianji_layout.visibility = View.GONE
            } else {
                bianji_layout.visibility = View.VISIBLE
                titleBar.findViewById<TextView>(R.id.rightTitle).text = "取消"
            }
            is_bianji = !is_bianji
            adapter!!.notifyDataSetChanged()
        }
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this));
        recycler.adapter = adapter
        getData(true)

        // Select-all writes the same ischeck value into every loaded item. Code that sets
        // all_check.isChecked = false clears every row's selection through this listener, but only
        // when the box was checked, because the listener fires only on a change.
        all_check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                all_check_tv.text = "取消"
                adapter!!.data.forEach {
                    it.ischeck = true
                }
                adapter!!.notifyDataSetChanged()
            } else {
                all_check_tv.text = "全选"
                adapter!!.data.forEach {
                    it.ischeck = false
                }
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * isOnece shows the blocking overlay, used for the first load. Refreshes pass false and rely
     * on the pull-to-refresh header. A response whose code is not 200 leaves the current list
     * untouched.
     */
    fun getData(isOnece: Boolean) {
        if (isOnece)
            showLoading(LOADING_BLOCK_ALL)
        // hideLoading runs on both error and completion, so the overlay and the refresh header are
        // cleared in either case.
        compositeDisposable.add(APIServer.api().push()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t: MessageDataBean ->
                    if (t.code == 200)
                        adapter!!.setList(t!!.data.msg)
                }, { t: Throwable ->
                    hideLoading()
                    ToastUtil.showToast(this, t.message)
                }, {
                    hideLoading()
                }))
    }


    /**
     * msg_id    格式1,2,3,4,5
     * 删除消息
     */
    fun deteteMsg(ids: String) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api().del_push(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t: BaseResponse ->
                    if (t.code == 200) {
                        // Reloads without the overlay, posts "refresh_data" on EventBus for other
                        // subscribers, and clears the selection through the select-all listener.
                        getData(false)
                        EventBus.getDefault().post("refresh_data")
                        all_check.isChecked = false
                    }
                    ToastUtil.showToast(this, t.msg)
                }, { t: Throwable ->
                    hideLoading()
                    ToastUtil.showToast(this, t.message)
                }, {
                    hideLoading()
                }))
    }

    /**
     * 单独点击的标记已读
     */
    fun redMsg2(ids: String) {
        // Used for a single tap. Errors are ignored, and the list is patched in place instead of
        // reloaded.
        compositeDisposable.add(APIServer.api().read_msg(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t: BaseResponse ->
                    if (t.code == 200) {
                        // The row is found by id, as a refresh may have replaced the list since the tap.
                        val postion = adapter!!.data.indexOfFirst { it.id == ids }
                        if (postion >= 0) {
                            // Sets "2" locally so the row redraws as read without another fetch.
                            adapter!!.data[postion].read = "2"
                            adapter!!.notifyItemChanged(postion)
                        }
                        all_check.isChecked = false
                    }
                }, { t: Throwable ->
                }, {
                }))
    }

    /**
     * msg_id    格式1,2,3,4,5
     * 标记已读
     */
    fun redMsg(ids: String) {
        // Batch form: on success it reloads the whole list and clears the selection, and it shows
        // the server message whatever the code.
        compositeDisposable.add(APIServer.api().read_msg(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t: BaseResponse ->
                    if (t.code == 200) {
                        getData(false)
                        all_check.isChecked = false
                    }
                    ToastUtil.showToast(this, t.msg)
                }, { t: Throwable ->
                    ToastUtil.showToast(this, t.message)
                }, {
                }))
    }


    /**
     * Overridden so that ending any load also stops the pull-to-refresh animation.
     */
    override fun hideLoading() {
        super.hideLoading()
        smartrefreshlayout.finishRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(false)
    }

    /**
     * Joins the checked ids with commas. For example, items 3 and 7 checked build "3,7,", and
     * dropping the last character sends "3,7". If nothing is checked, a toast is shown and no
     * request is made.
     */
    fun deleteData(view: View) {
        var ids = ""
        adapter!!.data.forEach {
            if (it.ischeck)
                ids += "${it.id},"
        }
        if (ids.length == 0) {
            ToastUtil.showToast(this, "删除消息条数为0")
            return
        }
        deteteMsg(ids.substring(0, ids.length - 1))
    }

    /**
     * Builds the id list the same way as deleteData, then marks those notices read through redMsg.
     */
    fun redMessage(view: View) {
        var ids = ""
        adapter!!.data.forEach {
            if (it.ischeck)
                ids += "${it.id},"
        }
        if (ids.length == 0) {
            ToastUtil.showToast(this, "已读消息条数为0")
            return
        }
        redMsg(ids.substring(0, ids.length - 1))
    }

    /**
     * Flipping the box triggers the select-all listener, which checks or unchecks every row.
     */
    fun allCheck(view: View) {
        all_check.isChecked = all_check.isChecked.not()
    }
}
