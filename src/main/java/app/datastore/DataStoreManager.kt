/*
 * Keeps one Preferences DataStore per store name for the whole process, and runs all of them on
 * one shared, bounded thread pool. getStore creates a store on first request and returns the
 * cached instance after that, so a second DataStore is never opened on the same file. storeExists
 * and deleteStore act on the file directly and never touch the cache, so a store deleted after
 * getStore stays cached.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * desc: 管理DataStore的线程池与实例
 */
object DataStoreManager {
    /**
     * Up to 4 core threads run tasks, then up to 40 tasks wait in a fair queue, and only then do
     * extra threads start, up to 12 in total. When all 12 are busy and the queue is full, new
     * tasks are rejected.
     */
    private val executor = ThreadPoolExecutor(
        4, 12,
        90L, TimeUnit.SECONDS,
        ArrayBlockingQueue(40, true),
        object : ThreadFactory {
            private val counter = AtomicInteger()
            override fun newThread(r: Runnable): Thread {
                // Names count up across every thread the pool creates: DataStore-1, DataStore-2,
                // and so on.
                val name = "DataStore-" + counter.incrementAndGet()
                val thread = Thread(r, name)
                thread.priority = Thread.NORM_PRIORITY
                WeLog.debug("DataStore", "create thread: ${thread.name}")
                return thread
            }
        }
    ).apply {  allowCoreThreadTimeOut(true) }

    /**
     * Despite its name, this holds a dispatcher. Each store builds its own scope on top of it.
     */
    private val scope = executor.asCoroutineDispatcher()

    private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

    fun getStore(context: Context, storeName: String): DataStore<Preferences> {
        val ctx = context.applicationContext
        // The lock makes the lookup and the creation one step, so two callers can't create two
        // stores for the same name.
        return synchronized(stores) {
            stores.getOrPut(storeName) {
                // SupervisorJob stops a failing child job from cancelling the rest of that store's
                // scope.
                PreferenceDataStoreFactory.create(
                    scope = CoroutineScope(scope + SupervisorJob()),
                    produceFile = { ctx.preferencesDataStoreFile(storeName) }
                )
            }
        }
    }

    fun storeExists(context: Context, storeName: String): Boolean {
        return context.applicationContext.preferencesDataStoreFile(storeName).exists()
    }

    fun deleteStore(context: Context, storeName: String) {
        context.applicationContext.preferencesDataStoreFile(storeName).delete()
    }
}
