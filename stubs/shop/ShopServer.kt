// Stands in for the shop server behind net/APIFace.kt (Const.API_HOST): a small loopback HTTP server for tests and tries.
package shop

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/* seed shapes (all defaults, so Gson fills missing keys with them) */
class Spec(var id: String = "", var norms: String = "", var price: String = "0.00", var stock: Int = 0)
class Goods(var id: String = "", var name: String = "", var cat: String = "", var child: String = "", var type: String = "1",
            var unit: String = "", var explain: String = "", var content: String = "", var img: String = "",
            var imgs: List<String> = listOf(), var coupon_name: String = "", var realname: String = "0", var integral: String = "0",
            var postage: String = "0.00", var sales: Int = 0, var add_time: String = "", var views: Int = 0, var specs: List<Spec> = listOf())
class Cat(var id: String = "", var c_name: String = "", var son: List<Cat> = listOf())
class Active(var id: String = "", var name: String = "", var goods_id: String = "", var begin: Long = 0, var end: Long = 0, var day: String = "",
             var store: Int = 0, var cost: Int = 0, var coupon_name: String = "", var expire_days: Int = 30)
class Express(var id: String = "", var name: String = "")
class SeedMsg(var id: String = "", var title: String = "", var content: String = "", var type: String = "1", var jump: String = "0",
              var res_id: String = "", var msg_id: String = "", var jump_title: String = "", var img: String = "", var time: String = "")
class SeedUser(var uid: String = "", var tel: String = "", var pwd: String = "", var nickname: String = "", var integral: Int = 0,
               var inviter: String = "", var level: String = "普通会员", var point: String = "0", var created: String = "")
class Seed(var new_user_integral: Int = 0, var base_info: Map<String, String> = mapOf(), var update: Map<String, String> = mapOf(),
           var pages: Map<String, String> = mapOf(), var categories: List<Cat> = listOf(), var goods: List<Goods> = listOf(),
           var express: List<Express> = listOf(), var active: List<Active> = listOf(), var messages: List<SeedMsg> = listOf(),
           var home: JsonObject = JsonObject(), var users: List<SeedUser> = listOf())

/* live state */
class User(val uid: String, val tel: String, var nick: String, var integral: Int, val created: String) {
    var pwd = ""; var head = ""; var headType = ""; var uState = "1"; var username = ""; var cardnum = ""; var inviter = ""; var level = "普通会员"; var point = "0"
    val favs = LinkedHashMap<String, String>()                 // goods id -> add time
    val addrs = mutableListOf<MutableMap<String, String>>()
    val coupons = mutableListOf<MutableMap<String, String>>()
    val points = mutableListOf<Map<String, String>>()          // integral_list rows, newest first
    val msgs = mutableListOf<MutableMap<String, String>>()
    val files = HashMap<String, ByteArray>()                   // avatar, id card images
}

class Order(val id: String, val uid: String, val g: Goods, val s: Spec, val num: Int, val addr: Map<String, String>,
            val couponIds: List<String>, val couponName: String, val explain: String, val add: Long) {
    var state = "1"; var pay = 0L; var send = 0L; var take = 0L
    var cancel = "0"; var cType = ""; var cState = ""; var biz = ""
    var refund = "0"; var rType = ""; var rState = ""; var refundExplain = ""
    var expCo = ""; var expNum = ""; var retCo = ""; var retNum = ""; var retTime = 0L
    val total: String get() = BigDecimal(s.price).add(BigDecimal(g.postage)).multiply(BigDecimal(num)).setScale(2).toPlainString()
    val orderNum = SimpleDateFormat("yyyyMMddHHmmss").format(Date(add * 1000)) + id.padStart(4, '0')
}

class Raw(val type: String, val body: ByteArray)

/**
 * All state lives in memory and ends with the process: users, sessions, codes, orders, and the
 * stock and sales changes made to seed objects. Nothing is written back to the seed file.
 */
class ShopServer private constructor(private val http: HttpServer) {
    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}/api/v1/"
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val seedText = File(System.getProperty("shop.seed", "stubs/shop/seed.json")).readText()
    private val seed: Seed = gson.fromJson(seedText.replace("@/", url), Seed::class.java)
    private val pictures = Regex("img/[\\w.]+").findAll(seedText).map { it.value }.distinct().toList()   // a colour each
    private val started = now()
    private val rnd = Random()
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Pair<String, String>>()   // token -> (uid, sign)
    private val captchas = HashMap<String, String>()                 // device -> captcha text
    private val sms = HashMap<String, String>()                      // tel -> sms code
    private val orders = LinkedHashMap<String, Order>()
    private var update = HashMap(seed.update)
    private var nextId = 1000

    init {
        seed.users.forEach { su ->
            val u = newUser(su.uid, su.tel, su.nickname, su.integral, su.created)
            u.pwd = su.pwd; u.inviter = su.inviter; u.level = su.level; u.point = su.point
        }
        http.createContext("/") { ex ->
            try {
                val r = serve(ex)
                if (r is Raw) send(ex, r.type, r.body) else send(ex, "application/json; charset=utf-8", gson.toJson(r).toByteArray())
            } catch (e: Exception) {
                e.printStackTrace(); send(ex, "application/json; charset=utf-8", gson.toJson(fail("服务器错误：$e", 500)).toByteArray())
            } finally { ex.close() }
        }
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
    }

    companion object {
        const val PAY_LIMIT = 1800L            // unpaid orders close after 30 minutes
        const val TAKE_LIMIT = 7 * 86400L      // shipped orders are received after 7 days
        const val PAGE = 10
        fun start(port: Int = 0): ShopServer {
            System.setProperty("java.awt.headless", "true")
            return ShopServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))
        }
    }

    fun stop() = http.stop(0)

    /* test hooks (not called by the app) */
    @Synchronized fun captcha(device: String): String? = captchas[device]
    @Synchronized fun smsCode(phone: String): String? = sms[phone]
    /**
     * No route marks an order paid. The pay replies and the h5pay page never complete a payment,
     * so this hook is the only way an order reaches state 2.
     */
    @Synchronized fun markPaid(orderId: String): Boolean {
        val o = orders[orderId] ?: return false
        if (o.state != "1" || o.cancel == "9") return false
        o.state = "2"; o.pay = now(); o.g.sales += o.num
        return true
    }
    /**
     * No route ships an order. This hook is the only way to do it, and it always uses the first
     * seed courier and a random tracking number.
     */
    @Synchronized fun ship(orderId: String): Boolean {
        val o = orders[orderId] ?: return false
        if (o.state != "2" || o.refund == "2" || o.cancel == "2") return false
        o.state = "3"; o.send = now(); o.expCo = seed.express.first().name; o.expNum = "SF" + (1000000000L + rnd.nextInt(999999999))
        note(o, "订单已发货", "您购买的${o.g.name}已发货，${o.expCo} ${o.expNum}")
        return true
    }
    @Synchronized fun sellerRequestCancel(orderId: String): Boolean {
        val o = orders[orderId] ?: return false
        if (o.state != "2" || o.cancel == "2") return false
        o.cancel = "2"; o.cType = "2"; o.cState = "1"; o.biz = "商品缺货，商家申请取消订单"
        note(o, "商家申请取消订单", o.biz)
        return true
    }
    /** The seller finishes an after-sale: the money goes back and the order closes. */
    @Synchronized fun finishRefund(orderId: String): Boolean {
        val o = orders[orderId] ?: return false
        if (o.refund != "2") return false
        o.refund = "9"; o.rState = "9"; close(o)
        return true
    }
    /** A user's record, for what the platform alone decides (review state, coupons, points); change it under synchronized(shop). */
    @Synchronized fun account(tel: String): User? = users.values.find { it.tel == tel }
    /** A flash-sale coupon's record, for what the operator alone decides (stock left, start time); change it under synchronized(shop). */
    @Synchronized fun flashSale(activeId: String) = seed.active.first { it.id == activeId }
    @Synchronized fun setUpdate(isUpdate: String, hidePwd: String? = null) {
        update["is_update"] = isUpdate; if (hidePwd != null) update["hide_pwd"] = hidePwd
    }

    /* plumbing */
    private class Req(val path: String, val p: Map<String, String>, val files: Map<String, Pair<String, ByteArray>>, val token: String, val sign: String)

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun form(s: String?, into: MutableMap<String, String>) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
        val i = it.indexOf('=')
        into[dec(if (i < 0) it else it.substring(0, i))] = if (i < 0) "" else dec(it.substring(i + 1))
    }
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    /** Minimal multipart/form-data reader: text parts go to params, parts with a filename to files. */
    private fun multipart(body: ByteArray, ctype: String, p: MutableMap<String, String>, files: MutableMap<String, Pair<String, ByteArray>>) {
        val boundary = "--" + ctype.substringAfter("boundary=").substringBefore(';').trim('"')
        val text = String(body, Charsets.ISO_8859_1)   // one char per byte, so indexes are byte offsets
        var pos = text.indexOf(boundary)
        while (pos >= 0) {
            val start = pos + boundary.length
            if (text.startsWith("--", start)) break
            val headEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: break
            val next = text.indexOf("\r\n" + boundary, headEnd).takeIf { it >= 0 } ?: break
            val head = text.substring(start, headEnd)
            val data = body.copyOfRange(headEnd + 4, next)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            if (head.contains("filename=")) {
                files[name] = (Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream") to data
            } else p[name] = String(data, Charsets.UTF_8)
            pos = next + 2
        }
    }

    private fun serve(ex: HttpExchange): Any {
        val path = ex.requestURI.rawPath.substringAfter("/api/v1/", "")
        val p = HashMap<String, String>()
        val files = HashMap<String, Pair<String, ByteArray>>()
        form(ex.requestURI.rawQuery, p)
        val ctype = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = ex.requestBody.readBytes()
        if (ctype.startsWith("application/x-www-form-urlencoded")) form(String(body, Charsets.UTF_8), p)
        else if (ctype.startsWith("multipart/")) multipart(body, ctype, p, files)
        val h = ex.requestHeaders
        val req = Req(path, p, files, h.getFirst("token") ?: p["token"] ?: "", h.getFirst("sign") ?: p["sign"] ?: "")
        return synchronized(this) { tick(); route(req) }
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun fmt(t: Long) = if (t == 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(t * 1000))
    private fun id() = (++nextId).toString()
    private fun ok(data: Any? = null, msg: String = "成功") = mapOf("code" to 200, "msg" to msg, "data" to data)
    private fun fail(msg: String, code: Int = 400) = mapOf("code" to code, "msg" to msg, "data" to null)
    private fun <T> page(list: List<T>, p: Map<String, String>): List<T> {
        val n = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return list.drop((n - 1) * PAGE).take(PAGE)
    }
    private fun user(r: Req): User? = sessions[r.token]?.takeIf { it.second == r.sign }?.let { users[it.first] }

    private fun newUser(uid: String, tel: String, nick: String, integral: Int, created: String): User {
        val u = User(uid, tel, nick, integral, created)
        if (integral > 0) u.points.add(mapOf("addtime" to created, "change" to "+$integral", "type_state" to "1", "type_intro" to "注册赠送积分"))
        seed.messages.forEach { m ->
            u.msgs.add(mutableMapOf("id" to m.id, "title" to m.title, "content" to m.content, "type" to m.type, "jump" to m.jump,
                "res_id" to m.res_id, "msg_id" to m.msg_id, "jump_title" to m.jump_title, "img" to m.img, "read" to "1",
                "g_addtime" to m.time, "last_time" to m.time, "uid" to uid))
        }
        users[uid] = u
        return u
    }

    private fun login(u: User, dev: String): Any {
        val token = UUID.randomUUID().toString().replace("-", "")
        val sign = Integer.toHexString((token + u.uid + dev).hashCode()) + u.uid
        sessions[token] = u.uid to sign
        return ok(mapOf("token" to token, "sign" to sign, "user" to mapOf("uid" to u.uid, "tel" to u.tel)), "登录成功")
    }

    private fun spec(id: String?): Pair<Goods, Spec>? {
        seed.goods.forEach { g -> g.specs.find { it.id == id }?.let { return g to it } }
        return seed.goods.find { it.id == id }?.let { it to it.specs.first() }
    }
    private fun goodsOf(id: String?) = spec(id)?.first
    private fun cheapest(g: Goods) = g.specs.minByOrNull { BigDecimal(it.price) }!!   // the spec a list row shows
    private fun minPrice(g: Goods) = BigDecimal(cheapest(g).price)
    private fun stock(g: Goods) = g.specs.sumOf { it.stock }
    private fun unused(u: User?, gid: String) = u?.coupons?.filter { it["goods_id"] == gid && it["use_state"] == "1" } ?: listOf()
    /** One plain colour, or with text (the captcha) drawn over random lines. */
    private fun png(text: String?, w: Int, h: Int, bg: Color): Raw {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = bg; g.fillRect(0, 0, w, h)
        if (text != null) {
            g.color = Color.DARK_GRAY; g.font = Font(Font.MONOSPACED, Font.BOLD, h / 2)
            for (i in 0 until 6) g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h))
            g.color = Color.BLACK; g.drawString(text, w / 8, h * 2 / 3)
        }
        g.dispose()
        val out = ByteArrayOutputStream(); ImageIO.write(img, "png", out)
        return Raw("image/png", out.toByteArray())
    }
    private fun html(title: String, body: String) =
        Raw("text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h3>$title</h3>$body</body></html>".toByteArray())

    private fun note(o: Order, title: String, content: String) {
        users[o.uid]?.msgs?.add(0, mutableMapOf("id" to id(), "title" to title, "content" to content, "type" to "4", "jump" to "0",
            "res_id" to "", "msg_id" to o.id, "jump_title" to "", "img" to "", "read" to "1", "g_addtime" to fmt(now()),
            "last_time" to fmt(now()), "uid" to o.uid))
    }

    /** Closes an order: stock and coupons go back. */
    private fun close(o: Order) {
        o.state = "4"; o.s.stock += o.num
        users[o.uid]?.coupons?.filter { it["coupon_id"] in o.couponIds }?.forEach { it["use_state"] = "1" }
    }
    private fun receive(o: Order) {
        o.state = "9"; o.take = now()
        val gain = (o.g.integral.toIntOrNull() ?: 0) * o.num
        users[o.uid]?.let { u -> if (gain > 0) { u.integral += gain; u.points.add(0, mapOf("addtime" to fmt(now()), "change" to "+$gain", "type_state" to "1", "type_intro" to "购买${o.g.name}获得积分")) } }
    }
    /** Time-driven changes: unpaid orders close, shipped ones are received. */
    private fun tick() {
        val t = now()
        orders.values.forEach { o ->
            if (o.state == "1" && t >= o.add + PAY_LIMIT) { close(o); o.cancel = "9"; o.cType = "3"; o.cState = "9" }
            if (o.state == "3" && o.refund != "2" && o.cancel != "2" && t >= o.send + TAKE_LIMIT) receive(o)
        }
    }

    private fun row(o: Order) = mapOf("order_id" to o.id, "order_num" to o.orderNum, "goods_name" to o.g.name, "list_img" to o.g.img,
        "norms" to o.s.norms, "buy_num" to o.num.toString(), "single_price" to o.s.price, "postage" to o.g.postage,
        "total_money" to o.total, "integral" to o.g.integral, "state" to o.state, "cancel_state" to o.cancel,
        "cancel_info" to mapOf("c_state" to o.cState, "type" to o.cType), "refund_state" to o.refund,
        "refund_info" to mapOf("r_state" to o.rState, "type" to o.rType))

    private fun header(o: Order): Map<String, String> {
        val t = now()
        val (intro, left) = when {
            o.cancel == "2" -> "商家申请取消订单" to ""
            o.refund == "2" -> (if (o.rType == "1") "退款处理中" else if (o.rState == "2") "请寄回商品并填写物流" else "退货退款处理中") to ""
            o.refund == "9" -> "退款完成" to ""
            o.state == "1" -> "等待买家付款" to (o.add + PAY_LIMIT - t).toString()
            o.state == "2" -> "买家已付款，等待卖家发货" to ""
            o.state == "3" -> "卖家已发货" to (o.send + TAKE_LIMIT - t).toString()
            o.state == "9" -> "交易完成" to ""
            else -> "交易关闭" to ""
        }
        return mapOf("intro" to intro, "last_time" to left)
    }

    private fun orderOf(u: User, r: Req) = orders[r.p["id"]]?.takeIf { it.uid == u.uid }

    private fun route(r: Req): Any {
        val p = r.p
        val pub = publicRoute(r)
        if (pub != null) return pub
        val u = user(r) ?: return fail("请先登录", 401)
        return when (r.path) {
            "personal" -> {
                val mine = orders.values.filter { it.uid == u.uid }
                fun cnt(f: (Order) -> Boolean) = mine.count(f).toString()
                ok(mapOf("order" to mapOf("no_pay" to cnt { it.state == "1" }, "no_send" to cnt { it.state == "2" && it.refund != "2" },
                    "no_take_goods" to cnt { it.state == "3" && it.refund != "2" }, "after" to cnt { it.refund == "2" }),
                    "user" to mapOf("coupon_count" to u.coupons.count { it["use_state"] == "1" }.toString(), "u_headimg" to u.head,
                        "u_integral" to u.integral.toString(), "u_nickname" to u.nick, "u_sex" to "0", "u_state" to u.uState,
                        "u_tel" to u.tel, "u_username" to u.username),
                    "share_num" to users.values.count { it.inviter == u.uid }.toString()))
            }
            "edit_personal" -> {
                val nick = p["nickname"] ?: ""
                val file = r.files.values.firstOrNull()
                if (nick.isEmpty() && file == null) return fail("请输入昵称")
                if (nick.isNotEmpty()) u.nick = nick
                if (file != null) {
                    u.files["avatar"] = file.second; u.headType = if (file.first.startsWith("image/")) file.first else "image/jpeg"
                    u.head = "${url}avatar/${u.uid}?v=${id()}"
                }
                ok(msg = "修改成功")
            }
            "completion" -> {
                val a = r.files["cardimg1"]; val b = r.files["cardimg2"]
                if ((p["username"] ?: "").isEmpty() || (p["cardnum"] ?: "").isEmpty() || a == null || b == null) return fail("请填写完整的认证信息")
                if (u.uState == "2" || u.uState == "9") return fail("已提交认证，无需重复提交")
                u.username = p["username"]!!; u.cardnum = p["cardnum"]!!; u.files["cardimg1"] = a.second; u.files["cardimg2"] = b.second
                u.uState = "2"
                ok(msg = "提交成功，请等待审核")
            }
            "push" -> ok(mapOf("msg" to u.msgs, "unread" to u.msgs.count { it["read"] == "1" }.toString()))
            "read_msg", "del_push" -> {
                val ids = (p["id"] ?: p["ids"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val hit = u.msgs.filter { it["id"] in ids }
                if (hit.isEmpty()) return fail("消息不存在")
                if (r.path == "read_msg") { hit.forEach { it["read"] = "2" }; ok(msg = "已读") } else { u.msgs.removeAll(hit); ok(msg = "删除成功") }
            }
            "take_active" -> {
                val a = seed.active.find { it.id == p["id"] } ?: return fail("活动不存在")
                val t = now()
                if (t < started + a.begin) return fail("活动未开始")
                if (t > started + a.end) return fail("活动已结束")
                if (a.store <= 0) return fail("已抢光", 402)
                if (u.integral < a.cost) return fail("积分不足")
                val g = goodsOf(a.goods_id)!!
                u.integral -= a.cost; a.store--
                u.points.add(0, mapOf("addtime" to fmt(t), "change" to "-${a.cost}", "type_state" to "-1", "type_intro" to "兑换${a.coupon_name}"))
                u.coupons.add(0, mutableMapOf("coupon_id" to id(), "coupon_name" to a.coupon_name, "can_buy_goods_name" to g.name,
                    "goods_id" to g.id, "expire_date" to fmt(t + a.expire_days * 86400L).take(10), "is_expire" to "0", "use_state" to "1"))
                ok(msg = "抢券成功")
            }
            "integral_list" -> {
                val l = u.points.filter { when (p["type"]) { "2" -> it["type_state"] != "-1"; "3" -> it["type_state"] == "-1"; else -> true } }
                ok(mapOf("user_integral" to u.integral.toString(), "list" to page(l, p), "page" to (p["page"] ?: "1")))
            }
            "CouponList" -> {
                val l = u.coupons.filter { when (p["type"]) { "2" -> it["use_state"] == "1"; "3" -> it["use_state"] == "2"; else -> true } }
                ok(mapOf("list" to page(l, p), "page" to (p["page"] ?: "1")))
            }
            "take_address_list" -> ok(u.addrs.sortedBy { it["type"] != "1" })
            "add_take_address", "edit_take_address" -> {
                val keys = listOf("name", "tel", "province", "city", "area", "address")
                if (keys.any { (p[it] ?: "").isEmpty() }) return fail("请填写完整的收货信息")
                val a = if (r.path == "add_take_address") mutableMapOf("id" to id(), "uid" to u.uid, "addtime" to fmt(now())).also { u.addrs.add(it) }
                        else u.addrs.find { it["id"] == p["id"] } ?: return fail("地址不存在")
                val was = a["type"] == "1"
                keys.forEach { a[it] = p[it]!! }
                val def = p["type"] == "1" || u.addrs.size == 1 || (was && p["type"] == null)   // one default at a time
                if (def) u.addrs.forEach { it["type"] = "2" }
                a["type"] = if (def) "1" else "2"
                if (u.addrs.none { it["type"] == "1" }) u.addrs.first()["type"] = "1"
                ok(msg = "保存成功")
            }
            "delete_take_address" -> {
                val a = u.addrs.find { it["id"] == p["id"] } ?: return fail("地址不存在")
                u.addrs.remove(a)
                if (a["type"] == "1") u.addrs.firstOrNull()?.set("type", "1")
                ok(msg = "删除成功")
            }
            "buy_prepare" -> {
                val (g, s) = spec(p["id"]) ?: return fail("商品不存在")
                val cs = unused(u, g.id)
                ok(mapOf("coupon" to mapOf("num" to cs.size.toString(), "name" to g.coupon_name),
                    "goods" to mapOf("goods_name" to g.name, "id" to s.id, "integral" to g.integral, "list_img" to g.img, "norms" to s.norms,
                        "postage" to g.postage, "price" to s.price, "type" to g.type, "unit" to g.unit),
                    "take_address" to u.addrs.sortedBy { it["type"] != "1" }.map { a ->
                        mapOf("id" to a["id"], "a_name" to a["name"], "a_tel" to a["tel"], "a_province" to a["province"], "a_city" to a["city"],
                            "a_area" to a["area"], "a_address" to a["address"], "a_addtime" to a["addtime"], "a_type" to a["type"], "a_uid" to u.uid)
                    }))
            }
            "buy_goods" -> {
                val (g, s) = spec(p["id"]) ?: return fail("商品不存在")
                val num = p["num"]?.toIntOrNull()?.takeIf { it > 0 } ?: return fail("购买数量有误")
                val addr = u.addrs.find { it["id"] == p["address_id"] } ?: return fail("请选择收货地址")
                if (g.realname == "1" && u.uState != "9") return fail("该商品需实名认证后购买")
                if (s.stock < num) return fail("库存不足")
                val cs = if (g.type != "1") unused(u, g.id).take(num).also { if (it.size < num) return fail("兑换券不足") }
                         else listOfNotNull(p["coupon_id"]?.takeIf { it.isNotEmpty() }?.let { c -> u.coupons.find { it["coupon_id"] == c && it["use_state"] == "1" } ?: return fail("优惠券不可用") })
                cs.forEach { it["use_state"] = "2" }
                s.stock -= num
                val o = Order(id(), u.uid, g, s, num, HashMap(addr), cs.map { it["coupon_id"]!! }, cs.firstOrNull()?.get("coupon_name") ?: "", p["explain"] ?: "", now())
                orders[o.id] = o
                ok(mapOf("id" to o.id, "o_address_id" to addr["id"], "o_addtime" to fmt(o.add), "o_bid" to "1", "o_gid" to s.id,
                    "o_integral" to g.integral, "o_num" to num.toString(), "o_order_num" to o.orderNum, "o_postage" to g.postage,
                    "o_price" to s.price, "o_tatal_money" to o.total, "o_uid" to u.uid), "下单成功")
            }
            "pay" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if (o.state != "1") return fail("订单不是待付款状态")
                when (p["type"]) {   // billing stays unpaid: none of these can complete here
                    "3" -> ok("app_id=0&method=alipay.trade.app.pay&out_trade_no=${o.orderNum}&total_amount=${o.total}&sign=UNPAID")
                    "4" -> ok(mapOf("appid" to "wx_unpaid", "partnerid" to "0", "prepayid" to "unpaid_${o.orderNum}",
                        "noncestr" to UUID.randomUUID().toString().take(16), "timestamp" to now().toString(), "package" to "Sign=WXPay", "sign" to "UNPAID"))
                    else -> ok(mapOf("url" to "${url}h5pay?id=${o.id}"))
                }
            }
            "heart_goods" -> {
                val g = goodsOf(p["id"]) ?: return fail("商品不存在")
                if (u.favs.remove(g.id) != null) ok(mapOf("is_fav" to -1), "已取消收藏")
                else { u.favs[g.id] = fmt(now()); ok(mapOf("is_fav" to 1), "收藏成功") }
            }
            "my_heart" -> ok(u.favs.entries.reversed().mapNotNull { (gid, t) ->
                goodsOf(gid)?.let { mapOf("id" to gid, "goods_id" to gid, "goods_name" to it.name, "list_img" to it.img, "price" to minPrice(it).toPlainString(), "add_time" to t) }
            })
            "order_list" -> {
                val l = orders.values.filter { o -> o.uid == u.uid && when (p["type"]) {
                    "1", "2", "3" -> o.state == p["type"] && o.refund != "2"
                    "9" -> o.state == "9"
                    "10" -> o.refund == "2"
                    "11" -> o.refund == "9"
                    else -> true } }.reversed()
                ok(mapOf("list" to page(l, p).map { row(it) }, "page" to (p["page"] ?: "1")))
            }
            "order_info" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                val a = o.addr
                ok(mapOf("goods" to mapOf("goods_name" to o.g.name, "id" to o.s.id, "integral" to o.g.integral, "list_img" to o.g.img,
                    "norms" to o.s.norms, "postage" to o.g.postage, "price" to o.s.price, "unit" to o.g.unit),
                    "order" to row(o) + mapOf("addtime" to fmt(o.add), "business_explain" to o.biz, "order_state" to o.state,
                        "coupon" to mapOf("list_img" to if (o.couponName.isEmpty()) "" else o.g.img, "name" to o.couponName),
                        "pay_time" to fmt(o.pay), "send_time" to fmt(o.send), "take_time" to fmt(o.take), "single_postage" to o.g.postage,
                        "total_price" to o.total, "user_explain" to o.explain,
                        "take_address" to mapOf("a_address" to a["address"], "a_area" to a["area"], "a_city" to a["city"], "a_name" to a["name"],
                            "a_province" to a["province"], "a_tel" to a["tel"])),
                    "header" to header(o)))
            }
            "cancel_order" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if (o.state != "1") return fail("该订单不能取消")
                close(o); o.cancel = "9"; o.cType = "1"; o.cState = "9"
                ok(msg = "订单已取消")
            }
            "apply_refund" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if ((o.state != "2" && o.state != "3") || o.refund != "0" || o.cancel == "2") return fail("该订单不能申请退款")
                o.refund = "2"; o.refundExplain = p["explain"] ?: ""
                if (o.state == "2") { o.rType = "1"; o.rState = "1" } else { o.rType = "2"; o.rState = "2" }
                ok(msg = "申请已提交")
            }
            "handel_cancel" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if (o.cancel != "2" || o.cType != "2") return fail("没有待处理的取消申请")
                when (p["type"]) {
                    "1" -> { close(o); o.cancel = "9"; o.cState = "9"; ok(msg = "已同意取消，款项将原路退回") }
                    "2" -> { o.cancel = "0"; o.cState = "2"; ok(msg = "已拒绝取消") }
                    else -> fail("参数错误")
                }
            }
            "user_send" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if (o.refund != "2" || o.rType != "2" || o.rState != "2") return fail("该订单无需寄回商品")
                val co = seed.express.find { it.id == p["express_company_id"] } ?: return fail("请选择快递公司")
                if ((p["express_num"] ?: "").isEmpty()) return fail("请填写快递单号")
                o.retCo = co.name; o.retNum = p["express_num"]!!; o.retTime = now(); o.rState = "3"
                ok(msg = "提交成功")
            }
            "sure_take_goods" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                if (o.state != "3" || o.refund == "2") return fail("该订单不能确认收货")
                receive(o)
                ok(msg = "确认收货成功")
            }
            "get_express" -> {
                val o = orderOf(u, r) ?: return fail("订单不存在")
                val ret = p["type"] == "2"
                if (if (ret) o.retTime == 0L else o.send == 0L) return fail("暂无物流信息")
                val t0 = if (ret) o.retTime else o.send
                val steps = listOf(0L to "快件已揽收", 3 * 3600L to "快件已发往转运中心", 20 * 3600L to "快件已到达目的地网点，正在派送")
                    .filterIndexed { i, (d, _) -> i == 0 || t0 + d <= now() }
                    .map { (d, s) -> mapOf("AcceptStation" to s, "AcceptTime" to fmt(t0 + d)) }.toMutableList()
                if (!ret && o.take > 0) steps.add(mapOf("AcceptStation" to "快件已签收", "AcceptTime" to fmt(o.take)))
                ok(mapOf("express" to steps.reversed(), "header" to mapOf("express_company_name" to if (ret) o.retCo else o.expCo,
                    "express_num" to if (ret) o.retNum else o.expNum)))
            }
            "express_company" -> ok(seed.express.map { mapOf("id" to it.id, "name" to it.name, "create_time" to fmt(started), "type" to "1") })
            else -> fail("接口不存在：${r.path}", 404)
        }
    }

    /** Paths that work without a login; null = not one of them. */
    private fun publicRoute(r: Req): Any? {
        val p = r.p
        return when (r.path) {
            "getImgCode" -> {
                val dev = p["device"] ?: ""
                val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
                captchas[dev] = code
                // Apart from the PNG, this stdout line and the captcha hook are the only places
                // the code can be read.
                println("ShopServer captcha for $dev: $code")
                png(code, 100, 40, Color(230, 240, 230))
            }
            "send_verify" -> {
                val tel = p["tel"] ?: ""
                if (!Regex("1\\d{10}").matches(tel)) return fail("请输入正确的手机号")
                val want = captchas[p["device"] ?: ""] ?: return fail("请先获取图形验证码")
                if (!want.equals(p["code"] ?: "", true)) return fail("图形验证码错误")
                val code = (1000 + rnd.nextInt(9000)).toString()
                sms[tel] = code
                // No SMS is sent. The code is only printed here and returned by the smsCode hook.
                println("ShopServer SMS to $tel: $code")
                ok(msg = "验证码发送成功")
            }
            "verify_login" -> {
                val tel = p["tel"] ?: ""
                if (sms[tel] == null || sms[tel] != p["code"]) return fail("短信验证码错误")
                sms.remove(tel)
                val u = users.values.find { it.tel == tel } ?: newUser(id(), tel, "用户" + tel.takeLast(4), seed.new_user_integral, fmt(now()))
                login(u, p["device"] ?: "")
            }
            "pwd_login" -> {
                val u = users.values.find { it.tel == p["tel"] }
                if (u == null || u.pwd.isEmpty() || u.pwd != p["pwd"]) return fail("手机号或密码错误")
                login(u, p["device"] ?: "")
            }
            "tel_OneKey" -> fail("暂不支持一键登录")
            "update" -> {
                // The link points back to this server. Its apk path returns a short fixed body,
                // not an installable package.
                val f = "${url}download/zhunong.apk"
                ok(mapOf("file" to f, "hide_pwd" to update["hide_pwd"], "is_update" to update["is_update"], "v_url" to f, "v_intro" to update["v_intro"]))
            }
            "download/zhunong.apk" -> Raw("application/vnd.android.package-archive", "PK\u0003\u0004zhunong-apk-${update["v"]}".toByteArray())
            "base_info" -> ok(seed.base_info)
            "home" -> {
                val h = gson.fromJson(seed.home, Map::class.java).toMutableMap()
                h["goodsList"] = (h.remove("goods") as List<*>).mapNotNull { goodsOf(it as String) }.map { g ->
                    mapOf("c_list_img" to g.img, "c_price" to minPrice(g).toPlainString(), "g_name" to g.name, "g_unit" to g.unit, "storge" to stock(g).toString(), "id" to cheapest(g).id)
                }
                ok(h)
            }
            "active" -> ok(seed.active.filter { now() <= started + it.end }.map { a ->
                val g = goodsOf(a.goods_id)!!
                mapOf("id" to a.id, "c_id" to a.id, "c_active_name" to a.name, "c_begin_time" to (started + a.begin).toString(),
                    "c_end_time" to (started + a.end).toString(), "c_day" to a.day, "type" to if (now() >= started + a.begin) "1" else "0",
                    "goods_id" to g.id, "c_store" to a.store.toString(), "c_use_integral" to a.cost.toString(), "g_name" to g.name,
                    "c_norms" to g.specs.first().norms, "c_list_img" to g.img)
            })
            "CategoryList" -> ok(seed.categories.map { c -> mapOf("id" to c.id, "c_name" to c.c_name, "son" to c.son.map { mapOf("c_name" to it.c_name, "id" to it.id) }) })
            "GoodsList" -> {
                val cat = p["category_id"].orEmpty().takeIf { it != "0" }.orEmpty()
                val child = p["cate_child_id"].orEmpty(); val q = p["search"].orEmpty().trim()
                var l = seed.goods.filter { (cat.isEmpty() || it.cat == cat) && (child.isEmpty() || it.child == child) && (q.isEmpty() || it.name.contains(q, true)) }
                l = when (p["sort"]) {
                    "1" -> l.sortedBy { minPrice(it) }; "2" -> l.sortedByDescending { minPrice(it) }
                    "3" -> l.sortedBy { it.sales }; "4" -> l.sortedByDescending { it.sales }
                    "5" -> l.sortedByDescending { it.add_time }; else -> l
                }
                ok(page(l, p).map { mapOf("c_list_img" to it.img, "c_price" to minPrice(it).toPlainString(), "g_name" to it.name, "g_unit" to it.unit, "id" to cheapest(it).id) })
            }
            "GoodsDetail" -> {
                val (g, s) = spec(p["id"]) ?: return fail("商品不存在")
                val u = user(r)
                g.views++
                val cs = unused(u, g.id)
                ok(mapOf("add_time" to g.add_time, "brown_num" to g.views.toString(), "category" to (seed.categories.find { it.id == g.cat }?.c_name ?: ""),
                    "category_child" to (seed.categories.flatMap { it.son }.find { it.id == g.child }?.c_name ?: ""), "content" to g.content,
                    "coupon_name" to g.coupon_name, "explain" to g.explain, "get_integral" to g.integral,
                    "goods_norms" to g.specs.map { mapOf("c_norms" to it.norms, "id" to it.id) }, "id" to s.id, "img_set" to g.imgs,
                    "is_fav" to if (u?.favs?.containsKey(g.id) == true) "1" else "-1", "is_realname" to g.realname, "list_img" to g.img,
                    "norms" to s.norms, "number" to s.stock.toString(), "postage" to g.postage, "price" to s.price, "storge" to s.stock.toString(),
                    "type" to g.type, "unit" to g.unit, "goods_id" to g.id, "goods_name" to g.name,
                    "user_has_coupon_num" to if (g.type == "1") "" else cs.size.toString(),
                    "user_has_coupon" to if (g.type == "1") "" else if (cs.isEmpty()) "-1" else "1"))
            }
            "see_share_list" -> {
                val u = user(r)
                val l = users.values.filter { u != null && it.inviter == u.uid }.map {
                    mapOf("id" to it.uid, "l_name" to it.level, "point" to it.point, "u_create_time" to it.created, "u_headimg" to it.head,
                        "u_nickname" to it.nick, "u_sex" to "0", "u_tel" to it.tel.take(3) + "****" + it.tel.takeLast(4))
                }
                ok(mapOf("list" to page(l, p), "page" to (p["page"] ?: "1"), "user" to mapOf("point" to (u?.point ?: "0"), "level_name" to (u?.level ?: "普通会员"))))
            }
            "block/user", "video/list/follow" -> ok()
            "share" -> html("邀请您加入助农商城", "<p>邀请人编号：${p["uid"].orEmpty().filter { it.isLetterOrDigit() }}</p><p>下载助农商城App，手机号验证码登录即可注册。</p>")
            "h5pay" -> {
                // This page offers no way to pay. An unpaid order shows the not-paid text and
                // links to h5result with status cancel.
                val o = orders[p["id"]] ?: return html("支付", "<p>订单不存在</p>")
                val paid = o.state != "1"
                html("支付", "<p>订单号：${o.orderNum}</p><p>金额：¥${o.total}</p><p>${if (paid) "订单已支付" else "暂无可用支付方式，订单未支付"}</p>" +
                    "<a id=\"result\" href=\"${url}h5result?status=${if (paid) "ok" else "cancel"}&id=${o.id}\">返回</a>")
            }
            "h5result" -> html("支付结果", if (p["status"] == "ok") "<p>支付成功</p>" else "<p>支付未完成</p>")
            else -> when {
                r.path.startsWith("img/") -> png(null, 120, 120, Color.getHSBColor(pictures.indexOf(r.path) * 0.618f, 0.5f, 0.9f))
                r.path.startsWith("avatar/") -> users[r.path.substringAfter("avatar/")]?.let { u ->
                    u.files["avatar"]?.let { Raw(u.headType, it) } } ?: fail("图片不存在", 404)
                r.path.startsWith("page/") -> seed.pages[r.path.substringAfter("page/")]?.let { html("协议", "<p>$it</p>") } ?: fail("页面不存在", 404)
                else -> null
            }
        }
    }
}

fun main(args: Array<String>) {
    val s = ShopServer.start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println(s.url)
}
