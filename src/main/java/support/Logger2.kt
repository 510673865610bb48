package support

/**
 * Опциональный лёгкий логгер-обёртка.
 * По умолчанию — в NO-OP режиме.
 */
object Logger2 {
  // Приёмники событий логирования — по умолчанию NO-OP (disabled).
  private val noOpSink: (tag: String, throwable: Throwable?, message: () -> String) -> Unit =
    { _, _, _ -> /* disabled */ }

  /**
   * Every sink starts as the no-op, so nothing is logged and msg is never invoked until a sink is
   * replaced.
   */
  private var verboseSink: (tag: String, throwable: Throwable?, msg: () -> String) -> Unit = noOpSink
  private var debugSink: (tag: String, throwable: Throwable?, msg: () -> String) -> Unit = noOpSink
  private var warnSink: (tag: String, throwable: Throwable?, msg: () -> String) -> Unit = noOpSink
  private var errorSink: (tag: String, throwable: Throwable?, msg: () -> String) -> Unit = noOpSink
  private var infoSink: (tag: String, throwable: Throwable?, msg: () -> String) -> Unit = noOpSink

  /** Ленивое сообщение, чтобы не тратить CPU в тихом режиме. */
  fun debug(tag: String, throwable: Throwable? = null, msg: () -> String) {
    // msg stays unevaluated unless the sink calls it, so a costly message costs nothing while
    // silent.
    debugSink(tag, throwable, msg)
  }

  fun info(tag: String, throwable: Throwable? = null, msg: () -> String) {
    infoSink(tag, throwable, msg)
  }

  fun warn(tag: String, throwable: Throwable? = null, msg: () -> String) {
    warnSink(tag, throwable, msg)
  }

  fun error(tag: String, throwable: Throwable? = null, msg: () -> String) {
    errorSink(tag, throwable, msg)
  }
}
