/*
 * Builds the one Retrofit client behind api(); init must run first, because api() reads a lateinit
 * field and throws UninitializedPropertyAccessException otherwise. Every request passes an
 * interceptor that adds the token and sign headers, sending empty strings when none are stored.
 */
package com.quaranix.zhunong.net

import com.quaranix.zhunong.config.Const
import com.quaranix.zhunong.store.PreferenceUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object APIServer {

    /** 接口地址，可用系统属性zhunong.api.host替换 */
    private val host: String
        get() = System.getProperty("zhunong.api.host", Const.API_HOST)

    private lateinit var apiFace: APIFace

    fun init() {
        // 每个请求发送时从PreferenceUtil读取登录的token和sign，放在请求头里
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header(Const.TOKEN, PreferenceUtil.loadToken() ?: "")
                        .header(Const.SIGN, PreferenceUtil.loadSign() ?: "")
                        .build()
                )
            }
            .build()
        // host is read here, so changing the system property after init affects url() but not the
        // base URL of requests.
        apiFace = Retrofit.Builder()
            .baseUrl(host)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(APIFace::class.java)
    }

    /**
     * Returns the same instance on each call until init runs again.
     */
    fun api(): APIFace = apiFace

    /**
     * 设置了zhunong.api.host时，写死的接口地址（图片验证码）也换成它
     */
    fun url(url: String): String =
        System.getProperty("zhunong.api.host")?.let { url.replace("https://www.service.example/api/v1/", it) } ?: url
}
