// Stand-in for RoadTravel's backend, NOT the real one. A small working replacement on OkHttp's
// mockwebserver3: it keeps its state in memory and computes every answer from the requests (see
// stubs/server/NOTES.md). Started by `main` on a loopback port, or in-process by tests.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import java.math.BigDecimal
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class StubServer {
    internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal val data = DataSet(gson)
    internal val state = State(data)
    private val chat = Chat(this)
    private val server = MockWebServer()
    private val calls = CopyOnWriteArrayList<RecordedCall>()
    private val failures = mutableMapOf<String, ArrayDeque<Int>>()
    internal val sockets = CopyOnWriteArrayList<WebSocket>()
    /** Text frames the clients sent over the chat websocket, in arrival order. */
    val webSocketFrames = CopyOnWriteArrayList<String>()

    /** http://127.0.0.1:PORT/ : the value the app's base URL setting holds (paths api/v1/front/... and payment/... go under it). */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        dropWebSockets()
        server.close()
    }

    // ---- test hooks -------------------------------------------------------------------------

    /** Requests received so far (websocket handshakes included), oldest first. */
    fun requests(): List<RecordedCall> = calls.toList()

    /** Last request whose path ends with [pathSuffix] (e.g. "front/user/center"), or null. */
    fun lastRequest(pathSuffix: String): RecordedCall? = calls.lastOrNull { it.path.endsWith(pathSuffix) }

    /** The SMS code last issued for this phone and type and not yet used. */
    fun phoneCodeFor(phone: String, type: Int): String? = synchronized(state) { state.codes[phone to type] }

    /** The next request whose path ends with [pathSuffix] is answered with HTTP [httpCode]; calls add up. */
    fun failNext(pathSuffix: String, httpCode: Int, times: Int = 1) =
        synchronized(failures) { repeat(times) { failures.getOrPut(pathSuffix) { ArrayDeque() }.add(httpCode) } }

    /** Marks an order created through payment/orders as paid. */
    fun markOrderPaid(orderId: String) = synchronized(state) {
        val o = state.orders[orderId] ?: throw IllegalArgumentException("no order $orderId")
        o.status = "PAID"; o.transactionId = "stub-txn-${state.hex(12)}"; o.payTime = System.currentTimeMillis()
    }

    /** The server closes every open chat websocket (code 1001), as a restart would. */
    fun dropWebSockets() {
        sockets.forEach { it.close(1001, "server going away") }
        sockets.clear()
    }

    /** Sets the credit of the user holding [token] (for the 900021 path). */
    fun setPoints(token: String, points: Int) = synchronized(state) {
        (state.userOf(token) ?: throw IllegalArgumentException("unknown token")).points = points
    }

    fun feedbackTexts(): List<String> = synchronized(state) { state.feedback.map { it.content } }

    // ---- dispatch ---------------------------------------------------------------------------

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.url
        val path = url.encodedPath.trimStart('/')
        val query = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        val headers = r.headers.names().associate { it.lowercase() to (r.headers[it] ?: "") }
        val body = r.body?.utf8() ?: ""
        calls += RecordedCall(r.method ?: "", path, query, headers, body)
        while (calls.size > 2000) calls.removeAt(0)
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep the server's own queue from growing
        val failCode = synchronized(failures) { failures.entries.firstOrNull { path.endsWith(it.key) && it.value.isNotEmpty() }?.value?.removeFirst() }
        if (failCode != null) return json(gson.toJson(mapOf("code" to failCode, "msg" to "stand-in failure", "data" to null)), failCode)
        val token = headers["token"]?.takeIf { it.isNotBlank() } ?: query["token"]
        if (path == "api/v1/front/chat/prompt_stream") {
            if (!headers["upgrade"].equals("websocket", ignoreCase = true)) return json("""{"code":400,"msg":"websocket only","data":null}""", 400)
            return MockResponse.Builder().webSocketUpgrade(chat.listener(token ?: "")).build()
        }
        val q = { name: String -> query[name] ?: "" }
        val answer: Any? = try {
            synchronized(state) { route(r.method ?: "GET", path, q, token, body) ?: return json("""{"code":404,"msg":"no such endpoint","data":null}""", 404) }
        } catch (f: Fail) {
            return json(gson.toJson(mapOf("code" to f.code, "msg" to f.message, "data" to null)))
        } catch (e: Exception) {
            return json(gson.toJson(mapOf("code" to 1, "msg" to "参数错误: ${e.message}", "data" to null)))
        }
        return json(gson.toJson(mapOf("code" to 0, "msg" to "success", "data" to answer)))
    }

    private fun json(s: String, code: Int = 200) = MockResponse.Builder().code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(s).build()

    private fun need(token: String?): User = state.userOf(token) ?: throw Fail(900000, "请先登录")
    private fun needPhone(token: String?): User = need(token).also { if (it.phone.isBlank()) throw Fail(900022, "请先绑定手机号") }

    /** City of the request: zone_id when it names a city, else nearest to lat/lng, else Shanghai. */
    private fun zone(q: (String) -> String): City {
        q("zone_id").toIntOrNull()?.let { data.city(it) }?.let { return it }
        val lat = q("lat").toDoubleOrNull() ?: 0.0; val lng = q("lng").toDoubleOrNull() ?: 0.0
        return if (lat != 0.0 || lng != 0.0) data.nearest(lat, lng) else data.city(7)!!
    }

    private fun loginData(u: User) = mapOf("token" to state.issueToken(u), "nickname" to u.nickname, "avatar" to u.avatar,
        "user_id" to u.id.toString(), "open_id" to u.openId, "need_nickname" to u.nickname.isBlank(), "need_phone" to u.phone.isBlank())

    private fun phoneOk(phone: String) { if (!phone.matches(Regex("1\\d{10}"))) throw Fail(1, "手机号格式错误") }

    private fun route(method: String, path: String, q: (String) -> String, token: String?, body: String): Any? {
        val s = state
        if (path.startsWith("payment/")) return payment(method, path.removePrefix("payment/"), token, body)
        if (!path.startsWith("api/v1/front/")) return null
        return when (path.removePrefix("api/v1/front/")) {
            "send_phone_code" -> {
                phoneOk(q("phone"))
                val type = q("type").ifBlank { "1" }.toIntOrNull()?.takeIf { it in 1..4 } ?: throw Fail(1, "验证码类型错误")
                s.issueCode(q("phone"), type)
                mapOf("lock_seconds" to 60, "success" to true)
            }
            "login" -> when (q("method").ifBlank { "1" }.toInt()) {
                1 -> {
                    val code = q("code")
                    val openId = Regex("^wxcode-(.+)-[^-]+$").find(code)?.groupValues?.get(1) ?: throw Fail(1, "微信授权码无效")
                    if (!s.usedWxCodes.add(code)) throw Fail(1, "微信授权码已使用")
                    val u = s.users.values.firstOrNull { it.openId == openId }
                        ?: s.newUser(openId = openId, nickname = q("nickname").ifBlank { "微信用户${openId.takeLast(4)}" })
                    loginData(u)
                }
                2 -> {
                    val account = q("username").ifBlank { q("phone") }
                    val u = s.users.values.firstOrNull { account.isNotBlank() && (it.username == account || it.phone == account) }
                    if (u == null || u.password.isEmpty() || u.password != q("password")) throw Fail(1, "账号或密码错误")
                    loginData(u)
                }
                3 -> {
                    phoneOk(q("phone"))
                    s.checkCode(q("phone"), 2, q("phone_code"))
                    loginData(s.byPhone(q("phone")) ?: s.newUser(phone = q("phone")))
                }
                else -> throw Fail(1, "不支持的登录方式")
            }
            "register" -> {
                val name = q("username").trim(); val pw = q("password"); val phone = q("phone")
                if (name.isEmpty()) throw Fail(1, "请输入用户名")
                if (pw.length < 6) throw Fail(1, "密码至少6位")
                if (s.users.values.any { it.username == name }) throw Fail(1, "用户名已存在")
                if (phone.isNotBlank()) {
                    phoneOk(phone)
                    if (s.byPhone(phone) != null) throw Fail(1, "手机号已注册")
                    s.checkCode(phone, 1, q("phone_code"))
                }
                val u = s.newUser(username = name, password = pw, phone = phone)
                mapOf("token" to s.issueToken(u), "nickname" to u.nickname, "avatar" to u.avatar, "user_id" to u.id.toString())
            }
            "login_auth" -> {
                val u = s.userOf(token) ?: s.users.values.firstOrNull { q("open_id").isNotBlank() && it.openId == q("open_id") }
                    ?: throw Fail(900000, "请先登录")
                val phone = q("phone"); phoneOk(phone)
                s.checkCode(phone, 4, q("phone_code"))
                val other = s.byPhone(phone)
                if (other != null && other !== u) {
                    // The phone already has an account: the WeChat identity moves onto it.
                    if (other.openId.isNotBlank() && other.openId != u.openId) throw Fail(1, "该手机号已绑定其他微信")
                    other.openId = u.openId
                    if (other.avatar.isBlank()) other.avatar = u.avatar
                    s.tokens.replaceAll { _, id -> if (id == u.id) other.id else id }
                    s.users.remove(u.id)
                } else u.phone = phone
                val target = other ?: u
                q("nickname").takeIf { it.isNotBlank() }?.let { target.nickname = it }
                q("avatar").takeIf { it.isNotBlank() }?.let { target.avatar = it }
                mapOf("lock_seconds" to 0, "success" to true)
            }
            "init" -> {
                val z = zone(q)
                mapOf("js_sdk_config" to null, "zone_id" to z.id, "zone_name" to z.name, "lat" to z.lat, "lng" to z.lng,
                    "service_wx" to data.str("service_wx"), "service_email" to data.str("service_email"),
                    "share_mini_task" to data.content["share_mini_task"], "plan_cost_amount" to data.int("plan_cost_amount"),
                    "bind_invite_give" to data.int("bind_invite_give"), "plan_pdf_cost_amount" to data.int("plan_pdf_cost_amount"),
                    "package_buy_service" to data.str("service_wx"), "ad_config" to data.content["ad_config"])
            }
            "index" -> {
                val z = zone(q)
                val near = data.cities.sortedBy { haversine(z.lat, z.lng, it.lat, it.lng) }
                mapOf("prompts" to data.strings("home_prompts").map { it.replace("{city}", z.name) },
                    "zones" to near.take(6).map { mapOf("id" to it.id, "name" to it.name, "lng" to it.lng, "lat" to it.lat) },
                    "texts" to listOf(
                        mapOf("type" to "hot", "title" to "热门目的地", "hots" to data.cities.filter { it.hot }.map { it.name }, "query" to mapOf("tab" to "hot")),
                        mapOf("type" to "nearby", "title" to "${z.name}周边", "hots" to near.drop(1).take(4).map { it.name },
                            "query" to mapOf("zone_ids" to near.drop(1).take(4).joinToString(",") { it.id.toString() }, "location" to "${z.lat},${z.lng}"))),
                    "activities" to emptyList<Any>(), "hot_tags" to data.strings("hot_tags"), "title_color" to data.str("title_color"),
                    "banners" to data.content["banners"])
            }
            "plans" -> {
                val z = zone(q); val tag = q("hot_tag"); val u = s.userOf(token)
                val list = data.seeds.filter { tag.isBlank() || tag in it.tags }.sortedBy { haversine(z.lat, z.lng, it.from.lat, it.from.lng) }
                mapOf("title" to "${tag.ifBlank { "精选" }} · ${z.name}出发", "color" to data.str("plans_color"),
                    "list" to list.map { p -> data.planItem(p, u?.let { s.favOf(it, p.reqid)?.id }) })
            }
            "cities" -> {
                val m = { c: City -> mapOf("id" to c.id, "name" to c.name, "pinyin" to c.pinyin, "lng" to c.lng, "lat" to c.lat, "province" to c.province) }
                mapOf("hots" to data.cities.filter { it.hot }.map(m), "list" to data.cities.sortedBy { it.pinyin }.map(m))
            }
            "geo" -> {
                val lat = q("query_lat").toDoubleOrNull(); val lng = q("query_lng").toDoubleOrNull()
                if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) throw Fail(1, "经纬度参数错误")
                val c = data.nearest(lat, lng)
                val km = haversine(lat, lng, c.lat, c.lng) / 1000
                mapOf("address" to "${if (c.province.startsWith(c.name)) c.province else c.province + c.name + "市"}（距市中心约${"%.1f".format(km)}公里）",
                    "lng" to lng, "lat" to lat, "city" to c.name, "zone_id" to c.id)
            }
            "chat/index" -> mapOf("prompts" to data.strings("chat_prompts"), "logo" to data.str("chat_logo"), "slogan" to data.str("chat_slogan"))
            "chat/list" -> {
                val u = needPhone(token)
                mapOf("list" to s.conversations.values.filter { it.userId == u.id }.sortedByDescending { it.createdAt }
                    .map { mapOf("created_at" to it.createdAt, "context_id" to it.id, "title" to it.title) })
            }
            "chat/detail" -> {
                val u = needPhone(token)
                val c = s.conversations[q("context_id")]?.takeIf { it.userId == u.id } ?: throw Fail(900018, "会话已过期")
                mapOf("list" to c.items.map { mapOf("created_at" to it.createdAt, "role" to it.role, "request_id" to it.requestId,
                    "need_more" to it.needMore, "content" to it.content, "content_type" to it.contentType) })
            }
            "plan/detail" -> {
                val u = s.userOf(token)
                val p = resolvePlan(q, u)
                var costState = 0; var paid = 0
                if (p.seedId == null && q("need_deduct") == "1") {
                    if (u == null) throw Fail(900000, "请先登录")
                    if (u.phone.isBlank()) throw Fail(900022, "请先绑定手机号")
                    val price = data.int("plan_cost_amount")
                    if (p.reqid !in u.paid) {
                        if (u.points < price) throw Fail(900021, "积分不足，查看行程需要${price}积分")
                        u.points -= price; u.paid += p.reqid
                    }
                    costState = 1; paid = price
                }
                val fav = u?.let { s.favOf(it, p.reqid) }
                data.detail(p, fav?.id ?: p.seedId ?: 0, fav != null, costState, paid, p.ownerId?.let { s.users[it] }, u?.id,
                    s.favourites.values.count { it.reqid == p.reqid })
            }
            "plan/waymap_v2" -> mapOf("routes" to data.routes(resolvePlan(q, s.userOf(token))))
            "plan/submit" -> {
                val u = needPhone(token)
                val p = s.plans[q("ai_reqid")] ?: throw Fail(1, "行程不存在")
                mapOf("id" to s.addFavourite(u, p.reqid).id)
            }
            "user/planremove" -> {
                val u = need(token); val id = q("plan_id").toIntOrNull() ?: throw Fail(1, "缺少plan_id")
                val f = s.favourites[id]?.takeIf { it.userId == u.id }
                    ?: s.favourites.values.firstOrNull { it.userId == u.id && s.plans[it.reqid]?.seedId == id } ?: throw Fail(1, "收藏不存在")
                s.favourites.remove(f.id)
                mapOf("id" to f.id, "state" to 0)
            }
            "user/planlist" -> {
                val u = need(token)
                val page = (q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
                val size = (q("page_size").toIntOrNull() ?: 20).coerceIn(1, 100)
                val all = s.favourites.values.filter { it.userId == u.id }.sortedWith(compareByDescending<Favourite> { it.createdAt }.thenByDescending { it.id })
                mapOf("total" to all.size, "list" to all.drop((page - 1) * size).take(size).mapNotNull { f ->
                    s.plans[f.reqid]?.let { p -> mapOf("id" to f.id, "from" to p.from.name, "days" to p.days.size, "scene_num" to data.sceneNum(p),
                        "to" to p.to.name, "prompt_options" to data.promptOptions(p), "created_at" to f.createdAt, "subject" to p.subject,
                        "pdf_state" to 0, "pdf_url" to "", "pdf_cover" to "") }
                })
            }
            "user/center" -> {
                val u = need(token)
                val pk = data.content["package"].asJsonObject
                mapOf("avatar" to u.avatar, "nickname" to u.nickname, "username" to u.username, "id" to u.id,
                    "bind_invite_code" to "", "can_bind_invite" to true, "invite_code" to u.inviteCode,
                    "package_info" to mapOf("amount" to u.points, "expire_at" to u.createdAt + pk["days"].asLong * 86400,
                        "package_id" to pk["package_id"].asInt, "package_name" to pk["package_name"].asString),
                    "vip_conf" to data.content["vip_conf"],
                    "vip_info" to mapOf("real_name" to "", "state" to 0, "user_type" to 1, "vip_end" to "", "vip_icon" to "", "vip_name" to "", "vip_start" to ""),
                    "wifi_card_rel_id" to 0, "phone" to u.phone)
            }
            "user/logout" -> { need(token); s.tokens.remove(token); emptyMap<String, Any>() }
            "user/unregister" -> { s.removeUser(need(token)); emptyMap<String, Any>() }
            "feedback" -> {
                val text = q("content").trim()
                if (text.isEmpty()) throw Fail(1, "反馈内容不能为空")
                if (text.length > 1000) throw Fail(1, "反馈内容不能超过1000字")
                s.feedback += Feedback(s.userOf(token)?.id, text, nowSec()); emptyMap<String, Any>()
            }
            else -> null
        }
    }

    /** Plan named by ai_reqid, or by plan_id (a favourite's id or a shipped plan's id). */
    private fun resolvePlan(q: (String) -> String, u: User?): Plan {
        val reqid = q("ai_reqid"); val id = q("plan_id").toIntOrNull() ?: 0
        return when {
            reqid.isNotBlank() -> state.plans[reqid]
            id > 0 -> state.favourites[id]?.let { state.plans[it.reqid] } ?: data.seed(id)
            else -> throw Fail(1, "缺少plan_id或ai_reqid")
        } ?: throw Fail(1, "行程不存在")
    }

    // ---- payment stand-in: orders stay PENDING until markOrderPaid ---------------------------

    private fun payment(method: String, rest: String, token: String?, body: String): Any? {
        val s = state
        val b = if (method == "POST") gson.fromJson(body.ifBlank { "{}" }, JsonObject::class.java) else JsonObject()
        val f = { k: String -> b[k]?.takeIf { !it.isJsonNull }?.asString ?: "" }
        fun orderJson(o: Order) = mapOf("orderId" to o.orderId, "status" to o.status, "amount" to o.amount, "paymentType" to o.paymentType,
            "transactionId" to o.transactionId, "payTime" to o.payTime, "failReason" to null)
        return when {
            method == "POST" && rest == "orders" -> {
                val id = f("orderId").ifBlank { throw Fail(1, "缺少orderId") }
                val amount = f("amount").toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: throw Fail(1, "金额错误")
                val type = f("paymentType").takeIf { it in setOf("ALIPAY", "WECHAT_PAY", "UNION_PAY") } ?: throw Fail(1, "不支持的支付方式")
                val o = s.orders.getOrPut(id) { Order(id, s.userOf(token)?.id, amount.toPlainString(), f("title"), type) }
                if (o.paymentType != type || o.amount != amount.toPlainString()) throw Fail(1, "订单号已存在")
                // Both forms of paymentParams carry random hex as the sign, not a signature made
                // with a merchant key over the other fields as WeChat Pay and Alipay require, and
                // appId, partnerId and app_id are fixed values.
                val params = if (type == "WECHAT_PAY") gson.toJson(mapOf("appId" to "wx-stub-app", "partnerId" to "stub-mch",
                    "prepayId" to "prepay-$id", "packageValue" to "Sign=WXPay", "nonceStr" to s.hex(16),
                    "timeStamp" to nowSec().toString(), "sign" to s.hex(32)))
                else "app_id=stub&out_trade_no=$id&total_amount=${o.amount}&subject=${o.title}&sign=${s.hex(32)}"
                mapOf("orderId" to id, "paymentParams" to params, "expireTime" to System.currentTimeMillis() + 15 * 60_000, "paymentType" to type)
            }
            method == "GET" && rest.startsWith("orders/") -> orderJson(s.orders[rest.removePrefix("orders/")] ?: throw Fail(1, "订单不存在"))
            method == "POST" && rest == "refund" -> {
                val o = s.orders[f("orderId")] ?: throw Fail(1, "订单不存在")
                val rid = f("refundId").ifBlank { throw Fail(1, "缺少refundId") }
                if (s.refunds.containsKey(rid)) throw Fail(1, "退款单号已存在")
                if (o.status != "PAID") throw Fail(1, "订单未支付，不能退款")
                val amt = f("refundAmount").toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: throw Fail(1, "退款金额错误")
                if (o.refunded + amt > BigDecimal(o.amount)) throw Fail(1, "退款金额超过订单金额")
                o.refunded += amt
                if (o.refunded.compareTo(BigDecimal(o.amount)) == 0) o.status = "REFUNDED"
                val r = Refund(rid, o.orderId, amt.toPlainString(), f("refundReason"), "SUCCESS", System.currentTimeMillis()).also { s.refunds[rid] = it }
                mapOf("refundId" to r.refundId, "status" to r.status, "refundAmount" to r.amount, "refundTime" to r.time)
            }
            method == "GET" && rest.startsWith("refund/") -> {
                val r = s.refunds[rest.removePrefix("refund/")] ?: throw Fail(1, "退款单不存在")
                mapOf("refundId" to r.refundId, "orderId" to r.orderId, "status" to r.status, "refundAmount" to r.amount, "refundTime" to r.time, "failReason" to null)
            }
            method == "POST" && rest == "notify" -> {
                val o = s.orders[f("orderId")] ?: throw Fail(1, "订单不存在")
                mapOf("success" to true, "message" to "已收到通知，订单状态以服务端为准: ${o.status}")
            }
            else -> null
        }
    }
}

/** Starts the stand-in on 127.0.0.1 (port from the first argument, default 8080) and blocks. */
fun main(args: Array<String>) {
    val s = StubServer()
    s.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("RoadTravel stand-in server (not the real backend) at ${s.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { s.shutdown() })
    Thread.currentThread().join()
}
