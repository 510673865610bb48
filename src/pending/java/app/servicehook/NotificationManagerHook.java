package app.servicehook;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.oplus.tingle.ipc.e_2;

import java.lang.reflect.Proxy;

import hook.ServiceHook;

public class NotificationManagerHook extends ServiceHook<INotificationManager> {

    public NotificationManagerHook() {
        mName = Context.NOTIFICATION_SERVICE;
    }

    @Override
    protected void installHook(Context context) {
        INotificationManager service = NotificationManager.getService();
        mOriginService = service;
        // Wraps the original service's binder. It is used only for the call that restores the
        // original service.
        mBinderProxy = new e_2(service.asBinder());
        mHookService = (INotificationManager) Proxy.newProxyInstance(Thread.currentThread()
                .getContextClassLoader(), new Class[]{INotificationManager.class}, (proxy, method, args) -> {
            Object target = mOriginService;
            // Same one-shot restore as the activity manager hook, driven by the shared
            // thread-local name.
            if (TextUtils.equals(ServiceHook.mHookedProcessName.get(), Thread.currentThread().getName())) {
                // 修复mOriginService
                restoreSystemService(context, mOriginService);
                ServiceHook.mHookedProcessName.remove();
                target = INotificationManager.Stub.asInterface(mBinderProxy);
            }
            return method.invoke(target, args);
        });
    }

    @Override
    protected void replaceSystemService(Context context, Object service) {
        // sService is a static field, hence the null receiver. The context argument is not used.
        mirror.android.app.NotificationManager.sService.set(null, service);
    }
}
