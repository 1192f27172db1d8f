/*
 * Defines the version 2 Room schema over four entity tables and hands out one process-wide
 * database instance. The database is built lazily on the first call to get, which applies the
 * 1-to-2 migration and falls back to dropping and recreating the tables when no migration path
 * exists.
 */
package com.selvotix.officedigitizer.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvotix.officedigitizer.data.model.DocumentEntity
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.TagEntity

@Database(
    entities = [RegisterEntity::class, DocumentEntity::class, PageEntity::class, TagEntity::class],
    version = 2,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class SelvotixOfficeDigitizerDatabase : RoomDatabase() {
    abstract fun dao(): SelvotixOfficeDigitizerDao

    companion object {
        @Volatile private var INSTANCE: SelvotixOfficeDigitizerDatabase? = null

        // v1 -> v2: sayfalara OCR metni için `ocrText` sütunu eklendi.
        // Sadece ALTER ADD COLUMN: destructive değil, mevcut veri kaybolmaz.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new column is nullable with no default, so existing pages read back with
                // null OCR text.
                db.execSQL("ALTER TABLE pages ADD COLUMN ocrText TEXT")
            }
        }

        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two databases; applicationContext avoids holding on to an Activity.
         */
        fun get(context: Context): SelvotixOfficeDigitizerDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                SelvotixOfficeDigitizerDatabase::class.java,
                "selvotix_office_digitizer.db"
            )
                .addMigrations(MIGRATION_1_2)
                // Sadece migrasyon tanımı olmayan şema değişiklikleri için emniyet ağı (veri sıfırlar).
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }
    }
}
