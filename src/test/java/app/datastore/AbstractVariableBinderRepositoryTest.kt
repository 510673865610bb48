package app.datastore

import android.net.Uri
import app.widget.BinderCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AbstractVariableBinderRepositoryTest {
    /** A repository binder made on a store starts its first query when it is initialised. */
    @Test
    fun firstInitStartsAQuery() {
        var queries = 0
        val repository = object : AbstractVariableBinderRepository(
            DataStoreManager.getStore(RuntimeEnvironment.getApplication(), "binderRepositoryTest")
        ) {
            override fun getSourceKey() = "test"
            override fun getTag() = "BinderRepositoryTest"
            override fun getUri() = "content://binder.test/data"
            override fun startQuery() {
                queries++
            }
        }

        assertTrue(repository.init(1, "data", BinderCallback { _, _, _ -> }))
        assertEquals(1, queries)
    }

    /** The first init registers an observer on the uri, so a change there starts a new query. */
    @Test
    fun changeOnTheUriStartsAQuery() {
        var queries = 0
        val repository = object : AbstractVariableBinderRepository(
            DataStoreManager.getStore(RuntimeEnvironment.getApplication(), "binderRepositoryTest")
        ) {
            override fun getSourceKey() = "test"
            override fun getTag() = "BinderRepositoryTest"
            override fun getUri() = "content://binder.test/data"
            override fun startQuery() {
                queries++
            }
        }

        repository.init(1, "data", BinderCallback { _, _, _ -> })
        RuntimeEnvironment.getApplication().contentResolver.notifyChange(Uri.parse("content://binder.test/data"), null)
        assertEquals(2, queries)
    }

    /** A completed query skips inits for 30 minutes only; then an init starts a query again. */
    @Test
    fun initAfterThirtyMinutesStartsAQuery() {
        var queries = 0
        val repository = object : AbstractVariableBinderRepository(
            DataStoreManager.getStore(RuntimeEnvironment.getApplication(), "binderRepositoryTest")
        ) {
            override fun getSourceKey() = "test"
            override fun getTag() = "BinderRepositoryTest"
            override fun getUri() = "content://binder.test/data"
            override fun startQuery() {
                queries++
                onQueryDone(200)
            }
        }

        assertFalse(repository.hasLastUpdate())
        assertTrue(repository.init(1, "data", BinderCallback { _, _, _ -> }))
        assertTrue(repository.hasLastUpdate())
        assertFalse(repository.init(2, "data", BinderCallback { _, _, _ -> }))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        assertTrue(repository.init(3, "data", BinderCallback { _, _, _ -> }))
        assertEquals(2, queries)
    }
}
