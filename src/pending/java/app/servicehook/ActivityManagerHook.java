package app.servicehook;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.oplus.tingle.ipc.e_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import hook.ServiceHook;
import mirror.android.util.Singleton;

public class ActivityManagerHook extends ServiceHook<IActivityManager> {

    private Object activityManagerSingleton;

    public ActivityManagerHook() {
        mName = Context.ACTIVITY_SERVICE;
    }

    @Override
    protected void installHook(Context context) {
        IActivityManager service = ActivityManager.getService();
        mOriginService = service;
        mBinderProxy = new e_2(service.asBinder());
        // Keeps the holder object so replaceSystemService can swap the instance stored inside it.
        activityManagerSingleton = mirror.android.app.ActivityManager.IActivityManagerSingleton.get(null);
        mHookService = (IActivityManager) Proxy.newProxyInstance(Thread.currentThread()
                .getContextClassLoader(), new Class[]{IActivityManager.class}, (proxy, method, args) -> {
            Object target = mOriginService;
            // Matches when the thread-local hooked process name equals this thread's name. The
            // original service is then put back and the marker cleared, so this happens once per
            // marked thread, and that call goes through the binder wrapper.
            if (TextUtils.equals(ServiceHook.mHookedProcessName.get(), Thread.currentThread().getName())) {
                // 修复mOriginService
                restoreSystemService(context, mOriginService);
                ServiceHook.mHookedProcessName.remove();
                target = IActivityManager.Stub.asInterface(mBinderProxy);
            }
            // All other calls pass straight to the original service.
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() != null ? e.getCause() : e;
            }
        });
    }

    @Override
    protected void replaceSystemService(Context context, Object service) {
        Singleton.mInstance.set(activityManagerSingleton, service);
    }
}
