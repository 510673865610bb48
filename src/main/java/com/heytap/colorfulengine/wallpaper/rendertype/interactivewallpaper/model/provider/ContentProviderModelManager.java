/*
 * Maps provider uris to IContentProviderModel instances and forwards lifecycle calls to every
 * model. init sets the context on each model and then refreshes them all, refresh calls refresh on
 * each, and onDestroy unregisters each. registerContentProvider, called when a parsed provider
 * element closes, picks the model for a uri and registers a ContentProviderInfo with it. The
 * constructor registers a weather model.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel;

import java.util.HashMap;

// 内容提供器模块
public class ContentProviderModelManager {
    protected final VariableModel mVariableModel;
    /**
     * Keyed by uri or uri prefix; addProvider replaces any model already stored under the same
     * key.
     */
    protected final HashMap<String, IContentProviderModel> mUriModel = new HashMap<>();

    public ContentProviderModelManager(VariableModel variableModel) {
        mVariableModel = variableModel;

        // add native model
        // register weather model
        mUriModel.put(WeatherProviderModel.URI, new WeatherProviderModel(mVariableModel));
    }

    public void addProvider(String uri, IContentProviderModel model) {
        mUriModel.put(uri, model);
    }

    public IContentProviderModel getProvider(String uri) {
        return mUriModel.get(uri);
    }

    public void init(Context context) {
        for (IContentProviderModel model : mUriModel.values()) {
            model.setContext(context);
        }
        refresh();
    }

    public void onDestroy() {
        for (IContentProviderModel model : mUriModel.values()) {
            model.unregisterEngine();
        }
    }

    public void refresh() {
        for (IContentProviderModel model : mUriModel.values()) {
            model.refresh();
        }
    }

    public void registerContentProvider(String uri, String[] columns, String where, String whereExp,
                                        String[] args, String order, String countName,
                                        String[] variables, String[] variableColumns, String[] columnTypes) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        IContentProviderModel engine = getProvider(uri);
        if (engine == null) {
            // 匹配前缀
            for (String prefix : mUriModel.keySet()) {
                if (TextUtils.isEmpty(prefix)) {
                    continue;
                }
                if (uri.startsWith(prefix)) {
                    engine = getProvider(prefix);
                    break;
                }
            }
        }

        // Uris with no matching model are dropped without any log.
        if (engine == null) {
            return;
        }

        // The context is set again from the variable model, so the model has one even when
        // registration comes before init.
        engine.setContext(mVariableModel.getContext());
        engine.registerEngine(new ContentProviderInfo(uri, columns, where, whereExp,
                args, order, countName, variables, variableColumns, columnTypes));
    }
}
