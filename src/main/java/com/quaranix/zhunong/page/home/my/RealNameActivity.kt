/*
 * Collects a name, an ID card number and two picked photos, validates them, and uploads them all
 * in one multipart request. Each photo tile opens the picker with its own request code, and
 * onActivityResult uses that code to choose which list (selectList1 or selectList2) to refill and
 * which tile to preview. submit first requires the check_img toggle, which checkImg flips, and
 * then calls upDateDate, which validates in order and posts the request. On success it posts
 * "refresh_data" over EventBus and closes the screen.
 */
package com.quaranix.zhunong.page.home.my

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.base.BaseResponse
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import com.quaranix.zhunong.utils.IDCardValidate
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.TakePhotoUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_real_name.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.HashMap

class RealNameActivity : BaseActivity() {
    /**
     * Filled only in onActivityResult; only element 0 is ever previewed or uploaded.
     */
    private var selectList1 = ArrayList<LocalMedia>()
    private var selectList2 = ArrayList<LocalMedia>()

    override fun getContentView(): Int {
        return R.layout.activity_real_name
    }

    /**
     * Request codes passed to the picker and matched in onActivityResult; they must differ, or
     * both results would land in the same list.
     */
    companion object {
        var ZHENG_IMG = 520
            private set
        var FAN_IMG = 521
            private set
    }

    override fun initView() {
        // The password variation masks the ID number on screen while keeping a text keyboard.
        et_idCard.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        zheng_img.click {
            TakePhotoUtils.takePhotoDialog(this,selectList1, 1, 1, ZHENG_IMG)
        }
        fan_img.click {
            TakePhotoUtils.takePhotoDialog(this,selectList2, 1, 1, FAN_IMG)
        }
    }

    /**
     * Checks run in this order and stop at the first failure with a toast. The request is built
     * only when both fields are non-blank, the ID passes IDCardValidate.validate_effective, and
     * each list holds a photo.
     */
    fun upDateDate() {
        if (et_name.text.trim().toString().isNullOrEmpty()) {
            ToastUtil.showToast(this, "姓名不能为空")
            return
        }
        if (et_idCard.text.trim().toString().isNullOrEmpty()) {
            ToastUtil.showToast(this, "身份证号不能为空")
            return
        }
        if (!IDCardValidate.validate_effective(et_idCard.text.trim().toString())) {
            ToastUtil.showToast(this, "请输入正确的身份证号码")
            return
        }
        if (selectList1.size <= 0) {
            ToastUtil.showToast(this, "请上传身份证正面照片")
            return
        }
        if (selectList2.size <= 0) {
            ToastUtil.showToast(this, "请上传身份证反面照片")
            return
        }

        // The part name also carries the file name of the multipart upload
        val cardimg1: HashMap<String, RequestBody> = HashMap()

        // Only the first picked image is sent; compressPath is a plain file path.
        val file1 =
            File(selectList1[0].compressPath)
        // The map key becomes the part name in Content-Disposition. For a file a.jpg the key is
        // cardimg1"; filename="a.jpg, so the server sees a file part named cardimg1.
        cardimg1.put(
            "cardimg1\"; filename=\"" + file1.name,
            RequestBody.create(MediaType.parse("multipart/form-data"), file1)
        )


        val cardimg2: HashMap<String, RequestBody> = HashMap()

        val file2 =
            File(selectList2[0].compressPath)
        cardimg2.put(
            "cardimg2\"; filename=\"" + file2.name,
            RequestBody.create(MediaType.parse("multipart/form-data"), file2)
        )

        // Blocks the whole screen; the error or completion callback hides it again.
        showLoading(LOADING_BLOCK_ALL)

        compositeDisposable.add(APIServer.api().completion(
            et_name.text.trim().toString(),
            et_idCard.text.trim().toString(),
            cardimg1, cardimg2)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<BaseResponse> {
                // Only code 200 shows the server message, notifies listeners and finishes. Any
                // other code shows nothing, and the completion callback just hides the loading.
                if (it.code == 200) {
                    ToastUtil.showToast(this, it.msg)
                    EventBus.getDefault().post("refresh_data")
                    finish()

                }
            }, Consumer {
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, Action {
                hideLoading()
            }))
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick keeps the previous list and preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ZHENG_IMG) {
                val list = PictureSelector.obtainMultipleResult(data)
                // Clearing first makes a new pick replace the earlier one instead of appending to
                // it.
                selectList1.clear()
                list.forEach {
                    selectList1.add(it)
                }
                if (selectList1.size > 0) {
                    ImageUtils.loadImage(
                        zheng_img.context, selectList1[0].compressPath, zheng_img
                    )
                }

            } else if (requestCode == FAN_IMG) {
                val list = PictureSelector.obtainMultipleResult(data)
                selectList2.clear()
                list.forEach {
                    selectList2.add(it)
                }
                if (selectList2.size > 0) {
                    ImageUtils.loadImage(
                        fan_img.context, selectList2[0].compressPath, fan_img
                    )
                }
            }
        }
    }

    fun submit(view: View) {
        // The selected state of check_img serves as the agreement checkbox, and only checkImg
        // changes it.
        if (!check_img.isSelected) {
            ToastUtil.showToast(view.context, "请阅读并同意星河软件协议")
            return
        }
        upDateDate()
    }

    fun checkImg(view: View) {
        check_img.isSelected = !check_img.isSelected
    }

    /**
     * Opens the agreement page using the string stored under SpConfig.YSXIEYI.
     */
    fun renzheng(view: View) {
        XiTongTZH5Activity.open(
            this,
            "用户隐私协议",
            null,
            SPUtils.getInstance().getString(SpConfig.YSXIEYI)
        )
    }

}
