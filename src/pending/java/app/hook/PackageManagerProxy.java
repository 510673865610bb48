/*
 * Routes package manager calls through a dynamic proxy that can divert one call to a wrapped
 * binder: installProxy captures ActivityThread's IPackageManager, wraps its binder in e_2 and
 * builds the proxy, whose calls all pass through handleInvoke. uninstall clears the context's
 * cached PackageManager and stores mSession in ActivityThread.sPackageManager.
 */
package app.hook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import version.LogUtils;

import com.oplus.tingle.ipc.e_2;
import com.oplus.utils.reflect.RefObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import mirror.android.app.ContextImpl;

import hook.ServiceHook;

public class PackageManagerProxy extends ServiceHook<IPackageManager> {

    /**
     * Loaded once for all instances; left null on failure so a later uninstall retries.
     */
    private static Class<?> contextImplClass;

    public PackageManagerProxy() {
        serviceName = "package";
    }

    @Override
    protected void installProxy(final Context context) {
        // With no package manager from the context, nothing is captured.
        if (context.getPackageManager() != null) {
            originalService = ActivityThread.getPackageManager();
            hookBinder = new e_2(((IPackageManager) originalService).asBinder());
            proxyService = (IPackageManager) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                    new Class[]{IPackageManager.class},
                    (proxy, method, args) -> handleInvoke(context, proxy, method, args));
        }
    }

    @Override
    protected void uninstall(Context context, Object mSession) {
        if (contextImplClass == null) {
            try {
                contextImplClass = Class.forName("android.app.ContextImpl");
            } catch (Exception e) {
                LogUtils.error("PackageManagerProxy", e.toString());
            }
        }
        if (contextImplClass != null && context != null) {
            RefObject<PackageManager> pm;
            // A context that is not a ContextImpl is unwrapped one level as a ContextWrapper, so
            // the field is cleared on its base; any other type fails the cast.
            if (contextImplClass.isAssignableFrom(context.getClass())) {
                pm = ContextImpl.mPackageManager;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
                pm = ContextImpl.mPackageManager;
            }
            pm.set(context, null);
            mirror.android.app.ActivityThread.sPackageManager.set(null, mSession);
        }
    }

    private Object handleInvoke(Context context, Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object methodReturnObject;
        // A match of the inherited hookThreadName to this thread's name restores the original
        // service and removes the marker, so only this call uses the e_2 binder until the marker
        // is set again.
        if (TextUtils.equals(hookThreadName.get(), Thread.currentThread().getName())) {
            //当前线程拦截进行了hook
            restoreService(context, originalService);
            hookThreadName.remove();
            methodReturnObject = IPackageManager.Stub.asInterface(hookBinder);
        } else {
            methodReturnObject = originalService;
        }
        return method.invoke(methodReturnObject, args);
    }
}
