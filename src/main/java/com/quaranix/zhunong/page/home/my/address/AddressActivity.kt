/*
 * Shows the user's shipping addresses in a pull-to-refresh list loaded from the server, with
 * buttons to add, edit or delete an address. getData fetches the list on an IO thread and applies
 * it on the main thread. deleteAddress reloads the list through getData after a successful delete.
 * When the screen is started with the "ischeck" extra, tapping a row sends that address back to
 * the caller with RESULT_OK and closes the screen. hideLoading is overridden so that each finished
 * request also stops the refresh animation.
 */
package com.quaranix.zhunong.page.home.my.address

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.AddressDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.EmptyViewUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_address.*
import org.jetbrains.anko.startActivity

//收货地址
class AddressActivity : BaseActivity(), OnRefreshListener {

    private var adapter: BaseQuickAdapter<AddressDataBean.Data, BaseViewHolder>? = null
    /**
     * Read once in initView. When true, rows become selectable and return their address to the
     * caller.
     */
    var ischeck = false

    override fun initView() {
        ischeck = intent.getBooleanExtra("ischeck", false)
        smartrefreshlayout.setOnRefreshListener(this)
        smartrefreshlayout.setEnableLoadMore(false)
        adapter = object : BaseQuickAdapter<AddressDataBean.Data, BaseViewHolder>(R.layout.item_address) {
            override fun convert(holder: BaseViewHolder, item: AddressDataBean.Data) {
                holder.setText(R.id.name, item.name)
                    .setText(R.id.phone, item.tel)
                    .setText(R.id.site_one_address, item.address)
                // The default badge is selected only when the item's type is exactly "1". Any
                // other value, including null, leaves it unselected.
                holder.itemView.findViewById<TextView>(R.id.moren_check).isSelected = item.type == "1"
                holder.itemView.findViewById<TextView>(R.id.edite_btn).click {
                    // A "type" of "1" opens the editor for an existing address, passed in as
                    // "data". The add button instead passes "0" and no data.
                    startActivity<AddAddressActivity>("type" to "1", "data" to item)
                }
                holder.itemView.findViewById<TextView>(R.id.delete_btn).click {
                    TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                        override fun okBtn(dialog: TuiChuDialog) {
                            deleteAddress(item.id)
                            dialog.dismiss()
                        }
                    }, "删除收货地", "是否删除收货地址？", null).show(supportFragmentManager, "")
                }
                // Rows get a click listener only in selection mode. Because ischeck does not
                // change after initView, recycled holders all behave the same.
                if (ischeck) {
                    holder.itemView.click {
                        val intent = Intent()
                        intent.putExtra("address", item)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(this))
        recycler.adapter = adapter

        addaddress_btn.click {
            startActivity<AddAddressActivity>("type" to "0")
        }
        // Only this first load blocks the whole screen with a loader. Reloads from onResume,
        // pull-to-refresh and deletes pass false, so no blocking loader is shown for them.
        getData(true)
    }

    fun getData(isOnce: Boolean) {
        if (isOnce) {
            showLoading(LOADING_BLOCK_ALL)
        }
        compositeDisposable.add(
            APIServer.api().take_address_list()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // A non-200 code leaves the current list unchanged. The loader is still
                    // hidden, by the completion callback.
                    if (it.code == 200) {
                        adapter?.setList(it.data)
                    }
                }, {
                    // On error the list is emptied so the empty view shows, and the result is set
                    // to RESULT_CANCELED instead of RESULT_OK.
                    hideLoading()
                    adapter!!.data.clear()
                    adapter!!.notifyDataSetChanged()
                    setResult(Activity.RESULT_CANCELED)
                }, {
                    hideLoading()
                })
        )
    }

    fun deleteAddress(id: String) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().delete_take_address(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The list is reloaded only on success. getData(false) shows no loader of its
                    // own, so the one shown above stays up until this stream completes.
                    if (it.code == 200) {
                        ToastUtil.showToast(this, it.msg)
                        getData(false)
                    }
                }, {
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up addresses added or edited in AddAddressActivity,
        // which is started without waiting for a result.
        getData(false)
    }

    override fun hideLoading() {
        super.hideLoading()
        // finishRefresh ends the pull-to-refresh animation, so every path that hides the loader
        // also stops the spinner.
        smartrefreshlayout.finishRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(false)
    }

    override fun getContentView(): Int = R.layout.activity_address
}
