package app.provider2;

import android.content.Context;

import listener.AppStateListener;

/**
 * 检测app前后台是否显示监听接口类
 */
public interface AppStateController {

    /**
     * Reports whether the controller can be torn down with onDestroy.
     */
    boolean needDestroy2();

    void setContext(Context context);

    void addListener(AppStateListener listener);

    void removeListener(AppStateListener listener);

    void onDestroy();

}
