/*
 * Implements the Room database for the app: it creates, drops and validates five tables (offer,
 * match, message, liker, item) at schema version 3, tracks changes to them, clears them and hands
 * out one DAO. Room calls createOpenHelper to open the file; RoomOpenHelper then runs
 * createAllTables on a new file, the migration hooks on a version change, onValidateSchema to
 * compare the file with the expected schema, and onOpen for each connection. Messages depend on
 * matches through a cascading foreign key, which shapes both onOpen and clearAllTables. The DAO is
 * built lazily and shared by all callers of this database object.
 */
package fi.jalriria.localdating;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DatingDatabase_Impl extends DatingDatabase {
  /**
   * Holds the single DAO, null until the first getDatingDao call; volatile so a DAO published
   * under the lock is seen fully built by threads that read it without the lock.
   */
  private volatile LocalDatingDao datingDao;

  // Builds the open helper that creates, drops and validates the schema.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 is the schema version, which RoomOpenHelper compares with the file's version to choose
    // between creating, migrating and opening. The first hash string passed after the delegate
    // must equal the one createAllTables writes to room_master_table, because Room checks the
    // stored hash on open and throws when they differ.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      // Creates every table and stores the schema identity hash.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run on a file that already holds some of the tables
        // without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offer` (`offer_id` TEXT NOT NULL, `offer_name` TEXT NOT NULL, `offer_age` INTEGER NOT NULL, `offer_photo_uri` TEXT NOT NULL, `offer_photos_uri` TEXT, `offer_description` TEXT, `offer_distance` REAL NOT NULL, `offer_cause` INTEGER NOT NULL, `offer_response` INTEGER NOT NULL, `offer_created_at` INTEGER NOT NULL, `offer_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`offer_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `match` (`match_id` TEXT NOT NULL, `match_name` TEXT NOT NULL, `match_age` INTEGER NOT NULL, `match_photo_uri` TEXT NOT NULL, `match_photos_uri` TEXT, `match_description` TEXT, `match_distance` REAL NOT NULL, `match_cause` INTEGER NOT NULL, `match_created_at` INTEGER NOT NULL, `match_state` INTEGER NOT NULL, `match_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`match_id`))");
        // Once foreign keys are on, each message row must name an existing match, and deleting a
        // match deletes its messages through ON DELETE CASCADE. LOCAL_MESSAGE_ID with
        // AUTOINCREMENT gets a rising id from SQLite that is not reused after its row is deleted;
        // remote_message_id may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`remote_message_id` TEXT, `foreign_match_id` TEXT NOT NULL, `message` TEXT, `message_created_at` INTEGER NOT NULL, `own_message` INTEGER NOT NULL, `message_photo_uri` TEXT, `message_state` INTEGER NOT NULL, `message_fetch_Type` INTEGER NOT NULL, `LOCAL_MESSAGE_ID` INTEGER PRIMARY KEY AUTOINCREMENT, FOREIGN KEY(`foreign_match_id`) REFERENCES `match`(`match_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `liker` (`liker_id` TEXT NOT NULL, `liker_name` TEXT NOT NULL, `liker_age` INTEGER NOT NULL, `liker_photo_uri` TEXT NOT NULL, `liker_photos_uri` TEXT, `liker_description` TEXT, `liker_distance` REAL NOT NULL, `liker_response` INTEGER NOT NULL, `liker_created_at` INTEGER NOT NULL, `liker_fetch_type` INTEGER NOT NULL, PRIMARY KEY(`liker_id`))");
        // ITEM_NEXT_AVAILABLE_AT is the only nullable column here, and item_id is an integer key,
        // unlike the text keys of the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `item` (`item_id` INTEGER NOT NULL, `item_uses` INTEGER NOT NULL, `ITEM_NEXT_AVAILABLE_AT` INTEGER, PRIMARY KEY(`item_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row in room_master_table, so running
        // this again overwrites the stored hash instead of adding a row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2fb9f18d19461278d5193fa64adab8b8')");
      }

      // Drops every table and notifies the registered callbacks.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs on a destructive migration: the tables are dropped and then rebuilt empty by
        // createAllTables, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS `offer`");
        db.execSQL("DROP TABLE IF EXISTS `match`");
        db.execSQL("DROP TABLE IF EXISTS `message`");
        db.execSQL("DROP TABLE IF EXISTS `liker`");
        db.execSQL("DROP TABLE IF EXISTS `item`");
        // mCallbacks is null when no callback was registered; the size is read once before the
        // loop.
        if (DatingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Notifies the registered callbacks that the database was created.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (DatingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Enables foreign keys and notifies the registered callbacks that the database was opened.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        DatingDatabase_Impl.this.mDatabase = db;
        // foreign_keys is a per-connection setting that SQLite leaves off by default, so it is
        // turned on for each open connection; without it the CASCADE from match to message would
        // not run.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Invalidation tracking is set up on this connection before the registered callbacks are
        // told the database is open.
        DatingDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (DatingDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DatingDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DatingDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before migrations and only forwards the connection to DBUtil.dropFtsSyncTriggers.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares every expected table with the one found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, SQL type, not-null flag, position in the primary key (0 when
        // outside it) and default value; offer_id is the only key column at position 1, and the
        // nullable offer_photos_uri and offer_description carry false. The map is sized for the 11
        // columns.
        final HashMap<String, TableInfo.Column> _columnsOffer = new HashMap<String, TableInfo.Column>(11);
        _columnsOffer.put("offer_id", new TableInfo.Column("offer_id", "TEXT", true, 1, null, 1));
        _columnsOffer.put("offer_name", new TableInfo.Column("offer_name", "TEXT", true, 0, null, 1));
        _columnsOffer.put("offer_age", new TableInfo.Column("offer_age", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_photo_uri", new TableInfo.Column("offer_photo_uri", "TEXT", true, 0, null, 1));
        _columnsOffer.put("offer_photos_uri", new TableInfo.Column("offer_photos_uri", "TEXT", false, 0, null, 1));
        _columnsOffer.put("offer_description", new TableInfo.Column("offer_description", "TEXT", false, 0, null, 1));
        _columnsOffer.put("offer_distance", new TableInfo.Column("offer_distance", "REAL", true, 0, null, 1));
        _columnsOffer.put("offer_cause", new TableInfo.Column("offer_cause", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_response", new TableInfo.Column("offer_response", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_created_at", new TableInfo.Column("offer_created_at", "INTEGER", true, 0, null, 1));
        _columnsOffer.put("offer_fetch_type", new TableInfo.Column("offer_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOffer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOffer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOffer = new TableInfo("offer", _columnsOffer, _foreignKeysOffer, _indicesOffer);
        // TableInfo.read describes the table as it exists in the file; at the first table that
        // differs the method returns a failed result holding both descriptions, later tables are
        // not checked, and RoomOpenHelper turns that result into an exception. A column renamed,
        // retyped or made nullable without a migration ends up here.
        final TableInfo _existingOffer = TableInfo.read(db, "offer");
        if (!_infoOffer.equals(_existingOffer)) {
          return new RoomOpenHelper.ValidationResult(false, "offer(fi.jalriria.localdating.Offer).\n"
                  + " Expected:\n" + _infoOffer + "\n"
                  + " Found:\n" + _existingOffer);
        }
        final HashMap<String, TableInfo.Column> _columnsMatch = new HashMap<String, TableInfo.Column>(11);
        _columnsMatch.put("match_id", new TableInfo.Column("match_id", "TEXT", true, 1, null, 1));
        _columnsMatch.put("match_name", new TableInfo.Column("match_name", "TEXT", true, 0, null, 1));
        _columnsMatch.put("match_age", new TableInfo.Column("match_age", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_photo_uri", new TableInfo.Column("match_photo_uri", "TEXT", true, 0, null, 1));
        _columnsMatch.put("match_photos_uri", new TableInfo.Column("match_photos_uri", "TEXT", false, 0, null, 1));
        _columnsMatch.put("match_description", new TableInfo.Column("match_description", "TEXT", false, 0, null, 1));
        _columnsMatch.put("match_distance", new TableInfo.Column("match_distance", "REAL", true, 0, null, 1));
        _columnsMatch.put("match_cause", new TableInfo.Column("match_cause", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_created_at", new TableInfo.Column("match_created_at", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_state", new TableInfo.Column("match_state", "INTEGER", true, 0, null, 1));
        _columnsMatch.put("match_fetch_type", new TableInfo.Column("match_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMatch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMatch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMatch = new TableInfo("match", _columnsMatch, _foreignKeysMatch, _indicesMatch);
        final TableInfo _existingMatch = TableInfo.read(db, "match");
        if (!_infoMatch.equals(_existingMatch)) {
          return new RoomOpenHelper.ValidationResult(false, "match(fi.jalriria.localdating.Match).\n"
                  + " Expected:\n" + _infoMatch + "\n"
                  + " Found:\n" + _existingMatch);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(9);
        _columnsMessage.put("remote_message_id", new TableInfo.Column("remote_message_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("foreign_match_id", new TableInfo.Column("foreign_match_id", "TEXT", true, 0, null, 1));
        _columnsMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
        _columnsMessage.put("message_created_at", new TableInfo.Column("message_created_at", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("own_message", new TableInfo.Column("own_message", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("message_photo_uri", new TableInfo.Column("message_photo_uri", "TEXT", false, 0, null, 1));
        _columnsMessage.put("message_state", new TableInfo.Column("message_state", "INTEGER", true, 0, null, 1));
        // The key keeps the mixed-case name message_fetch_Type exactly as the CREATE statement
        // spells it.
        _columnsMessage.put("message_fetch_Type", new TableInfo.Column("message_fetch_Type", "INTEGER", true, 0, null, 1));
        // Not-null is false here to match the CREATE statement, which declares this INTEGER
        // PRIMARY KEY without NOT NULL.
        _columnsMessage.put("LOCAL_MESSAGE_ID", new TableInfo.Column("LOCAL_MESSAGE_ID", "INTEGER", false, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, then the
        // child and parent columns; together they must match the clause in the CREATE statement
        // for message.
        _foreignKeysMessage.add(new TableInfo.ForeignKey("match", "CASCADE", "NO ACTION", Arrays.asList("foreign_match_id"), Arrays.asList("match_id")));
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(db, "message");
        if (!_infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(fi.jalriria.localdating.Message).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsLiker = new HashMap<String, TableInfo.Column>(10);
        _columnsLiker.put("liker_id", new TableInfo.Column("liker_id", "TEXT", true, 1, null, 1));
        _columnsLiker.put("liker_name", new TableInfo.Column("liker_name", "TEXT", true, 0, null, 1));
        _columnsLiker.put("liker_age", new TableInfo.Column("liker_age", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_photo_uri", new TableInfo.Column("liker_photo_uri", "TEXT", true, 0, null, 1));
        _columnsLiker.put("liker_photos_uri", new TableInfo.Column("liker_photos_uri", "TEXT", false, 0, null, 1));
        _columnsLiker.put("liker_description", new TableInfo.Column("liker_description", "TEXT", false, 0, null, 1));
        _columnsLiker.put("liker_distance", new TableInfo.Column("liker_distance", "REAL", true, 0, null, 1));
        _columnsLiker.put("liker_response", new TableInfo.Column("liker_response", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_created_at", new TableInfo.Column("liker_created_at", "INTEGER", true, 0, null, 1));
        _columnsLiker.put("liker_fetch_type", new TableInfo.Column("liker_fetch_type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLiker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLiker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLiker = new TableInfo("liker", _columnsLiker, _foreignKeysLiker, _indicesLiker);
        final TableInfo _existingLiker = TableInfo.read(db, "liker");
        if (!_infoLiker.equals(_existingLiker)) {
          return new RoomOpenHelper.ValidationResult(false, "liker(fi.jalriria.localdating.Liker).\n"
                  + " Expected:\n" + _infoLiker + "\n"
                  + " Found:\n" + _existingLiker);
        }
        final HashMap<String, TableInfo.Column> _columnsItem = new HashMap<String, TableInfo.Column>(3);
        _columnsItem.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1, null, 1));
        _columnsItem.put("item_uses", new TableInfo.Column("item_uses", "INTEGER", true, 0, null, 1));
        _columnsItem.put("ITEM_NEXT_AVAILABLE_AT", new TableInfo.Column("ITEM_NEXT_AVAILABLE_AT", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItem = new TableInfo("item", _columnsItem, _foreignKeysItem, _indicesItem);
        final TableInfo _existingItem = TableInfo.read(db, "item");
        if (!_infoItem.equals(_existingItem)) {
          return new RoomOpenHelper.ValidationResult(false, "item(fi.jalriria.localdating.Item).\n"
                  + " Expected:\n" + _infoItem + "\n"
                  + " Found:\n" + _existingItem);
        }
        // Reached only when all five tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2fb9f18d19461278d5193fa64adab8b8", "c0ffd9960c8e1db5f7127798f674bbfa");
    // The helper opens the file named by the configuration and routes its create, upgrade and open
    // events through _openCallback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the SQLite implementation underneath is chosen
    // where the Room database was built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Creates the invalidation tracker that observes every table.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table has shadow tables and no views are declared, so the
    // tracker watches just the five named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offer","match","message","liker","item");
  }

  // Deletes the contents of every table.
  @Override
  public void clearAllTables() {
    // assertNotMainThread() runs first and may throw before any foreign key state is changed.
    super.assertNotMainThread();
    // Getting the writable database opens the file if needed, which runs the open callbacks above
    // first.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With checks deferred or off, deleting match rows while message rows still point to them
      // does not fail part way; by commit every table is empty, so no reference is left to break.
      _db.execSQL("DELETE FROM `offer`");
      _db.execSQL("DELETE FROM `match`");
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `liker`");
      _db.execSQL("DELETE FROM `item`");
      super.setTransactionSuccessful();
    } finally {
      // Commits when setTransactionSuccessful was reached and rolls back otherwise, for example
      // when a DELETE throws; on older API levels enforcement is turned back on in either case.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log into the main file; the returned cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while one is still open on this
      // connection, such as a transaction the caller began; otherwise it shrinks the file after
      // the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO to the type converters it requires.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks this map against the converters given to its builder; the list of converters the
    // DAO needs comes from DatingDaoImpl.requiredConverters.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalDatingDao.class, DatingDaoImpl.requiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public LocalDatingDao getDatingDao() {
    // Double-checked locking: the unlocked read is the fast path once the DAO exists, and the
    // second check under the lock stops two threads that both saw null from building two DAOs.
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
