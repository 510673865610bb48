package app.provider2;

import android.content.Context;

import listener.PhoneCameraListener;

/**
 * 拍照，通话切换监听接口类
 */
public interface SwitchController {

    /**
     * In PhoneCameraSwitchController this is true once no listeners remain.
     */
    boolean needDestroy4();

    void setContext(Context context);

    void addListener(PhoneCameraListener listener);

    void removeListener(PhoneCameraListener listener);

    void onDestroy();

}
