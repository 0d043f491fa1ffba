// Stand-in for the app's own server (not available here): a small HTTP server on this machine,
// at the address of the setting api_base_url, keeping users, orders and settings in memory and
// computing its answers from what it is sent.
package localserver

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.google.maps.android.PolyUtil
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

class LocalServer private constructor(baseUrl: String) {

    val users = ArrayList<JsonObject>()
    val orders = ArrayList<JsonObject>()
    val places = ArrayList<JsonObject>()
    val coupons = ArrayList<JsonObject>()
    /** The calls answered so far, as "GET user/profile". */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Uploaded files by public id: what the media upload stored. */
    val media = HashMap<String, ByteArray>()
    val categories = JsonArray().apply {
        listOf(Triple("", "الكل", "All"), Triple("restaurant", "مطاعم", "Restaurants"), Triple("cafe", "مقاهي", "Cafes"),
            Triple("supermarket", "بقالات", "Supermarkets"), Triple("pharmacy", "صيدليات", "Pharmacies")).forEach { (type, ar, en) ->
            add(JsonObject().apply {
                addProperty("type", type); addProperty("name_ar", ar); addProperty("name_en", en)
                addProperty("image", ""); addProperty("selected", false)
            })
        }
    }
    val times = JsonArray().apply {
        listOf("الآن" to "Now", "خلال ساعة" to "Within an hour", "خلال ساعتين" to "Within two hours").forEachIndexed { i, (ar, en) ->
            add(JsonObject().apply { addProperty("id", i + 1); addProperty("time_ar", ar); addProperty("time_en", en) })
        }
    }
    val about = JsonObject().apply { addProperty("contact", "966500000000"); addProperty("vat_tax", 15.0) }
    private val base = URI(baseUrl)
    private val server = HttpServer.create(InetSocketAddress(base.host, base.port), 0)

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
            }
        }
        server.start()
    }

    /** Adds a user as the server would after registration; returns it with its token. */
    fun addUser(name: String, phone: String?, email: String, role: String = "client"): JsonObject {
        val user = JsonObject()
        user.addProperty("id", users.size + 1)
        user.addProperty("name", name)
        user.addProperty("username", name)
        user.addProperty("email", email)
        if (phone != null) user.addProperty("phone", phone)
        user.addProperty("role", role)
        user.addProperty("type", role)
        user.addProperty("gender", "")
        user.addProperty("birthday", "")
        user.addProperty("birthYear", "")
        user.addProperty("image", "")
        user.addProperty("img", "")
        user.addProperty("deleted", false)
        user.addProperty("rate", 0.0)
        user.addProperty("balance", 0.0)
        user.addProperty("income", 0.0)
        user.addProperty("social_provider", "")
        user.addProperty("api_token", UUID.randomUUID().toString())
        users.add(user)
        return user
    }

    /** Adds a place as the places search knows it; weekdayText null means no opening hours. */
    fun addPlace(name: String, lat: Double, lng: Double, types: List<String>, openNow: Boolean?,
                 weekdayText: List<String>? = null, photos: Int = 0): JsonObject {
        val place = JsonObject()
        place.addProperty("place_id", "place-" + (places.size + 1))
        place.addProperty("store_id", places.size + 1)
        place.addProperty("name", name)
        place.addProperty("vicinity", "$name street")
        place.addProperty("icon", "")
        place.add("geometry", JsonObject().apply {
            add("location", JsonObject().apply { addProperty("lat", lat); addProperty("lng", lng) })
        })
        place.add("types", JsonArray().apply { types.forEach { add(it) } })
        if (openNow != null) place.add("opening_hours", JsonObject().apply { addProperty("open_now", openNow) })
        place.add("weekday_text", weekdayText?.let { JsonArray().apply { it.forEach { d -> add(d) } } })
        place.add("photos", JsonArray().apply { repeat(photos) { i -> add(JsonObject().apply { addProperty("photo_reference", "$name photo ${i + 1}") }) } })
        places.add(place)
        return place
    }

    /** Adds an order as placing it does: f holds the order's form fields. */
    fun addOrder(user: JsonObject, f: Map<String, String>): JsonObject {
        val order = JsonObject()
        order.addProperty("id", orders.size + 1)
        order.addProperty("user_id", user["id"].asInt)
        order.add("user", user.deepCopy())
        listOf("type", "order_note", "coupon_code", "store_name", "image").forEach { k -> f[k]?.let { order.addProperty(k, it) } }
        listOf("client_lat", "client_lng", "delivering_lat", "delivering_lng").forEach { k -> order.addProperty(k, f[k]!!.toDouble()) }
        listOf("store_id", "service_id", "delivery_time_id").forEach { k -> f[k]?.let { order.addProperty(k, it.toInt()) } }
        order.addProperty("created_at", now())
        setStatus(order, "pending")
        orders.add(order)
        return order
    }

    fun setStatus(order: JsonObject, status: String) {
        order.addProperty("status_slug", status)
        order.addProperty("updated_at", now())
    }

    private fun order(f: Map<String, String>) = orders.first { it["id"].asString == f["id"] }

    private fun now() = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())

    fun userByToken(token: String?) = users.firstOrNull { it["api_token"].asString == token }
    private fun userBy(key: String, value: String?) = users.firstOrNull { it.has(key) && it[key].asString == value }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(base.path).removePrefix("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path.startsWith("media/files/")) {
            val bytes = media[path.removePrefix("media/files/")] ?: ByteArray(0)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val token = exchange.requestHeaders.getFirst("Authorization")
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields: Map<String, String> = when {
            contentType.startsWith("multipart/") -> multipart(body, contentType.substringAfter("boundary=").trim('"'))
            contentType.startsWith("application/x-www-form-urlencoded") -> String(body).split("&")
                .filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            body.isNotEmpty() -> JsonParser.parseString(String(body)).asJsonObject.entrySet()
                .associate { it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) }
            else -> emptyMap()
        }
        // Ids in a path are handed on as the field "id": "orders/5/status" is "orders/{id}/status".
        val id = Regex("^orders/(\\d+)").find(path)?.groupValues?.get(1)
        val call = path.substringBefore("/v1_1/") + (if (path.contains("/v1_1/")) "/upload" else "")
        calls.add(exchange.requestMethod + " " + call)
        val answer: JsonElement? = route(exchange.requestMethod + " " + call.replace(Regex("^orders/\\d+"), "orders/{id}"),
            fields + query + (if (id != null) mapOf("id" to id) else emptyMap()), token)
        if (answer == null) reply(exchange, 422, invalidPhone()) else reply(exchange, 200, answer)
    }

    // Each route answers its JSON, or null for "the selected phone is invalid".
    private fun route(call: String, f: Map<String, String>, token: String?): JsonElement? = when (call) {
        "POST auth/social" -> {
            val user = userBy("email", f["email"]) ?: addUser(f["email"]!!.substringBefore("@"), null, f["email"]!!)
            user.addProperty("social_provider", f["provider"])
            data(user).apply { addProperty("token", user["api_token"].asString) }
        }
        "POST auth/check-phone" -> userBy("phone", f["phone"])?.let {
            JsonObject().apply { addProperty("duplicated", true) }
        }
        "POST auth/login" -> userBy("phone", f["phone"])?.let { data(it) }
        "POST auth/register" -> {
            if (userBy("phone", f["phone"]) != null) null
            else data(addUser(f["name"]!!, f["phone"], f["email"]!!).apply {
                addProperty("gender", f["gender"]); addProperty("birthday", f["birthday"])
                addProperty("social_provider", f["social_provider"])
            })
        }
        "POST user/update" -> userBy("email", f["email"])?.let { user ->
            listOf("name", "phone", "gender", "birthYear").forEach { k -> f[k]?.let { user.addProperty(k, it) } }
            data(user)
        }
        "POST auth/logout" -> JsonObject().apply { addProperty("message", "logged out") }
        "GET user/profile" -> userByToken(token)?.let { data(it) } ?: JsonObject()
        "GET user/orders" -> {
            val id = userByToken(token)?.get("id")?.asInt
            data(JsonArray().apply { orders.filter { it["user_id"].asInt == id }.forEach { add(it) } })
        }
        "GET about" -> data(about)
        "GET categories" -> data(categories)
        "GET times" -> data(times)
        "POST coupons/check" -> coupons.firstOrNull { it["code"].asString == f["code"] }?.let { data(it) }
        "POST orders" -> JsonObject().apply { add("order", addOrder(userByToken(token)!!, f)) }
        "GET orders/{id}" -> order(f)
        "POST orders/{id}/cancel" -> order(f).apply { setStatus(this, "canceled"); addProperty("cancel_status", f["status"]!!.toInt()) }
        "POST orders/{id}/status" -> order(f).apply { setStatus(this, f["status"]!!) }
        "POST orders/{id}/rate" -> order(f).apply { addProperty("rate", f["rate"]!!.toInt()); addProperty("rate_comment", f["comment"]) }
        "POST orders/{id}/messages" -> order(f).apply {
            if (!has("messages")) add("messages", JsonArray())
            getAsJsonArray("messages").add(JsonObject().apply {
                addProperty("msg", f["msg"]); addProperty("sender", userByToken(token)?.get("id")?.asInt); addProperty("has_image", f.containsKey("image"))
            })
        }
        "GET maps/api/place/nearbysearch/json" -> nearby(f)
        "GET maps/api/place/details/json" -> places.first { it["place_id"].asString == f["place_id"] }.let { place ->
            JsonObject().apply {
                add("result", place.deepCopy().apply {
                    get("weekday_text").takeIf { it.isJsonArray }?.let { add("opening_hours", JsonObject().apply { add("weekday_text", it) }) }
                })
            }
        }
        "GET maps/api/directions/json" -> {
            // Origin and destination must be lat,lng pairs; the addresses and place ids that
            // Google's Directions also accepts fail to parse here and give a 500.
            val (a, b) = listOf(f["origin"]!!, f["destination"]!!).map { p -> p.split(",").map { it.toDouble() } }
            // A straight route in ten steps, encoded as the directions service encodes lines.
            val points = (0..10).map { i -> LatLng(a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10) }
            // The route has only overview_polyline, with no legs, bounds or status as Google's
            // directions answer has.
            JsonObject().apply {
                add("routes", JsonArray().apply {
                    add(JsonObject().apply { add("overview_polyline", JsonObject().apply { addProperty("points", PolyUtil.encode(points)) }) })
                })
            }
        }
        "POST media/upload" -> {
            val id = "upload-" + (media.size + 1)
            media[id] = (uploads.remove(f["file"]) ?: ByteArray(0))
            JsonObject().apply {
                addProperty("public_id", id)
                addProperty("secure_url", "http://${base.host}:${base.port}/media/files/$id")
                addProperty("url", "http://${base.host}:${base.port}/media/files/$id")
            }
        }
        else -> JsonObject().apply { addProperty("message", "unknown call $call") }
    }

    // Places within 50 km of f["location"], of type f["type"] if one is given, nearest first, 20 a page.
    private fun nearby(f: Map<String, String>): JsonObject {
        // Only location, type and pagetoken are read: the radius is fixed at RADIUS, and key,
        // radius and keyword are ignored, whereas Google's Nearby Search refuses a call without a
        // valid key and searches the radius it is sent.
        val (lat, lng) = f["location"]!!.split(",").map { it.toDouble() }
        val type = f["type"].orEmpty()
        fun metres(p: JsonObject): Float {
            val at = p["geometry"].asJsonObject["location"].asJsonObject
            val result = FloatArray(1)
            android.location.Location.distanceBetween(lat, lng, at["lat"].asDouble, at["lng"].asDouble, result)
            return result[0]
        }
        // Results are always ordered nearest first, where Google ranks by prominence unless
        // rankby=distance is asked for.
        val found = places.filter { type.isEmpty() || it["types"].asJsonArray.any { t -> t.asString == type } }
            .filter { metres(it) <= RADIUS }
            .sortedBy { metres(it) }
        val start = f["pagetoken"]?.toIntOrNull() ?: 0
        // The answer carries no status field, unlike Google's, which always sends one such as OK
        // or ZERO_RESULTS.
        return JsonObject().apply {
            // Photos are stripped from each search result, though Google's Nearby Search includes
            // a photo reference for places that have one.
            add("results", JsonArray().apply { found.drop(start).take(PAGE).forEach { add(it.deepCopy().apply { remove("weekday_text"); remove("photos") }) } })
            // The page token is just the offset of the next page and works at once; Google's
            // tokens are opaque and only become valid after a short delay.
            if (start + PAGE < found.size) addProperty("next_page_token", (start + PAGE).toString())
        }
    }

    private fun data(value: JsonElement) = JsonObject().apply { add("data", value) }

    private fun invalidPhone() = JsonObject().apply {
        addProperty("message", "invalid phone")
        add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("message", "The selected phone is invalid.") }) })
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonElement) {
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // The text parts of a multipart body, by name; files are kept as their size.
    private fun multipart(body: ByteArray, boundary: String): Map<String, String> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to if (headers.contains("filename=")) {
                val key = "file-" + uploads.size
                uploads[key] = content.toByteArray(Charsets.ISO_8859_1)
                key
            } else String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.toMap()
    }

    private val uploads = HashMap<String, ByteArray>()

    companion object {
        private const val PAGE = 20
        private const val RADIUS = 50000f

        @Volatile
        var current: LocalServer? = null

        /** Starts the server at baseUrl, or gives back the one already running. */
        @Synchronized
        fun start(baseUrl: String): LocalServer = current ?: LocalServer(baseUrl).also { current = it }
    }
}
