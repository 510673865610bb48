/*
 * getInstance lazily creates the single instance from the first context it is given and ignores
 * contexts passed later. release clears the instance under the same class lock, so the next
 * getInstance builds a fresh one.
 */
package service;

import android.content.Context;

/**
 * Process-wide holder of the theme engine's services; released when an engine is destroyed.
 */
public class ServiceManager {
    private static ServiceManager instance;
    private Context context;

    private ServiceManager(Context context) {
        this.context = context;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }

    public void release() {
        synchronized (ServiceManager.class) {
            context = null;
            instance = null;
        }
    }
}
