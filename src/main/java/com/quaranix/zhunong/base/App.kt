/*
 * Sets up the application process. The companion's static block installs app-wide pull-to-refresh
 * header and footer factories. onCreate then publishes the singleton, initializes preference
 * storage and the API server, caches the saved token and sign, and starts RxTool.
 */
package com.quaranix.zhunong.base

import android.app.Application
import android.content.Context
import com.quaranix.zhunong.R
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.store.PreferenceUtil
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.vondear.rxtool.RxTool
import kotlin.properties.Delegates

class App : Application(){

    private val TAG = "Init"
    var token = ""
    var sign = ""


    companion object {
        /**
         * Holds the running Application; reading it before onCreate assigns it throws
         * IllegalStateException, as Delegates.notNull does.
         */
        var instance : App by Delegates.notNull()


        /**
         * Runs once, when the companion is first loaded, so every SmartRefreshLayout created
         * afterwards uses these factories.
         */
        init {
            //设置全局的Header构建器
            SmartRefreshLayout.setDefaultRefreshHeaderCreator(object : DefaultRefreshHeaderCreator {
                override fun createRefreshHeader(
                    context: Context,
                    layout: RefreshLayout
                ): MaterialHeader {
                    layout.setPrimaryColorsId(R.color.ff4a90e2,R.color.ms_colorImageSelect,R.color.green,R.color.text6)
                    return MaterialHeader(context)
                }
            })
            //设置全局的Footer构建器
            SmartRefreshLayout.setDefaultRefreshFooterCreator(object : DefaultRefreshFooterCreator {
                override fun createRefreshFooter(context: Context, layout: RefreshLayout): ClassicsFooter {
                    //指定为经典Footer
                    return ClassicsFooter(context).setDrawableSize(20f)
                }
            })
        }
    }






    override fun onCreate() {
        super.onCreate()
        instance = this
        // Storage must be initialized before the token and sign are loaded below.
        PreferenceUtil.init(this)
        APIServer.init()
        // Kotlin's toString on null gives the text "null", so these fields are never null
        // themselves.
        token = PreferenceUtil.loadToken().toString()
        sign = PreferenceUtil.loadSign().toString()
        RxTool.init(this)
    }


}
