/*
 * Maps messages, matches, likers, offers and items to SQLite rows and back, and answers the app's
 * reads as plain lists, single rows or LiveData. Each write goes through a per-table adapter. The
 * adapter binds with one bindX helper per entity, so each helper's column order must match both
 * the INSERT column list and the SET list of the UPDATE. Every read passes through query(), which
 * binds the varargs arguments in order, maps each row with a RowReader, and closes the cursor and
 * releases the statement in a finally block. Stored enum states are compared as ordinals, and each
 * insert, update and delete runs in its own transaction that rolls back when it throws.
 */
package fi.jalriria.localdating;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.dating.ui.Conversation;
import app.dating.ui.Converters;
import app.dating.ui.Item;
import app.dating.ui.Liker;
import app.dating.ui.Match;
import app.dating.ui.Message;
import app.dating.ui.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * LocalDatingDao as Room generates it, written against the tables DatingDatabase_Impl creates.
 * The SQL in LocalDatingDao's annotations is not read: each query here is the one that runs.
 * Inserts abort on an existing primary key, updates and deletes go by primary key, LiveData
 * queries re-run when the database's InvalidationTracker sees a write to a table they read, and
 * the upserts of LocalDatingDao run inside one transaction.
 */
public final class DatingDaoImpl extends LocalDatingDao {
  /**
   * Every adapter and query runs on this database. Its InvalidationTracker re-runs the LiveData
   * queries after a write to a table they name.
   */
  private final RoomDatabase __db;

  /**
   * One instance serves every bind and read: Dates go through dateToLong and longToDate, photo
   * lists through listToJson and jsonToList. Changing either direction changes what is stored and
   * what old rows read back as.
   */
  private final Converters __converters = new Converters();

  /**
   * Insertion adapters hold an INSERT OR ABORT statement and bind the entity with the shared bindX
   * helper. A row whose primary key already exists fails with a constraint exception rather than
   * replacing the stored row.
   */
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  private final EntityInsertionAdapter<Match> __insertionAdapterOfMatch;

  private final EntityInsertionAdapter<Liker> __insertionAdapterOfLiker;

  private final EntityInsertionAdapter<Offer> __insertionAdapterOfOffer;

  private final EntityInsertionAdapter<Item> __insertionAdapterOfItem;

  /**
   * Deletion adapters bind only the primary key, at index 1. A key with no row deletes nothing and
   * handle() reports 0.
   */
  private final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;

  private final EntityDeletionOrUpdateAdapter<Match> __deletionAdapterOfMatch;

  private final EntityDeletionOrUpdateAdapter<Liker> __deletionAdapterOfLiker;

  /**
   * Update adapters rewrite every column of the row whose key matches. They bind the SET part with
   * the same helper as the inserts and add the key once more as the last argument.
   */
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  private final EntityDeletionOrUpdateAdapter<Match> __updateAdapterOfMatch;

  private final EntityDeletionOrUpdateAdapter<Liker> __updateAdapterOfLiker;

  private final EntityDeletionOrUpdateAdapter<Offer> __updateAdapterOfOffer;

  private final EntityDeletionOrUpdateAdapter<Item> __updateAdapterOfItem;

  /**
   * Each adapter is built once here against __db and reused by every call of the matching write
   * method.
   */
  public DatingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `message` (`remote_message_id`,`foreign_match_id`,`message`,`message_created_at`,`own_message`,`message_photo_uri`,`message_state`,`message_fetch_Type`,`LOCAL_MESSAGE_ID`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        bindMessage(stmt, value);
      }
    };
    this.__insertionAdapterOfMatch = new EntityInsertionAdapter<Match>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `match` (`match_id`,`match_name`,`match_age`,`match_photo_uri`,`match_photos_uri`,`match_description`,`match_distance`,`match_cause`,`match_created_at`,`match_state`,`match_fetch_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Match value) {
        bindMatch(stmt, value);
      }
    };
    this.__insertionAdapterOfLiker = new EntityInsertionAdapter<Liker>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `liker` (`liker_id`,`liker_name`,`liker_age`,`liker_photo_uri`,`liker_photos_uri`,`liker_description`,`liker_distance`,`liker_response`,`liker_created_at`,`liker_fetch_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Liker value) {
        bindLiker(stmt, value);
      }
    };
    this.__insertionAdapterOfOffer = new EntityInsertionAdapter<Offer>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `offer` (`offer_id`,`offer_name`,`offer_age`,`offer_photo_uri`,`offer_photos_uri`,`offer_description`,`offer_distance`,`offer_cause`,`offer_response`,`offer_created_at`,`offer_fetch_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Offer value) {
        bindOffer(stmt, value);
      }
    };
    this.__insertionAdapterOfItem = new EntityInsertionAdapter<Item>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `item` (`item_id`,`item_uses`,`ITEM_NEXT_AVAILABLE_AT`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Item value) {
        bindItem(stmt, value);
      }
    };
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `message` WHERE `LOCAL_MESSAGE_ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // A Message whose local id is null binds NULL, and `= NULL` is never true in SQL, so such
        // a message deletes no row.
        bindValue(stmt, 1, value.getLocalId());
      }
    };
    this.__deletionAdapterOfMatch = new EntityDeletionOrUpdateAdapter<Match>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `match` WHERE `match_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Match value) {
        bindValue(stmt, 1, value.getId());
      }
    };
    this.__deletionAdapterOfLiker = new EntityDeletionOrUpdateAdapter<Liker>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `liker` WHERE `liker_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Liker value) {
        bindValue(stmt, 1, value.getId());
      }
    };
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `message` SET `remote_message_id` = ?,`foreign_match_id` = ?,`message` = ?,`message_created_at` = ?,`own_message` = ?,`message_photo_uri` = ?,`message_state` = ?,`message_fetch_Type` = ?,`LOCAL_MESSAGE_ID` = ? WHERE `LOCAL_MESSAGE_ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        bindMessage(stmt, value);
        // bindMessage fills indexes 1 to 9, so the WHERE key goes to 10; adding a column means
        // moving this index along with the query string. A null local id matches no row and the
        // update returns 0.
        bindValue(stmt, 10, value.getLocalId());
      }
    };
    this.__updateAdapterOfMatch = new EntityDeletionOrUpdateAdapter<Match>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `match` SET `match_id` = ?,`match_name` = ?,`match_age` = ?,`match_photo_uri` = ?,`match_photos_uri` = ?,`match_description` = ?,`match_distance` = ?,`match_cause` = ?,`match_created_at` = ?,`match_state` = ?,`match_fetch_type` = ? WHERE `match_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Match value) {
        bindMatch(stmt, value);
        // bindMatch fills 1 to 11, so the WHERE key takes 12. The SET part writes match_id with
        // the same value, so the key itself does not change.
        bindValue(stmt, 12, value.getId());
      }
    };
    this.__updateAdapterOfLiker = new EntityDeletionOrUpdateAdapter<Liker>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `liker` SET `liker_id` = ?,`liker_name` = ?,`liker_age` = ?,`liker_photo_uri` = ?,`liker_photos_uri` = ?,`liker_description` = ?,`liker_distance` = ?,`liker_response` = ?,`liker_created_at` = ?,`liker_fetch_type` = ? WHERE `liker_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Liker value) {
        bindLiker(stmt, value);
        // Ten SET columns come first, so the liker key sits at index 11.
        bindValue(stmt, 11, value.getId());
      }
    };
    this.__updateAdapterOfOffer = new EntityDeletionOrUpdateAdapter<Offer>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `offer` SET `offer_id` = ?,`offer_name` = ?,`offer_age` = ?,`offer_photo_uri` = ?,`offer_photos_uri` = ?,`offer_description` = ?,`offer_distance` = ?,`offer_cause` = ?,`offer_response` = ?,`offer_created_at` = ?,`offer_fetch_type` = ? WHERE `offer_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Offer value) {
        bindOffer(stmt, value);
        // Offers are keyed by offerId, bound after the eleven SET columns.
        bindValue(stmt, 12, value.getOfferId());
      }
    };
    this.__updateAdapterOfItem = new EntityDeletionOrUpdateAdapter<Item>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `item` SET `item_id` = ?,`item_uses` = ?,`ITEM_NEXT_AVAILABLE_AT` = ? WHERE `item_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Item value) {
        bindItem(stmt, value);
        // The item key is an int and fills index 4, after the three SET columns.
        bindValue(stmt, 4, value.getId());
      }
    };
  }

  // Binds the entity's columns from index 1 on, in the table's column order.
  private void bindMessage(SupportSQLiteStatement stmt, Message value) {
    bindValue(stmt, 1, value.getRemoteId());
    bindValue(stmt, 2, value.getForeignMatchId());
    bindValue(stmt, 3, value.getMessage());
    // A Date goes in as the converter's Long; if that result is null, bindValue binds NULL.
    bindValue(stmt, 4, __converters.dateToLong(value.getCreatedAt()));
    // Boolean is not a Number, so bindValue's cast would fail on it; the flag is stored as 1 or 0
    // and readMessage turns it back with != 0.
    stmt.bindLong(5, value.getOwnMessage() ? 1 : 0);
    bindValue(stmt, 6, value.getPhotoUri());
    stmt.bindLong(7, value.getMessageState());
    stmt.bindLong(8, value.getMessageFetchType());
    // A null local id lets SQLite assign the next AUTOINCREMENT value.
    bindValue(stmt, 9, value.getLocalId());
  }

  /**
   * Indexes 1 to 11 follow the column list of the match INSERT and of the UPDATE's SET part in the
   * same order.
   */
  private void bindMatch(SupportSQLiteStatement stmt, Match value) {
    bindValue(stmt, 1, value.getId());
    bindValue(stmt, 2, value.getName());
    stmt.bindLong(3, value.getAge());
    bindValue(stmt, 4, value.getPhotoUri());
    // The photo list is stored as one text column through the converter, and readMatch turns it
    // back with jsonToList.
    bindValue(stmt, 5, __converters.listToJson(value.getPhotoUris()));
    bindValue(stmt, 6, value.getDescription());
    // The Float distance is widened to a double here and narrowed again by getFloat when read.
    stmt.bindDouble(7, value.getDistance());
    stmt.bindLong(8, value.getMatchCause());
    bindValue(stmt, 9, __converters.dateToLong(value.getCreatedAt()));
    stmt.bindLong(10, value.getMatchState());
    stmt.bindLong(11, value.getMatchFetchType());
  }

  /**
   * Ten columns in the liker table's order; a liker has no cause column, unlike a match or an
   * offer.
   */
  private void bindLiker(SupportSQLiteStatement stmt, Liker value) {
    bindValue(stmt, 1, value.getId());
    bindValue(stmt, 2, value.getName());
    stmt.bindLong(3, value.getAge());
    bindValue(stmt, 4, value.getPhotoUri());
    bindValue(stmt, 5, __converters.listToJson(value.getPhotoUris()));
    bindValue(stmt, 6, value.getDescription());
    stmt.bindDouble(7, value.getDistance());
    stmt.bindLong(8, value.getResponse());
    bindValue(stmt, 9, __converters.dateToLong(value.getCreatedAt()));
    stmt.bindLong(10, value.getFetchType());
  }

  /**
   * Only the eleven constructor fields are bound. choiceMadeAt and choiceSeenAt have no column, so
   * a write and read back leaves both null.
   */
  private void bindOffer(SupportSQLiteStatement stmt, Offer value) {
    bindValue(stmt, 1, value.getOfferId());
    bindValue(stmt, 2, value.getName());
    stmt.bindLong(3, value.getAge());
    bindValue(stmt, 4, value.getPhotoUri());
    bindValue(stmt, 5, __converters.listToJson(value.getPhotoUris()));
    bindValue(stmt, 6, value.getDescription());
    stmt.bindDouble(7, value.getDistance());
    stmt.bindLong(8, value.getOfferCause());
    stmt.bindLong(9, value.getResponse());
    bindValue(stmt, 10, __converters.dateToLong(value.getCreatedAt()));
    stmt.bindLong(11, value.getFetchType());
  }

  private void bindItem(SupportSQLiteStatement stmt, Item value) {
    // Id and uses are primitives bound as given, so item_id takes exactly the value in the Item.
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getUses());
    bindValue(stmt, 3, __converters.dateToLong(value.getNextAvailableAt()));
  }

  // Binds one value by its type; null binds SQL NULL.
  private static void bindValue(SupportSQLiteProgram program, int index, Object value) {
    if (value == null) {
      program.bindNull(index);
    } else if (value instanceof String) {
      program.bindString(index, (String) value);
    } else if (value instanceof Float || value instanceof Double) {
      // Float and Double keep their fraction; every other Number, Integer and Long included, goes
      // through longValue.
      program.bindDouble(index, ((Number) value).doubleValue());
    } else {
      // A non-Number argument, such as a Boolean, fails this cast with a ClassCastException.
      program.bindLong(index, ((Number) value).longValue());
    }
  }

  // Reads one row into an entity, by the column names DatingDatabase_Impl creates.
  private Message readMessage(Cursor cursor) {
    // Indexes are looked up by name on each call, so the order of columns in a SELECT does not
    // matter. A column the row lacks throws IllegalArgumentException.
    final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_message_id");
    final int _cursorIndexOfForeignMatchId = CursorUtil.getColumnIndexOrThrow(cursor, "foreign_match_id");
    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(cursor, "message");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "message_created_at");
    final int _cursorIndexOfOwnMessage = CursorUtil.getColumnIndexOrThrow(cursor, "own_message");
    final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(cursor, "message_photo_uri");
    final int _cursorIndexOfMessageState = CursorUtil.getColumnIndexOrThrow(cursor, "message_state");
    final int _cursorIndexOfMessageFetchType = CursorUtil.getColumnIndexOrThrow(cursor, "message_fetch_Type");
    final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(cursor, "LOCAL_MESSAGE_ID");
    // Nullable columns go through getStringOrNull and getLongOrNull, so a NULL comes back as null
    // rather than 0. foreign_match_id and the int columns are read directly.
    return new Message(
        getStringOrNull(cursor, _cursorIndexOfRemoteId),
        cursor.getString(_cursorIndexOfForeignMatchId),
        getStringOrNull(cursor, _cursorIndexOfMessage),
        __converters.longToDate(getLongOrNull(cursor, _cursorIndexOfCreatedAt)),
        cursor.getInt(_cursorIndexOfOwnMessage) != 0,
        getStringOrNull(cursor, _cursorIndexOfPhotoUri),
        cursor.getInt(_cursorIndexOfMessageState),
        cursor.getInt(_cursorIndexOfMessageFetchType),
        getLongOrNull(cursor, _cursorIndexOfLocalId));
  }

  private Match readMatch(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "match_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "match_name");
    final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(cursor, "match_age");
    final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(cursor, "match_photo_uri");
    final int _cursorIndexOfPhotoUris = CursorUtil.getColumnIndexOrThrow(cursor, "match_photos_uri");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "match_description");
    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(cursor, "match_distance");
    final int _cursorIndexOfMatchCause = CursorUtil.getColumnIndexOrThrow(cursor, "match_cause");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "match_created_at");
    final int _cursorIndexOfMatchState = CursorUtil.getColumnIndexOrThrow(cursor, "match_state");
    final int _cursorIndexOfMatchFetchType = CursorUtil.getColumnIndexOrThrow(cursor, "match_fetch_type");
    // readConversation also calls this on rows that carry message columns. The match_ prefix keeps
    // every name here apart from the message table's names.
    return new Match(
        cursor.getString(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfName),
        cursor.getInt(_cursorIndexOfAge),
        cursor.getString(_cursorIndexOfPhotoUri),
        __converters.jsonToList(getStringOrNull(cursor, _cursorIndexOfPhotoUris)),
        getStringOrNull(cursor, _cursorIndexOfDescription),
        cursor.getFloat(_cursorIndexOfDistance),
        cursor.getInt(_cursorIndexOfMatchCause),
        __converters.longToDate(getLongOrNull(cursor, _cursorIndexOfCreatedAt)),
        cursor.getInt(_cursorIndexOfMatchState),
        cursor.getInt(_cursorIndexOfMatchFetchType));
  }

  private Liker readLiker(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "liker_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "liker_name");
    final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(cursor, "liker_age");
    final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(cursor, "liker_photo_uri");
    final int _cursorIndexOfPhotoUris = CursorUtil.getColumnIndexOrThrow(cursor, "liker_photos_uri");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "liker_description");
    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(cursor, "liker_distance");
    final int _cursorIndexOfResponse = CursorUtil.getColumnIndexOrThrow(cursor, "liker_response");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "liker_created_at");
    final int _cursorIndexOfFetchType = CursorUtil.getColumnIndexOrThrow(cursor, "liker_fetch_type");
    return new Liker(
        cursor.getString(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfName),
        cursor.getInt(_cursorIndexOfAge),
        cursor.getString(_cursorIndexOfPhotoUri),
        __converters.jsonToList(getStringOrNull(cursor, _cursorIndexOfPhotoUris)),
        getStringOrNull(cursor, _cursorIndexOfDescription),
        cursor.getFloat(_cursorIndexOfDistance),
        cursor.getInt(_cursorIndexOfResponse),
        __converters.longToDate(getLongOrNull(cursor, _cursorIndexOfCreatedAt)),
        cursor.getInt(_cursorIndexOfFetchType));
  }

  private Offer readOffer(Cursor cursor) {
    final int _cursorIndexOfOfferId = CursorUtil.getColumnIndexOrThrow(cursor, "offer_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "offer_name");
    final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(cursor, "offer_age");
    final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(cursor, "offer_photo_uri");
    final int _cursorIndexOfPhotoUris = CursorUtil.getColumnIndexOrThrow(cursor, "offer_photos_uri");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "offer_description");
    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(cursor, "offer_distance");
    final int _cursorIndexOfOfferCause = CursorUtil.getColumnIndexOrThrow(cursor, "offer_cause");
    final int _cursorIndexOfResponse = CursorUtil.getColumnIndexOrThrow(cursor, "offer_response");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "offer_created_at");
    final int _cursorIndexOfFetchType = CursorUtil.getColumnIndexOrThrow(cursor, "offer_fetch_type");
    // A new Offer is built from the row, so its choiceMadeAt and choiceSeenAt start as null.
    return new Offer(
        cursor.getString(_cursorIndexOfOfferId),
        cursor.getString(_cursorIndexOfName),
        cursor.getInt(_cursorIndexOfAge),
        cursor.getString(_cursorIndexOfPhotoUri),
        __converters.jsonToList(getStringOrNull(cursor, _cursorIndexOfPhotoUris)),
        getStringOrNull(cursor, _cursorIndexOfDescription),
        cursor.getFloat(_cursorIndexOfDistance),
        cursor.getInt(_cursorIndexOfOfferCause),
        cursor.getInt(_cursorIndexOfResponse),
        __converters.longToDate(getLongOrNull(cursor, _cursorIndexOfCreatedAt)),
        cursor.getInt(_cursorIndexOfFetchType));
  }

  private Item readItem(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
    final int _cursorIndexOfUses = CursorUtil.getColumnIndexOrThrow(cursor, "item_uses");
    final int _cursorIndexOfNextAvailableAt = CursorUtil.getColumnIndexOrThrow(cursor, "ITEM_NEXT_AVAILABLE_AT");
    return new Item(
        cursor.getInt(_cursorIndexOfId),
        cursor.getInt(_cursorIndexOfUses),
        __converters.longToDate(getLongOrNull(cursor, _cursorIndexOfNextAvailableAt)));
  }

  private LocalDatingDao.MatchDetails readMatchDetails(Cursor cursor) {
    // unreadCount is the alias observeMatchDetails gives its COUNT(*). The match itself comes from
    // the same row through readMatch.
    return new LocalDatingDao.MatchDetails(readMatch(cursor),
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "unreadCount")));
  }

  private Conversation readConversation(Cursor cursor) {
    // One joined row holds the match and its newest message, which readMatch and readMessage pick
    // out by their own column names. unreadMessages is the alias of the correlated count in
    // observeConversations.
    return new Conversation(readMatch(cursor), readMessage(cursor),
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "unreadMessages")));
  }

  private LocalDatingDao.NotificationCounts readNotificationCounts(Cursor cursor) {
    // Both names are the aliases of the two subqueries in observeNotificationCounts.
    return new LocalDatingDao.NotificationCounts(
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "unreadCount")),
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "unopenedMatches")));
  }

  private LocalDatingDao.LikersInfo readLikersInfo(Cursor cursor) {
    // randomProfilePhoto is NULL when the liker table is empty, so it needs the null-aware read.
    return new LocalDatingDao.LikersInfo(
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "likersCount")),
        getStringOrNull(cursor, CursorUtil.getColumnIndexOrThrow(cursor, "randomProfilePhoto")));
  }

  private static String getStringOrNull(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  private static Long getLongOrNull(Cursor cursor, int index) {
    // A boxed Long keeps NULL apart from 0, which getLong alone would return for a NULL column.
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  /**
   * Maps one cursor row to a result.
   */
  private interface RowReader<T> {
    T read(Cursor cursor);
  }

  // Runs a query with its arguments bound in order and maps every row.
  private <T> List<T> query(String sql, RowReader<T> reader, Object... args) {
    // The statement comes from RoomSQLiteQuery's shared pool, sized for the argument count. It
    // must be released once, which the finally block does even when a reader throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    for (int _i = 0; _i < args.length; _i++) {
      // SQL arguments are 1-based, so args[0] fills the first ?, and args must follow the order of
      // the placeholders. For example, observeNotificationCounts passes MESSAGE_SEEN and then
      // MATCH_OPENED.
      bindValue(_statement, _i + 1, args[_i]);
    }
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty result gives an empty list, never null.
      final List<T> _result = new ArrayList<T>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(reader.read(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The first row, or null when the query finds none.
  private <T> T queryFirst(String sql, RowReader<T> reader, Object... args) {
    final List<T> _result = query(sql, reader, args);
    // A query without LIMIT 1, such as getItemById, reads every matching row and keeps only the
    // first.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private <T> List<T> queryList(String sql, RowReader<T> reader, Object... args) {
    // The synchronous reads refuse to run inside a suspending transaction. The observe variants
    // skip this check because the InvalidationTracker runs their callable on its own query
    // executor, not on the caller's thread.
    __db.assertNotSuspendingTransaction();
    return query(sql, reader, args);
  }

  private <T> T querySingle(String sql, RowReader<T> reader, Object... args) {
    __db.assertNotSuspendingTransaction();
    return queryFirst(sql, reader, args);
  }

  // LiveData that runs the query again whenever one of the tables it reads is written.
  private <T> LiveData<List<T>> observeList(String[] tables, final String sql,
      final RowReader<T> reader, final Object... args) {
    // inTransaction is false, so each re-run is a plain read. The same sql and args are reused on
    // every re-run, so the arguments are fixed when the LiveData is created. The tables array
    // decides which writes trigger a refresh.
    return __db.getInvalidationTracker().createLiveData(tables, false, new Callable<List<T>>() {
      @Override
      public List<T> call() {
        return query(sql, reader, args);
      }
    });
  }

  private <T> LiveData<T> observeSingle(String[] tables, final String sql,
      final RowReader<T> reader, final Object... args) {
    return __db.getInvalidationTracker().createLiveData(tables, false, new Callable<T>() {
      @Override
      public T call() {
        // When the query finds no row, the LiveData's value becomes null.
        return queryFirst(sql, reader, args);
      }
    });
  }

  /**
   * One reader per entity, shared by every query that returns that entity.
   */
  private final RowReader<Message> messageReader = new RowReader<Message>() {
    @Override
    public Message read(Cursor cursor) {
      return readMessage(cursor);
    }
  };

  private final RowReader<Match> matchReader = new RowReader<Match>() {
    @Override
    public Match read(Cursor cursor) {
      return readMatch(cursor);
    }
  };

  private final RowReader<Liker> likerReader = new RowReader<Liker>() {
    @Override
    public Liker read(Cursor cursor) {
      return readLiker(cursor);
    }
  };

  private final RowReader<Offer> offerReader = new RowReader<Offer>() {
    @Override
    public Offer read(Cursor cursor) {
      return readOffer(cursor);
    }
  };

  private final RowReader<Item> itemReader = new RowReader<Item>() {
    @Override
    public Item read(Cursor cursor) {
      return readItem(cursor);
    }
  };

  // Ordinals the queries compare stored states with.
  private static final int MESSAGE_SEEN = MessageStatus.SEEN.ordinal();

  /**
   * Rows store the ordinal, so reordering or inserting constants in MessageStatus, ViewState or
   * SwipeChoice changes what every stored value means.
   */
  private static final int MATCH_OPENED = ViewState.OPENED.ordinal();

  private static final int CHOICE_NONE = SwipeChoice.NONE.ordinal();

  // The time of a match's newest message, NULL for a match without messages.
  private static final String LAST_MESSAGE_TIME = "(SELECT MAX(`last`.`message_created_at`) FROM `message` AS `last` WHERE `last`.`foreign_match_id` = `match`.`match_id`)";

  @Override
  public long insertMessage(final Message msg) {
    // An exception skips setTransactionSuccessful, so endTransaction rolls the write back. Called
    // inside an outer transaction, this one nests and commits only when the outer one does.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the new row's rowid. A duplicate primary key throws instead of
      // returning.
      long _result = __insertionAdapterOfMessage.insertAndReturnId(msg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertMatch(final Match match) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMatch.insertAndReturnId(match);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertLiker(final Liker liker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfLiker.insertAndReturnId(liker);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertOffer(final Offer offer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfOffer.insertAndReturnId(offer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertItem(final Item item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfItem.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteMessage(final Message message) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the DELETE changed: 1 for a stored row, 0 when the key
      // is not found.
      _total += __deletionAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteMatch(final Match match) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __deletionAdapterOfMatch.handle(match);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteLiker(final Liker liker) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __deletionAdapterOfLiker.handle(liker);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMessage(final Message message) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // A result of 0 means no row had that key; the update does not insert one.
      _total += __updateAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMatch(final Match match) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfMatch.handle(match);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateLiker(final Liker liker) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfLiker.handle(liker);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateOffer(final Offer offer) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfOffer.handle(offer);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateItem(final Item item) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total += __updateAdapterOfItem.handle(item);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertItems(final List<Item> items) {
    // Runs the superclass's batch logic in one transaction, so a failure part-way keeps none of
    // the list's rows. Any write it makes through this DAO nests inside this transaction.
    __db.beginTransaction();
    try {
      super.insertItems(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOffers(final List<Offer> offers, final Function1<? super Offer, Unit> onNewOffer) {
    // onNewOffer is handed to the superclass while the transaction is open. Any call it receives
    // happens before the commit, and a later failure still undoes the rows.
    __db.beginTransaction();
    try {
      super.insertOffers(offers, onNewOffer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMessages(final List<Message> messages, final Function1<? super Message, Unit> onNewMessage) {
    __db.beginTransaction();
    try {
      super.insertMessages(messages, onNewMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertMatches(final List<Match> matches, final Function1<? super Match, Unit> onNewMatch) {
    __db.beginTransaction();
    try {
      super.insertMatches(matches, onNewMatch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLikers(final List<Liker> likers, final Function1<? super Liker, Unit> onNewLiker) {
    __db.beginTransaction();
    try {
      super.insertLikers(likers, onNewLiker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Message getMessageById(final long id) {
    // The id is boxed to a Long and bound with bindLong.
    return querySingle("SELECT * FROM `message` WHERE `LOCAL_MESSAGE_ID` = ? LIMIT 1", messageReader, id);
  }

  @Override
  public Message getMessageByRemoteId(final String remoteId) {
    return querySingle("SELECT * FROM `message` WHERE `remote_message_id` = ? LIMIT 1", messageReader, remoteId);
  }

  @Override
  public Message getLatestMessage() {
    // Rows with the same created_at come back in whatever order SQLite finds them.
    return querySingle("SELECT * FROM `message` ORDER BY `message_created_at` DESC LIMIT 1", messageReader);
  }

  @Override
  public Liker getLikerByUserId(final String userId) {
    return querySingle("SELECT * FROM `liker` WHERE `liker_id` = ? LIMIT 1", likerReader, userId);
  }

  @Override
  public List<Item> getAllItems() {
    return queryList("SELECT * FROM `item`", itemReader);
  }

  @Override
  public Item getItemById(final int id) {
    // The int id is boxed to an Integer and bound as a long.
    return querySingle("SELECT * FROM `item` WHERE `item_id` = ?", itemReader, id);
  }

  @Override
  public List<Offer> getAllOffers() {
    return queryList("SELECT * FROM `offer`", offerReader);
  }

  @Override
  public Offer getOfferById(final String offerId) {
    return querySingle("SELECT * FROM `offer` WHERE `offer_id` = ? LIMIT 1", offerReader, offerId);
  }

  // The offers not answered yet.
  @Override
  public List<Offer> getPendingOffers() {
    // CHOICE_NONE is passed as an Integer and binds as a long, the same as the int bindOffer
    // stores.
    return queryList("SELECT * FROM `offer` WHERE `offer_response` = ?", offerReader, CHOICE_NONE);
  }

  @Override
  public Match getMatchById(final String matchId) {
    return querySingle("SELECT * FROM `match` WHERE `match_id` = ? LIMIT 1", matchReader, matchId);
  }

  // The newest offer not answered yet.
  @Override
  public Offer getLatestOffer() {
    return querySingle("SELECT * FROM `offer` WHERE `offer_response` = ? ORDER BY `offer_created_at` DESC LIMIT 1", offerReader, CHOICE_NONE);
  }

  // The newest match not opened yet.
  @Override
  public Match getLatestMatch() {
    // Every state other than OPENED counts as not opened.
    return querySingle("SELECT * FROM `match` WHERE `match_state` <> ? ORDER BY `match_created_at` DESC LIMIT 1", matchReader, MATCH_OPENED);
  }

  @Override
  public LiveData<List<Item>> observeItems() {
    return observeList(new String[]{"item"}, "SELECT * FROM `item`", itemReader);
  }

  // Oldest first, so offers that arrive later join the end of the stack and the guide cards
  // (created at 0 to 5 ms) come first, in their order.
  @Override
  public LiveData<List<Offer>> observeOffers() {
    // A NULL offer_created_at sorts before every time in ascending order.
    return observeList(new String[]{"offer"}, "SELECT * FROM `offer` ORDER BY `offer_created_at`", offerReader);
  }

  @Override
  public LiveData<Liker> observeLiker(final String userId) {
    return observeSingle(new String[]{"liker"}, "SELECT * FROM `liker` WHERE `liker_id` = ? LIMIT 1", likerReader, userId);
  }

  @Override
  public LiveData<List<Liker>> observeLikers() {
    return observeList(new String[]{"liker"}, "SELECT * FROM `liker` ORDER BY `liker_created_at` DESC", likerReader);
  }

  // The match with the newest message first; matches without messages follow, newest first.
  @Override
  public LiveData<List<Match>> observeMatches() {
    // LAST_MESSAGE_TIME is NULL for a match with no messages, and SQLite sorts NULL below every
    // value, so DESC puts those matches last, ordered by match_created_at. The message table is
    // watched too, because a new message can move a match to the top.
    return observeList(new String[]{"match", "message"},
        "SELECT * FROM `match` ORDER BY " + LAST_MESSAGE_TIME + " DESC, `match_created_at` DESC",
        matchReader);
  }

  // Matches with at least one unread incoming message, each with that count.
  @Override
  public LiveData<List<LocalDatingDao.MatchDetails>> observeMatchDetails() {
    // For example, a match with three incoming messages, one of them SEEN, plus two of the user's
    // own, gets unreadCount 2. A match whose incoming messages are all SEEN keeps no joined row
    // and is not listed. The order counts the newest message of any kind, own and seen included.
    return observeList(new String[]{"match", "message"},
        "SELECT `match`.*, COUNT(*) AS `unreadCount` FROM `match` "
            + "INNER JOIN `message` ON `message`.`foreign_match_id` = `match`.`match_id` "
            + "WHERE `message`.`message_state` <> ? AND `message`.`own_message` = 0 "
            + "GROUP BY `match`.`match_id` "
            + "ORDER BY " + LAST_MESSAGE_TIME + " DESC",
        new RowReader<LocalDatingDao.MatchDetails>() {
          @Override
          public LocalDatingDao.MatchDetails read(Cursor cursor) {
            return readMatchDetails(cursor);
          }
        }, MESSAGE_SEEN);
  }

  // One conversation per match that has messages: the match, its newest message and how many of
  // its incoming messages are unread, newest conversation first.
  @Override
  public LiveData<List<Conversation>> observeConversations() {
    // The join picks one message per match: the newest by created_at, with ties broken by the
    // larger local id, so equal times never give two rows. A match without messages gets NULL from
    // the subquery and drops out of the inner join. The unread count is a separate subquery, so it
    // is not limited to the joined message; its single ? takes MESSAGE_SEEN.
    return observeList(new String[]{"match", "message"},
        "SELECT `match`.*, `message`.*, "
            + "(SELECT COUNT(*) FROM `message` AS `unread` WHERE `unread`.`foreign_match_id` = `match`.`match_id` "
            + "AND `unread`.`own_message` = 0 AND `unread`.`message_state` <> ?) AS `unreadMessages` "
            + "FROM `match` INNER JOIN `message` ON `message`.`LOCAL_MESSAGE_ID` = "
            + "(SELECT `latest`.`LOCAL_MESSAGE_ID` FROM `message` AS `latest` WHERE `latest`.`foreign_match_id` = `match`.`match_id` "
            + "ORDER BY `latest`.`message_created_at` DESC, `latest`.`LOCAL_MESSAGE_ID` DESC LIMIT 1) "
            + "ORDER BY `message`.`message_created_at` DESC",
        new RowReader<Conversation>() {
          @Override
          public Conversation read(Cursor cursor) {
            return readConversation(cursor);
          }
        }, MESSAGE_SEEN);
  }

  @Override
  public LiveData<Match> observeMatch(final String matchId) {
    return observeSingle(new String[]{"match"}, "SELECT * FROM `match` WHERE `match_id` = ? LIMIT 1", matchReader, matchId);
  }

  // Newest first.
  @Override
  public LiveData<List<Message>> observeMessages(final String matchId) {
    return observeList(new String[]{"message"},
        "SELECT * FROM `message` WHERE `foreign_match_id` = ? ORDER BY `message_created_at` DESC",
        messageReader, matchId);
  }

  @Override
  public LiveData<Offer> observeOffer(final String offerId) {
    return observeSingle(new String[]{"offer"}, "SELECT * FROM `offer` WHERE `offer_id` = ? LIMIT 1", offerReader, offerId);
  }

  // Unread incoming messages, and matches whose conversation has not been opened.
  @Override
  public LiveData<LocalDatingDao.NotificationCounts> observeNotificationCounts() {
    // With no FROM clause the query yields exactly one row even when both tables are empty, so the
    // value is never null. For example, two unseen incoming messages and one match in any state
    // but OPENED give unreadCount 2 and unopenedMatches 1.
    return observeSingle(new String[]{"message", "match"},
        "SELECT (SELECT COUNT(*) FROM `message` WHERE `own_message` = 0 AND `message_state` <> ?) AS `unreadCount`, "
            + "(SELECT COUNT(*) FROM `match` WHERE `match_state` <> ?) AS `unopenedMatches`",
        new RowReader<LocalDatingDao.NotificationCounts>() {
          @Override
          public LocalDatingDao.NotificationCounts read(Cursor cursor) {
            return readNotificationCounts(cursor);
          }
        }, MESSAGE_SEEN, MATCH_OPENED);
  }

  // The liker count and the photo of one of at most five likers, drawn at random.
  @Override
  public LiveData<LocalDatingDao.LikersInfo> observeLikersInfo() {
    // COUNT(*) without GROUP BY yields one row even for an empty table: likersCount 0 and a NULL
    // photo. The inner LIMIT 5 has no ORDER BY, so which five rows SQLite takes is not fixed.
    // RANDOM() is drawn again each time a liker write re-runs the query.
    return observeSingle(new String[]{"liker"},
        "SELECT COUNT(*) AS `likersCount`, "
            + "(SELECT `liker_photo_uri` FROM (SELECT `liker_photo_uri` FROM `liker` LIMIT 5) ORDER BY RANDOM() LIMIT 1) AS `randomProfilePhoto` "
            + "FROM `liker`",
        new RowReader<LocalDatingDao.LikersInfo>() {
          @Override
          public LocalDatingDao.LikersInfo read(Cursor cursor) {
            return readLikersInfo(cursor);
          }
        });
  }

  /**
   * Converters is built here, not provided to the database builder, so no converter is required.
   */
  public static List<Class<?>> requiredConverters() {
    return Collections.emptyList();
  }
}
