package app.datastore

import android.content.Context

/**
 * The contexts a widget is rendered with: the engine's own context (sdkContext, which reads the
 * stores and the app widget manager) and the context the views are built for (context).
 */
class RenderContext(@JvmField val sdkContext: Context, @JvmField val context: Context) {
    @JvmField
    val appContext: Context = context.applicationContext ?: context

    @JvmField
    val androidContext: Context = sdkContext

    @JvmField
    val hostContext: Context = context

    @JvmField
    val host: Context = context
}
