/*
 * Base for the order-list tabs. It loads a paged list of orders for the tab index stored in its
 * arguments and shows them through an OrderAdapter inside a pull-to-refresh layout. It also
 * provides the order operations that the row button actions call through the adapter. Each
 * operation that succeeds posts REFRESH_ORDER on EventBus; every registered instance receives it
 * in pointEvent, resets page to 1 and reloads. setAdapter must run once the view exists, because
 * it registers with EventBus and wires the list; onDestroy unregisters. page is the next page to
 * request and is shared by refresh, load-more and the event handler.
 */
package com.quaranix.zhunong.page.order

import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.dialog.SubMessageDialog
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.quaranix.zhunong.base.BaseFragment

abstract class BaseOrderFragment : BaseFragment(), OnRefreshLoadMoreListener {
    /**
     * Null until setAdapter runs; getData uses it with !!, so loading before setAdapter throws.
     */
    protected var adapter: BaseQuickAdapter<OrderDataBean.OrderDataInfo, BaseViewHolder>? = null
    /**
     * Tab index read from the arguments in setAdapter; getData maps it to the order_list type.
     */
    protected var postion = 0
    /**
     * Next page to request; 1 means the next response replaces the list rather than appending to
     * it.
     */
    protected var page = 1

    /**
     * Must be called after the view is created, as it uses view!! and context!!. The isRegistered
     * check stops repeated calls from registering twice.
     */
    fun setAdapter() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val bundle = arguments
        // The argument is read untyped and parsed from its string form, so it must hold an integer
        // such as the one newInstance stores under this key.
        postion = bundle?.get("MyOrderFragment").toString().toInt()
        adapter = OrderAdapter(this,R.layout.item_order_goods)
        // This fragment handles both pull-to-refresh and load-more.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).setOnRefreshLoadMoreListener(this)
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))
        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    //申请退款
    fun apply_refund(id: String,explain: String,dialog: SubMessageDialog) {
        // On code 200 the list is reset to page 1, REFRESH_ORDER is broadcast so all registered
        // order tabs reload, and the dialog is closed; otherwise the dialog stays open for another
        // try. The server's msg is toasted in both cases, and loading is hidden in the error and
        // completion callbacks, not in the item callback.
        showLoading()
        compositeDisposable.add(
            APIServer.api().apply_refund(id,explain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        if(it.code==200){
                            page = 1
                            EventBus.getDefault().post(
                                REFRESH_ORDER
                            )
                            dialog.dismiss()
                        }
                        ToastUtil.showToast(context,it.msg)
                    }, {
                        hideLoading()
                        ToastUtil.showToast(context, it.message)
                    }, {
                        hideLoading()
                    }
                )
        )
    }
    //同意取消  拒绝取消
    fun handel_cancel(id: String,explain: String,type:String,dialog:SubMessageDialog) {
        // Same flow as apply_refund; type is passed through unchanged, and the button actions send
        // "1" from the agree-cancel dialog and "2" from the refuse-cancel dialog.
        showLoading()
        compositeDisposable.add(
            APIServer.api().handel_cancel(id,explain,type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        if(it.code==200){
                            page = 1
                            EventBus.getDefault().post(
                                REFRESH_ORDER
                            )
                            dialog.dismiss()
                        }
                        ToastUtil.showToast(context,it.msg)
                    }, {
                        hideLoading()
                        ToastUtil.showToast(context, it.message)
                    }, {
                        hideLoading()
                    }
                )
        )
    }

    //确认收货
    fun sure_take_goods(id: String) {
        // Same flow as apply_refund but takes no dialog, so the caller closes its own confirmation
        // dialog.
        showLoading()
        compositeDisposable.add(
            APIServer.api().sure_take_goods(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        if(it.code==200){
                            page = 1
                            EventBus.getDefault().post(
                                REFRESH_ORDER
                            )
                        }
                        ToastUtil.showToast(context,it.msg)
                    }, {
                        hideLoading()
                        ToastUtil.showToast(context, it.message)
                    }, {
                        hideLoading()
                    }
                )
        )
    }

    //取消订单
    fun cancel_order(id: String,explain: String,dialog: SubMessageDialog) {
            // Same flow as apply_refund, sending the user's explanation along with the order id.
            showLoading()
            compositeDisposable.add(
                APIServer.api().cancel_order(id,explain)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            if(it.code==200){
                                page = 1
                                EventBus.getDefault().post(
                                    REFRESH_ORDER
                                )
                                dialog.dismiss()
                            }
                            ToastUtil.showToast(context,it.msg)
                        }, {
                            hideLoading()
                            ToastUtil.showToast(context, it.message)
                        }, {
                            hideLoading()
                        }
                    )
            )
    }

    //获取订单列表
    fun getData(isonce: Boolean) {
        // Tab index to type: 0 to 3, 10 and 11 pass through as the same digits, 4 becomes "9", and
        // any other index leaves type empty.
        var type = ""
        when (postion) {
            0 -> type = "0"
            1 -> type = "1"
            2 -> type = "2"
            3 -> type = "3"
            4 -> type = "9"
            10 -> type = "10"
            11 -> type = "11"
            else -> {
            }
        }
        // Only the first load shows the loading view; refresh and load-more rely on the layout's
        // own indicators, which hideLoading finishes.
        if(isonce){
            showLoading()
        }
        // Overlapping reloads each answer for the page that they asked for.
        val asked = page
        compositeDisposable.add(
            APIServer.api().order_list(type, asked)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        if(it.code==200){
                        // Page 1 replaces the rows, while later pages are appended.
                        if(asked==1){
                            adapter!!.setList(it.data.list)
                        }else {
                            adapter!!.addData(it.data.list)
                        }
                            // Example: a request for page 3 that returns rows sets page to 4. An
                            // empty page leaves page at 3 and marks the layout as having no more
                            // data.
                            if (it.data.list.size>0){
                                page = asked + 1
                            }else{
                                view!!.findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMoreWithNoMoreData()
                            }
                        }
                        else{
                            ToastUtil.showToast(context,it.msg)
                        }
                    }, {
                        hideLoading()
                        ToastUtil.showToast(context, it.message)
                    }, {
                        hideLoading()
                    }
                )
        )
    }

    /**
     * Requests the current page value, which the last non-empty response has already advanced.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getData(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        getData(false)
    }

    /**
     * Runs on every request's error and completion, so it also stops any refresh or load-more
     * animation that started the request.
     */
    override fun hideLoading() {
        super.hideLoading()
        view!!.findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishRefresh()
        view!!.findViewById<SmartRefreshLayout>(R.id.smartrefreshlayout).finishLoadMore()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        // Reached by every REFRESH_ORDER post, including those from this fragment's own operations
        // and from a successful payment.
        if (event == REFRESH_ORDER) {
            page = 1
            getData(false)
        }else if(event=="pay_ok") {  //支付成功
            // A payment-success event becomes a list refresh by re-posting REFRESH_ORDER, which
            // comes back to this method.
            EventBus.getDefault().post(REFRESH_ORDER)
        }else if(event=="pay_cancle") {  //支付取消
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in setAdapter.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }
    companion object {
        const val REFRESH_ORDER = "REFRESHORDER"
        private const val TAG = "MyOrderFragment"
        @JvmStatic
        fun newInstance(index: Int): MyOrderFragment {
            // Stores index under the key that setAdapter reads into postion.
            val fragment = MyOrderFragment()
            val bundle = Bundle()
            bundle.putInt("MyOrderFragment", index)
            fragment.arguments = bundle
            return fragment
        }
    }
}
