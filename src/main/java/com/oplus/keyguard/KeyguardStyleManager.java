/*
 * Process-wide client that binds to a keyguard style service in the system UI package and relays
 * its events to local listeners. On connect it registers a callback Stub; each incoming call is
 * posted to the main looper, updates cached state and notifies listeners by method name. A newly
 * added listener gets the cached state replayed. If the binding dies, it is released and a
 * main-thread handler retries the bind every two seconds until onServiceConnected clears the
 * pending retry.
 */
package com.oplus.keyguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import compat.ServiceBinderCompat;
import exception.CustomException;

public class KeyguardStyleManager {
    /**
     * Copy-on-write, so main-thread iteration tolerates add or remove from other threads.
     */
    private final CopyOnWriteArrayList<KeyguardStyleListener> listeners=new CopyOnWriteArrayList<>();
    private final IOplusKeyguardStyleServiceCallback.Stub callback=new IOplusKeyguardStyleServiceCallback.Stub(){
        // Runs on the main looper. Missing keys read as 0 or false, so a bundle without uiState
        // sets uiState to 0, the ordinal of UNKNOW_STATE.
        private void dispatchCall(String method,Bundle bundle){
            if("onUiStateChanged".equals(method)){
                int state=bundle.getInt("uiState");
                boolean anim=bundle.getBoolean("anim");
                uiState=state;
                for(KeyguardStyleListener listener:listeners){
                    listener.onUiStateChanged(state,anim);
                }
            }else if("requestUiDeBurnin".equals(method)){
                int x=bundle.getInt("translationX");
                int y=bundle.getInt("translationY");
                int duration=bundle.getInt("duration");
                for(KeyguardStyleListener listener:listeners){
                    listener.requestUiDeBurnin(x,y,duration);
                }
                deBurninX=x;
                deBurninY=y;
                deBurninDuration=duration;
            }else if("onAODUiStateChanged".equals(method)){
                boolean shouldupdate=bundle.getBoolean("shouldUpdateUi");
                for(AodStateListener aodlistener:aodListeners){
                    aodlistener.onShouldUpdateUi(shouldupdate);
                }
                aodShouldUpdate=shouldupdate;
            } else if("updateAODType".equals(method)) {
                int type=bundle.getInt("aodType");
                // The incoming integer is mapped by position into AodType, so 2 becomes
                // CLASSIC_AOD; an equal ordinal leaves aodType as it is.
                if(type!=aodType.ordinal()){
                    aodType=AodType.values()[type];
                }
            }
        }

        @Override
        public void onCall(String method,Bundle bundle){
            if(panicOnAssert){
                Log.d("OplusKeyguardStyleManager","onCall method "+method+", package:"+context.getPackageName());
            }
            // onCall arrives on a binder thread; posting moves every state write and listener call
            // onto the main thread and lets the binder call return without waiting for dispatch.
            handler.post(()->dispatchCall(method,bundle));
        }
    };
    private final ServiceConnection serviceConnection=new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName,IBinder iBinder){
            if(handler.hasMessages(MSG_RECONNECT_SYSUI))handler.removeMessages(MSG_RECONNECT_SYSUI);
            service=IOplusKeyguardStyleService.Stub.asInterface(iBinder);
            Log.d("OplusKeyguardStyleManager","onServiceConnected, mService:"+service);
            try{
                // Registration runs on every connection, including reconnects, so the callback
                // goes to whichever service binder was just received; a failure is only logged.
                int registerResult=service.registerOplusKeyguardServiceCallback(callback);
                if(panicOnAssert){
                    Log.d("OplusKeyguardStyleManager",
                        "registerOplusKeyguardStyleServiceCallback: "+registerResult
                            +", callback:"+callback+", mService:"+service);
                }
            }catch(RemoteException exception){
                Log.e("OplusKeyguardStyleManager","onServiceConnected: Connect failed!",exception);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName){
            // Only logs; service keeps its old proxy until onServiceConnected replaces it.
            if(panicOnAssert)
                Log.d("OplusKeyguardStyleManager","onServiceDisconnected");
        }

        @Override
        public void onBindingDied(ComponentName componentName){
            Log.d("OplusKeyguardStyleManager","onBindingDied");
            ServiceConnection.super.onBindingDied(componentName);
            // A dead binding stays dead until it is unbound, so release it before rebinding.
            try{
                context.unbindService(serviceConnection);
            }catch(IllegalArgumentException e){
                Log.e("OplusKeyguardStyleManager","onBindingDied: Unbind exception",e);
            }
            // Retry after 2000 ms on the main looper; handleMessage keeps rescheduling until a
            // live service binder appears.
            handler.sendEmptyMessageDelayed(MSG_RECONNECT_SYSUI,2000);
        }
    };
    /**
     * Read once at class load from persist.sys.assert.panic, default false; it only gates extra
     * debug logging.
     */
    private static final boolean panicOnAssert;
    private static final int MSG_RECONNECT_SYSUI=101;
    private static volatile KeyguardStyleManager instance=null;
    private final Context context;
    private volatile int uiState;
    /**
     * Last requestUiDeBurnin values; deBurninY of -1 means none received yet, which syncUiState
     * checks.
     */
    private int deBurninX;
    private int deBurninY;
    private int deBurninDuration;
    private AodType aodType;
    private IOplusKeyguardStyleService service;
    private final Handler handler;

    private CopyOnWriteArrayList<AodStateListener> aodListeners;
    private boolean aodShouldUpdate;

    static{
        panicOnAssert=SystemProperties.getBoolean("persist.sys.assert.panic",false);
    }

    private KeyguardStyleManager(Context context){
        this.uiState=KeyguardUiState.UNKNOW_STATE.ordinal();
        this.deBurninX=-1;
        this.deBurninY=-1;
        this.deBurninDuration=0;
        this.aodType=AodType.ON;
        aodListeners=new CopyOnWriteArrayList<>();
        aodShouldUpdate=true;
        this.context=context;
        // Bound to the main looper, so reconnect retries and posted dispatches run on the main
        // thread whichever thread built the manager.
        this.handler=new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(msg.what==MSG_RECONNECT_SYSUI){
                    if(panicOnAssert)
                        Log.d("OplusKeyguardStyleManager"," MSG_RECONNECT_SYSUI ");
                    bindSysui();
                    // bindSysui only starts an asynchronous bind, so service is still null or the
                    // dead proxy here and another retry is queued; after a death at time t, binds
                    // run at t+2 s, t+4 s and so on until onServiceConnected removes the queued
                    // message.
                    if(service==null||!isServiceBinderAlive()){
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT_SYSUI,2000);
                    }
                }
            }
        };
        // Binding starts in the constructor, so the first getInstance call opens the connection.
        bindSysui();
    }

    private void bindSysui(){
        ComponentName name=new ComponentName("com.android.systemui","com.oplus.keyguard.KeyguardStyleService");
        Intent intent=new Intent();
        intent.setComponent(name);
        try{
            // lets the checked exception be caught below
            if(false){
                throw (CustomException) null;
            }
            // If this app has the system signature it binds through Context.bindServiceAsUser
            // directly, otherwise through ServiceBinderCompat; both target the system user with
            // BIND_AUTO_CREATE (1), and the boolean result is only logged.
            int signatureMatchSystemResult=context.getPackageManager().checkSignatures(android.os.Process.myUid(),android.os.Process.SYSTEM_UID);
            Log.i("OplusKeyguardStyleManager","bindSysui:"+(
                (signatureMatchSystemResult==PackageManager.SIGNATURE_MATCH)?
                    context.bindServiceAsUser(intent,serviceConnection,1,UserHandle.SYSTEM)
                    :ServiceBinderCompat.bindServiceAsUser(context,intent,serviceConnection,1,UserHandle.SYSTEM))+", signatureMatchSystemResult:"+signatureMatchSystemResult);
        }catch(CustomException e){
            Log.e("OplusKeyguardStyleManager","bindSysui: Bind exception",e);
        }
    }

    /**
     * Double-checked lazy singleton with a volatile field; only the first caller's context is
     * stored and later arguments are ignored.
     */
    public static KeyguardStyleManager getInstance(Context context){
        if(instance==null){
            synchronized(KeyguardStyleManager.class){
                if(instance==null){
                    instance=new KeyguardStyleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * False when not connected or the proxy has no binder; otherwise asks the binder whether its
     * process is still alive.
     */
    private boolean isServiceBinderAlive(){
        if(service!=null){
            IBinder binder=service.asBinder();
            if(binder==null){
                return false;
            }
            return binder.isBinderAlive();
        }
        return false;
    }

    /**
     * Replays cached state to one listener: the requestUiDeBurnin values only if one was received,
     * then the current uiState, always with anim true.
     */
    private void syncUiState(KeyguardStyleListener listener){
        if(deBurninY>-1)listener.requestUiDeBurnin(deBurninX,deBurninY,deBurninDuration);
        listener.onUiStateChanged(uiState,true);
        Log.d("OplusKeyguardStyleManager","sync uiState while callback registered, uistate:"+uiState+", mCurrentUIDeburninY:"+deBurninY);
    }

    /**
     * A listener already present is ignored; a new one gets cached state replayed later on the
     * main thread, not inside this call.
     */
    public void addListener(KeyguardStyleListener listener){
        if(listeners.contains(listener))
            return;
        listeners.add(listener);
        handler.post(()->syncUiState(listener));
    }

    public void removeListener(KeyguardStyleListener listener){
        listeners.remove(listener);
    }

    /**
     * Sends requestScreenState with state and duration in a bundle. Reading the field once into a
     * local keeps the null check and the call on the same proxy; when not connected the request is
     * dropped without error.
     */
    public void setScreenState(int state,int duration){
        boolean start=panicOnAssert;
        if(start)Log.d("OplusKeyguardStyleManager","requestScreenState start.");
        IOplusKeyguardStyleService service=this.service;
        if(service!=null){
            Bundle bundle=new Bundle();
            bundle.putInt("state",state);
            bundle.putInt("duration",duration);
            try{
                service.onCall("requestScreenState",bundle);
                if(start)Log.d("OplusKeyguardStyleManager","requestScreenState end.");
            }catch(RemoteException e){
                Log.e("OplusKeyguardStyleManager","requestScreenState: Request exception",e);
            }
        }
    }

    public enum AodType {
        OFF,
        ON,
        CLASSIC_AOD,
        WORKSHOP_AOD,
        PANORAMIC_AOD,
        ;

        AodType(){
        }
    }

    public enum KeyguardUiState {UNKNOW_STATE,UNLOCK,KEYGUARD,WORKSHOP_AOD,NORMAL_AOD,PANORAMIC_AOD,AOD_OFF,OCCLUDED,;

        KeyguardUiState(){
        }
    }
}
