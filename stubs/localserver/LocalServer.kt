// Stand-in for the app's own server (not available here): a small HTTP server on this machine,
// at the address of the setting api_base_url, keeping users, orders and settings in memory and
// computing its answers from what it is sent.
package localserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

class LocalServer private constructor(baseUrl: String) {

    val users = ArrayList<JsonObject>()
    val orders = ArrayList<JsonObject>()
    val about = JsonObject().apply { addProperty("contact", "966500000000"); addProperty("vat", 15.0) }
    private val base = URI(baseUrl)
    private val server = HttpServer.create(InetSocketAddress(base.host, base.port), 0)

    init {
        server.createContext(base.path) { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, JsonObject().apply { addProperty("message", e.toString()) })
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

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

    fun userByToken(token: String?) = users.firstOrNull { it["api_token"].asString == token }
    private fun userBy(key: String, value: String?) = users.firstOrNull { it.has(key) && it[key].asString == value }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(base.path)
        val token = exchange.requestHeaders.getFirst("Authorization")
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields: Map<String, String> = when {
            contentType.startsWith("multipart/") -> multipart(body, contentType.substringAfter("boundary="))
            contentType.startsWith("application/x-www-form-urlencoded") -> String(body).split("&")
                .filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            body.isNotEmpty() -> JsonParser.parseString(String(body)).asJsonObject.entrySet()
                .associate { it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) }
            else -> emptyMap()
        }
        val answer: JsonElement? = route(exchange.requestMethod + " " + path, fields, token)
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
        else -> JsonObject().apply { addProperty("message", "unknown call $call") }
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
            name to if (headers.contains("filename=")) content.length.toString()
            else String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.toMap()
    }

    companion object {
        @Volatile
        var current: LocalServer? = null

        /** Starts the server at baseUrl, or gives back the one already running. */
        @Synchronized
        fun start(baseUrl: String): LocalServer = current ?: LocalServer(baseUrl).also { current = it }
    }
}
