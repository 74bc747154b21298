/*
 * Room DAO for the local store of messages, matches, likers, offers and items. The batch methods
 * (insertItems, insertOffers, insertMessages, insertMatches, insertLikers) each run in one
 * transaction: they look every entry up by its key, then insert or update it. The callbacks fire
 * only for rows that were newly inserted. The observe queries return LiveData, which Room re-runs
 * when the tables they read change. The nested data classes take in the aliased aggregate columns
 * of the summary queries.
 */
package fi.jalriria.localdating

import androidx.lifecycle.LiveData
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.dating.ui.Conversation
import app.dating.ui.Item
import app.dating.ui.Liker
import app.dating.ui.Match
import app.dating.ui.Message
import app.dating.ui.Offer

@Dao
abstract class LocalDatingDao {

    /**
     * Row of observeMatchDetails: all Match columns embedded, plus the per-match count aliased as
     * unreadCount.
     */
    data class MatchDetails(
            @Embedded val match: Match,
            @ColumnInfo(name = "unreadCount") val unreadCount: Int)

    /**
     * Filled by the two aliased counts of observeNotificationCounts; the column names must match
     * those aliases.
     */
    data class NotificationCounts(
            @ColumnInfo(name = "unreadCount") val unreadCount: Int,
            @ColumnInfo(name = "unopenedMatches") val unopenedMatches: Int
    )

    /**
     * randomProfilePhoto is nullable because its subquery yields NULL when the liker table is
     * empty, while likersCount is then 0.
     */
    data class LikersInfo(
            @ColumnInfo(name = "likersCount") val likersCount: Int,
            @ColumnInfo(name = "randomProfilePhoto") val randomProfilePhoto: String?
    )

    @Insert
    abstract fun insertMessage(msg: Message): Long
    @Update
    abstract fun updateMessage(message: Message): Int
    @Delete
    abstract fun deleteMessage(message: Message): Int
    /**
     * Looks up by the local row id, unlike getMessageByRemoteId, which uses the server-side id.
     */
    @Query("SELECT * FROM Message WHERE localId = :id LIMIT 1")
    abstract fun getMessageById(id: Long): Message?
    @Query("SELECT * FROM Message WHERE remoteId = :remoteId LIMIT 1")
    abstract fun getMessageByRemoteId(remoteId: String): Message?
    @Query("SELECT * FROM Message ORDER BY timeSent DESC LIMIT 1")
    abstract fun getLatestMessage(): Message?

    @Insert
    abstract fun insertMatch(match: Match): Long
    @Update
    abstract fun updateMatch(match: Match): Int
    @Delete
    abstract fun deleteMatch(match: Match): Int

    @Insert
    abstract fun insertLiker(liker: Liker): Long
    @Update
    abstract fun updateLiker(liker: Liker): Int
    @Delete
    abstract fun deleteLiker(liker: Liker): Int
    @Query("SELECT * FROM Liker WHERE userId = :userId LIMIT 1")
    abstract fun getLikerByUserId(userId: String): Liker?

    @Insert
    abstract fun insertOffer(offer: Offer): Long
    @Update
    abstract fun updateOffer(offer: Offer): Int

    @Insert
    abstract fun insertItem(item: Item): Long
    @Update
    abstract fun updateItem(item: Item): Int

    @Transaction
    open fun insertItems(items: List<Item>) {
        AppLog.logDebug("LocalDating", "inserting items $items")
        items.forEach {
            val existingItem = getItemById(it.id)
            if (existingItem == null) {
                AppLog.logDebug("LocalDating", "doesn't have item with id ${it.id}, creating it")
                insertItem(it)
            } else {
                AppLog.logDebug("LocalDating", "has item with id ${it.id} updating it!")
                updateItem(it)
            }
        }
    }

    @Transaction
    open fun insertOffers(offers: List<Offer>, onNewOffer: (offer: Offer) -> Unit = {}) {
        offers.forEach {
            val existingOffer = getOfferById(it.offerId)
            if (existingOffer == null) {
                insertOffer(it)
                onNewOffer(it)
            } else {
                updateOffer(it)
            }
        }
    }

    @Transaction
    open fun insertMessages(messages: List<Message>, onNewMessage: (message: Message) -> Unit) {
        messages.forEach {
            // Each message must carry a remoteId; a null one throws here and rolls back the entire
            // batch.
            val existingMessage = getMessageByRemoteId(it.remoteId!!)
            if (existingMessage == null) {
                val id = insertMessage(it)
                // The generated row id is written back before onNewMessage runs, so the callback
                // receives the message with its local key set.
                it.localId = id
                onNewMessage(it)
            } else {
                updateMessage(it)
            }
        }
    }

    @Transaction
    open fun insertMatches(matches: List<Match>, onNewMatch: (match: Match) -> Unit) {
        matches.forEach {
            // Existing matches are replaced by the incoming data, except for matchState, which is
            // copied from the stored row before the update.
            val existingMatch = getMatchById(it.id)
            if (existingMatch == null) {
                insertMatch(it)
                onNewMatch(it)
            } else {
                // Retain state
                it.matchState = existingMatch.matchState
                updateMatch(it)
            }
        }
    }

    @Transaction
    open fun insertLikers(likers: List<Liker>, onNewLiker: (liker: Liker) -> Unit = {}) {
        likers.forEach {
            // The liker's id is compared against the userId column, so a liker counts as existing
            // when a row with that userId exists.
            val existingLiker = getLikerByUserId(it.id)
            if (existingLiker == null) {
                insertLiker(it)
                onNewLiker(it)
            } else {
                updateLiker(it)
            }
        }
    }

    @Query("SELECT * FROM Item")
    abstract fun getAllItems(): List<Item>
    @Query("SELECT * FROM Item WHERE id = :id")
    abstract fun getItemById(id: Int): Item?

    @Query("SELECT * FROM OFFER")
    abstract fun getAllOffers(): List<Offer>
    @Query("SELECT * FROM OFFER WHERE offerId = :offerId LIMIT 1")
    abstract fun getOfferById(offerId: String): Offer?
    @Query("SELECT * FROM OFFER WHERE response = 0")
    abstract fun getPendingOffers(): List<Offer>
    @Query("SELECT * FROM MATCH WHERE matchId = :matchId  LIMIT 1")
    abstract fun getMatchById(matchId: String): Match?

    @Query("SELECT * FROM Offer WHERE is_read = 0 ORDER BY timeOffered DESC LIMIT 1")
    abstract fun getLatestOffer(): Offer?

    @Query("SELECT * FROM Match WHERE is_read = 0 ORDER BY timeMatched DESC LIMIT 1")
    abstract fun getLatestMatch(): Match?

    @Query("SELECT * FROM Item")
    abstract fun observeItems(): LiveData<List<Item>>
    @Query("SELECT * FROM Offer ORDER BY timeOfferedAsLong DESC")
    abstract fun observeOffers(): LiveData<List<Offer>>
    @Query("SELECT * FROM Liker WHERE userId = :userId LIMIT 1")
    abstract fun observeLiker(userId: String): LiveData<Liker>
    @Query("SELECT * FROM Liker ORDER BY timeLikedAsLong DESC")
    abstract fun observeLikers(): LiveData<List<Liker>>
    /**
     * Matches with isEndOfChat set sort first, then by last_msg, newest first.
     */
    @Query("SELECT * FROM Match " +
            "ORDER BY isEndOfChat DESC, last_msg DESC")
    abstract fun observeMatches(): LiveData<List<Match>>
    /**
     * The inner join drops matches without unread incoming messages, and only messages not sent by
     * the user are counted. A match with 3 unread received and 1 unread own message yields
     * unreadCount 3; a fully read match is absent.
     */
    @Query(
        "select Match.*, count(*) as unreadCount from Match " +
                "inner join Message on Message.matchId = Match.matchId " +
                "where Message.isRead = 0 and Message.isMyself = 0 " +
                "group by Match.matchId " +
                "ORDER BY isEndOfChat DESC, last_msg DESC"
    )
    abstract fun observeMatchDetails(): LiveData<List<MatchDetails>>

    /**
     * Picks at most one profile photo, at random, among matches whose matchId also appears as a
     * liker userId.
     */
    @Query("SELECT Match.profilePhoto " +
            "FROM Match " +
            "INNER JOIN Liker ON Liker.userId = Match.matchId " +
            "ORDER BY RANDOM() LIMIT 1")
    abstract fun observeConversations(): LiveData<List<Conversation>>

    @Query("SELECT * FROM match m WHERE m.matchId = :matchId LIMIT 1")
    abstract fun observeMatch(matchId: String): LiveData<Match>

    /**
     * The bound parameter on the left side is equivalent to matchId = :matchId; rows are newest
     * first.
     */
    @Query("SELECT * FROM Message WHERE :matchId = matchId ORDER BY timeSent DESC")
    abstract fun observeMessages(matchId: String): LiveData<List<Message>>

    @Query("SELECT * FROM Offer WHERE offerId = :offerId LIMIT 1")
    abstract fun observeOffer(offerId: String): LiveData<Offer>

    /**
     * No isMyself filter is applied here. With 2 unread messages in match A and 1 in match B,
     * unreadCount is 3 and unopenedMatches is 2.
     */
    @Query("SELECT " +
            "count(*) as unreadCount, count(distinct matchId) as unopenedMatches " +
            "FROM Message " +
            "WHERE isRead = 0")
    abstract fun observeNotificationCounts(): LiveData<NotificationCounts>

    /**
     * likersCount covers every liker, but the random photo is drawn only from the first five rows
     * the inner subquery returns.
     */
    @Query("select count(*) likersCount, (select profilePhoto from (select profilePhoto from liker LIMIT 5) order by random() LIMIT 1) randomProfilePhoto from liker")
    abstract fun observeLikersInfo(): LiveData<LikersInfo>
}
