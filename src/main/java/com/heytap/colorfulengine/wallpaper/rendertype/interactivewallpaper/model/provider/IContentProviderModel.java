package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider;

import android.content.Context;

// 内容提供器模块
public interface IContentProviderModel {

    /**
     * 设置context
     * @param context
     */
    public void setContext(Context context);

    /**
     * 手动刷新
     */
    public void refresh();

    /**
     * 注册
     * @param providerInfo
     */
    public void registerEngine(ContentProviderInfo providerInfo);

    /**
     * 反注册
     */
    public void unregisterEngine();
}
