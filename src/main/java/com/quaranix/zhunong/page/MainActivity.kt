/*
 * Hosts the four bottom tabs and sets up app-wide work around them. initView builds the tab bar,
 * registers with EventBus, asks for storage permissions, starts a delayed update check and loads
 * the user profile, which the share button needs. The update check stores a download URL and shows
 * a dialog whose buttons depend on the server's update type. Its positive button leads to
 * download(), which fetches the package, shows progress and opens the installer. EventBus events
 * set or clear the badge on the third tab or reload the profile, and the registration is removed
 * in onDestroy.
 */
package com.quaranix.zhunong.page

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.config.PersonalEvent
import com.quaranix.zhunong.dialog.DownLoadsDialog
import com.quaranix.zhunong.dialog.ShareDialog
import com.quaranix.zhunong.entity.PointEvent
import com.quaranix.zhunong.entity.UserDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.home.home.HomeFragment
import com.quaranix.zhunong.page.home.message.SeckillFragment
import com.quaranix.zhunong.page.home.my.MyFragment
import com.quaranix.zhunong.page.home.sort.SortMainFragment
import com.quaranix.zhunong.utils.InstallUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.clickLogin
import com.next.easynavigation.view.EasyNavigationBar
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *主页view
 */
class MainActivity : BaseActivity() {
    /**
     * Holds the permission request subscription, kept apart from compositeDisposable.
     */
    private var disposable: Disposable? = null
    /**
     * Null until getUserData gets a 200 response; the share button checks it before building the
     * dialog.
     */
    private var userdata: UserDataBean.User? = null
    /**
     * Matches selectIcon and the titles in initBottomTab by index: slot i is the unselected icon
     * of tab i.
     */
    private val normalIcon = intArrayOf(
        R.drawable.zhunong25,
        R.drawable.zhunong5,
        R.drawable.zhunong17,
        R.drawable.zhunong7
    )
    private val selectIcon = intArrayOf(
        R.drawable.zhunong26,
        R.drawable.zhunong6,
        R.drawable.zhunong42,
        R.drawable.zhunong8
    )
    /**
     * Filled once in initBottomTab in tab order, so index 3 is MyFragment, which onTabSelectEvent
     * relies on.
     */
    private val fragments: MutableList<Fragment> = ArrayList()

    private var alertDialog: AlertDialog? = null
    /**
     * Set from the update response and read by download(); it stays empty until update() gets a
     * 200.
     */
    private var url = ""
    private var downloadDialog: DownLoadsDialog? = null
    private var updateDescription: String = ""

    override fun initView() {
        initBottomTab()
        setStatusBarColor(false)

        // The check avoids registering the same subscriber twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // REQUEST_INSTALL_PACKAGES is requested only from API 23 up; in both branches the combined
        // grant result goes to onGrant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            disposable = RxPermissions(this)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES
                )
                .subscribe(this::onGrant)
        } else {
            disposable = RxPermissions(this)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe(this::onGrant)
        }

        // Waits three seconds on a worker thread, then runs update() on the UI thread.
        thread {
            Thread.sleep(3000)
            runOnUiThread {
                update()
            }
        }

        findViewById<ImageView>(R.id.share_btn).clickLogin {
            // The card needs the user data, which may not have arrived or may have failed to load.
            if (userdata == null) ToastUtil.showToast(this, "暂无用户数据")
            else ShareDialog(this,userdata!!).show()
        }

        getUserData()
    }

    private fun initBottomTab() {
        // Titles, icons and fragments share one index order: home, sort, message, my.
        val titles = arrayOf(getString(R.string.home), getString(R.string.sort), getString(R.string.message), getString(R.string.my))
        fragments.add(HomeFragment())
        fragments.add(SortMainFragment())
        fragments.add(SeckillFragment())
        fragments.add(MyFragment())

        findViewById<EasyNavigationBar>(R.id.navigationBar).titleItems(titles) // Tab文字
            .normalIconItems(normalIcon) // Tab没选中时图标
            .selectIconItems(selectIcon) // Tab选中时图标
            .canScroll(false)
            .navigationHeight(60)
            .tabTextSize(10)//Tab文字大小 单位：sp
            .setMsgPointColor(ContextCompat.getColor(this, R.color.red_31))
            .setMsgPointMoreRadius(6)
            .setMsgPointMoreWidth(50f)
            .setMsgPointMoreHeight(40f)
            .hintPointLeft(-3)
            .hintPointTop(-3)
            .hintPointSize(6f)
            .msgPointLeft(-10)
            .msgPointTop(-10)
            .msgPointTextSize(10)
            .msgPointSize(18f)
            .centerAlignBottom(true)
            .centerTextTopMargin(50)
            .centerTextSize(15)
            .normalTextColor(Color.parseColor("#85888C"))
            .selectTextColor(Color.parseColor("#0B6EE3"))
            .lineHeight(1)
            .textSizeType(1)
            .lineColor(Color.parseColor("#17575757"))
            .setOnTabClickListener(object : EasyNavigationBar.OnTabClickListener {
                override fun onTabSelectEvent(view: View, position: Int): Boolean {
                    // Selecting the fourth tab posts the refresh string. This activity's own
                    // String subscriber also receives it and reloads the user data.
                    if (position == 3) {
                        EventBus.getDefault().post("refresh_data")
                    }
                    return false
                }

                override fun onTabReSelectEvent(view: View, position: Int): Boolean {
                    return false
                }
            })
            .setOnTabLoadListener {  }
            .fragmentList(fragments)
            .fragmentManager(supportFragmentManager)
            .build()
    }


    /**
     * pos uses the same index order as the fragments list.
     */
    fun checkPos(pos: Int) {
        findViewById<EasyNavigationBar>(R.id.navigationBar).selectTab(pos, false)
    }

    override fun getContentView(): Int {
        return R.layout.activity_main
    }


    override fun onResume() {
        super.onResume()
        // Posted on every resume, so subscribers refresh personal info each time the screen
        // returns.
        EventBus.getDefault().post(PersonalEvent("update_personal_info"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: PointEvent) {
        // Sets the badge on tab index 2. "0" or an empty string clears it. Any other value is
        // parsed as the count, so "5" shows 5, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (event.pointNum.equals("0")||event.pointNum.equals("")){
            findViewById<EasyNavigationBar>(R.id.navigationBar).clearMsgPoint(2)
        } else if (!event.pointNum.equals("0")){
            findViewById<EasyNavigationBar>(R.id.navigationBar).setMsgPointCount(2, Integer.parseInt(event.pointNum))
        }
    }

    /**
     * Every String posted on the default bus arrives here, and only REFRESH_DATA triggers a
     * reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        if (event.equals(REFRESH_DATA)){
            getUserData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in initView.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Starts at 0, so the first back press always shows the hint.
     */
    private var time: Long = 0 //上次按返回键时的系统时间


    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Exit needs two presses within 2000 ms. A press at 10000 shows the toast, and a second at
        // 11500 finishes. A second at 12500 would show the toast again and reset time.
        if (currentTime - time > 2000) {
            ToastUtil.showToast(this, "再按一次退出")
            time = currentTime
        } else {
            finish()
        }
    }

    /**
     * String payloads for EventBus; only REFRESH_DATA is read in this class.
     */
    companion object {
        const val SHOW_POINT = "show_point"
        const val HIDE_POINT = "hide_point"
        const val SORT_SEARCH = "sort_search"
        const val PAY_OK = "pay_ok"
        const val PAY_CANCLE = "pay_cancle"
        const val REFRESH_DATA = "refresh_data"
    }

    //更新内容
    fun update() {
        // Sends platform "android" and version "1.01". A 200 response stores the download URL and
        // the hide_pwd flag, then passes is_update to showNoticeDialog. The error and completion
        // handlers only hide the loading indicator.
        compositeDisposable
            .add(
                APIServer.api().update("android", "1.01")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ updateBeen ->
                        if (updateBeen.code == 200) {
                            url = updateBeen.data.file
                            SPUtils.getInstance().put("hide_pwd", updateBeen.data.hide_pwd)
                            showNoticeDialog(updateBeen.data.is_update, this)
                        }
                    }, {
                        hideLoading()
                    }, {
                        hideLoading()
                    })
            )
    }
    //提示更新对话框
    fun showNoticeDialog(updateType: String, context: Activity) {
        //不更新
        if (updateType == "3") {
            // Type "3" means no update, so no dialog is built.
            return
        }
        val builder = AlertDialog.Builder(context)
        // Type "2" gets no negative button and the dialog cannot be cancelled, so updating is the
        // only choice. Type "1" adds a later button. Any other value gets the optional text but no
        // negative button.
        if (updateType == "2") {
            updateDescription = "重大更新，请务必更新再使用"
        } else {
            updateDescription = "有新的版本可以使用"
        }
        builder.setTitle("发现新版本 ：")
        builder.setMessage(updateDescription)
        builder.setPositiveButton("现在更新") { dialog, which ->
            download()
        }
        if (updateType == "1") {
            builder.setNegativeButton("待会更新") { dialog, which ->

                dialog.dismiss()
            }
        }
        alertDialog = builder.create()
        // Back and outside touches do not close it, so it closes only through its buttons or
        // download's onStart.
        alertDialog!!.setCancelable(false)
        alertDialog!!.show()

        val window = alertDialog!!.window
        val windowManager = context.windowManager
        val defaultDisplay = windowManager.defaultDisplay
        if (window != null) {
            val attributes = window.attributes
            // Sets the width to 95% of the display, for example 1080 px wide gives 1026.
            attributes.width = (defaultDisplay.width * 0.95).toInt()
            attributes.gravity = Gravity.CENTER
            window.attributes = attributes
        }
    }


    fun download() {
        // Downloads url, passing "zunong" as the third argument. The callbacks drive the dialogs:
        // onStart swaps the notice dialog for the progress dialog, onLoading updates it, and
        // onComplete or onFail dismisses it.
        InstallUtils(this,url, "zunong",object : InstallUtils.DownloadCallBack{
            override fun onStart() {
                // download() is called from the notice dialog's positive button, so alertDialog
                // has been set by then.
                alertDialog!!.dismiss()
                downloadDialog = DownLoadsDialog()
                downloadDialog!!.show(supportFragmentManager, "")
            }

            override fun onComplete(path: String) {
                //下载成功
                downloadDialog!!.dismiss()

                //下载成功之后自动弹出安装界面
                InstallUtils.installAPK(this@MainActivity,path,object : InstallUtils.InstallCallBack {
                    override fun onSuccess() {
                    }

                    override fun onFail(e: Exception) {
                    }
                })
            }

            override fun onLoading(total: Long, current: Long) {
                // Passes total and current bytes through to the progress dialog.
                downloadDialog!!.UpDataProgress(total, current)
            }

            override fun onFail(e: Exception) {
                ToastUtil.showToast(this@MainActivity,"下载失败")
                downloadDialog!!.dismiss()
            }

        }).downloadAPK()

    }

    fun getUserData() {
        // Without a token no request is sent and userdata stays null.
        if (getToken() != null && getToken() != "") {
            compositeDisposable
                .add(
                    APIServer.api().personal()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            if (it.code == 200) {
                                userdata = it.data.user
                            }
                        }, {
                            // Request errors show their message as a toast, and non-200 codes
                            // leave userdata unchanged.
                            ToastUtil.showToast(this, it.message)
                        } ,{

                        })
                )
        }
    }

    private fun onGrant(granted: Boolean) {
    }
}
