// Stands in for the app's own backend (see DatingServer.kt): the state that server keeps in memory
// and the rules it answers by. Users are keyed by their firebase_token (the sign-in stand-in's ID
// token); profile, offer, match and message ids are the server's own.
package server

import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** OfferCause ordinals as the app reads them. */
internal object Cause {
    const val REGULAR = 0
    const val BOOST = 1
    const val SUPER_LIKED = 2
    const val PREMIUM = 3
    const val SUPER_LIKED_BY = 4

    /** Same precedence as the app's OfferCause.resolve. */
    fun resolve(own: Int, other: Int) = when {
        own == PREMIUM -> PREMIUM
        other == BOOST -> BOOST
        other == SUPER_LIKED -> SUPER_LIKED_BY
        own == SUPER_LIKED -> SUPER_LIKED
        else -> REGULAR
    }
}

/** Item ids the app uses: 1 super like, 2 boost, 3 message (force match). */
internal val ITEM_IDS = listOf(1, 2, 3)
internal const val OFFER_QUOTA = 20
internal const val OFFER_BATCH = 10
internal const val REWARD_OFFERS = 10
internal const val BOOST_MINUTES = 30
internal const val BOOST_MULTIPLIER = 3.0
internal const val SUBSCRIPTION_ITEM_USES = 5

internal class User(val token: String, val id: String) {
    var name = ""
    var birthDate = Date(0)
    var gender = 0
    var matchGender = 0
    var minAge = 18
    var maxAge = 99
    /** In the app's stored units: 1.0 is 100 km. */
    var distance = 1f
    var email = ""
    var emailConsent = false
    var photos = listOf<String>()
    var description = ""
    var lat: Double? = null
    var lng: Double? = null
    var messagingToken: String? = null
    var verifiedEmail: String? = null
    val items = ITEM_IDS.associateWith { 0 }.toMutableMap()
    var subscriptionEnd: Date? = null
    var boostStart: Date? = null
    var boostEnd: Date? = null
    var offersLeft = OFFER_QUOTA

    val age: Int
        get() {
            val born = Calendar.getInstance().apply { time = birthDate }
            val now = Calendar.getInstance()
            var years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) years--
            return years
        }

    fun boosting(now: Date = Date()) = boostStart?.let { !now.before(it) } == true && boostEnd?.after(now) == true
    fun subscribed(now: Date = Date()) = subscriptionEnd?.after(now) == true
}

internal class Offer(val seq: Long, val viewer: User, val profile: User, val type: Int, val time: Date) {
    var answered = false
}

internal class Answer(val like: Boolean, val cause: Int, val time: Date)

internal class Match(val seq: Long, val a: User, val b: User, val time: Date) {
    var deleted = false
    fun other(u: User) = if (u === a) b else a
    fun has(u: User) = u === a || u === b
}

internal class Message(val seq: Long, val match: Match, val from: User, val text: String?, val photo: String?, val time: Date)

internal class Photo(val bytes: ByteArray, val contentType: String)

internal class Report(val by: String, val kind: String, val targetId: String, val text: String)

// JSON shapes, field names as the app's *Response classes read them
internal data class ProfileJson(val id: String, val name: String, val age: Int, val photo: String, val photos: List<String>,
                                val description: String, @SerializedName("gender_id") val genderId: Int)
internal data class OfferJson(val id: String, val profile: ProfileJson, val distance: Float, val type: Int, val time: Date)
internal data class MatchJson(val id: String, val offer: OfferJson, val time: Date)
internal data class MessageJson(val id: String, val match: MatchJson, val ownMessage: Boolean, val message: String?,
                                val photo: String?, val time: Date)
internal data class ItemJson(val itemId: Int, val uses: Int, val nextAvailableAt: Date?)
internal data class ConfigJson(val distance: Float, @SerializedName("gender_id") val genderId: Int,
                               @SerializedName("min_age") val minAge: Int, @SerializedName("max_age") val maxAge: Int,
                               @SerializedName("birth_date") val birthDate: Date, val profile: ProfileJson)
internal data class AuthJson(@SerializedName("access_token") val accessToken: String,
                             @SerializedName("match_configuration") val matchConfiguration: ConfigJson)
internal data class BoostJson(val start: Date, val end: Date, val multiplier: Double)
internal data class SubscriptionJson(@SerializedName("expires_at") val expiresAt: Date?)

internal class DatingState {
    val users = mutableMapOf<String, User>()          // by firebase token
    val accessTokens = mutableMapOf<String, User>()
    val photos = mutableMapOf<String, Photo>()
    val offers = mutableListOf<Offer>()
    val answers = mutableMapOf<Pair<User, User>, Answer>() // (from, to)
    val matches = mutableListOf<Match>()
    val messages = mutableListOf<Message>()
    val reports = mutableListOf<Report>()
    val logs = mutableListOf<String>()
    val usedPurchaseTokens = mutableSetOf<String>()
    private var seq = 0L

    fun nextSeq() = ++seq
    fun randomId(length: Int) = UUID.randomUUID().toString().replace("-", "").take(length)
    fun userById(id: String) = users.values.firstOrNull { it.id == id }

    fun user(token: String) = users.getOrPut(token) { User(token, randomId(16)) }

    fun login(u: User): AuthJson {
        val token = UUID.randomUUID().toString()
        accessTokens[token] = u
        return AuthJson(token, config(u))
    }

    fun profile(u: User) = ProfileJson(u.id, u.name, u.age, u.photos.firstOrNull() ?: "", u.photos.drop(1), u.description, u.gender)
    fun config(u: User) = ConfigJson(u.distance, u.matchGender, u.minAge, u.maxAge, u.birthDate, profile(u))
    fun items(u: User) = ITEM_IDS.map { ItemJson(it, u.items[it] ?: 0, null) }

    /** Great-circle distance in the app's units (100 km), or null when a location is missing. */
    fun distance(a: User, b: User): Float? {
        val (la1, lo1, la2, lo2) = listOf(a.lat ?: return null, a.lng ?: return null, b.lat ?: return null, b.lng ?: return null)
            .map { Math.toRadians(it) }
        val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
        return (2 * 6371.0 * asin(sqrt(h)) / 100.0).toFloat()
    }

    fun fits(viewer: User, other: User): Boolean {
        val d = distance(viewer, other) ?: return false
        return other.gender == viewer.matchGender && other.age in viewer.minAge..viewer.maxAge && d <= viewer.distance
    }

    fun matchBetween(a: User, b: User) = matches.firstOrNull { !it.deleted && it.has(a) && it.has(b) }

    fun offerJson(o: Offer) = OfferJson(o.seq.toString(), profile(o.profile), distance(o.viewer, o.profile) ?: 0f, o.type, o.time)

    fun matchJson(m: Match, reader: User): MatchJson {
        val other = m.other(reader)
        val type = Cause.resolve(answers[reader to other]?.cause ?: Cause.REGULAR, answers[other to reader]?.cause ?: Cause.REGULAR)
        return MatchJson(m.seq.toString(), OfferJson(other.id, profile(other), distance(reader, other) ?: 0f, type, m.time), m.time)
    }

    fun messageJson(msg: Message, reader: User) =
        MessageJson(msg.seq.toString(), matchJson(msg.match, reader), msg.from === reader, msg.text, msg.photo, msg.time)

    /** Makes new offers for fitting profiles not offered yet (within the user's offer count), then lists unanswered ones after the cursor. */
    fun offersFor(u: User, after: Long, count: Long?): List<Offer> {
        val offered = offers.filter { it.viewer === u }.map { it.profile }.toSet()
        val candidates = users.values
            .filter { it !== u && it !in offered && answers[u to it] == null && matchBetween(u, it) == null && fits(u, it) }
            .sortedWith(compareByDescending<User> { it.boosting() }.thenByDescending { answers[it to u]?.like == true }
                .thenBy { distance(u, it) })
        val limit = if (count != null && count > 0) count.toInt() else OFFER_BATCH
        for (c in candidates.take(minOf(limit, u.offersLeft))) {
            val other = if (c.boosting()) Cause.BOOST else answers[c to u]?.takeIf { it.like }?.cause ?: Cause.REGULAR
            offers += Offer(nextSeq(), u, c, Cause.resolve(Cause.REGULAR, other), Date())
            u.offersLeft--
        }
        return offers.filter { it.viewer === u && !it.answered && it.seq > after }
    }

    fun likersOf(u: User) = users.values.filter { o ->
        answers[o to u]?.like == true && answers[u to o] == null && matchBetween(u, o) == null
    }

    fun likerJson(u: User, liker: User): OfferJson {
        val a = answers[liker to u]!!
        return OfferJson(liker.id, profile(liker), distance(u, liker) ?: 0f, Cause.resolve(Cause.REGULAR, a.cause), a.time)
    }

    /** Records an answer; a like meeting a like (or a forced one) makes a match for both, which is returned. */
    fun answer(from: User, to: User, like: Boolean, superLike: Boolean = false, force: Boolean = false): Match? {
        val cause = when {
            force -> Cause.PREMIUM
            superLike -> Cause.SUPER_LIKED
            to.boosting() -> Cause.BOOST
            else -> Cause.REGULAR
        }
        answers[from to to] = Answer(like, cause, Date())
        offers.filter { it.viewer === from && it.profile === to }.forEach { it.answered = true }
        if (!like || matchBetween(from, to) != null) return null
        if (!force && answers[to to from]?.like != true) return null
        return Match(nextSeq(), from, to, Date()).also { matches += it }
    }

    fun useItem(u: User, itemId: Int): Boolean {
        val left = u.items[itemId] ?: 0
        if (left <= 0) return false
        u.items[itemId] = left - 1
        return true
    }

    fun mailVerified(u: User) = u.email.isNotEmpty() && u.verifiedEmail == u.email
}
