package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel;

/**
 * Base of the content-provider models: they write what their provider answers into the scene
 * variables. The context is set by the manager and cleared on unregister, so answers that arrive
 * later are dropped.
 */
public abstract class BaseProviderModel implements IContentProviderModel {
    protected final VariableModel mVariableManager;
    protected Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BaseProviderModel(VariableModel variableModel) {
        mVariableManager = variableModel;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void unregisterEngine() {
        mContext = null;
    }

    /** Runs on the main thread: at once when already there, else posted. */
    protected void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
