/*
 * Declares the Room queries for the config_apps table: a raw Cursor lookup by package name, batch
 * insert that replaces conflicting rows, batch delete, and a Flow of every row.
 */
package lsposed.orange.model

import android.database.Cursor

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface ConfigAppDao {
    @Query("SELECT * FROM config_apps WHERE package_name = :packageName")
    fun findRaw(packageName: String?): Cursor

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg configApps: ConfigApp)

    @Delete
    suspend fun delete(vararg configApps: ConfigApp)

    @get:Query("SELECT * FROM config_apps")
    val all: Flow<List<ConfigApp>>
}
