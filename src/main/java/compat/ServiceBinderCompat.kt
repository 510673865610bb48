package compat

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.UserHandle

/**
 * Binds a service as a given user (the system's SystemUI services live in user 0).
 */
object ServiceBinderCompat {
    @JvmStatic
    fun bindServiceAsUser(
        context: Context,
        service: Intent,
        connection: ServiceConnection,
        flags: Int,
        user: UserHandle
    ): Boolean {
        return context.bindServiceAsUser(service, connection, flags, user)
    }
}
