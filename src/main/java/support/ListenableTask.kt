/*
 * Runs a Callable as a FutureTask that is also an Awaitable; setException is made public so
 * outside code can fail the task.
 */
package support

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

class ListenableTask<T>(callable: Callable<T>): FutureTask<T>(callable), Awaitable<T> {

  private val lock = Any()

  override val outcome: Awaitable.Outcome<T>?
    get() = null

  private fun onDone() {
    outcome
  }

  override fun done() {
    onDone()
  }

  public override fun setException(t: Throwable) {
    super.setException(t)
  }
}
