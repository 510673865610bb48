/*
 * Binder callback with one method. The stub runs the local onDrawFirstFrame when it receives code
 * FIRST_CALL_TRANSACTION. The proxy sends that code with only the interface token and waits for
 * the reply. As with the wallpaper interface, a process-wide default implementation can be set
 * once and is used only when transact reports the code as unhandled.
 */
package com.heytap.colorfulengine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStickDrawFirstFrameListener extends IInterface {

    /**
     * Declares no RemoteException, so the proxy has to rethrow binder failures without a
     * checked-exception clause.
     */
    void onDrawFirstFrame();


    public abstract class Stub extends Binder implements IStickDrawFirstFrameListener {

        static final int TRANSACTION_onDrawFirstFrame = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStickDrawFirstFrameListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IStickDrawFirstFrameListener)) {
                return new StickDrawFirstFrameListenerProxy(iBinder);
            }
            return (IStickDrawFirstFrameListener) queryLocalInterface;
        }

        public static IStickDrawFirstFrameListener getDefaultImpl() {
            return StickDrawFirstFrameListenerProxy.defaultImpl;
        }

        /**
         * Same once-only rule as in the wallpaper stub: a second set after a non-null value
         * throws, and null returns false without storing anything.
         */
        public static boolean setDefaultImpl(IStickDrawFirstFrameListener impl) {
            if (StickDrawFirstFrameListenerProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                StickDrawFirstFrameListenerProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Only TRANSACTION_onDrawFirstFrame and the descriptor query are handled here; any other
         * code goes to Binder.onTransact and its result is returned.
         */
        public boolean onTransact(int code, Parcel parcel0, Parcel parcel1, int i)
                throws RemoteException {
            String DESCRIPTOR = "com.heytap.colorfulengine.IStickDrawFirstFrameListener";
            if (code != INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_onDrawFirstFrame) {
                    return super.onTransact(code, parcel0, parcel1, i);
                }
                parcel0.enforceInterface(DESCRIPTOR);
                this.onDrawFirstFrame();
                parcel1.writeNoException();
                return true;
            }
            parcel1.writeString(DESCRIPTOR);
            return true;
        }

        private static class StickDrawFirstFrameListenerProxy implements IStickDrawFirstFrameListener {

            public static IStickDrawFirstFrameListener defaultImpl;

            private IBinder remote;

            StickDrawFirstFrameListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Any failure, including RemoteException from transact or readException, is caught and
             * rethrown through sneakyThrow, because the interface method declares no checked
             * exceptions.
             */
            public void onDrawFirstFrame() {
                try {
                    String DESCRIPTOR = "com.heytap.colorfulengine.IStickDrawFirstFrameListener";
                    android.os.Parcel obtain = android.os.Parcel.obtain();
                    android.os.Parcel obtain1 = android.os.Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(DESCRIPTOR);
                        boolean transact = remote.transact(Stub.TRANSACTION_onDrawFirstFrame, obtain, obtain1, 0);
                        // Inverse form of the wallpaper proxies' test: the reply is read unless
                        // transact returned false and a default implementation exists, in which
                        // case that implementation runs instead.
                        if (transact || Stub.getDefaultImpl() == null) {
                            obtain1.readException();
                        } else {
                            Stub.getDefaultImpl().onDrawFirstFrame();
                        }
                    } finally {
                        obtain1.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable throwable) {
                    // sneakyThrow throws the caught throwable itself, so the RuntimeException it
                    // is declared to return is never actually produced.
                    throw sneakyThrow(throwable);
                }
            }

            // Rethrows checked exceptions such as RemoteException without declaring them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at run time, so the original exception object is thrown
                // unchanged.
                throw (T) thrown;
            }
        }
    }

    /**
     * Implicitly static; it must match the literal descriptor strings used in onTransact and in
     * the proxy.
     */
    final String DESCRIPTOR = "com.heytap.colorfulengine.IStickDrawFirstFrameListener";
}
