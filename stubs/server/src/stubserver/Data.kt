// Stand-in for RoadTravel's backend, NOT the real one: the shipped data set (cities, plans,
// home/chat content) and the plan computations (detail JSON, day routes, costs, AI plan drafts).
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.math.*

data class City(val id: Int, val name: String, val pinyin: String, val province: String,
                val lat: Double, val lng: Double, val hot: Boolean)

data class Item(val title: String, val type: String, val time: String, val desc: String,
                val lat: Double, val lng: Double, val price: Int, val hours: Double)

data class Day(val subject: String, val items: List<Item>)

/** One itinerary, shipped (seedId != null) or drafted by the chat (ownerId != null). */
data class Plan(val reqid: String, val seedId: Int?, val ownerId: Int?, val from: City, val to: City,
                val subject: String, val subtitle: String, val tags: List<String>, val transport: String,
                val fitFor: String, val notice: String, val days: List<Day>, val people: String = "2",
                val createdAt: Long = nowSec())

fun nowSec(): Long = System.currentTimeMillis() / 1000

/** Great-circle distance in metres. */
fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

class DataSet(private val gson: Gson) {
    val cities: List<City> = gson.fromJson(res("cities.json"), object : TypeToken<List<City>>() {}.type)
    val content: JsonObject = gson.fromJson(res("content.json"), JsonObject::class.java)
    val seeds: List<Plan>

    init {
        val raw: List<JsonObject> = gson.fromJson(res("plans.json"), object : TypeToken<List<JsonObject>>() {}.type)
        seeds = raw.map { p ->
            val id = p["id"].asInt
            Plan("seed-$id", id, null, city(p["from"].asInt)!!, city(p["to"].asInt)!!, p["subject"].asString,
                p["subtitle"].asString, p["tags"].asJsonArray.map { it.asString }, p["transport"].asString,
                p["fit_for"].asString, p["notice"].asString,
                gson.fromJson(p["days"], object : TypeToken<List<Day>>() {}.type))
        }
    }

    private fun res(name: String): String =
        (DataSet::class.java.getResourceAsStream("/stubserver/$name") ?: error("missing resource $name"))
            .bufferedReader(Charsets.UTF_8).readText()

    fun str(key: String): String = content[key].asString
    fun int(key: String): Int = content[key].asInt
    fun strings(key: String): List<String> = content[key].asJsonArray.map { it.asString }
    fun city(id: Int): City? = cities.firstOrNull { it.id == id }
    fun nearest(lat: Double, lng: Double): City = cities.minBy { haversine(lat, lng, it.lat, it.lng) }
    fun seed(id: Int): Plan? = seeds.firstOrNull { it.seedId == id }

    /** City named in the text (with or without 市), in order of appearance. */
    fun citiesIn(text: String): List<City> =
        cities.mapNotNull { c -> text.indexOf(c.name).takeIf { it >= 0 }?.let { it to c } }.sortedBy { it.first }.map { it.second }

    /**
     * Drafts an itinerary for the chat from the shipped plans: the seed plan to that city is
     * reused and cut or stretched to the asked days; a city without one gets a walk around its
     * centre. Returns null when no destination can be read.
     */
    fun draft(text: String, zone: City, basePlan: Plan?, daysAsked: Int?, owner: Int, reqid: String): Plan? {
        val named = citiesIn(text)
        val fromIdx = Regex("从\\s*(\\S{2,3}?)(出发|到|去|\\s)").find(text)?.groupValues?.get(1)
        val from = named.firstOrNull { it.name == fromIdx } ?: basePlan?.from ?: zone
        val to = named.firstOrNull { it != from } ?: named.firstOrNull() ?: basePlan?.to ?: return null
        val base = basePlan?.takeIf { it.to == to } ?: seeds.firstOrNull { it.to == to }
        val n = (daysAsked ?: base?.days?.size ?: 2).coerceIn(1, 7)
        val baseDays = base?.days ?: emptyList()
        val days = (0 until n).map { i -> baseDays.getOrNull(i) ?: walkDay(to, i - baseDays.size) }
        val people = Regex("(\\d+)\\s*(个人|人)").find(text)?.groupValues?.get(1) ?: if (text.contains("亲子") || text.contains("孩子")) "3" else "2"
        val transport = when { text.contains("高铁") -> "高铁"; text.contains("自驾") -> "自驾"; else -> base?.transport ?: "自驾" }
        return Plan(reqid, null, owner, from, to, "${to.name}${n}日游", base?.subtitle ?: "${from.name}出发的${to.name}之旅",
            base?.tags ?: listOf("周末游"), transport, base?.fitFor ?: "所有人", base?.notice ?: "出行前请关注当地天气", days, people)
    }

    private fun walkDay(c: City, k: Int): Day {
        val spots = listOf("老城区" to "scene", "博物馆" to "scene", "特色美食街" to "food", "城市公园" to "scene")
        val off = 0.01 * (k + 1)
        return Day("${c.name}城市漫步", spots.mapIndexed { j, (name, type) ->
            Item("${c.name}$name", type, "%02d:00".format(9 + j * 3), "${c.name}${name}半日游",
                c.lat + off * cos(j * 1.57), c.lng + off * sin(j * 1.57), if (type == "food") 80 else 30, 2.5)
        })
    }

    /** Per-day drive: straight legs between the day's stops (from the start city on day 1). */
    fun routes(p: Plan): List<Map<String, Any>> = p.days.mapIndexed { i, d ->
        val pts = (if (i == 0 && p.from != p.to) listOf(p.from.lng to p.from.lat) else emptyList()) + d.items.map { it.lng to it.lat }
        val line = mutableListOf<List<Double>>()
        var dist = 0.0
        pts.forEachIndexed { j, (lng, lat) ->
            if (j > 0) {
                val (plng, plat) = pts[j - 1]
                dist += haversine(plat, plng, lat, lng)
                for (s in 1..3) line += listOf(plng + (lng - plng) * s / 4, plat + (lat - plat) * s / 4)
            }
            line += listOf(lng, lat)
        }
        mapOf("day" to i + 1, "distance" to dist.roundToInt(), "cost" to (dist / 1000 * 1.2).roundToInt(), "polyline" to line)
    }

    fun promptOptions(p: Plan): Map<String, Any> = mapOf("from" to p.from.name, "to" to p.to.name,
        "interest" to p.tags.joinToString(","), "strength" to "适中", "accommodation" to "舒适型", "days" to p.days.size.toString(),
        "extra_scenes" to "", "travel_date" to "", "people" to p.people, "transport" to p.transport, "how_play" to p.subtitle,
        "start_date" to 0L)

    fun sceneNum(p: Plan) = p.days.sumOf { d -> d.items.count { it.type == "scene" } }

    fun cost(p: Plan): Map<String, Any> {
        val km = routes(p).sumOf { it["distance"] as Int } / 1000.0
        val ticket = p.days.sumOf { d -> d.items.filter { it.type == "scene" }.sumOf { it.price } }
        val food = p.days.sumOf { d -> d.items.filter { it.type == "food" }.sumOf { it.price } } + 50 * p.days.size
        val hotel = 350 * (p.days.size - 1)
        val fuel = (km * 0.7).roundToInt(); val highway = (km * 0.45).roundToInt()
        return mapOf("total" to ticket + food + hotel + fuel + highway, "ticket" to ticket, "hotel" to hotel, "highway" to highway,
            "fuel" to fuel, "food" to food, "distance" to (km * 10).roundToInt() / 10.0, "specialities" to p.days.sumOf { d -> d.items.count { it.type == "food" } },
            "scenes" to sceneNum(p))
    }

    /** PlanItem of GET plans. */
    fun planItem(p: Plan, favId: Int?): Map<String, Any> {
        val avg = (cost(p)["total"] as Int) / max(1, p.people.toIntOrNull() ?: 2)
        return mapOf("ai_reqid" to p.reqid, "subject" to p.subject, "subtitle" to p.subtitle, "tags" to p.tags,
            "cost_avg" to avg.toDouble(), "cost_avg1" to avg.toLong() * 100, "plan_id" to (favId ?: p.seedId ?: 0), "is_own" to (favId != null))
    }

    /** PlanDetailData. */
    fun detail(p: Plan, planId: Int, isOwn: Boolean, costState: Int, costPaid: Int, owner: User?, viewerId: Int?, likes: Int): Map<String, Any?> {
        val c = cost(p)
        var itemId = 0
        val sections = p.days.mapIndexed { i, d ->
            mapOf("section_name" to "第${i + 1}天", "subject" to d.subject,
                "zones" to listOf(p.to).map { z -> mapOf("id" to z.id, "pic" to "", "name" to z.name, "distance" to 0, "type" to 1, "lng" to z.lng, "lat" to z.lat, "price" to "") },
                "timeline" to d.items.map { it ->
                    itemId++
                    val poi = mapOf("id" to p.to.id * 1000 + itemId, "pic" to "", "name" to it.title, "distance" to haversine(p.to.lat, p.to.lng, it.lat, it.lng).roundToInt(),
                        "type" to if (it.type == "scene") 1 else 2, "lng" to it.lng, "lat" to it.lat, "price" to it.price.toString())
                    mapOf("pics" to emptyList<String>(), "title" to it.title, "type" to it.type, "time" to it.time, "desc" to it.desc,
                        "item_id" to poi["id"], "cate" to listOf(if (it.type == "scene") "景点" else "美食"), "tags" to p.tags.take(2),
                        "avg_price" to it.price.toDouble(), "poi" to poi, "transport" to null,
                        "scene" to if (it.type != "scene") null else mapOf("is_free" to (it.price == 0),
                            "cost_time" to mapOf("standard" to it.hours, "in_depth" to it.hours * 1.5),
                            "prices" to mapOf("is_free" to (it.price == 0), "adult" to mapOf("monthly_price_avg" to it.price.toDouble(), "monthly_prices" to emptyList<Any>()),
                                "child" to mapOf("discount" to "半价"), "senior" to mapOf("discount" to "免票"))))
                })
        }
        val total = c["total"] as Int
        return mapOf("prompt_options" to promptOptions(p), "scene_num" to sceneNum(p), "integral_cost_state" to costState,
            "integral_cost" to costPaid, "from" to p.from.name, "to" to p.to.name, "days" to p.days.size, "transport" to p.transport,
            "plan_id" to planId, "ai_reqid" to p.reqid, "is_own" to isOwn, "likes" to likes, "is_like" to isOwn,
            "user_id" to (p.ownerId ?: 0), "subject" to p.subject, "subtitle" to p.subtitle, "notice" to p.notice, "fit_for" to p.fitFor,
            "budget" to "人均约${total / max(1, p.people.toIntOrNull() ?: 2)}元", "budget_detail" to "门票${c["ticket"]}元，住宿${c["hotel"]}元，餐饮${c["food"]}元，油费${c["fuel"]}元，高速${c["highway"]}元",
            "pdf_state" to 0, "pdf_cover" to "", "pdf_url" to "", "plan_cost" to c, "sections" to sections, "cost_ok" to true, "wish_id" to 0,
            "can_edit" to (viewerId != null && viewerId == p.ownerId), "distance" to ((c["distance"] as Double)).roundToInt(), "cost" to total.toDouble(),
            "cost1" to total * 100, "nickname" to (owner?.nickname ?: "路游"), "avatar" to (owner?.avatar ?: ""),
            "activities" to emptyList<String>(), "covers" to (1..2).map { "https://static.invalid/plan/${p.reqid}/$it.png" })
    }
}
