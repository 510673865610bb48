// Stand-in for the maker's compat library (compat.ServiceBinderCompat): binds a service for a user; here it binds in the caller's own user.
package compat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

public final class ServiceBinderCompat {
    private ServiceBinderCompat() {
    }

    public static boolean bind(Context context, Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return bindServiceAsUser(context, intent, connection, flags, user);
    }

    public static boolean bindServiceAsUser(Context context, Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return context.bindService(intent, connection, flags);
    }
}
