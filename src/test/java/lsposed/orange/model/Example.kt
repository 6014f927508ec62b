package lsposed.orange.model

import android.content.pm.ActivityInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A caller's use of the data layer, with Robolectric as the Android host. Not a test: it asserts
 * nothing and only runs as `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking(Dispatchers.IO) { // off the main thread, as findRaw and clearAllTables need
        val db = ModuleDB.getInstance(RuntimeEnvironment.getApplication())
        val repo = ConfigAppRepo(db.configAppDao())

        repo.insert(
            ConfigApp("com.example.camera", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
            ConfigApp("com.example.reader", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        )
        repo.insert(ConfigApp("com.example.reader", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
        println("saved: " + repo.configApps.first())

        db.configAppDao().findRaw("com.example.reader").use { cursor ->
            if (cursor.moveToFirst()) {
                println("reader's row: package_name=" + cursor.getString(0) + ", orientation=" + cursor.getInt(1))
            }
        }

        repo.delete(ConfigApp("com.example.camera", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
        println("after delete: " + repo.configApps.first())

        db.clearAllTables()
        println("after clear: " + repo.configApps.first())
    }
}
