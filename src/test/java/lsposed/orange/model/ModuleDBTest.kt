/*
 * Exercises the Room data layer under Robolectric: the shared instance from getInstance,
 * replace-on-insert and key-only delete through ConfigAppRepo, the repo's change flow, raw cursor
 * lookups, table clearing, and how Room checks a file that already exists when it opens it. The
 * tests after the first each build their own named file through open, so their rows stay apart.
 * Every blocking DAO or database call is wrapped in off. rows reads the current contents as a set,
 * so row order does not matter.
 */
package lsposed.orange.model

import android.content.Context
import android.database.sqlite.SQLiteConstraintException

import java.util.concurrent.CyclicBarrier

import androidx.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import lsposed.orange.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleDBTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val a = ConfigApp("com.example.a", 1)
    private val b = ConfigApp("com.example.b", 0)

    /**
     * Builds a fresh database on its own file rather than the shared getInstance one.
     */
    private fun open(name: String) = Room.databaseBuilder(context, ModuleDB::class.java, name).build()

    /** Room refuses blocking calls on the main thread, which is the test's own. */
    private fun <T> off(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    /**
     * first() takes the list the flow currently holds and stops collecting.
     */
    private fun rows(db: ModuleDB) = off { db.configAppDao().all.first().toSet() }

    @Test
    fun getInstanceOpensOneStoreNamedFromAppName() {
        // The barrier releases all four coroutines into getInstance together, so an unsynchronized
        // singleton would show up as distinct instances. It blocks threads, and that works because
        // Dispatchers.IO can run the four at once.
        val start = CyclicBarrier(4)
        val dbs = off { List(4) { async { start.await(); ModuleDB.getInstance(context) } }.awaitAll() }
        val db = dbs.first()
        dbs.forEach { assertSame(db, it) }
        assertSame(db, ModuleDB.getInstance(context))
        assertTrue(db is ModuleDB_Impl)
        // The file name is taken from the app_name string resource.
        assertEquals(context.getString(R.string.app_name), db.openHelper.databaseName)
        assertEquals(emptySet<ConfigApp>(), rows(db))
    }

    @Test
    fun insertReplacesByPackageAndBatchIsAllOrNothing() {
        val db = open("insert.db")
        val repo = ConfigAppRepo(db.configAppDao())
        // Inserting a again with orientation 9 replaces its row by package_name, leaving two rows
        // rather than three.
        off { repo.insert(a, b); repo.insert(a.copy(orientation = 9)) }
        assertEquals(setOf(a.copy(orientation = 9), b), rows(db))
        try {
            // The null key breaks the NOT NULL primary key, and c's row goes in the same call; the
            // unchanged set checked after the catch shows c was rolled back too.
            off { repo.insert(ConfigApp("com.example.c", 2), ConfigApp(null, 3)) }
            fail("a null package name must fail the batch")
        } catch (expected: SQLiteConstraintException) {
        }
        assertEquals(setOf(a.copy(orientation = 9), b), rows(db))
    }

    @Test
    fun deleteMatchesOnPackageNameAloneAndIgnoresMissingRows() {
        val db = open("delete.db")
        val repo = ConfigAppRepo(db.configAppDao())
        // A copy with a different orientation still removes a, and the unknown package causes no
        // error.
        off { repo.insert(a, b); repo.delete(a.copy(orientation = 7), ConfigApp("com.example.none", 1)) }
        assertEquals(setOf(b), rows(db))
    }

    @Test
    fun configAppsFollowsChangesAndDropsEqualLists() {
        val repo = ConfigAppRepo(open("flow.db").configAppDao())
        off {
            val lists = Channel<List<ConfigApp>>(Channel.UNLIMITED)
            // UNLIMITED capacity means send never suspends the collector, so each emission waits
            // in the queue.
            val collector = launch { repo.configApps.collect { lists.send(it) } }
            assertEquals(emptyList<ConfigApp>(), lists.receive())
            repo.insert(a)
            assertEquals(listOf(a), lists.receive())
            // Re-inserting the identical row re-triggers the query. After the 300 ms wait, the
            // next receive must be the empty list, which fails if an equal list had been emitted.
            repo.insert(a)
            delay(300)
            repo.delete(a)
            assertEquals(emptyList<ConfigApp>(), lists.receive())
            // Without cancelling, runBlocking would wait forever on the still-collecting child.
            collector.cancel()
        }
    }

    @Test
    fun findRawGivesOneRowOrNone() {
        val dao = open("find.db").configAppDao()
        off { dao.insert(a, b) }
        off {
            dao.findRaw(a.packageName).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(a.packageName, it.getString(it.getColumnIndexOrThrow("package_name")))
                assertEquals(a.orientation, it.getInt(it.getColumnIndexOrThrow("orientation")))
            }
            dao.findRaw("com.example.none").use { assertEquals(0, it.count) }
            // A null key yields an empty cursor, not an exception.
            dao.findRaw(null).use { assertEquals(0, it.count) }
        }
    }

    @Test
    fun clearAllTablesEmptiesOffTheMainThreadOnly() {
        val db = open("clear.db")
        off { db.configAppDao().insert(a, b) }
        try {
            // Runs on the test's own thread to check the refusal.
            db.clearAllTables()
            fail("clearAllTables must refuse the main thread")
        } catch (expected: IllegalStateException) {
        }
        off { db.clearAllTables() }
        assertEquals(emptySet<ConfigApp>(), rows(db))
    }

    /** Writes a version-1 file without Room's identity, as an older build would have left it. */
    private fun existing(name: String, vararg sql: String): ModuleDB {
        // Creates the file with plain platform SQLite, outside Room.
        context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).use { file ->
            sql.forEach { file.execSQL(it) }
            file.version = 1
        }
        return open(name)
    }

    /**
     * Left unclosed so each case can append clauses before the final parenthesis.
     */
    private val table = "CREATE TABLE config_apps (package_name TEXT NOT NULL, orientation INTEGER NOT NULL, " +
        "PRIMARY KEY(package_name)"

    @Test
    fun matchingExistingTableIsTakenOverWithItsRows() {
        val db = existing("match.db", "$table)", "INSERT INTO config_apps VALUES ('com.example.a', 1)")
        assertEquals(setOf(a), rows(db))
    }

    @Test
    fun differingExistingTableIsRefused() {
        // Each case: its file name, what the Found part must show, and the SQL that makes the file.
        listOf(
            Triple("type", "type='TEXT'", arrayOf(table.replace("orientation INTEGER", "orientation TEXT") + ")")),
            Triple("index", "orders=[DESC]", arrayOf("$table)", "CREATE INDEX by_orientation ON config_apps (orientation DESC)")),
            Triple("key", "owners", arrayOf("CREATE TABLE owners (name TEXT PRIMARY KEY)",
                "$table, FOREIGN KEY(package_name) REFERENCES owners(name))")),
        ).forEach { (case, shown, sql) ->
            try {
                // Room opens the file lazily, so the query is what triggers the schema check.
                rows(existing("$case.db", *sql))
                fail("$case must be refused")
            } catch (e: IllegalStateException) {
                // The message has Expected and Found parts. The Found part must name the differing
                // detail: the column type, the index order, or the foreign key's target table.
                val found = e.message!!.substringAfter(" Found:")
                assertTrue(e.message, e.message!!.contains(" Expected:"))
                assertTrue(found, found.contains(shown))
            }
        }
    }
}
