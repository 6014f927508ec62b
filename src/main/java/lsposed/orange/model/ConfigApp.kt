package lsposed.orange.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One app's saved screen orientation; package_name is the key, so each package has one row.
 */
@Entity(tableName = "config_apps")
data class ConfigApp(
    @PrimaryKey @ColumnInfo(name = "package_name") val packageName: String?,
    @ColumnInfo(name = "orientation") val orientation: Int
)
