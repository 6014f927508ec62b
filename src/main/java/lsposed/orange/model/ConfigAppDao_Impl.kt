/*
 * Implements ConfigAppDao against a RoomDatabase by binding SQL for the config_apps table by hand.
 * Two adapters built once in init hold the insert-or-replace and delete-by-package_name
 * statements. insert and delete run those statements inside a database transaction through
 * CoroutinesRoom.execute, so a batch commits whole or not at all. findRaw runs its query
 * synchronously and hands the open Cursor to the caller. all builds a Flow that reads every row
 * into ConfigApp objects again each time Room reports that the table changed.
 */
package lsposed.orange.model

import android.database.Cursor

import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.sqlite.db.SupportSQLiteStatement

import java.util.ArrayList
import java.util.concurrent.Callable

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ConfigAppDao_Impl(
  __db: RoomDatabase,
) : ConfigAppDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfConfigApp: EntityInsertionAdapter<ConfigApp>

  private val __deletionAdapterOfConfigApp: EntityDeletionOrUpdateAdapter<ConfigApp>
  init {
    this.__db = __db
    // OR REPLACE makes a row that collides on a unique key get deleted and the new one written, so
    // inserting an existing package overwrites its orientation.
    this.__insertionAdapterOfConfigApp = object : EntityInsertionAdapter<ConfigApp>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `config_apps` (`package_name`,`orientation`) VALUES (?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: ConfigApp) {
        // A null packageName is bound as SQL NULL rather than passed to bindString.
        if (entity.packageName == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.packageName)
        }
        // orientation is widened to Long because SQLite binds integers as 64-bit; all reads it
        // back with getInt.
        statement.bindLong(2, entity.orientation.toLong())
      }
    }
    // Rows are matched only by package_name, so orientation plays no part in deletion; a null
    // package_name binds NULL, and NULL = NULL is never true in SQL, so such an entity deletes
    // nothing.
    this.__deletionAdapterOfConfigApp = object : EntityDeletionOrUpdateAdapter<ConfigApp>(__db) {
      protected override fun createQuery(): String =
          "DELETE FROM `config_apps` WHERE `package_name` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: ConfigApp) {
        if (entity.packageName == null) {
          statement.bindNull(1)
        } else {
          statement.bindString(1, entity.packageName)
        }
      }
    }
  }

  public override suspend fun insert(vararg configApps: ConfigApp): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // If any row throws, endTransaction runs without setTransactionSuccessful and the whole
      // batch is rolled back.
      __db.beginTransaction()
      try {
        __insertionAdapterOfConfigApp.insert(configApps)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun delete(vararg configApps: ConfigApp): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // handleMultiple binds and executes the delete statement once for each entity in the
        // array.
        __deletionAdapterOfConfigApp.handleMultiple(configApps)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Runs on the caller's thread and returns an open Cursor that the caller must close; passing
   * null yields an empty cursor, since package_name = NULL matches no row.
   */
  public override fun findRaw(packageName: String?): Cursor {
    val _sql: String = "SELECT * FROM config_apps WHERE package_name = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    if (packageName == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, packageName)
    }
    val _cursor: Cursor = __db.query(_statement)
    return _cursor
  }

  public override val all: Flow<List<ConfigApp>>
    get() {
      val _sql: String = "SELECT * FROM config_apps"
      // Each read of all acquires one statement that every later run of the callable below reuses.
      val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
      // false runs the query outside a transaction; naming config_apps makes Room run call again
      // and emit a fresh list whenever that table is invalidated, for example after insert or
      // delete.
      return CoroutinesRoom.createFlow(__db, false, arrayOf("config_apps"), object : Callable<List<ConfigApp>> {
        public override fun call(): List<ConfigApp> {
          val _cursor: Cursor = __db.query(_statement, null)
          try {
            // A missing column throws here instead of reading from a wrong index.
            val _cursorIndexOfPackageName: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name")
            val _cursorIndexOfOrientation: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation")
            val _result: MutableList<ConfigApp> = ArrayList<ConfigApp>(_cursor.getCount())
            while (_cursor.moveToNext()) {
              val _item: ConfigApp
              val _tmpPackageName: String?
              if (_cursor.isNull(_cursorIndexOfPackageName)) {
                _tmpPackageName = null
              } else {
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName)
              }
              val _tmpOrientation: Int
              _tmpOrientation = _cursor.getInt(_cursorIndexOfOrientation)
              _item = ConfigApp(_tmpPackageName,_tmpOrientation)
              _result.add(_item)
            }
            return _result
          } finally {
            // Closing in finally frees the cursor even when mapping a row throws.
            _cursor.close()
          }
        }

        // Hands the query back to Room's shared pool once the callable is collected
        protected fun finalize() {
          _statement.release()
        }
      })
    }

  public companion object {
    /**
     * No type converters are listed, since both columns map to plain String and Int.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
