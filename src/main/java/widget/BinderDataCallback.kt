package widget

import binder.LoadCallback

/** The engine's load callback (EngineCore.createBinderDataCallback). */
fun interface BinderDataCallback : LoadCallback
