// Stands in for the app's own backend, the REST server behind fi.jalriria.localdating.DatingService,
// which can't be had. A small working server on this machine (127.0.0.1, a free port) with the
// endpoints the app calls and the state they need kept in memory: users, photos, offers and their
// answers, likes, matches, messages, reports, items, boosts, subscriptions and used purchase tokens.
// The JDK's HttpServer serves it, OkHttp's MultipartReader reads the multipart bodies, Gson writes
// JSON with the app's date format. Tests start it in-process (DatingServer().start() gives the
// base URL) and set it up through the plain calls below; main() runs it on its own.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

class DatingServer(private val requestedPort: Int = 0) {
    private val state = DatingState()
    private val gson = GsonBuilder().setDateFormat(DATE_PATTERN).create()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = http!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts serving and answers the base URL, scheme and host only (e.g. http://127.0.0.1:41234). */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "dating-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    // ---- set-up calls for tests (straight on the server, not through the app) ----

    /** Registers another user who shows up as an offer to those whose wishes they fit; answers the profile id. */
    @JvmOverloads
    fun registerUser(firebaseToken: String, name: String, gender: Int, age: Int, lat: Double, lng: Double,
                     matchGender: Int = 1 - gender, minAge: Int = 18, maxAge: Int = 99, distance: Float = 1f,
                     description: String = "", photos: List<String> = emptyList()): String = synchronized(state) {
        val u = state.user(firebaseToken)
        u.name = name; u.gender = gender; u.lat = lat; u.lng = lng; u.matchGender = matchGender
        u.minAge = minAge; u.maxAge = maxAge; u.distance = distance; u.description = description; u.photos = photos
        u.birthDate = Calendar.getInstance().apply { add(Calendar.YEAR, -age); add(Calendar.DAY_OF_YEAR, -1) }.time
        u.id
    }

    /** Stores a photo as an upload would; answers its id. */
    fun addPhoto(bytes: ByteArray, contentType: String = "image/png"): String = synchronized(state) {
        state.randomId(20).also { state.photos[it] = Photo(bytes, contentType) }
    }

    /** Gives a registered user [uses] more of item [itemId] (1 super like, 2 boost, 3 message). */
    fun giveItems(firebaseToken: String, itemId: Int, uses: Int) = synchronized(state) {
        val u = known(firebaseToken)
        u.items[itemId] = (u.items[itemId] ?: 0) + uses
    }

    /** Marks the user's current e-mail address verified. */
    fun verifyMail(firebaseToken: String) = synchronized(state) {
        val u = known(firebaseToken)
        u.verifiedEmail = u.email
    }

    /** Makes one registered user like (or super like) another; answers the match id when it met a like. */
    @JvmOverloads
    fun like(fromToken: String, toToken: String, superLike: Boolean = false): String? = synchronized(state) {
        state.answer(known(fromToken), known(toToken), like = true, superLike = superLike)?.seq?.toString()
    }

    /** Sends a message from one user to the match they have with another; answers the message id. */
    fun sendMessage(fromToken: String, toToken: String, text: String): String = synchronized(state) {
        val from = known(fromToken)
        val match = state.matchBetween(from, known(toToken)) ?: error("no match")
        Message(state.nextSeq(), match, from, text, null, Date()).also { state.messages += it }.seq.toString()
    }

    /** The last answer one user gave another ("like", "nope"), or null. */
    fun answerOf(fromToken: String, toToken: String): String? = synchronized(state) {
        state.answers[known(fromToken) to known(toToken)]?.let { if (it.like) "like" else "nope" }
    }

    /** The reports users sent, as (kind, text). */
    fun reports(): List<Pair<String, String>> = synchronized(state) { state.reports.map { it.kind to it.text } }

    fun profileId(firebaseToken: String): String = synchronized(state) { known(firebaseToken).id }

    /** While [down], every request is answered 503 Service Unavailable, as a backend that is down for a while. */
    fun unavailable(down: Boolean) = synchronized(state) { unavailable = down }

    private var unavailable = false

    private fun known(token: String) = state.users[token] ?: error("no user for $token")

    // ---- HTTP ----

    private class BadRequest(message: String) : Exception(message)

    private class Part(val bytes: ByteArray, val contentType: String?, val fileName: String?) {
        /** Retrofit's Gson converter sends String/Int parts as JSON ("\"Anna\"", 18); plain text stays as it is. */
        fun text(): String {
            val raw = String(bytes, Charsets.UTF_8)
            if (contentType?.startsWith("application/json") != true) return raw
            val json = try { JsonParser.parseString(raw) } catch (e: JsonParseException) { throw BadRequest("bad part $raw") }
            return if (json.isJsonPrimitive) json.asString else raw
        }
    }

    private class Reply(val code: Int, val body: Any?, val raw: ByteArray? = null, val rawType: String? = null)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>,
                          val headers: com.sun.net.httpserver.Headers, val body: ByteArray) {
        private val contentType = headers.getFirst("Content-Type")

        val form: Map<String, String> by lazy { decode(String(body, Charsets.UTF_8)) }

        val parts: Map<String, Part> by lazy {
            val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: throw BadRequest("not multipart")
            val out = mutableMapOf<String, Part>()
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: continue
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    out[name] = Part(part.body.readByteArray(), part.headers["Content-Type"], fileName)
                }
            }
            out
        }

        fun field(name: String) = form[name] ?: throw BadRequest("missing field $name")
        fun text(name: String) = parts[name]?.text() ?: throw BadRequest("missing part $name")

        /** Matches method and path; "*" segments are captured. */
        fun at(m: String, vararg pattern: String): List<String>? {
            if (method != m || path.size != pattern.size) return null
            val captured = mutableListOf<String>()
            for (i in pattern.indices) {
                if (pattern[i] == "*") captured += path[i] else if (pattern[i] != path[i]) return null
            }
            return captured
        }

        companion object {
            fun decode(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val request = Request(exchange.requestMethod, uri.path.split("/").filter { it.isNotEmpty() },
                Request.decode(uri.rawQuery), exchange.requestHeaders, exchange.requestBody.readBytes())
            synchronized(state) { if (unavailable) Reply(503, mapOf("error" to "unavailable")) else route(request) }
        } catch (e: BadRequest) {
            Reply(400, mapOf("error" to e.message))
        } catch (e: IllegalArgumentException) { // bad numbers and dates
            Reply(400, mapOf("error" to e.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = reply.raw ?: gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.rawType ?: "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Request): Reply {
        r.at("POST", "login")?.let {
            val u = state.users[r.field("firebase_token")] ?: return Reply(404, mapOf("error" to "not registered"))
            return Reply(200, state.login(u))
        }
        r.at("POST", "register")?.let {
            val token = r.text("firebase_token")
            val apply = readProfile(r)
            return Reply(200, state.login(state.user(token).apply(apply)))
        }
        r.at("POST", "photo")?.let {
            val part = r.parts["photo"]?.takeIf { it.bytes.isNotEmpty() } ?: throw BadRequest("missing photo")
            return Reply(200, mapOf("id" to storePhoto(part)))
        }
        r.at("GET", "photo", "*")?.let { (id) ->
            val photo = state.photos[id] ?: return Reply(404, mapOf("error" to "no photo"))
            return Reply(200, null, photo.bytes, photo.contentType)
        }
        r.at("POST", "logs")?.let {
            state.logs += String(r.body, Charsets.UTF_8)
            return Reply(200, null)
        }
        if (r.path.firstOrNull() != "profile") return Reply(404, mapOf("error" to "not found"))
        val u = r.headers.getFirst("X-Access-Token")?.let { state.accessTokens[it] }
            ?: return Reply(401, mapOf("error" to "unauthorized"))
        return profileRoute(r, u) ?: Reply(404, mapOf("error" to "not found"))
    }

    private fun profileRoute(r: Request, u: User): Reply? {
        r.at("POST", "profile")?.let {
            u.apply(readProfile(r))
            return Reply(200, state.config(u))
        }
        r.at("GET", "profile", "offers")?.let {
            val offers = state.offersFor(u, r.query["after"]?.toLongOrNull() ?: 0L, r.query["offer_count"]?.toLongOrNull())
            return Reply(200, offers.map { state.offerJson(it) })
        }
        r.at("POST", "profile", "offers", "*", "report")?.let { (id) ->
            state.offers.firstOrNull { it.viewer === u && it.seq.toString() == id } ?: return Reply(404, mapOf("error" to "no offer"))
            state.reports += Report(u.id, "offer", id, r.field("report"))
            return Reply(200, null)
        }
        r.at("POST", "profile", "offers", "*", "*")?.let { (id, answer) ->
            val offer = ownOffer(u, id) ?: return Reply(404, mapOf("error" to "no offer"))
            val like = likeOf(answer)
            return Reply(200, state.answer(u, offer.profile, like)?.let { state.matchJson(it, u) })
        }
        r.at("POST", "profile", "superlike", "*")?.let { (id) -> return itemAction(u, id, 1) }
        r.at("POST", "profile", "force", "*")?.let { (id) -> return itemAction(u, id, 3) }
        r.at("POST", "profile", "reward")?.let {
            u.offersLeft += REWARD_OFFERS
            return Reply(200, mapOf("offers_left" to u.offersLeft))
        }
        r.at("GET", "profile", "likers")?.let {
            return Reply(200, state.likersOf(u).map { state.likerJson(u, it) })
        }
        r.at("POST", "profile", "likers", "*", "*")?.let { (id, answer) ->
            val liker = state.userById(id)?.takeIf { state.answers[it to u]?.like == true }
                ?: return Reply(404, mapOf("error" to "no liker"))
            return Reply(200, state.answer(u, liker, likeOf(answer))?.let { state.matchJson(it, u) })
        }
        r.at("GET", "profile", "viewers")?.let {
            return Reply(200, mapOf("viewers" to state.offers.filter { it.profile === u }.map { it.viewer }.distinct().size))
        }
        r.at("GET", "profile", "matches")?.let {
            val after = r.query["after"]?.toLongOrNull() ?: 0L
            return Reply(200, state.matches.filter { !it.deleted && it.has(u) && it.seq > after }.map { state.matchJson(it, u) })
        }
        r.at("POST", "profile", "matches", "*", "messages")?.let { (id) ->
            val match = ownMatch(u, id) ?: return Reply(404, mapOf("error" to "no match"))
            val photo = r.parts["photo"]?.takeIf { it.bytes.isNotEmpty() }?.let { storePhoto(it) }
            val message = Message(state.nextSeq(), match, u, r.parts["message"]?.text(), photo, Date())
            state.messages += message
            return Reply(200, state.messageJson(message, u))
        }
        r.at("POST", "profile", "matches", "*", "report")?.let { (id) ->
            val match = ownMatch(u, id) ?: return Reply(404, mapOf("error" to "no match"))
            state.reports += Report(u.id, "match", id, r.field("report"))
            match.deleted = true
            return Reply(200, null)
        }
        r.at("GET", "profile", "messages")?.let {
            val after = r.query["after"]?.toLongOrNull() ?: 0L
            return Reply(200, state.messages.filter { !it.match.deleted && it.match.has(u) && it.seq > after }
                .map { state.messageJson(it, u) })
        }
        r.at("POST", "profile", "profiles", "*", "report")?.let { (id) ->
            state.reports += Report(u.id, "profile", id, r.field("report"))
            return Reply(200, null)
        }
        r.at("GET", "profile", "boost")?.let {
            return Reply(200, if (u.boosting()) BoostJson(u.boostStart!!, u.boostEnd!!, BOOST_MULTIPLIER) else null)
        }
        r.at("POST", "profile", "boost")?.let {
            if (!state.useItem(u, 2)) return Reply(402, mapOf("items" to state.items(u), "error" to "no boosts left"))
            val now = Date()
            u.boostStart = now
            u.boostEnd = Date(now.time + BOOST_MINUTES * 60_000L)
            return Reply(200, mapOf("items" to state.items(u), "boost" to BoostJson(now, u.boostEnd!!, BOOST_MULTIPLIER)))
        }
        r.at("GET", "profile", "subscription")?.let {
            return Reply(200, mapOf("items" to state.items(u), "subscription" to u.subscriptionEnd?.takeIf { u.subscribed() }
                ?.let { SubscriptionJson(it) }))
        }
        r.at("POST", "profile", "location")?.let {
            u.lat = r.field("lat").toDouble()
            u.lng = r.field("lng").toDouble()
            return Reply(200, null)
        }
        r.at("POST", "profile", "register_messaging_token")?.let {
            u.messagingToken = r.field("messaging_token")
            return Reply(200, null)
        }
        r.at("GET", "profile", "mail", "verification")?.let {
            return if (state.mailVerified(u)) Reply(200, null) else Reply(403, mapOf("error" to "mail not verified"))
        }
        r.at("POST", "profile", "redeem")?.let {
            val sku = r.field("purchase_sku")
            val itemId = when (sku.substringBeforeLast('_')) {
                "super_like" -> 1
                "boost" -> 2
                "message", "one_time_premium" -> 3
                else -> return Reply(400, mapOf("error" to "unknown sku $sku"))
            }
            val uses = sku.substringAfterLast('_').toIntOrNull() ?: 1
            if (!state.usedPurchaseTokens.add(r.field("purchase_token"))) return Reply(410, mapOf("error" to "token used"))
            u.items[itemId] = (u.items[itemId] ?: 0) + uses
            return Reply(200, state.items(u).first { it.itemId == itemId })
        }
        r.at("POST", "profile", "subscribe")?.let {
            val sku = r.field("purchase_sku")
            val days = when (sku.substringBeforeLast('_')) {
                "premium_weekly" -> 7
                "premium", "premium_monthly" -> 30
                "premium_yearly" -> 365
                else -> return Reply(400, mapOf("error" to "unknown sku $sku"))
            }
            if (!state.usedPurchaseTokens.add(r.field("purchase_token"))) return Reply(410, mapOf("error" to "token used"))
            val wasSubscribed = u.subscribed()
            val from = if (wasSubscribed) u.subscriptionEnd!! else Date()
            u.subscriptionEnd = Date(from.time + days * 86_400_000L)
            ITEM_IDS.forEach { u.items[it] = (u.items[it] ?: 0) + SUBSCRIPTION_ITEM_USES }
            return Reply(if (wasSubscribed) 200 else 201, state.items(u))
        }
        return null
    }

    /** Super like (item 1) or force match (item 3) on one of the user's offers; 402 when none is left. */
    private fun itemAction(u: User, offerId: String, itemId: Int): Reply {
        val offer = ownOffer(u, offerId) ?: return Reply(404, mapOf("error" to "no offer"))
        if (!state.useItem(u, itemId)) return Reply(402, mapOf("items" to state.items(u), "error" to "no uses left"))
        val match = state.answer(u, offer.profile, like = true, superLike = itemId == 1, force = itemId == 3)
            ?: state.matchBetween(u, offer.profile)?.takeIf { itemId == 3 }
        return Reply(200, mapOf("items" to state.items(u), "match" to match?.let { state.matchJson(it, u) }))
    }

    private fun ownOffer(u: User, id: String) = state.offers.firstOrNull { it.viewer === u && it.seq.toString() == id }
    private fun ownMatch(u: User, id: String) = state.matches.firstOrNull { !it.deleted && it.has(u) && it.seq.toString() == id }

    private fun likeOf(answer: String) = when (answer) {
        "like" -> true
        "nope" -> false
        else -> throw BadRequest("unknown answer $answer")
    }

    private fun storePhoto(part: Part): String =
        state.randomId(20).also { state.photos[it] = Photo(part.bytes, part.contentType ?: "application/octet-stream") }

    /** The fields register and profile share, all read before any is stored. */
    private fun readProfile(r: Request): User.() -> Unit {
        val minAge = r.text("min_age").toInt()
        val maxAge = r.text("max_age").toInt()
        val distance = r.text("distance").toFloat()
        val matchGender = r.text("match_gender").toInt()
        val name = r.text("name")
        val birthDate = try {
            SimpleDateFormat(DATE_PATTERN, Locale.US).parse(r.text("birth_date"))
        } catch (e: java.text.ParseException) {
            throw BadRequest("bad birth_date")
        }
        val gender = r.text("gender").toInt()
        val email = r.text("email")
        val emailConsent = r.text("email_consent").toBoolean()
        val photos = r.text("photos").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val description = r.text("description")
        return {
            this.minAge = minAge; this.maxAge = maxAge; this.distance = distance; this.matchGender = matchGender
            this.name = name; this.birthDate = birthDate; this.gender = gender; this.email = email
            this.emailConsent = emailConsent; this.photos = photos; this.description = description
        }
    }
}

/** Runs the server on its own: port from the first argument, else a free one; prints its URL. */
fun main(args: Array<String>) {
    val server = DatingServer(args.firstOrNull()?.toInt() ?: 0)
    println(server.start())
    Thread.currentThread().join()
}
