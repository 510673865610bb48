package app.listener

/**
 * Told once ResManager has loaded a role's resources.
 */
fun interface LoadFinishListener {
    fun onFinish()
}
