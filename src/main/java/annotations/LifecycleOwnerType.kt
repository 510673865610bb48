package annotations

/**
 * The single wallpaper type a LifecycleOwner serves.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LifecycleOwnerType(val type: String)
