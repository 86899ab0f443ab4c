/*
 * Declares the app's HTTP endpoints as a Retrofit service interface, each method naming a path
 * relative to the client's base URL and returning an RxJava Observable of the parsed response
 * type. Most calls pass their arguments with @Query, so even the POST requests carry their values
 * in the URL query string rather than in a body. Address edits and order placement use
 * @FormUrlEncoded with a @FieldMap, so each map entry becomes a form field in the request body.
 * Profile and identity uploads use @Multipart with a @PartMap, whose RequestBody values become the
 * parts. The three login calls return OneLogin, and most other writes return only the generic
 * BaseResponse.
 */
package com.quaranix.zhunong.net

import com.quaranix.zhunong.base.BaseData
import com.quaranix.zhunong.base.BaseResponse
import com.quaranix.zhunong.entity.AddressDataBean
import com.quaranix.zhunong.entity.BaseDataBean
import com.quaranix.zhunong.entity.BuyPrepareDataBean
import com.quaranix.zhunong.entity.CouponDataBean
import com.quaranix.zhunong.entity.GoodsDetailsDataBean
import com.quaranix.zhunong.entity.HomeDataBean
import com.quaranix.zhunong.entity.IntegralDataBean
import com.quaranix.zhunong.entity.KuaiDiDataBean
import com.quaranix.zhunong.entity.MessageDataBean
import com.quaranix.zhunong.entity.OneLogin
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.entity.OrderDetailDataBean
import com.quaranix.zhunong.entity.OrderOkDataBean
import com.quaranix.zhunong.entity.PayOkDataBean
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.entity.ShouChangDataBean
import com.quaranix.zhunong.entity.SortDataBean
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.entity.UpDateBean
import com.quaranix.zhunong.entity.UserDataBean
import com.quaranix.zhunong.entity.WuLiuDataBean
import com.quaranix.zhunong.entity.YaoQingDataBean

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations; every parameter is a
 * non-null Kotlin type, so the caller must supply a value for each query key, and the same path
 * may back more than one method, as with pay and edit_personal.
 */
interface APIFace {


    /**
     * userId is sent only as a URL query parameter, so this POST carries no body fields.
     */
    @POST("block/user")
    fun demo2(@Query("userId") userId: String): Observable<BaseResponse>

    //发送验证码
    @POST("send_verify")
    fun send_verify(
        @Query("tel") tel: String,
        @Query("code") code: String,
        @Query("device") device: String,
        @Query("type") type: String
    ): Observable<BaseResponse>


    //验证码登录
    @POST("verify_login")
    fun verify_login(
        @Query("tel") tel: String,
        @Query("code") code: String,
        @Query("device") device: String,
        @Query("device_type") device_type: String
    ): Observable<OneLogin>

    //用账号密码登录
    @POST("pwd_login")
    fun pwd_login(
        @Query("tel") tel: String,
        @Query("pwd") pwd: String,
        @Query("device") device: String,
        @Query("device_type") device_type: String
    ): Observable<OneLogin>

    //一键登录
    @POST("tel_OneKey")
    fun tel_OneKey(
        @Query("token") token: String,
        @Query("device") device: String,
        @Query("device_type") device_type: String
    ): Observable<OneLogin>


    //验证升级
    @GET("update")
    fun update(@Query("system") system: String, @Query("v") v: String): Observable<UpDateBean>

    //基础配置
    @GET("base_info")
    fun base_info(): Observable<BaseDataBean>

    /*首页请求*/
    @GET("home")
    fun home(): Observable<HomeDataBean>

    /**
     * Takes no parameters and is parsed into SeckillDataBean; take_active below posts a single id
     * to its own take_active path.
     */
    @GET("active")
    fun active(): Observable<SeckillDataBean>

    /**
     * Only the id travels, in the query string, and the reply is the generic BaseResponse, so no
     * refreshed listing comes back and the caller has to fetch active again to see changes.
     */
    @POST("take_active")
    fun take_active(@Query("id") id: String): Observable<BaseResponse>

    /* 用户信息 */
    @GET("personal")
    fun personal(): Observable<UserDataBean>

    /**
     * nickname and type go in the query string, while each PartMap entry becomes one multipart
     * part named by its map key with the RequestBody as its content; because FileRequestBody is
     * itself a RequestBody, a wrapped file body can be passed as a value here to report upload
     * progress.
     */
    @Multipart
    @POST("edit_personal")
    fun edit_personal(
        @Query("nickname") nickname: String,
        @PartMap params: MutableMap<String, RequestBody>,
        @Query("type") type: String
    ): Observable<BaseResponse>

    @POST("edit_personal")
    fun edit_personal2(
        @Query("nickname") nickname: String,
        @Query("type") type: String
    ): Observable<BaseResponse>

    //推送消息
    @GET("push")
    fun push(): Observable<MessageDataBean>

    //删除 消息
    @POST("del_push")
    fun del_push(@Query("ids") ids: String): Observable<BaseResponse>

    /**
     * Acts on a single message id, whereas del_push takes an ids string.
     */
    @POST("read_msg")
    fun read_msg(@Query("id") id: String): Observable<BaseResponse>


    //订单中心
    @GET("order_list")
    fun order_list(@Query("type") type: String, @Query("page") page: Int)
            : Observable<OrderDataBean>

    //订单详情
    @GET("order_info")
    fun order_info(@Query("id") id: String): Observable<OrderDetailDataBean>


    //积分列表
    @GET("integral_list")
    fun integral_list(@Query("page") page: Int, @Query("type") type: String)
            : Observable<IntegralDataBean>

    //优惠券
    @POST("CouponList")
    fun CouponList(@Query("page") page: Int, @Query("type") type: String)
            : Observable<CouponDataBean>


    //地址列表
    @GET("take_address_list")
    fun take_address_list(): Observable<AddressDataBean>


    //添加地址
    @FormUrlEncoded
    @POST("add_take_address")
    fun add_take_address(@FieldMap map: MutableMap<String, Any>): Observable<BaseResponse>


    //编辑地址
    @FormUrlEncoded
    @POST("edit_take_address")
    fun edit_take_address(@FieldMap map: MutableMap<String, Any>): Observable<BaseResponse>


    //删除地址
    @POST("delete_take_address")
    fun delete_take_address(@Query("id") id: String): Observable<BaseResponse>


    //提交认证
    @Multipart
    @POST("completion")
    fun completion(
        @Query("username") username: String,
        @Query("cardnum") cardnum: String,
        @PartMap cardimg1: MutableMap<String, RequestBody>,
        @PartMap cardimg2: MutableMap<String, RequestBody>
    ): Observable<BaseResponse>


    //获取商品分类
    @GET("CategoryList")
    fun CategoryList(): Observable<SortDataBean>

    //获取商品列表
    @GET("GoodsList")
    fun GoodsList(
        @Query("sort") sort: String,
        @Query("category_id") category_id: String,
        @Query("cate_child_id") cate_child_id: String,
        @Query("search") search: String,
        @Query("page") page: Int
    ): Observable<SortGoodsDataBean>

    //商品详情
    @GET("GoodsDetail")
    fun GoodsDetail(@Query("id") id: String): Observable<GoodsDetailsDataBean>

    //查看 分享 邀请人数
    @GET("see_share_list")
    fun see_share_list(@Query("page") page: Int): Observable<YaoQingDataBean>


    //购买准备
    @GET("buy_prepare")
    fun buy_prepare(@Query("id") id: String): Observable<BuyPrepareDataBean>

    //购买商品
    @FormUrlEncoded
    @POST("buy_goods")
    fun buy_goods(@FieldMap map: MutableMap<String, Any>): Observable<OrderOkDataBean>


    //支付
    @GET("pay")
    fun pay(@Query("id") id: String): Observable<PayOkDataBean>

    //支付
    @GET("pay")
    fun pay(@Query("id") id: String, @Query("type") type: String): Observable<BaseData>


    //收藏或取消收藏商品
    @POST("heart_goods")
    fun heart_goods(@Query("id") id: String): Observable<BaseData>

    //我的收藏
    @GET("my_heart")
    fun my_heart(): Observable<ShouChangDataBean>


    //处理未发货的退款退货订单
    @POST("handel_cancel")
    fun handel_cancel(
        @Query("id") id: String,
        @Query("explain") explain: String,
        @Query("type") type: String
    ): Observable<BaseResponse>


    //我要退款
    @POST("apply_refund")
    fun apply_refund(
        @Query("id") id: String,
        @Query("explain") explain: String
    ): Observable<BaseResponse>


    //用户发货
    @POST("user_send")
    fun user_send(
        @Query("id") id: String,
        @Query("explain") explain: String,
        @Query("express_company_id") express_company_id: String,
        @Query("express_num") express_num: String
    ): Observable<BaseResponse>


    //查询物流
    @GET("get_express")
    fun get_express(@Query("type") type: String, @Query("id") id: String): Observable<WuLiuDataBean>

    //确认收货
    @POST("sure_take_goods")
    fun sure_take_goods(@Query("id") id: String): Observable<BaseResponse>

    //取消订单
    @POST("cancel_order")
    fun cancel_order(
        @Query("id") id: String,
        @Query("explain") explain: String
    ): Observable<BaseResponse>

    //快递公司
    @GET("express_company")
    fun express_company(): Observable<KuaiDiDataBean>


    /**
     * Kotlin defaults apply only when a Kotlin caller leaves out arguments: demo() sends
     * page=0&size=10, and demo(2) sends page=2&size=10; Retrofit itself only ever sees the final
     * values.
     */
    @GET("video/list/follow")
    fun demo(
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 10
    ): Observable<BaseResponse>
}
