/*
 * Binder contract for the callback that a clock-style service client registers, carrying a single
 * onCall(method, Bundle) under code 1. Stub dispatches incoming transactions to the implementing
 * object, and CallbackProxy sends each call as a one-way transaction, so the sender does not wait
 * and exceptions in the receiver are not passed back. asInterface returns the local Stub when the
 * binder lives in the same process and a proxy otherwise. setDefaultImpl installs a fallback that
 * is used when transact reports the code as unhandled.
 */
package com.oplus.systemui.keyguard.clockstyle;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOplusKeyguardStyleClockServiceCallback extends IInterface {
    static final String DESCRIPTOR = "com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockServiceCallback";

    void onCall(String method, Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IOplusKeyguardStyleClockServiceCallback {
        static final int TRANSACTION_onCall = 1;

        public Stub() {
            attachInterface(this, IOplusKeyguardStyleClockServiceCallback.DESCRIPTOR);
        }

        /**
         * A null binder yields null; a same-process binder yields the Stub itself, so calls skip
         * parceling.
         */
        public static IOplusKeyguardStyleClockServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IOplusKeyguardStyleClockServiceCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IOplusKeyguardStyleClockServiceCallback)) {
                return (IOplusKeyguardStyleClockServiceCallback) localInterface;
            }
            return new CallbackProxy(binder);
        }

        public static IOplusKeyguardStyleClockServiceCallback getDefaultImpl() {
            return CallbackProxy.defaultImpl;
        }

        /**
         * Same once-only rule as the service: after a default is set, any call throws, and null is
         * refused with false.
         */
        public static boolean setDefaultImpl(IOplusKeyguardStyleClockServiceCallback impl) {
            if (CallbackProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                CallbackProxy.defaultImpl = impl;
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
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IOplusKeyguardStyleClockServiceCallback.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(IOplusKeyguardStyleClockServiceCallback.DESCRIPTOR);
                // No reply is written, which matches the proxy passing a null reply parcel with
                // the one-way flag. The presence int decides whether a Bundle or null is passed.
                onCall(data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            }
        }

        private static class CallbackProxy implements IOplusKeyguardStyleClockServiceCallback {
            /**
             * Static fallback shared by every callback proxy in the process.
             */
            public static IOplusKeyguardStyleClockServiceCallback defaultImpl;
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.systemui.keyguard.clockstyle.IOplusKeyguardStyleClockServiceCallback
            public void onCall(String method, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOplusKeyguardStyleClockServiceCallback.DESCRIPTOR);
                    data.writeString(method);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way call: no reply parcel is read.
                    if (this.remote.transact(1, data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    // Reached only when transact returns false and a default implementation has
                    // been set.
                    Stub.getDefaultImpl().onCall(method, bundle);
                } finally {
                    // Only the data parcel exists here, because the one-way send has no reply to
                    // recycle.
                    data.recycle();
                }
            }
        }
    }
}
