package lsposed.orange.model;

import android.content.Context;
import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ModuleDB_Impl extends ModuleDB {
    // Set lazily by configAppDao; volatile, so a thread that sees it non-null outside the lock
    // also sees the fully built object.
    private volatile ConfigAppDao _configAppDao;

    @Override
    public void clearAllTables() {
        // Rejects calls from the main thread unless the database was built to allow main-thread
        // queries, since the delete, checkpoint and VACUUM below can block for long.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = this.getOpenHelper().getWritableDatabase();
        try {
            // The transaction goes through the RoomDatabase methods rather than _db directly, so
            // Room's own bookkeeping such as invalidation tracking follows it.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `config_apps`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
            // transaction is still open, leaving only the row deletion.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ConfigAppDao configAppDao() {
        // Double-checked locking: the unsynchronized read serves every call after the first, and
        // the second check under the lock keeps two racing first calls from building two DAOs.
        if (_configAppDao != null) {
            return _configAppDao;
        } else {
            synchronized(this) {
                if(_configAppDao == null) {
                    _configAppDao = new ConfigAppDao_Impl(this);
                }
                return _configAppDao;
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views; the
        // tracker watches config_apps alone.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "config_apps");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1; RoomOpenHelper invokes this delegate's callbacks when the file is
        // created, opened, migrated or validated.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `config_apps` (`package_name` TEXT NOT NULL, `orientation` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the same identity hash that is passed as the first of the two hash
                // strings to RoomOpenHelper below; later opens compare the stored value with it,
                // so a change to the table must change both together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '93fedca70226fb68e753e4100f06b151')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `config_apps`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stored before the tracker is initialized, so Room's other calls on this object
                // already see the open database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        Objects.requireNonNull(mCallbacks.get(_i));
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drop the FTS content sync triggers before migrating
                final ArrayList<String> _triggers = new ArrayList<String>();
                // Trigger names are collected and the cursor closed before any DROP runs, so the
                // schema is not altered while sqlite_master is still being read.
                final Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (_cursor.moveToNext()) {
                        _triggers.add(_cursor.getString(0));
                    }
                } finally {
                    _cursor.close();
                }
                for (String _trigger : _triggers) {
                    // Only triggers with this prefix are dropped; any other trigger in the file
                    // stays in place.
                    if (_trigger.startsWith("room_fts_content_sync_")) {
                        _db.execSQL("DROP TRIGGER IF EXISTS " + _trigger);
                    }
                }
            }

            // Left empty since the schema has no FTS table whose triggers would need recreating
            // after a migration.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsConfigApps = new HashMap<String, TableInfo.Column>(2);
                _columnsConfigApps.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsConfigApps.put("orientation", new TableInfo.Column("orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConfigApps = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesConfigApps = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoConfigApps = new TableInfo("config_apps", _columnsConfigApps, _foreignKeysConfigApps, _indicesConfigApps);

                // Actual shape read back from the file; a missing table yields no rows, so this
                // map stays empty and the comparison below fails with an empty column listing
                // under Found.
                final HashMap<String, TableInfo.Column> _columnsExisting = new HashMap<String, TableInfo.Column>();
                final Cursor _columnCursor = _db.query("PRAGMA table_info(`config_apps`)");
                try {
                    // A cursor with no columns at all is treated as an empty table description,
                    // rather than being read with column positions of -1.
                    if (_columnCursor.getColumnCount() > 0) {
                        final int _nameIndex = _columnCursor.getColumnIndex("name");
                        final int _typeIndex = _columnCursor.getColumnIndex("type");
                        final int _notNullIndex = _columnCursor.getColumnIndex("notnull");
                        final int _primaryKeyIndex = _columnCursor.getColumnIndex("pk");
                        final int _defaultValueIndex = _columnCursor.getColumnIndex("dflt_value");
                        while (_columnCursor.moveToNext()) {
                            final String _name = _columnCursor.getString(_nameIndex);
                            final String _type = _columnCursor.getString(_typeIndex);
                            final boolean _notNull = _columnCursor.getInt(_notNullIndex) != 0;
                            final int _primaryKeyPosition = _columnCursor.getInt(_primaryKeyIndex);
                            final String _defaultValue = _columnCursor.getString(_defaultValueIndex);
                            _columnsExisting.put(_name, new TableInfo.Column(_name, _type, _notNull, _primaryKeyPosition, _defaultValue, TableInfo.CREATED_FROM_DATABASE));
                        }
                    }
                } finally {
                    _columnCursor.close();
                }

                final HashSet<TableInfo.ForeignKey> _foreignKeysExisting = new HashSet<TableInfo.ForeignKey>();
                final Cursor _foreignKeyCursor = _db.query("PRAGMA foreign_key_list(`config_apps`)");
                try {
                    final int _idIndex = _foreignKeyCursor.getColumnIndex("id");
                    final int _seqIndex = _foreignKeyCursor.getColumnIndex("seq");
                    final int _tableIndex = _foreignKeyCursor.getColumnIndex("table");
                    final int _onDeleteIndex = _foreignKeyCursor.getColumnIndex("on_delete");
                    final int _onUpdateIndex = _foreignKeyCursor.getColumnIndex("on_update");
                    // This call moves the cursor to its end while reading every row, which is why
                    // the loop below positions it explicitly with moveToPosition instead of
                    // relying on moveToNext.
                    final List<ForeignKeyFieldMapping> _mappings = readForeignKeyFieldMappings(_foreignKeyCursor);
                    final int _count = _foreignKeyCursor.getCount();
                    for (int _i = 0; _i < _count; _i++) {
                        _foreignKeyCursor.moveToPosition(_i);
                        // A multi-column key has one row per column, with seq 0, 1 and so on; only
                        // the seq 0 row creates the key, gathering its columns from the mappings
                        // with the same id. For a key with id 3 over (a, b), the rows are (3,0,a)
                        // and (3,1,b), giving one ForeignKey with from [a, b].
                        if (_foreignKeyCursor.getInt(_seqIndex) == 0) {
                            final int _id = _foreignKeyCursor.getInt(_idIndex);
                            final ArrayList<String> _fromColumns = new ArrayList<String>();
                            final ArrayList<String> _toColumns = new ArrayList<String>();
                            for (ForeignKeyFieldMapping _mapping : _mappings) {
                                if (_mapping.mId == _id) {
                                    _fromColumns.add(_mapping.mFrom);
                                    _toColumns.add(_mapping.mTo);
                                }
                            }
                            // The expected set is empty, so any foreign key found here makes
                            // validation fail.
                            _foreignKeysExisting.add(new TableInfo.ForeignKey(_foreignKeyCursor.getString(_tableIndex),
                                    _foreignKeyCursor.getString(_onDeleteIndex), _foreignKeyCursor.getString(_onUpdateIndex), _fromColumns, _toColumns));
                        }
                    }
                } finally {
                    _foreignKeyCursor.close();
                }

                // Stays null when the indices cannot be read completely
                HashSet<TableInfo.Index> _indicesExisting = null;
                final Cursor _indexCursor = _db.query("PRAGMA index_list(`config_apps`)");
                try {
                    final int _nameIndex = _indexCursor.getColumnIndex("name");
                    final int _originIndex = _indexCursor.getColumnIndex("origin");
                    final int _uniqueIndex = _indexCursor.getColumnIndex("unique");
                    // When index_list lacks any of these columns, _indicesExisting stays null.
                    if (_nameIndex != -1 && _originIndex != -1 && _uniqueIndex != -1) {
                        final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>();
                        boolean _complete = true;
                        while (_indexCursor.moveToNext()) {
                            // Origin "c" marks an index made by CREATE INDEX; indices made for a
                            // UNIQUE constraint ("u") or the primary key ("pk") are skipped and
                            // never compared.
                            if (!"c".equals(_indexCursor.getString(_originIndex))) {
                                continue;
                            }
                            final TableInfo.Index _index = readIndex(_db, _indexCursor.getString(_nameIndex),
                                    _indexCursor.getInt(_uniqueIndex) == 1);
                            // One unreadable index makes the whole set unknown rather than
                            // partial, so a half-read set cannot cause a false mismatch.
                            if (_index == null) {
                                _complete = false;
                                break;
                            }
                            _indices.add(_index);
                        }
                        if (_complete) {
                            _indicesExisting = _indices;
                        }
                    }
                } finally {
                    _indexCursor.close();
                }

                // With null indices, Room's TableInfo comparison skips the index check and
                // compares only the name, columns and foreign keys.
                final TableInfo _existingConfigApps = new TableInfo("config_apps", _columnsExisting, _foreignKeysExisting, _indicesExisting);
                if (!_infoConfigApps.equals(_existingConfigApps)) {
                    // The message names the table with its entity class and prints both
                    // descriptions, so a mismatch shows which column, key or index differs.
                    return new RoomOpenHelper.ValidationResult(false, "config_apps(lsposed.orange.model.ConfigApp).\n"
                            + " Expected:\n" + _infoConfigApps + "\n"
                            + " Found:\n" + _existingConfigApps);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "93fedca70226fb68e753e4100f06b151", "993358376a3df5cbce606409ada64248");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // The context is checked only after the callback is built; the framework helper needs it
        // to find the database file, while a null name is passed on unchanged.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        return new FrameworkSQLiteOpenHelper(_context, _name, _openCallback, false);
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations exist for version 1, so Room receives an empty list and the
        // supplied specs go unused.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty set: no auto-migration needs a spec class supplied by the app.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Keyed by DAO class, so Room can check that every converter the DAO declares was
        // registered when the database was built.
        _typeConvertersMap.put(ConfigAppDao.class, ConfigAppDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * One column pair of a foreign key: a row of PRAGMA foreign_key_list.
     */
    private static final class ForeignKeyFieldMapping {
        /**
         * mId groups the rows of one foreign key; mFrom is the column in this table and mTo the
         * referenced column in the parent table.
         */
        final int mId;
        final String mFrom;
        final String mTo;

        ForeignKeyFieldMapping(int id, String from, String to) {
            mId = id;
            mFrom = from;
            mTo = to;
        }
    }

    /**
     * Reads every row of a PRAGMA foreign_key_list cursor. SQLite lists them by key id and then
     * by seq, so the columns of each key come in their declared order.
     */
    private static List<ForeignKeyFieldMapping> readForeignKeyFieldMappings(Cursor cursor) {
        final int _idIndex = cursor.getColumnIndex("id");
        final int _fromIndex = cursor.getColumnIndex("from");
        final int _toIndex = cursor.getColumnIndex("to");
        final List<ForeignKeyFieldMapping> _result = new ArrayList<ForeignKeyFieldMapping>();
        // Reading starts from the cursor's current position, so the caller must pass a cursor not
        // yet moved; all remaining rows are consumed.
        while (cursor.moveToNext()) {
            _result.add(new ForeignKeyFieldMapping(cursor.getInt(_idIndex), cursor.getString(_fromIndex),
                    cursor.getString(_toIndex)));
        }
        return _result;
    }

    /**
     * Reads PRAGMA index_xinfo of one index: its key columns, which SQLite lists in seqno order,
     * each with ASC or DESC. Gives null when the cursor lacks those columns.
     */
    private static TableInfo.Index readIndex(SupportSQLiteDatabase db, String name, boolean unique) {
        final Cursor _cursor = db.query("PRAGMA index_xinfo(`" + name + "`)");
        try {
            final int _nameIndex = _cursor.getColumnIndex("name");
            final int _descIndex = _cursor.getColumnIndex("desc");
            final int _keyIndex = _cursor.getColumnIndex("key");
            // Without these columns the index cannot be described, and null tells the caller to
            // give up on index checking.
            if (_nameIndex == -1 || _descIndex == -1 || _keyIndex == -1) {
                return null;
            }
            final List<String> _columns = new ArrayList<String>();
            final List<String> _orders = new ArrayList<String>();
            while (_cursor.moveToNext()) {
                // Rows with key 0 are the rowid and other auxiliary columns, not part of the key.
                if (_cursor.getInt(_keyIndex) == 0) {
                    continue;
                }
                _columns.add(_cursor.getString(_nameIndex));
                // Example: for CREATE INDEX i ON config_apps(orientation DESC), the rows are
                // orientation (key 1, desc 1) and the rowid (key 0), giving columns [orientation]
                // and orders [DESC].
                _orders.add(_cursor.getInt(_descIndex) != 0 ? "DESC" : "ASC");
            }
            return new TableInfo.Index(name, unique, _columns, _orders);
        } finally {
            _cursor.close();
        }
    }
}
