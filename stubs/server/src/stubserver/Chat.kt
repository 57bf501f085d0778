// Stand-in for RoadTravel's backend, NOT the real one: the chat websocket
// (api/v1/front/chat/prompt_stream). Its "AI" is plain code: each prompt gets a reply built from
// the prompt and the shipped plans, streamed in the event sequence the app parses.
package stubserver

import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.Executors

internal class Chat(private val srv: StubServer) {
    private val state get() = srv.state
    private val data get() = srv.data

    fun listener(token: String) = object : WebSocketListener() {
        // One thread per socket keeps each socket's replies in order.
        private val out = Executors.newSingleThreadExecutor { r -> Thread(r, "stub-chat").apply { isDaemon = true } }
        override fun onOpen(webSocket: WebSocket, response: Response) { srv.sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            srv.webSocketFrames += text
            if (text == "ping") { webSocket.send("pong"); return }
            out.execute { runCatching { prompt(webSocket, token, text) } }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(ws: WebSocket) { srv.sockets -= ws; out.shutdown() }
    }

    private fun send(ws: WebSocket, code: Int, msg: String, data: Any?) =
        ws.send(srv.gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))

    private class Turn(val conv: Conversation, val prompt: String, val thinking: String, val answer: String, val plan: Plan?, val user: User)

    /** Checks the prompt and records the turn under the state lock; null when answered with an error code. */
    private fun begin(ws: WebSocket, token: String, text: String): Turn? = synchronized(state) {
        val req = runCatching { srv.gson.fromJson(text, JsonObject::class.java) }.getOrNull()
            ?: return send(ws, 1, "消息格式错误", null).let { null }
        val f = { k: String -> req[k]?.takeIf { !it.isJsonNull }?.asString ?: "" }
        val user = state.userOf(token) ?: return send(ws, 900000, "请先登录", null).let { null }
        if (user.phone.isBlank()) return send(ws, 900022, "对话需要绑定手机号", null).let { null }
        val prompt = f("text").trim()
        if (prompt.isEmpty()) return send(ws, 1, "内容不能为空", null).let { null }
        val ctx = f("context_id")
        val conv = if (ctx.isBlank()) Conversation(state.uuid(), user.id, prompt.take(20), nowSec()).also { state.conversations[it.id] = it }
        else state.conversations[ctx]?.takeIf { it.userId == user.id } ?: return send(ws, 900018, "会话已过期", null).let { null }
        conv.items += HistoryItem(nowSec(), "user", state.uuid(), false, prompt, "text")

        val zone = data.city(f("zone_id").toIntOrNull() ?: 0) ?: data.city(7)!!
        val pid = f("plan_id").toIntOrNull() ?: 0
        val base = state.favourites[pid]?.let { state.plans[it.reqid] } ?: data.seed(pid) ?: data.seeds.firstOrNull { prompt.contains(it.subject) }
        val earlier = conv.items.filter { it.role == "user" }.joinToString(" ") { it.content }
        val days = daysIn(prompt) ?: daysIn(earlier)
        val plan = data.draft(prompt, zone, base, days, user.id, "ai${state.hex(20)}")?.also { state.plans[it.reqid] = it }
        val head = "好的，我来理解一下您的需求：「$prompt」。\n"
        if (plan == null) {
            val opts = data.seeds.map { it.to }.distinct().take(3).mapIndexed { i, c -> "${i + 1}. 帮我规划${c.name}${data.seeds.first { it.to == c }.days.size}天游" }
            return Turn(conv, prompt, head + "还没有识别到目的地。\n", "请问您想去哪座城市？告诉我目的地和天数，我来为您规划行程。\n\n您可以回复：\n" + opts.joinToString("\n"), null, user)
        }
        val c = data.cost(plan)
        val thinking = head + "出发地：${plan.from.name}，目的地：${plan.to.name}，共${plan.days.size}天，${plan.people}人，${plan.transport}出行。\n正在为您匹配景点、餐饮和路线……\n"
        val answer = "以下是为您规划的行程：${plan.subject}\n" + plan.days.mapIndexed { i, d -> "**第${i + 1}天 ${d.subject}**：" + d.items.joinToString(" → ") { it.title } }.joinToString("\n") +
            "\n预计总费用约${c["total"]}元，总里程约${c["distance"]}公里。"
        Turn(conv, prompt, thinking, answer, plan, user)
    }

    private fun daysIn(t: String): Int? = Regex("([0-9]+|[一二两三四五六七])\\s*(天|日游)").find(t)?.groupValues?.get(1)?.let {
        it.toIntOrNull() ?: ("一二三四五六七".indexOf(it).takeIf { i -> i >= 0 }?.plus(1) ?: 2)
    }

    private fun prompt(ws: WebSocket, token: String, text: String) {
        val t = begin(ws, token, text) ?: return
        val msgId = state.uuid(); val task = state.uuid(); val run = state.uuid(); val wf = "stub-travel-planner"
        val start = nowSec()
        fun event(name: String, extra: Map<String, Any?>) {
            send(ws, 0, "success", mapOf("event" to name, "conversation_id" to t.conv.id, "message_id" to msgId,
                "created_at" to nowSec(), "task_id" to task) + extra)
            Thread.sleep(15)
        }
        fun node(started: Boolean, idx: Int, title: String) = event(if (started) "node_started" else "node_finished", mapOf("workflow_run_id" to run,
            "data" to mapOf("id" to "$run-$idx", "node_id" to "node-$idx", "node_type" to "llm", "title" to title, "index" to idx,
                "predecessor_node_id" to if (idx > 1) "node-${idx - 1}" else null, "inputs" to mapOf("query" to t.prompt),
                "created_at" to start) + (if (started) mapOf("extras" to emptyMap<String, Any>()) else mapOf("process_data" to null,
                "outputs" to mapOf("text" to title), "status" to "succeeded", "error" to null, "elapsed_time" to 0.1, "execution_metadata" to null,
                "finished_at" to nowSec(), "files" to emptyList<Any>()))))
        fun stream(s: String) = s.chunked(12).forEach { event("message", mapOf("id" to msgId, "answer" to it, "from_variable_selector" to listOf("llm", "text"))) }

        event("workflow_started", mapOf("workflow_run_id" to run, "data" to mapOf("id" to run, "workflow_id" to wf,
            "inputs" to mapOf("query" to t.prompt), "created_at" to start)))
        node(true, 1, "理解需求"); stream(t.thinking); node(false, 1, "理解需求")
        node(true, 2, "进行初步行程规划"); stream(t.answer); node(false, 2, "进行初步行程规划")
        val content = t.thinking + t.answer
        val tokens = content.length
        event("workflow_finished", mapOf("workflow_run_id" to run, "data" to mapOf("id" to run, "workflow_id" to wf, "status" to "succeeded",
            "outputs" to mapOf("answer" to content), "error" to null, "elapsed_time" to (nowSec() - start).toDouble(), "total_tokens" to tokens,
            "total_steps" to 2, "created_by" to mapOf("id" to t.user.id.toString()), "created_at" to start, "finished_at" to nowSec(),
            "exceptions_count" to 0, "files" to emptyList<Any>())))
        val p = t.plan
        event("yj_finish", mapOf("workflow_run_id" to run, "data" to mapOf("request_id" to p?.reqid, "provider" to "stand-in",
            "content" to content, "content_type" to if (p != null) "" else "text", "need_more" to (p == null),
            "prompt_options" to p?.let { data.promptOptions(it) }, "scene_num" to (p?.let { data.sceneNum(it) } ?: 0),
            "integral_cost_state" to 0, "integral_cost" to if (p != null) data.int("plan_cost_amount") else 0,
            "context_id" to t.conv.id, "option" to null)))
        synchronized(state) { t.conv.items += HistoryItem(nowSec(), "assistant", p?.reqid ?: msgId, p == null, content, if (p != null) "" else "text") }
        event("message_end", mapOf("id" to msgId, "files" to emptyList<Any>(), "metadata" to mapOf("annotation_reply" to null,
            "retriever_resources" to emptyList<Any>(), "usage" to mapOf("prompt_tokens" to t.prompt.length,
                "prompt_unit_price" to "0", "prompt_price_unit" to "0", "prompt_price" to "0", "completion_tokens" to tokens,
                "completion_unit_price" to "0", "completion_price_unit" to "0", "completion_price" to "0", "total_tokens" to tokens,
                "total_price" to "0", "currency" to "CNY", "latency" to (nowSec() - start).toDouble()))))
    }
}
