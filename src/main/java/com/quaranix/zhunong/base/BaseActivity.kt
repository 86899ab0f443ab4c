/*
 * Common base for the app's screens. onCreate registers the activity in ActivityStack, forces
 * portrait and inflates the subclass layout, by default beneath a loading overlay. It then makes
 * the status bar transparent and calls initView, initData and initEvent in that order. A counter
 * lets nested showLoading and hideLoading calls share one overlay. Fragments are tagged by class
 * simple name so addOrReuseFragment can find them again. A tap outside a focused EditText hides
 * the keyboard. onDestroy unregisters the activity and disposes the collected subscriptions.
 */
package com.quaranix.zhunong.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.Const
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ToastUtil
import com.vondear.rxtool.RxKeyboardTool
import io.reactivex.disposables.CompositeDisposable

const val LOADING_BLOCK_ALL = 1
const val LOADING_BLOCK_NONE = 2
const val NEED_LOADING = "need_loading"

abstract class BaseActivity : AppCompatActivity() {


    /**
     * Subclasses add their Rx subscriptions here, and onDestroy disposes them together; anything
     * added after that is disposed at once.
     */
    protected val compositeDisposable = CompositeDisposable()

    private var isOpenDialog: Boolean = false

    private var isKeyboardShow: Boolean = false

    private var editText : EditText? = null

    /** loading的显示计数 */
    private var loadingCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with popActivity in onDestroy, so the stack holds this activity until it is
        // destroyed.
        ActivityStack.screenManager.pushActivity(this)
        // Activity强制为竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // 带有NEED_LOADING且为true时直接生成content
        // 否则把loading覆盖在最上面
        if (intent.hasExtra(NEED_LOADING) && intent.getBooleanExtra(NEED_LOADING, false)) {
            // The extra must be present and true; then no overlay is inflated, and the safe calls
            // in showLoading and hideLoading find no loading_image unless the subclass layout has
            // one.
            setContentView(getContentView())
        } else {
            val view = layoutInflater.inflate(R.layout.activity_base_loading, null)
            // inflate with a root attaches the subclass views to it and returns the root, so the
            // content view is the loading layout containing them.
            setContentView(layoutInflater.inflate(getContentView(), view as ViewGroup))
            // Moves the loading image above the just-added subclass views so it covers them.
            findViewById<ImageView>(R.id.loading_image).bringToFront()
            if (findViewById<ImageView>(R.id.loading_image).drawable is Animatable){
                (findViewById<ImageView>(R.id.loading_image).drawable as Animatable ).start()
            }
        }

        // The hooks below run only after the content view exists, so they can look up views.
        setStatusBarColor(false)
        initView()
        initData()
        initEvent()
    }
    abstract fun getContentView(): Int
    open fun initData() {}
    open fun initEvent() {}
    abstract fun initView()

    /**
     * Loading画面被点击的回调
     */
    open fun onLoadingClicked() {}


    override fun onDestroy() {
        // Undoes the pushActivity from onCreate and cancels every subscription added to
        // compositeDisposable.
        ActivityStack.screenManager.popActivity(this)
        compositeDisposable.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        isOpenDialog = false
        if (!canGoBack()) {
            // 如果不能返回，就不做了
            return
        }
        super.onBackPressed()
    }

    /**
     * 子类可重写该方法，禁用返回键
     */
    open fun canGoBack(): Boolean {
        return true
    }

    /**
     * 获取登录后保存的token
     */
    open fun getToken(): String? {
        return PreferenceUtil.loadToken()
    }

    /**
     * 显示Loading
     *
     * @param blockType 显示Loading的种类，LOADING_BLOCK_ALL表示不可以在Loading中进行操作
     * ，LOADING_BLOCK_NONE表示可以在Loading中进行操作
     */
    fun showLoading(blockType: Int) {
        // Only the first of nested calls shows the overlay and, for LOADING_BLOCK_ALL, routes its
        // clicks to onLoadingClicked; later calls just raise the count, and their blockType has no
        // effect.
        if (loadingCount == 0) {
            findViewById<ImageView>(R.id.loading_image)?.visibility = View.VISIBLE
            if (blockType == LOADING_BLOCK_ALL) {
                findViewById<ImageView>(R.id.loading_image)?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        this@BaseActivity.onLoadingClicked()
                    }
                })

            }
        }
        loadingCount++
    }

    /**
     * 隐藏Loading
     *
     */
    open fun hideLoading() {
        // Pre-decrements: after two showLoading calls, the first hide leaves 1 and returns, and
        // the second reaches 0 and hides the overlay.
        if (--loadingCount > 0) {
            return
        }
        // If hideLoading is called more often than showLoading, the count would drop to -1; it is
        // reset to 0 so the next showLoading shows the overlay again.
        loadingCount = 0
        findViewById<ImageView>(R.id.loading_image)?.visibility = View.GONE
        findViewById<ImageView>(R.id.loading_image)?.setOnClickListener(null)
    }

    /**
     * 关闭指定Activity
     *
     * @param acts 指定Activity数组
     */
    fun finishActivity(acts : List<Class<out BaseActivity>>) :Int=ActivityStack.screenManager.finishActivity(acts)

    /**
     * 加载[Fragment]
     *
     * @param fragment Fragment
     * @param addToBackStack add到返回栈与否
     */
    fun addFragment(fragment : BaseFragment,addToBackStack : Boolean){
        addFragment(fragment,addToBackStack, R.id.content)
    }

    fun addFragment(fragment : BaseFragment , addToBackStack: Boolean, containerViewId: Int){
        val transaction = supportFragmentManager.beginTransaction()
        // The tag is the class simple name, the same one addOrReuseFragment looks up.
        transaction.add(containerViewId,fragment,fragment.javaClass.simpleName)
        if (addToBackStack){
            transaction.addToBackStack(null)
        }
        // Commits even after the state has been saved; such a change can be lost if the activity
        // is later restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Both exceptions come from Class.newInstance below, which needs a concrete class with an
     * accessible no-argument constructor.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun addOrReuseFragment(fragmentClass: Class<out BaseFragment>, addToBackStack: Boolean, containerViewId: Int) {
        var fragment = supportFragmentManager.findFragmentByTag(fragmentClass.simpleName)
        // 无论是否已经存在，都新建事务
        val transaction = supportFragmentManager.beginTransaction()
        // 隐藏其他的fragment
        for (frag in supportFragmentManager.fragments) {
            // Hides every added, visible fragment of another class, whatever its container, so the
            // target is the one left showing.
            if (frag.javaClass != fragmentClass && frag.isAdded && !frag.isHidden) {
                transaction.hide(frag)
            }
        }
        // 只显示待显示的fragment
        if (fragment == null) {
            // A new instance is created only when no fragment carries the tag; a found one keeps
            // its state and is just shown.
            fragment = fragmentClass.newInstance()
            transaction.add(containerViewId, fragment, fragmentClass.simpleName)
        } else {
            transaction.show(fragment)
        }
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
    }


    //隐藏键盘
     fun setSoftKeyboard() {
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null until the window's decor exists; with no window token there
        // is nothing to hide.
        val v = window.peekDecorView()
        if (v != null) {
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * 修改状态栏颜色
     *
     * @param userTrans 是否使用Transform
     */
    fun setStatusBarColor(userTrans: Boolean) {

            // Both branches lay content under a transparent status bar; only the other branch adds
            // LIGHT_STATUS_BAR, which requests dark status-bar icons.
            if (userTrans) {
                window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window?.statusBarColor = ContextCompat.getColor(this,R.color.transparent)
            } else {
                window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window?.statusBarColor = ContextCompat.getColor(this,R.color.transparent)

            }

    }

    /**
     * 验证请求结果,并且弹出toast
     *
     * @param bean 返回的结果
     * @return 验证结果
     */
    fun checkResponseWithToast(bean: BaseResponse): Boolean {
        // Any code other than Const.REQUEST_SUCCEED shows the server's msg as a toast and reports
        // failure.
        if (bean.code != Const.REQUEST_SUCCEED) {
            ToastUtil.showToast(this,bean.msg)
            return false
        }
        return true
    }

    open fun back(view : View?){
        finish()
    }

    open fun openActivity(context : Context){
        // this::class.java is the runtime subclass, so the screen starts a new instance of its own
        // class from the given context.
        context.startActivity(Intent(context,this::class.java))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is checked, so a tap outside the focused EditText hides the keyboard
        // and clears its focus before the touch is dispatched.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (isShouldHideInput(view, ev)) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                if (imm != null) {
                    RxKeyboardTool.hideKeyboard(this, view);

                    editText?.clearFocus()

                }
            }
            // Down events take the usual dispatch; other events go straight to the window's views
            // and fall back to onTouchEvent when none consumes them.
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else onTouchEvent(ev)
    }

    open fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {

        if (v != null && v is EditText) {
            // Kept so dispatchTouchEvent can clear its focus; it holds the last EditText seen
            // until another replaces it.
            editText = v
            val leftTop = intArrayOf(0, 0)
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop)
            val top = leftTop[1]
            val bottom = top + v.getHeight()
            val left = leftTop[0]
            val right = left + v.getWidth()
            // Bounds are strict: for an EditText at left 100 and width 200, x 150 is inside and
            // nothing happens, while x 100 or x 300 counts as outside and hides the keyboard.
            return !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
        }
        // 如果焦点不是EditText则忽略
        return false
    }


    open fun setRecycler(recycler : RecyclerView, layoutRes : Int){

        val dataSource = arrayListOf("","","","","","","","","")

        recycler.adapter = object : BaseQuickAdapter<String,BaseViewHolder>(layoutRes,dataSource){
            override fun convert(holder: BaseViewHolder, item: String) {

            }
        }
    }




}
