package app.provider2;

import android.content.Context;

import engine.EngineCore;
import listener.ServiceHookListener;

/**
 * 系统服务hook监听接口类
 */
public interface ServiceHookController {

    boolean needDestroy3();

    /**
     * Receives the engine instance along with the context, unlike setContext on the other
     * controllers.
     */
    void initialize(Context context, EngineCore engineCore);

    void addListener(ServiceHookListener listener);

    void removeListener(ServiceHookListener listener);

    void onDestroy();

}
