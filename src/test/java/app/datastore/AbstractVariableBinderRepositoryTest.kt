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
    /** Counts queries; when completes is set, each query reports new data at once. */
    private class TestRepository(private val completes: Boolean) : AbstractVariableBinderRepository(
        DataStoreManager.getStore(RuntimeEnvironment.getApplication(), "binderRepositoryTest")
    ) {
        var queries = 0
        override fun getSourceKey() = "test"
        override fun getTag() = "BinderRepositoryTest"
        override fun getUri() = "content://binder.test/data"
        override fun startQuery() {
            queries++
            if (completes) onQueryDone(200)
        }
    }

    /** A repository binder made on a store starts its first query when it is initialised. */
    @Test
    fun firstInitStartsAQuery() {
        val repository = TestRepository(completes = false)

        assertTrue(repository.init(1, "data", BinderCallback { _, _, _ -> }))
        assertEquals(1, repository.queries)
    }

    /** The first init registers an observer on the uri, so a change there starts a new query. */
    @Test
    fun changeOnTheUriStartsAQuery() {
        val repository = TestRepository(completes = false)

        repository.init(1, "data", BinderCallback { _, _, _ -> })
        RuntimeEnvironment.getApplication().contentResolver.notifyChange(Uri.parse("content://binder.test/data"), null)
        assertEquals(2, repository.queries)
    }

    /** A completed query skips inits for 30 minutes only; then an init starts a query again. */
    @Test
    fun initAfterThirtyMinutesStartsAQuery() {
        val repository = TestRepository(completes = true)

        assertFalse(repository.hasLastUpdate())
        assertTrue(repository.init(1, "data", BinderCallback { _, _, _ -> }))
        assertTrue(repository.hasLastUpdate())
        assertFalse(repository.init(2, "data", BinderCallback { _, _, _ -> }))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        assertTrue(repository.init(3, "data", BinderCallback { _, _, _ -> }))
        assertEquals(2, repository.queries)
    }
}
