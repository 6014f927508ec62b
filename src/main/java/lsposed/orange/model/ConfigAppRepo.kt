/*
 * Wraps ConfigAppDao so callers insert and delete through suspend calls and observe the table's
 * rows through configApps.
 */
package lsposed.orange.model

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged

class ConfigAppRepo(private val configAppDao: ConfigAppDao) {
    /**
     * Equal consecutive lists are dropped, and the conflated buffer hands a slow collector only
     * the newest list.
     */
    val configApps: Flow<List<ConfigApp>> = configAppDao.all.distinctUntilChanged().buffer(Channel.CONFLATED)

    suspend fun insert(vararg configApps: ConfigApp) = configAppDao.insert(*configApps)

    suspend fun delete(vararg configApps: ConfigApp) = configAppDao.delete(*configApps)
}
