/*
 * Swaps the process's window session for a dynamic IWindowSession proxy whose calls go through a
 * ProxyBinder wrapping the real session binder. installHook opens a new session while the window
 * manager service is briefly replaced by a proxied one, keeps that session as the original, and
 * then builds the proxy. updateSession writes a given session into WindowManagerGlobal's static
 * field. The hook starts disabled.
 */
package window.hook;

import android.content.Context;
import android.view.IWindowManager;
import android.view.IWindowSession;
import android.view.WindowManagerGlobal;

import com.oplus.tingle.ipc.ProxyBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import service.ServiceHook;

public class WindowSessionHook extends ServiceHook<IWindowSession> {
    public WindowSessionHook() {
        this.serviceName = "windowInner";
        this.enabled = false;
    }

    private Object invokeOnRemote(Object proxy2, Method method, Object[] args2) throws IllegalAccessException, InvocationTargetException {
        // On every call a fresh interface is built over the proxy binder, and the method is
        // invoked on it with the same arguments.
        return method.invoke(IWindowSession.Stub.asInterface(this.proxyBinder), args2);
    }

    @Override
    protected void installHook(Context context) {
        IWindowManager windowManagerService = WindowManagerGlobal.getWindowManagerService();
        ProxyBinder tingleProxy = new ProxyBinder(windowManagerService.asBinder());
        // Temporarily route the window manager through the proxy so the new session is opened through it
        mirror.android.view.WindowManagerGlobal.sWindowManagerService.set(null, IWindowManager.Stub.asInterface(tingleProxy));
        // Clearing the cached session makes getWindowSession open a new one through the swapped
        // service instead of returning the old one.
        mirror.android.view.WindowManagerGlobal.sWindowSession.set(null, null);
        this.original = WindowManagerGlobal.getWindowSession();
        // The real service is restored straight away, so only the session creation passes through
        // the proxy.
        mirror.android.view.WindowManagerGlobal.sWindowManagerService.set(null, windowManagerService);
        this.proxyBinder = new ProxyBinder(this.original.asBinder());
        this.proxyService = (IWindowSession)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{IWindowSession.class}, (proxy, method, args) -> {
            try {
                return invokeOnRemote(proxy, method, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper, so callers see the exception the remote call
                // threw.
                throw e.getTargetException();
            }
        });
    }

    @Override
    protected void updateSession(Context context, Object object) {
        mirror.android.view.WindowManagerGlobal.sWindowSession.set(null, (IWindowSession)object);
    }
}
