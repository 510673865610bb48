/*
 * Builds a dynamic IWifiManager proxy over the service object held inside the app's WifiManager.
 * hookService captures the manager and its current service, wraps that service's binder and
 * creates the proxy. handleInvoke picks the receiver for each call. restoreService writes a given
 * service back into the manager and depends on the manager stored by hookService, so hookService
 * must run first.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.oplus.tingle.ipc.e_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import hook.ServiceHook;

public class WifiManagerHook extends ServiceHook<IWifiManager> {

    private WifiManager wifiManager;

    public WifiManagerHook() {
        serviceName = Context.WIFI_SERVICE;
    }

    @Override
    protected void hookService(Context context) {

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads the manager's mService field through the mirror accessor; this is the object that
        // restoreService can later put back.
        originalService = mirror.android.net.wifi.WifiManager.mService.get(wifiManager);
        binder = new e_2(((IWifiManager) originalService).asBinder());

        proxyService = (IWifiManager) Proxy.newProxyInstance(Thread.currentThread()
                .getContextClassLoader(), new Class[]{IWifiManager.class}, (proxy, method, args) -> handleInvoke(context, proxy, method, args));
    }

    private Object handleInvoke(Context context, Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {

        // Calls from the marked thread go through the wrapped binder once; all others use the original service.
        Object service;
        if (TextUtils.equals(targetThreadName.get(), Thread.currentThread().getName())) {
            prepareService(context, originalService);
            // The marker is cleared before the call, so each marking routes exactly one call
            // through the wrapped binder, even if that call throws.
            targetThreadName.remove();
            service = IWifiManager.Stub.asInterface(binder);
        } else {
            service = originalService;
        }

        // An exception thrown by the chosen service comes back wrapped in
        // InvocationTargetException.
        return method.invoke(service, args);
    }

    @Override
    protected void restoreService(Context context, Object obj) {
        mirror.android.net.wifi.WifiManager.mService.set(wifiManager, (IWifiManager) obj);
    }
}
