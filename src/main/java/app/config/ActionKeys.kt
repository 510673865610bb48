package app.config

/**
 * Keys of the scene manager's event bus.
 */
object ActionKeys {
    /** A content finished; data is the TimedScene. */
    const val contentEnd = 1
    /** A scene object wants to leave; data is the SceneObject. */
    const val sceneExit = 2
    /** A scene object faded out; data is its SceneObject.SceneExit. */
    const val sceneDestroyed = 3
    /** A trigger message for the scene; data is the TriggerMessage. */
    const val triggerMsg = 4
}
