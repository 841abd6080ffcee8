package com.jallatec.cnvdpcmobile.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ExpenseEntity::class, CompanyEntity::class, SyncLogEntity::class, ChoiceEntity::class],
    version = 3,
    exportSchema = false
)
@TypeConverters(SyncStatusConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun expenseDao(): ExpenseDao
    abstract fun companyDao(): CompanyDao
    abstract fun syncLogDao(): SyncLogDao
    abstract fun choiceDao(): ChoiceDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Schema v2 → v3.
         * Adds the persisted category/location choice catalogs (`choices` table)
         * and the optional category/location refs on expenses (nullable, so old
         * rows keep their NULLs).
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE expenses ADD COLUMN categoryId INTEGER")
                db.execSQL("ALTER TABLE expenses ADD COLUMN categoryName TEXT")
                db.execSQL("ALTER TABLE expenses ADD COLUMN locationId INTEGER")
                db.execSQL("ALTER TABLE expenses ADD COLUMN locationName TEXT")
                // The composite key lets the same id appear once per kind, so category and
                // location ids may overlap.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `choices` (" +
                        "`kind` TEXT NOT NULL, " +
                        "`id` INTEGER NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "PRIMARY KEY(`kind`, `id`))"
                )
            }
        }

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "cnvdpcmobile.db"
                )
                    // When coming from schema v1, the database is rebuilt
                    // destructively instead of crashing. Unsynced expenses from
                    // v1 are lost in that case.
                    .addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigrationFrom(1)
                    .build()
                    .also { instance = it }
            }
    }
}
