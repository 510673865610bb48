/*
 * Defines a Binder IPC contract for a keyguard clock-style service and both ends of it: Stub
 * unpacks incoming transactions and dispatches them to the implementing object, while ServiceProxy
 * packs each call into a Parcel and sends it to a remote IBinder. Both ends must agree on the
 * descriptor string and on codes 1, 2 and 3 for registerServiceCallback, unregisterServiceCallback
 * and onCall. asInterface chooses the path. An in-process Stub is called directly; otherwise calls
 * go through the proxy, which falls back to a process-wide default implementation when the remote
 * reports a code as unhandled.
 */
package com.oplus.systemui.keyguard.clockstyle;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOplusKeyguardStyleClockService extends IInterface {
    static final String DESCRIPTOR = "com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockService";

    /**
     * Over Binder the Bundle travels to the service, and the reply carries it back when it is
     * non-null, so the proxy updates the caller's Bundle in place.
     */
    void onCall(String method, Bundle bundle) throws RemoteException;

    int registerServiceCallback(IOplusKeyguardStyleClockServiceCallback callback, String key) throws RemoteException;

    void unregisterServiceCallback(String key) throws RemoteException;

    public static abstract class Stub extends Binder implements IOplusKeyguardStyleClockService {
        /**
         * onTransact and ServiceProxy compare and send the literals 1 to 3, not these constants,
         * so renumbering the constants alone changes nothing on the wire.
         */
        static final int TRANSACTION_onCall = 3;
        static final int TRANSACTION_registerServiceCallback = 1;
        static final int TRANSACTION_unregisterServiceCallback = 2;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when the caller shares its process.
         */
        public Stub() {
            attachInterface(this, IOplusKeyguardStyleClockService.DESCRIPTOR);
        }

        /**
         * A null binder yields null rather than a proxy.
         */
        public static IOplusKeyguardStyleClockService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IOplusKeyguardStyleClockService.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IOplusKeyguardStyleClockService)) {
                return (IOplusKeyguardStyleClockService) localInterface;
            }
            // Any binder without a matching local interface gets a new proxy on every call.
            return new ServiceProxy(binder);
        }

        public static IOplusKeyguardStyleClockService getDefaultImpl() {
            return ServiceProxy.defaultImpl;
        }

        /**
         * Once a default is set, any further call throws, even with null; before that, null is
         * refused with false and the slot stays empty.
         */
        public static boolean setDefaultImpl(IOplusKeyguardStyleClockService impl) {
            if (ServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ServiceProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle = null;
            // Unknown codes go to Binder's own onTransact, and INTERFACE_TRANSACTION is answered
            // with the descriptor at the end.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != 1) {
                    if (code != 2) {
                        if (code != 3) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        // enforceInterface rejects a parcel whose leading token is not this
                        // descriptor before any argument is read.
                        data.enforceInterface(IOplusKeyguardStyleClockService.DESCRIPTOR);
                        String method = data.readString();
                        // A presence int precedes the Bundle: 0 means null, and any other value
                        // means a Bundle follows, matching the proxy's writeInt(1) or writeInt(0).
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        onCall(method, bundle);
                        // The reply must hold the exception header, then the presence int, then
                        // the Bundle, in exactly the order ServiceProxy.onCall reads them.
                        reply.writeNoException();
                        if (bundle != null) {
                            reply.writeInt(1);
                            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                            // Bundle as a value being returned.
                            bundle.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                    data.enforceInterface(IOplusKeyguardStyleClockService.DESCRIPTOR);
                    unregisterServiceCallback(data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(IOplusKeyguardStyleClockService.DESCRIPTOR);
                // Arguments are read in the order the proxy writes them, binder first and then
                // key; the binder is wrapped by the callback Stub, so a same-process callback is
                // invoked directly.
                int registerServiceCallback = registerServiceCallback(IOplusKeyguardStyleClockServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                reply.writeNoException();
                reply.writeInt(registerServiceCallback);
                return true;
            }
            reply.writeString(IOplusKeyguardStyleClockService.DESCRIPTOR);
            return true;
        }

        private static class ServiceProxy implements IOplusKeyguardStyleClockService {
            /**
             * Static, so a single fallback is shared by every proxy in the process.
             */
            public static IOplusKeyguardStyleClockService defaultImpl;
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockService
            public int registerServiceCallback(IOplusKeyguardStyleClockServiceCallback callback, String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOplusKeyguardStyleClockService.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(key);
                    // If transact returns false and a default is set, the call goes to that
                    // default. Otherwise, including when transact returns false with no default,
                    // the reply is read: first readException, then the int result.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().registerServiceCallback(callback, key);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when
                    // readException or the fallback throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockService
            public void unregisterServiceCallback(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOplusKeyguardStyleClockService.DESCRIPTOR);
                    data.writeString(key);
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterServiceCallback(key);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockService
            public void onCall(String method, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOplusKeyguardStyleClockService.DESCRIPTOR);
                    data.writeString(method);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.remote.transact(3, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            // The returned Bundle is read into the caller's own object, so it is
                            // changed in place rather than replaced.
                            bundle.readFromParcel(reply);
                        }
                    } else {
                        Stub.getDefaultImpl().onCall(method, bundle);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
