/*
 * Defines a Binder interface that carries one callback, an int id plus a result string, between
 * processes. Stub is the receiving side: it registers itself under DESCRIPTOR, and onTransact
 * unpacks transaction code 1 and calls the implementation's onResultCallback. asInterface gives
 * callers the local object when the binder lives in the same process. Otherwise it returns a Proxy
 * that parcels the interface token, the id and the string in that order and sends them. If the
 * remote side reports the transaction unhandled, the Proxy falls back to a default implementation
 * that can be set only once.
 */
package com.heytap.colorfulengine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ColorfulResultListener extends IInterface {

    String DESCRIPTOR = "com.heytap.colorfulengine.ColorfulResultListener";

    void onResultCallback(int id, String result);

    public static abstract class Stub extends Binder implements ColorfulResultListener {

        /**
         * Both sides must agree on this code: Proxy sends it, and onTransact switches on it.
         */
        static final int TRANSACTION_onResultCallback = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process object comes back directly, which skips
         * parceling; otherwise the binder is wrapped in a Proxy.
         */
        public static ColorfulResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ColorfulResultListener)) {
                return new Proxy(obj);
            }
            return (ColorfulResultListener)iin;
        }

        public static ColorfulResultListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Once a default is set, any further call throws, even with null. A null impl while none
         * is set returns false and sets nothing.
         */
        public static boolean setDefaultImpl(ColorfulResultListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query so a client can check which interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResultCallback: {
                    // Checks the token written by the Proxy's writeInterfaceToken. The reads after
                    // it must follow the write order, int then string.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    onResultCallback(_arg0, _arg1);
                    // Lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ColorfulResultListener {

            /**
             * Static, so every Proxy instance shares one fallback.
             */
            public static ColorfulResultListener sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onResultCallback(int id, String result) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeInt(id);
                        _data.writeString(result);
                        // Flags 0 makes the call synchronous, so it waits for the reply. If
                        // transact returns false and a default is set, the call goes to the
                        // default instead and readException is skipped.
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onResultCallback, _data, _reply, 0);
                        if (!_status && ColorfulResultListener.Stub.getDefaultImpl() != null) {
                            ColorfulResultListener.Stub.getDefaultImpl().onResultCallback(id, result);
                            return;
                        }
                        _reply.readException();
                    } finally {
                        // Runs on every path, including the fallback return, so both pooled
                        // parcels are always recycled.
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows the checked exception unchanged, since the interface method declares none
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
