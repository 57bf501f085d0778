// Stand-in for RoadTravel's backend, NOT the real one: the in-memory state that its answers are
// computed from (users, phone codes, tokens, favourites, AI drafts, conversations, feedback, orders).
package stubserver

import java.security.SecureRandom
import java.util.UUID

class User(val id: Int, var username: String, var password: String, var phone: String, var openId: String,
           var nickname: String, var avatar: String, var points: Int, val createdAt: Long) {
    /** ai_reqids this user has already paid credit for. */
    val paid = mutableSetOf<String>()
    val inviteCode: String get() = "RT$id"
}

class HistoryItem(val createdAt: Long, val role: String, val requestId: String, val needMore: Boolean,
                  val content: String, val contentType: String)

class Conversation(val id: String, val userId: Int, val title: String, val createdAt: Long) {
    val items = mutableListOf<HistoryItem>()
}

class Favourite(val id: Int, val userId: Int, val reqid: String, val createdAt: Long)

class Order(val orderId: String, val userId: Int?, val amount: String, val title: String, val paymentType: String,
            var status: String = "PENDING", var transactionId: String? = null, var payTime: Long? = null,
            var refunded: java.math.BigDecimal = java.math.BigDecimal.ZERO)

class Refund(val refundId: String, val orderId: String, val amount: String, val reason: String, val status: String, val time: Long)

class Feedback(val userId: Int?, val content: String, val time: Long)

/** One HTTP request as the stand-in received it (header names lower-cased). */
data class RecordedCall(val method: String, val path: String, val query: Map<String, String>,
                        val headers: Map<String, String>, val body: String) {
    fun header(name: String): String? = headers[name.lowercase()]
}

/** Business failure: answered as {code, msg, data:null} with HTTP 200. */
class Fail(val code: Int, msg: String) : Exception(msg)

class State(val data: DataSet) {
    val random = SecureRandom()
    val users = linkedMapOf<Int, User>()
    val tokens = mutableMapOf<String, Int>()
    val codes = mutableMapOf<Pair<String, Int>, String>()
    val usedWxCodes = mutableSetOf<String>()
    val plans = mutableMapOf<String, Plan>().apply { data.seeds.forEach { put(it.reqid, it) } }
    val favourites = linkedMapOf<Int, Favourite>()
    val conversations = linkedMapOf<String, Conversation>()
    val feedback = mutableListOf<Feedback>()
    val orders = mutableMapOf<String, Order>()
    val refunds = mutableMapOf<String, Refund>()
    private var nextUser = 10001
    private var nextFav = 5001

    fun hex(n: Int) = (1..n).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
    fun uuid() = UUID.randomUUID().toString()

    fun newUser(username: String = "", password: String = "", phone: String = "", openId: String = "", nickname: String = ""): User {
        val id = nextUser++
        val nick = nickname.ifBlank { username.ifBlank { if (phone.length >= 4) "用户${phone.takeLast(4)}" else "用户$id" } }
        return User(id, username, password, phone, openId, nick, "", data.int("new_user_points"), nowSec()).also { users[id] = it }
    }

    fun issueToken(u: User): String = "tk-${u.id}-${hex(24)}".also { tokens[it] = u.id }
    fun userOf(token: String?): User? = token?.takeIf { it.isNotBlank() }?.let { tokens[it] }?.let { users[it] }
    fun byPhone(phone: String) = users.values.firstOrNull { phone.isNotBlank() && it.phone == phone }

    fun issueCode(phone: String, type: Int): String = "%06d".format(random.nextInt(1_000_000)).also { codes[phone to type] = it }

    /** A code is good once, for the phone and the type it was sent for. */
    fun checkCode(phone: String, type: Int, code: String) {
        if (code.isBlank() || codes[phone to type] != code) throw Fail(1, "验证码错误或已失效")
        codes.remove(phone to type)
    }

    fun favOf(u: User, reqid: String) = favourites.values.firstOrNull { it.userId == u.id && it.reqid == reqid }

    fun addFavourite(u: User, reqid: String): Favourite =
        favOf(u, reqid) ?: Favourite(nextFav++, u.id, reqid, nowSec()).also { favourites[it.id] = it }

    fun removeUser(u: User) {
        users.remove(u.id)
        tokens.values.removeIf { it == u.id }
        favourites.values.removeIf { it.userId == u.id }
        conversations.values.removeIf { it.userId == u.id }
    }
}
