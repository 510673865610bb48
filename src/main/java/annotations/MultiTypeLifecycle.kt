package annotations

/**
 * The type under which a LifecycleOwner serves templates that combine several types.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class MultiTypeLifecycle(val type: String)
