/*
 * Shows the user's nickname, phone and round avatar, reloading them on every resume. Tapping the
 * avatar opens a picker through TakePhotoUtils with request code HEAD_IMG; onActivityResult takes
 * the first picked file's compressed path, upHead uploads it with the last loaded nickname, and a
 * 200 reply reloads the profile.
 */
package com.quaranix.zhunong.page.home.my

import android.app.Activity
import android.content.Intent

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.TakePhotoUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_user_info.*

import okhttp3.RequestBody

import org.jetbrains.anko.startActivity

/**
 * 个人信息：头像、昵称、手机号
 */
class UserInfoActivity : BaseActivity() {
    private var selectList = ArrayList<LocalMedia>()
    /**
     * Cached by getData and sent with each avatar upload; it is still empty if an upload happens
     * before the first load succeeds.
     */
    private var nickname = ""
    /**
     * Request code that onActivityResult checks to recognise the picker result.
     */
    private val HEAD_IMG = 522

    override fun getContentView(): Int {
        return R.layout.activity_user_info
    }

    override fun initView() {
        head_layout.click {
            TakePhotoUtils.takePhotoDialog(this, selectList, 1, 1, HEAD_IMG)
        }
        name_layout.click {
            startActivity<ChengeNameActivity>()
        }
    }

    // 每次回到本页都重新加载，改昵称后即可看到
    override fun onResume() {
        super.onResume()
        getData()
    }

    fun getData() {
        compositeDisposable.add(APIServer.api().personal()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Non-200 replies change nothing and show no message.
                if (it.code == 200) {
                    nickname = it.data.user.u_nickname
                    tv_name.text = it.data.user.u_nickname
                    tv_phone.text = it.data.user.u_tel
                    ImageUtils.loadCircleImage(head.context, it.data.user.u_headimg, head)
                }
            }, {
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, {
                hideLoading()
            }))
    }

    /**
     * 上传头像，文件部分名为 headimg，type=2
     */
    private fun upHead(path: String) {
        val file = File(path)
        val photo: HashMap<String, RequestBody> = HashMap()
        // The key carries the filename clause: for a.jpg it is headimg"; filename="a.jpg, so a
        // multipart part named by this key gets the name headimg and the file name a.jpg.
        photo["headimg\"; filename=\"" + file.name] = TakePhotoUtils.toRequestBodyOfImage(file)
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api().edit_personal(nickname, photo, "2")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // msg is toasted for success and failure alike.
                ToastUtil.showToast(this, it.msg)
                if (it.code == 200) {
                    getData()
                }
            }, {
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, {
                hideLoading()
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == HEAD_IMG) {
            // The new list replaces the previous selection; only its first entry is uploaded, and
            // an empty result uploads nothing.
            val list = PictureSelector.obtainMultipleResult(data)
            selectList.clear()
            selectList.addAll(list)
            if (selectList.size > 0) {
                upHead(selectList[0].compressPath)
            }
        }
    }
}
