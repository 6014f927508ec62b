/*
 * Declares the Room database at schema version 1 with one entity, and builds a single shared
 * instance on first use.
 */
package lsposed.orange.model

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import lsposed.orange.R

@Database(entities = [ConfigApp::class], version = 1, exportSchema = false)
abstract class ModuleDB : RoomDatabase() {
    abstract fun configAppDao(): ConfigAppDao

    companion object {
        @Volatile
        private var instance: ModuleDB? = null

        /**
         * The second null check inside synchronized stops two threads from both building;
         * applicationContext avoids keeping an Activity alive, and the database file is named
         * after app_name.
         */
        fun getInstance(context: Context): ModuleDB =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ModuleDB::class.java,
                    context.getString(R.string.app_name)
                ).build().also { instance = it }
            }
    }
}
