/*
 * Times named stages: start() clears laps and records the start, lap() stores a name with
 * elapsedRealtimeNanos, and summary() reports the results in milliseconds.
 */
package support

import android.os.SystemClock

class Stopwatch(private val name: String = "") {

  private val laps = ArrayList<Pair<String, Long>>()
  private var startNanos: Long = 0
  private var stage: String = ""

  fun start(stage: String): Stopwatch {
    laps.clear()
    startNanos = SystemClock.elapsedRealtimeNanos()
    this.stage = stage
    return this
  }

  /**
   * Total is the last lap minus start, and each lap shows the time since the previous one. For
   * example, laps a at 2 ms and b at 5 ms give total=5.000 ms, a=2.000 ms, b=3.000 ms.
   */
  fun summary(): String {
    var last = startNanos
    val total = laps.lastOrNull()?.second ?: last
    val res = "total=%.3f ms".format((total - last) / 1e6)
    val sl = laps.joinToString(", ") { (name, time) ->
      ("$name=%.3f ms".format((time - last) / 1e6)).also { last = time }
    }
    return "$name$stage($res, $sl)"
  }

  fun lap(name: String): Stopwatch {
    val entry = name to SystemClock.elapsedRealtimeNanos()
    laps.add(entry)
    return this
  }

  private companion object StopwatchFactory
}
