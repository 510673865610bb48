/*
 * Keeps a binding to a system UI clock-style service so the app receives system clock time
 * updates. bindSystemUi() starts the binding. On connect, the shared callback is registered under
 * a fixed tag and a death recipient is linked. If the service process dies, state is reset and the
 * main-thread handler re-binds every 2000 ms until a new connection cancels the retries. Incoming
 * updateSystemClockTime calls reach timeListener, and destroy() unregisters and unbinds.
 */
package app.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockService;
import com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockServiceCallback;

public class KeyguardClockManager {

    public static final String TAG = "OplusKeyguardClockManager";

    /**
     * Invoked from the service callback on the binder thread that delivers the call, not on the
     * main thread.
     */
    public interface SystemTimeListener {
        void onSystemClockUpdated(Long systemClockTime);
    }

    public SystemTimeListener timeListener;

    /**
     * Volatile so the double-checked locking in getInstance() cannot hand out a partly built
     * object.
     */
    private static volatile KeyguardClockManager sInstance;
    private Context context;
    private IOplusKeyguardStyleClockService clockService;
    private ServiceConnection serviceConnection;
    private int registrationId;
    /**
     * Set once the death link exists; destroy() takes it as the sign that the callback is
     * registered and the service is bound, and binderDied() clears it.
     */
    private boolean linkedToDeath;
    private final IOplusKeyguardStyleClockServiceCallback.Stub serviceCallback;
    private final IBinder.DeathRecipient deathRecipient;
    private final Handler handler;
    /**
     * While one of these messages is pending, the handler re-binds and reposts it every
     * DELAY_RECONNECT_SYSUI milliseconds.
     */
    private static final int MSG_RECONNECT_SYSUI = 101;
    private static final int DELAY_RECONNECT_SYSUI = 2000;

    private KeyguardClockManager(Context context) {
        linkedToDeath = false;
        registrationId = 0;
        deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                Log.d(TAG,"binder died ");
                if (clockService != null) {
                    // Dropping the dead proxy matters because onServiceConnected() reuses a
                    // non-null clockService instead of wrapping the new binder.
                    clockService.asBinder().unlinkToDeath(deathRecipient, 0);
                    clockService = null;
                }
                registrationId = 0;
                linkedToDeath = false;
                // Starts the retry loop; a later onServiceConnected() removes the pending message
                // and ends it.
                handler.sendEmptyMessageDelayed(MSG_RECONNECT_SYSUI, DELAY_RECONNECT_SYSUI);
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A successful connection cancels any pending reconnect so the handler stops
                // re-binding.
                if (handler.hasMessages(MSG_RECONNECT_SYSUI)) {
                    handler.removeMessages(MSG_RECONNECT_SYSUI);
                }
                if (clockService == null) {
                    clockService = IOplusKeyguardStyleClockService.Stub.asInterface(binder);
                }
                try {
                    // destroy() unregisters with the same tag string, so the two must match.
                    registrationId = clockService.registerServiceCallback(serviceCallback, "wapper_clockframe");
                    Log.d(TAG,"registerOplusKeyguardStyleServiceCallback "+ registrationId +" callback "+serviceCallback);
                    // Prevents linking the recipient twice when the service reconnects without
                    // having died.
                    if (!linkedToDeath) {
                        clockService.asBinder().linkToDeath(deathRecipient, 0);
                        linkedToDeath = true;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "onServiceConnected: Connect failed!", e);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG,"onServiceDisconnected");
            }
        };
        serviceCallback = new IOplusKeyguardStyleClockServiceCallback.Stub() {
            @Override
            public void onCall(String method, Bundle bundle) {
                Log.d(TAG,"onCall method "+method);
                // Other method names are only logged. Bundle.getLong yields 0 when the key is
                // missing.
                if (method.equals("updateSystemClockTime")) {
                    // Read into a local once, so a change to the field between the null check and
                    // the call cannot lead to a call on null.
                    SystemTimeListener systemTimeListener = timeListener;
                    if (systemTimeListener != null) {
                        systemTimeListener.onSystemClockUpdated(bundle.getLong("systemClockTime"));
                    }
                }
            }
        };
        this.context = context;
        // Bound to the main looper, so re-binding runs on the main thread even though death
        // notices arrive on a binder thread.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_RECONNECT_SYSUI) {
                    Log.d(TAG," MSG_RECONNECT_SYSUI ");
                    bindSystemUi();
                    // Reposts itself, so binding is retried every 2000 ms until
                    // onServiceConnected() removes the message.
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT_SYSUI, DELAY_RECONNECT_SYSUI);
                }
            }
        };
    }

    /**
     * Only the context from the first call is stored; contexts passed on later calls are ignored.
     */
    public static KeyguardClockManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (KeyguardClockManager.class) {
                if (sInstance == null) {
                    sInstance = new KeyguardClockManager(context);
                }
            }
        }
        return sInstance;
    }

    public void bindSystemUi() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.systemui", "com.oplus.systemui.keyguard.clockstyle.KeyguardStyleClockService"));
        // BIND_AUTO_CREATE starts the service if needed. The boolean only says whether binding
        // began; the connection itself arrives later through serviceConnection.
        boolean bindServiceAsUser = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindSysui:" + bindServiceAsUser);
    }

    public void destroy() {
        Log.d(TAG, "destory");
        // Does nothing unless linked, so a call before any connection or after binderDied()
        // neither unregisters nor unbinds.
        if (this.linkedToDeath) {
            try {
                Log.d(TAG, "unregisterServiceCallback");
                this.clockService.unregisterServiceCallback("wapper_clockframe");
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterServiceCallback failed!", e);
            }
            this.context.unbindService(this.serviceConnection);
            this.linkedToDeath = false;
        }
    }

}
