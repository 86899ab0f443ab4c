/*
 * Form for adding or editing a delivery address. In edit mode the serialized original fills the
 * fields and the region; the address picker reports a new region through addressCheck, which
 * overwrites province, city and area; subData validates, builds one field map and sends it to the
 * edit or add endpoint, closing on a 200 reply.
 */
package com.quaranix.zhunong.page.home.my.address

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.entity.AddressDataBean
import com.quaranix.zhunong.listener.AddressCheckListener
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.AddressUtils
import com.quaranix.zhunong.utils.PublicUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_add_address.*

/**
 * 添加/编辑收货地址：type "0" 添加，"1" 编辑（data 为原地址）
 */
class AddAddressActivity : BaseActivity(), AddressCheckListener {
    // Any value other than "1", including a missing extra that becomes "null", is treated as
    // adding.
    private var type = "0"
    private var data: AddressDataBean.Data? = null
    private var province = ""
    private var city = ""
    private var area = ""

    override fun getContentView(): Int {
        return R.layout.activity_add_address
    }

    override fun initView() {
        type = intent.getStringExtra("type").toString()
        if (type == "1") {
            titleBar.settext("编辑收货地址")
            // The cast throws if edit mode is opened without a data extra.
            data = intent.getSerializableExtra("data") as AddressDataBean.Data
            et_name.setText(data!!.name)
            et_phone.setText(data!!.tel)
            et_address.setText(data!!.address)
            province = data!!.province
            city = data!!.city
            area = data!!.area
            // Shown without separators: province A, city B and area C show as ABC.
            tv_area.text = province + city + area
            // "1" marks the default address, matching the value subData sends.
            moren_check.isSelected = data!!.type == "1"
        } else {
            titleBar.settext("添加收货地址")
        }
        tv_area.click {
            setSoftKeyboard()
            // This activity is passed as the AddressCheckListener, so the chosen region arrives in
            // addressCheck.
            AddressUtils.initAddressPicker(this, tv_area, this)
        }
        moren_check.click(0) {
            moren_check.isSelected = !moren_check.isSelected
        }
        ok_btn.click {
            subData()
        }
    }

    override fun addressCheck(province: String, city: String, area: String) {
        this.province = province
        this.city = city
        this.area = area
    }

    private fun subData() {
        if (!PublicUtils.checkInput(et_name, et_phone, tv_area, et_address)) {
            return
        }
        val map = HashMap<String, Any>()
        map["name"] = et_name.text.trim().toString()
        map["tel"] = et_phone.text.trim().toString()
        map["province"] = province
        map["city"] = city
        map["area"] = area
        map["address"] = et_address.text.trim().toString()
        // "1" 为默认地址
        map["type"] = if (moren_check.isSelected) "1" else "0"
        showLoading(LOADING_BLOCK_ALL)
        // Only editing adds the original id, and it goes into the map before the edit request is
        // built.
        val request = if (type == "1") {
            map["id"] = data!!.id
            APIServer.api().edit_take_address(map)
        } else {
            APIServer.api().add_take_address(map)
        }
        compositeDisposable.add(request
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Non-200 replies keep the form open with its input intact.
                ToastUtil.showToast(this, it.msg)
                // AddressActivity 在 onResume 里重新加载
                if (it.code == 200) {
                    finish()
                }
            }, {
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, {
                hideLoading()
            }))
    }
}
