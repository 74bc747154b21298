package fi.jalriria.localdating

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.dating.ui.Converters
import app.dating.ui.Item
import app.dating.ui.Liker
import app.dating.ui.Match
import app.dating.ui.Message
import app.dating.ui.Offer

/**
 * The local Room database, schema version 3: offers, matches, messages, likers and items.
 * DatingDatabase_Impl creates its tables and DatingDaoImpl runs its queries; BaseDatingApplication
 * builds it with the 1 to 3 migration.
 */
@Database(entities = [Offer::class, Match::class, Message::class, Liker::class, Item::class], version = 3)
@TypeConverters(Converters::class)
abstract class DatingDatabase : RoomDatabase() {
    /**
     * Room supplies this implementation; localDatingDao only forwards to it, so both give the same
     * result.
     */
    abstract fun getDatingDao(): LocalDatingDao

    /**
     * The name the application calls the DAO by.
     */
    fun localDatingDao(): LocalDatingDao = getDatingDao()
}
