package fi.jalriria.localdating;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database whose open helper, invalidation tracker and table clearing must all list the same
 * five tables; a table added to one list but not the others is created but never validated,
 * observed or cleared.
 */
public final class DatingDatabase_Impl extends DatingDatabase {
  /**
   * Volatile so the unlocked read in getDatingDao sees a DAO fully built by another thread.
   */
  private volatile LocalDatingDao datingDao;

  // Builds the open helper that creates, drops and validates the schema.
  @Override
  protected b1.c_2 g(DatabaseConfiguration configuration) {
    // The 3 is the schema version; raising it without a migration path lets the open helper drop
    // and recreate the tables, which discards all stored rows.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      // Creates every table and stores the schema identity hash.
      @Override
      public void a(b1.b_2 db) {
        db.q("CREATE TABLE IF NOT EXISTS `offer` (`offer_id` TEXT NOT NULL, `offer_name` TEXT NOT NULL, `offer_age` INTEGER NOT NULL, `offer_photo_uri` TEXT NOT NULL, `offer_photos_uri` TEXT, `offer_description` TEXT, `offer_distance` REAL NOT NULL, `offer_cause` INTEGER NOT NULL, `offer_response` INTEGER NOT NULL, `offer_created_at` INTEGER NOT NULL, `offer_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`offer_id`))");
        db.q("CREATE TABLE IF NOT EXISTS `match` (`match_id` TEXT NOT NULL, `match_name` TEXT NOT NULL, `match_age` INTEGER NOT NULL, `match_photo_uri` TEXT NOT NULL, `match_photos_uri` TEXT, `match_description` TEXT, `match_distance` REAL NOT NULL, `match_cause` INTEGER NOT NULL, `match_created_at` INTEGER NOT NULL, `match_state` INTEGER NOT NULL, `match_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`match_id`))");
        // Deleting a match row cascades to its messages, but only while foreign keys are on, which
        // the open callback turns on for every connection.
        db.q("CREATE TABLE IF NOT EXISTS `message` (`remote_message_id` TEXT, `foreign_match_id` TEXT NOT NULL, `message` TEXT, `message_created_at` INTEGER NOT NULL, `own_message` INTEGER NOT NULL, `message_photo_uri` TEXT, `message_state` INTEGER NOT NULL, `message_fetch_Type` INTEGER NOT NULL, `LOCAL_MESSAGE_ID` INTEGER PRIMARY KEY AUTOINCREMENT, FOREIGN KEY(`foreign_match_id`) REFERENCES `match`(`match_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.q("CREATE TABLE IF NOT EXISTS `liker` (`liker_id` TEXT NOT NULL, `liker_name` TEXT NOT NULL, `liker_age` INTEGER NOT NULL, `liker_photo_uri` TEXT NOT NULL, `liker_photos_uri` TEXT, `liker_description` TEXT, `liker_distance` REAL NOT NULL, `liker_response` INTEGER NOT NULL, `liker_created_at` INTEGER NOT NULL, `liker_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`liker_id`))");
        db.q("CREATE TABLE IF NOT EXISTS `item` (`item_id` INTEGER NOT NULL, `item_uses` INTEGER NOT NULL, `ITEM_NEXT_AVAILABLE_AT` INTEGER, PRIMARY KEY(`item_id`))");
        db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the identity hash passed to the open helper below, or opening
        // an existing file fails as a schema mismatch.
        db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2fb9f18d19461278d5193fa64adab8b8')");
      }

      // Drops every table and notifies the registered callbacks.
      @Override
      public void b(b1.b_2 db) {
        db.q("DROP TABLE IF EXISTS `offer`");
        db.q("DROP TABLE IF EXISTS `match`");
        db.q("DROP TABLE IF EXISTS `message`");
        db.q("DROP TABLE IF EXISTS `liker`");
        db.q("DROP TABLE IF EXISTS `item`");
        if (DatingDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.h.get(_i).b(db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created.
      @Override
      protected void c(b1.b_2 db) {
        if (DatingDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.h.get(_i).a(db);
          }
        }
      }

      // Enables foreign keys and notifies the registered callbacks that the database was opened.
      @Override
      public void d(b1.b_2 db) {
        // The connection is stored before the callbacks run, so a callback that uses the database
        // already finds it set.
        DatingDatabase_Impl.this.a = db;
        // SQLite keeps foreign keys off by default, so without this the message cascade on match
        // delete would not run.
        db.q("PRAGMA foreign_keys = ON");
        DatingDatabase_Impl.this.q(db);
        if (DatingDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.h.get(_i).c(db);
          }
        }
      }

      // Runs before migrations and only forwards the connection to a1.c_2.a.
      @Override
      public void f(b1.b_2 db) {
        a1.c_2.a(db);
      }

      // Nothing is needed after migrations; the validation below runs separately.
      @Override
      public void e(b1.b_2 db) {
      }

      // Compares every expected table with the one found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult g(b1.b_2 db) {
        // Each column entry must match the CREATE statement above in type, NOT NULL flag and
        // primary key position, or validation fails on a freshly created file.
        final HashMap<String, a1.f_2.a_2> _columnsOffer = new HashMap<String, a1.f_2.a_2>(11);
        _columnsOffer.put("offer_id", new a1.f_2.a_2("offer_id", "TEXT", true, 1, null, 1));
        _columnsOffer.put("offer_name", new a1.f_2.a_2("offer_name", "TEXT", true, 0, null, 1));
        _columnsOffer.put("offer_age", new a1.f_2.a_2("offer_age", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_photo_uri", new a1.f_2.a_2("offer_photo_uri", "TEXT", true, 0, null, 1));
        _columnsOffer.put("offer_photos_uri", new a1.f_2.a_2("offer_photos_uri", "TEXT", false, 0, null, 1));
        _columnsOffer.put("offer_description", new a1.f_2.a_2("offer_description", "TEXT", false, 0, null, 1));
        _columnsOffer.put("offer_distance", new a1.f_2.a_2("offer_distance", "REAL", true, 0, null, 1));
        _columnsOffer.put("offer_cause", new a1.f_2.a_2("offer_cause", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_response", new a1.f_2.a_2("offer_response", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_created_at", new a1.f_2.a_2("offer_created_at", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_fetch_type", new a1.f_2.a_2("offer_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<a1.f_2.b_2> _foreignKeysOffer = new HashSet<a1.f_2.b_2>(0);
        final HashSet<a1.f_2.d_2> _indicesOffer = new HashSet<a1.f_2.d_2>(0);
        final a1.f_2 _infoOffer = new a1.f_2("offer", _columnsOffer, _foreignKeysOffer, _indicesOffer);
        final a1.f_2 _existingOffer = a1.f_2.a(db, "offer");
        // Tables are checked one by one and the first mismatch returns, so only one table's
        // difference is reported per open.
        if (!_infoOffer.equals(_existingOffer)) {
          return new RoomOpenHelper.ValidationResult(false, "offer(fi.jalriria.localdating.Offer).\n"
                  + " Expected:\n" + _infoOffer + "\n"
                  + " Found:\n" + _existingOffer);
        }
        final HashMap<String, a1.f_2.a_2> _columnsMatch = new HashMap<String, a1.f_2.a_2>(11);
        _columnsMatch.put("match_id", new a1.f_2.a_2("match_id", "TEXT", true, 1, null, 1));
        _columnsMatch.put("match_name", new a1.f_2.a_2("match_name", "TEXT", true, 0, null, 1));
        _columnsMatch.put("match_age", new a1.f_2.a_2("match_age", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_photo_uri", new a1.f_2.a_2("match_photo_uri", "TEXT", true, 0, null, 1));
        _columnsMatch.put("match_photos_uri", new a1.f_2.a_2("match_photos_uri", "TEXT", false, 0, null, 1));
        _columnsMatch.put("match_description", new a1.f_2.a_2("match_description", "TEXT", false, 0, null, 1));
        _columnsMatch.put("match_distance", new a1.f_2.a_2("match_distance", "REAL", true, 0, null, 1));
        _columnsMatch.put("match_cause", new a1.f_2.a_2("match_cause", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_created_at", new a1.f_2.a_2("match_created_at", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_state", new a1.f_2.a_2("match_state", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_fetch_type", new a1.f_2.a_2("match_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<a1.f_2.b_2> _foreignKeysMatch = new HashSet<a1.f_2.b_2>(0);
        final HashSet<a1.f_2.d_2> _indicesMatch = new HashSet<a1.f_2.d_2>(0);
        final a1.f_2 _infoMatch = new a1.f_2("match", _columnsMatch, _foreignKeysMatch, _indicesMatch);
        final a1.f_2 _existingMatch = a1.f_2.a(db, "match");
        if (!_infoMatch.equals(_existingMatch)) {
          return new RoomOpenHelper.ValidationResult(false, "match(fi.jalriria.localdating.Match).\n"
                  + " Expected:\n" + _infoMatch + "\n"
                  + " Found:\n" + _existingMatch);
        }
        final HashMap<String, a1.f_2.a_2> _columnsMessage = new HashMap<String, a1.f_2.a_2>(9);
        _columnsMessage.put("remote_message_id", new a1.f_2.a_2("remote_message_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("foreign_match_id", new a1.f_2.a_2("foreign_match_id", "TEXT", true, 0, null, 1));
        _columnsMessage.put("message", new a1.f_2.a_2("message", "TEXT", false, 0, null, 1));
        _columnsMessage.put("message_created_at", new a1.f_2.a_2("message_created_at", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("own_message", new a1.f_2.a_2("own_message", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("message_photo_uri", new a1.f_2.a_2("message_photo_uri", "TEXT", false, 0, null, 1));
        _columnsMessage.put("message_state", new a1.f_2.a_2("message_state", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("message_fetch_Type", new a1.f_2.a_2("message_fetch_Type", "INTEGER", true, 0, null, 1));
        // LOCAL_MESSAGE_ID is marked nullable despite being the primary key, matching how SQLite
        // reports an INTEGER PRIMARY KEY AUTOINCREMENT column that has no NOT NULL.
        _columnsMessage.put("LOCAL_MESSAGE_ID", new a1.f_2.a_2("LOCAL_MESSAGE_ID", "INTEGER", false, 1, null, 1));
        final HashSet<a1.f_2.b_2> _foreignKeysMessage = new HashSet<a1.f_2.b_2>(1);
        // Arguments are on-delete before on-update, the reverse of the order in the CREATE
        // statement.
        _foreignKeysMessage.add(new a1.f_2.b_2("match", "CASCADE", "NO ACTION", Arrays.asList("foreign_match_id"), Arrays.asList("match_id")));
        final HashSet<a1.f_2.d_2> _indicesMessage = new HashSet<a1.f_2.d_2>(0);
        final a1.f_2 _infoMessage = new a1.f_2("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final a1.f_2 _existingMessage = a1.f_2.a(db, "message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(fi.jalriria.localdating.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, a1.f_2.a_2> _columnsLiker = new HashMap<String, a1.f_2.a_2>(10);
        _columnsLiker.put("liker_id", new a1.f_2.a_2("liker_id", "TEXT", true, 1, null, 1));
        _columnsLiker.put("liker_name", new a1.f_2.a_2("liker_name", "TEXT", true, 0, null, 1));
        _columnsLiker.put("liker_age", new a1.f_2.a_2("liker_age", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_photo_uri", new a1.f_2.a_2("liker_photo_uri", "TEXT", true, 0, null, 1));
        _columnsLiker.put("liker_photos_uri", new a1.f_2.a_2("liker_photos_uri", "TEXT", false, 0, null, 1));
        _columnsLiker.put("liker_description", new a1.f_2.a_2("liker_description", "TEXT", false, 0, null, 1));
        _columnsLiker.put("liker_distance", new a1.f_2.a_2("liker_distance", "REAL", true, 0, null, 1));
        _columnsLiker.put("liker_response", new a1.f_2.a_2("liker_response", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_created_at", new a1.f_2.a_2("liker_created_at", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_fetch_type", new a1.f_2.a_2("liker_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<a1.f_2.b_2> _foreignKeysLiker = new HashSet<a1.f_2.b_2>(0);
        final HashSet<a1.f_2.d_2> _indicesLiker = new HashSet<a1.f_2.d_2>(0);
        final a1.f_2 _infoLiker = new a1.f_2("liker", _columnsLiker, _foreignKeysLiker, _indicesLiker);
        final a1.f_2 _existingLiker = a1.f_2.a(db, "liker");
        if (!_infoLiker.equals(_existingLiker)) {
          return new RoomOpenHelper.ValidationResult(false, "liker(fi.jalriria.localdating.Liker).\n"
                  + " Expected:\n" + _infoLiker + "\n"
                  + " Found:\n" + _existingLiker);
        }
        final HashMap<String, a1.f_2.a_2> _columnsItem = new HashMap<String, a1.f_2.a_2>(3);
        _columnsItem.put("item_id", new a1.f_2.a_2("item_id", "INTEGER", true, 1, null, 1));
        _columnsItem.put("item_uses", new a1.f_2.a_2("item_uses", "INTEGER", true, 0, null, 1));
        _columnsItem.put("ITEM_NEXT_AVAILABLE_AT", new a1.f_2.a_2("ITEM_NEXT_AVAILABLE_AT", "INTEGER", false, 0, null, 1));
        final HashSet<a1.f_2.b_2> _foreignKeysItem = new HashSet<a1.f_2.b_2>(0);
        final HashSet<a1.f_2.d_2> _indicesItem = new HashSet<a1.f_2.d_2>(0);
        final a1.f_2 _infoItem = new a1.f_2("item", _columnsItem, _foreignKeysItem, _indicesItem);
        final a1.f_2 _existingItem = a1.f_2.a(db, "item");
        if (!_infoItem.equals(_existingItem)) {
          return new RoomOpenHelper.ValidationResult(false, "item(fi.jalriria.localdating.Item).\n"
                  + " Expected:\n" + _infoItem + "\n"
                  + " Found:\n" + _existingItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2fb9f18d19461278d5193fa64adab8b8", "c0ffd9960c8e1db5f7127798f674bbfa");
    // Builds the SQLite config from the configuration's context and name, with the Room callback
    // above handling create and open.
    final b1.c_2.b_2 _sqliteConfig = b1.c_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final b1.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  // Creates the invalidation tracker that observes every table.
  @Override
  protected InvalidationTracker f() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table is observed, so a write to any of them notifies observers of that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offer","match","message","liker","item");
  }

  // Deletes the contents of every table.
  @Override
  public void d() {
    // super.a() runs first and may throw before any foreign key state is changed.
    super.a();
    final b1.b_2 _db = super.k().b0();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.q("PRAGMA foreign_keys = FALSE");
      }
      super.c();
      if (_supportsDeferForeignKeys) {
        // Deferring the checks lets the deletes run in any order, such as match before message,
        // within the same transaction.
        _db.q("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.q("DELETE FROM `offer`");
      _db.q("DELETE FROM `match`");
      _db.q("DELETE FROM `message`");
      _db.q("DELETE FROM `liker`");
      _db.q("DELETE FROM `item`");
      // Marks the transaction successful; if any delete throws, the finally block ends it without
      // committing.
      super.v();
    } finally {
      // The transaction is always ended first, because foreign keys cannot be turned back on while
      // a transaction is open.
      super.h();
      if (!_supportsDeferForeignKeys) {
        _db.q("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint writes the log back into the main file, so the cleared pages can be
      // reclaimed.
      _db.d0("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when one is still open.
      if (!_db.y0()) {
        _db.q("VACUUM");
      }
    }
  }

  // Maps the DAO to the type converters it requires.
  @Override
  protected Map<Class<?>, List<Class<?>>> m() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalDatingDao.class, DatingDaoImpl.requiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Double-checked locking creates at most one DAO per database instance.
   */
  @Override
  public LocalDatingDao getDatingDao() {
    if (datingDao != null) {
      return datingDao;
    } else {
      synchronized(this) {
        if(datingDao == null) {
          datingDao = new DatingDaoImpl(this);
        }
        return datingDao;
      }
    }
  }
}
