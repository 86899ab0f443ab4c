/*
 * Bottom-anchored dialog that shows a list of KuaiDiDataBean.Data entries and lets the user pick
 * one. The list and the callback arrive through the two-argument constructor. initView binds them
 * to a RecyclerView whose rows share one ischeck flag set across that list. The checkbox listener
 * copies the chosen row into checkData. The confirm button passes checkData and the dialog itself
 * to BtnClickListener, so closing the dialog is left to the caller.
 */
package com.quaranix.zhunong.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.entity.KuaiDiDataBean
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

class DataListDialog : BaseDialog {

    private lateinit var datas: ArrayList<KuaiDiDataBean.Data>

    private lateinit var listener: BtnClickListener
    /**
     * Last row whose checkbox became checked. It stays null until a row is picked, and the confirm
     * button refuses to go on while it is null.
     */
    var checkData: KuaiDiDataBean.Data? = null

    interface BtnClickListener {
        fun okBtn(data: KuaiDiDataBean.Data, dialog: DataListDialog)
    }

    constructor() {

    }


    constructor(datas: ArrayList<KuaiDiDataBean.Data>, listener: BtnClickListener) : this() {
        this.datas = datas
        this.listener = listener
    }


    override fun getContentView(): Int {
        return R.layout.dialog_data_list
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        //获取屏幕的宽高
        val metric = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metric)

        //获得窗口属性
        val lp = window?.attributes
        lp?.gravity = Gravity.BOTTOM

        // Sized against the screen and pinned to the bottom edge: on a 1080×2340 display the
        // window becomes 972 pixels wide and 1053 tall.
        val widthPixels = metric.widthPixels
        lp?.width = (widthPixels * 0.9).toInt()
        val heightPixels = metric.heightPixels
        lp?.height = (heightPixels * 0.45).toInt()
        window?.attributes = lp
    }

    override fun initView() {
        super.initView()

        requireView().findViewById<ImageView>(R.id.delete_btn).click {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.ok_btn).click {
            if (checkData == null) {
                ToastUtil.showToast(context, "请选择快递公司")

            } else {
                // The dialog stays open here; the listener receives it so that it can dismiss it
                // after handling the choice.
                listener.okBtn(checkData!!, this)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = object :BaseQuickAdapter<KuaiDiDataBean.Data,BaseViewHolder>(R.layout.layout_wuliu_selecter,datas){
            override fun convert(holder: BaseViewHolder, item: KuaiDiDataBean.Data) {
                holder.itemView.click {
                    // Clearing every flag before setting this one leaves a single row flagged.
                    // notifyDataSetChanged then rebinds all rows so that their checkboxes match.
                    datas.forEach {
                        it.ischeck=false
                    }
                    item.ischeck=true
                    notifyDataSetChanged()
                }
                holder.itemView.findViewById<CheckBox>(R.id.checkbox).click {
                    datas.forEach {
                        it.ischeck=false
                    }
                    item.ischeck=true
                    notifyDataSetChanged()
                }
                // The listener is attached before isChecked is set below, so binding a row whose
                // ischeck is true also records it as checkData. A change to unchecked leaves
                // checkData as it was.
                holder.itemView.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        if (isChecked){
                            checkData=item
                        }
                    }
                })
                holder.itemView.findViewById<TextView>(R.id.title_tv).text=item.name
                holder.itemView.findViewById<CheckBox>(R.id.checkbox).isChecked=item.ischeck
            }
        }
    }

}
