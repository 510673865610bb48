/*
 * Client and server halves of a binder interface for wallpaper calls sent between processes. A
 * proxy writes the interface token and then the arguments into a request parcel and sends them
 * with a numeric code. On the other side, Stub.onTransact picks the method by that code, reads the
 * arguments in the same order, calls the subclass's implementation and writes an exception header
 * plus any result. A nullable parcelable travels as a 1/0 flag, followed by its data only when the
 * flag is 1. Listener objects travel as strong binders. A process-wide default implementation, set
 * at most once, is called only when transact reports that the code was not handled.
 */
package com.heytap.colorfulengine;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface IColorfulWallpaper extends IInterface {

    /**
     * Sent as code 14: the int handle, the string, a 1/0 presence flag followed by the surface
     * when it is non-null, then the listener's binder or null.
     */
    void addSurface(int handleId, String env, Surface surface, ColorfulResultListener listener) throws RemoteException;

    /**
     * Code 2; the single string is the whole payload, and the reply holds only the exception
     * header.
     */
    void clearWallpaperResource(String s) throws RemoteException;

    /**
     * Code 3; both strings are written in parameter order and read back in that same order.
     */
    void clearWallpaperResourceByType(String s, String s1) throws RemoteException;

    /**
     * Code 12; the bundle travels behind a 1/0 flag so that null survives the trip, and the
     * listener travels as its binder.
     */
    void enableWallpaperExtension(String s0, Bundle bundle0, ColorfulResultListener resultListener0) throws RemoteException;

    /**
     * Code 11; the request has no arguments and the reply carries one string.
     */
    String getServerEngineVersion() throws RemoteException;

    /**
     * Code 9; no arguments, one string back.
     */
    String getTargetEngineVersion() throws RemoteException;

    /**
     * Code 10; one string in, one string back.
     */
    String getTargetEngineVersionByType(String s) throws RemoteException;

    /**
     * Code 5; no arguments, one string back.
     */
    String getUsingResourceId() throws RemoteException;

    /**
     * Code 6; one string in, one string back.
     */
    String getUsingResourceIdByType(String s) throws RemoteException;

    /**
     * Code 7; no arguments, one string back.
     */
    String getUsingResourceVersion() throws RemoteException;

    /**
     * Code 8; one string in, one string back.
     */
    String getUsingResourceVersionByType(String s) throws RemoteException;

    /**
     * Code 4; the boolean result crosses the binder as an int, where any nonzero value means true.
     */
    boolean isRenderTypeSupport(String s) throws RemoteException;

    /**
     * Code 13; the wire order is string, flagged Uri, result listener binder, flagged bundle, then
     * first-frame listener binder, and either listener may be sent as a null binder.
     */
    void setStickWallpaperPath(String s0, Uri uri0, ColorfulResultListener resultListener0, Bundle bundle0, IStickDrawFirstFrameListener stickDrawFirstFrameListener0) throws RemoteException;

    /**
     * Code 1; the wire order is string, flagged Uri, listener binder, then flagged bundle.
     */
    void setWallpaperPath(String str, Uri uri, ColorfulResultListener listener, Bundle bundle) throws RemoteException;

    /**
     * Server-side base: a subclass implements the interface methods, and the binder hands each
     * incoming call to onTransact, which decodes it and calls them.
     */
    public abstract static class Stub extends Binder implements IColorfulWallpaper {

        /**
         * Codes start at FIRST_CALL_TRANSACTION (1) and must match both the literal case labels in
         * onTransact and the literals that some proxy methods pass to transact; renumbering one
         * side alone would send calls to the wrong method.
         */
        static final int TRANSACTION_setWallpaperPath = IBinder.FIRST_CALL_TRANSACTION + 0;   // 1

        static final int TRANSACTION_clearWallpaperResource = IBinder.FIRST_CALL_TRANSACTION + 1; // 2

        static final int TRANSACTION_clearWallpaperResourceByType = IBinder.FIRST_CALL_TRANSACTION + 2; // 3

        static final int TRANSACTION_isRenderTypeSupport = IBinder.FIRST_CALL_TRANSACTION + 3; // 4

        static final int TRANSACTION_getUsingResourceId = IBinder.FIRST_CALL_TRANSACTION + 4; // 5

        static final int TRANSACTION_getUsingResourceIdByType = IBinder.FIRST_CALL_TRANSACTION + 5; // 6

        static final int TRANSACTION_getUsingResourceVersion = IBinder.FIRST_CALL_TRANSACTION + 6; // 7

        static final int TRANSACTION_getUsingResourceVersionByType = IBinder.FIRST_CALL_TRANSACTION + 7; // 8

        static final int TRANSACTION_getTargetEngineVersion = IBinder.FIRST_CALL_TRANSACTION + 8; // 9

        static final int TRANSACTION_getTargetEngineVersionByType = IBinder.FIRST_CALL_TRANSACTION + 9; // 10

        static final int TRANSACTION_getServerEngineVersion = IBinder.FIRST_CALL_TRANSACTION + 10; // 11

        static final int TRANSACTION_enableWallpaperExtension = IBinder.FIRST_CALL_TRANSACTION + 11; // 12

        static final int TRANSACTION_setStickWallpaperPath = IBinder.FIRST_CALL_TRANSACTION + 12; // 13

        static final int TRANSACTION_addSurface = IBinder.FIRST_CALL_TRANSACTION + 13; // 14

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object, so
            // callers in the same process get it directly and skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a received binder into the interface: null stays null, a local object registered
         * under the descriptor is returned as is, and any other binder is wrapped in a new proxy
         * on each call.
         */
        public static IColorfulWallpaper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                if (iInterface == null || !(iInterface instanceof IColorfulWallpaper)) {
                    return new ColorfulWallpaperProxy(obj);
                } else {
                    return (IColorfulWallpaper) iInterface;
                }
            }
        }

        /**
         * Returns the process-wide fallback that proxies call when transact reports a code as
         * unhandled; it is null until setDefaultImpl succeeds.
         */
        public static IColorfulWallpaper getDefaultImpl() {
            return ColorfulWallpaperProxy.defaultImpl;
        }

        /**
         * The fallback can be set only once. Any call after a non-null value is stored throws
         * IllegalStateException. Passing null stores nothing and returns false, so a later call
         * with a real object can still succeed.
         */
        public static boolean setDefaultImpl(IColorfulWallpaper impl) {
            if (ColorfulWallpaperProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ColorfulWallpaperProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        /**
         * The stub is itself the binder, so it returns this.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call: code selects the method, parcel0 holds the arguments in
         * the order the proxy wrote them, and parcel1 receives the reply. Returning true tells the
         * binder that the code was handled.
         */
        public boolean onTransact(int code, Parcel parcel0, Parcel parcel1, int i)
                throws RemoteException {
            String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
            // INTERFACE_TRANSACTION is the descriptor query; the else branch answers it by writing
            // only the descriptor string, with no exception header.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    // Case labels are the literal values of the TRANSACTION_ constants. Each case
                    // first calls enforceInterface, so a parcel whose token differs from this
                    // descriptor makes it throw before any argument is read.
                    case 1:
                        parcel0.enforceInterface(DESCRIPTOR);
                        // Arguments must be read in exactly the proxy's write order. The 1/0 int
                        // decides whether Uri data follows, the strong binder becomes null or a
                        // listener proxy, and a second flag guards the Bundle. Example: a null Uri
                        // is sent as 0, so the next read is the listener binder, not Uri data.
                        this.setWallpaperPath(parcel0.readString(), parcel0.readInt() != 0 ? (Uri) android.net.Uri.CREATOR.createFromParcel(parcel0) : null, com.heytap.colorfulengine.ColorfulResultListener.Stub.asInterface(parcel0.readStrongBinder()), parcel0.readInt() != 0 ? (Bundle) android.os.Bundle.CREATOR.createFromParcel(parcel0) : null);
                        // writeNoException puts the success header into the reply; the proxy's
                        // readException consumes it before reading any result, so in the
                        // value-returning cases the result must be written after it.
                        parcel1.writeNoException();
                        break;
                    case 2:
                        parcel0.enforceInterface(DESCRIPTOR);
                        this.clearWallpaperResource(parcel0.readString());
                        parcel1.writeNoException();
                        break;
                    case 3:
                        parcel0.enforceInterface(DESCRIPTOR);
                        this.clearWallpaperResourceByType(parcel0.readString(), parcel0.readString());
                        parcel1.writeNoException();
                        break;
                    case 4:
                        parcel0.enforceInterface(DESCRIPTOR);
                        boolean flag = this.isRenderTypeSupport(parcel0.readString());
                        parcel1.writeNoException();
                        // The boolean goes back as 1 or 0 after the header, and the proxy treats
                        // any nonzero int as true.
                        parcel1.writeInt(flag ? 1 : 0);
                        break;
                    case 5:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str6 = this.getUsingResourceId();
                        parcel1.writeNoException();
                        parcel1.writeString(str6);
                        break;
                    case 6:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str5 = this.getUsingResourceIdByType(parcel0.readString());
                        parcel1.writeNoException();
                        parcel1.writeString(str5);
                        break;
                    case 7:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str4 = this.getUsingResourceVersion();
                        parcel1.writeNoException();
                        parcel1.writeString(str4);
                        break;
                    case 8:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str3 = this.getUsingResourceVersionByType(parcel0.readString());
                        parcel1.writeNoException();
                        parcel1.writeString(str3);
                        break;
                    case 9:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str2 = this.getTargetEngineVersion();
                        parcel1.writeNoException();
                        parcel1.writeString(str2);
                        break;
                    case 10:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String str1 = this.getTargetEngineVersionByType(parcel0.readString());
                        parcel1.writeNoException();
                        parcel1.writeString(str1);
                        break;
                    case 11:
                        parcel0.enforceInterface(DESCRIPTOR);
                        String serverEngineVersion = this.getServerEngineVersion();
                        parcel1.writeNoException();
                        parcel1.writeString(serverEngineVersion);
                        break;
                    case 12:
                        parcel0.enforceInterface(DESCRIPTOR);
                        // Read order is string, flagged bundle, listener binder; this differs from
                        // case 1, where the binder sits between the Uri and the Bundle.
                        this.enableWallpaperExtension((java.lang.String) parcel0.readString(), parcel0.readInt() != 0 ? (android.os.Bundle) android.os.Bundle.CREATOR.createFromParcel(parcel0) : null, com.heytap.colorfulengine.ColorfulResultListener.Stub.asInterface(parcel0.readStrongBinder()));
                        parcel1.writeNoException();
                        break;
                    case 13:
                        parcel0.enforceInterface(DESCRIPTOR);
                        // Two separate strong binders are read. The first is wrapped as a result
                        // listener and the second as a first-frame listener, each becoming null
                        // when the caller sent no listener.
                        this.setStickWallpaperPath((java.lang.String) parcel0.readString(), parcel0.readInt() != 0 ? (android.net.Uri) android.net.Uri.CREATOR.createFromParcel(parcel0) : null, com.heytap.colorfulengine.ColorfulResultListener.Stub.asInterface(parcel0.readStrongBinder()), parcel0.readInt() != 0 ? (android.os.Bundle) android.os.Bundle.CREATOR.createFromParcel(parcel0) : null, com.heytap.colorfulengine.IStickDrawFirstFrameListener.Stub.asInterface(parcel0.readStrongBinder()));
                        parcel1.writeNoException();
                        break;
                    case 14:
                        parcel0.enforceInterface(DESCRIPTOR);
                        // The int handle is read first, then the string, then the surface behind
                        // its 1/0 flag, then the listener binder.
                        this.addSurface((int) (parcel0.readInt()), (java.lang.String) parcel0.readString(), parcel0.readInt() != 0 ? android.view.Surface.CREATOR.createFromParcel(parcel0) : null, com.heytap.colorfulengine.ColorfulResultListener.Stub.asInterface(parcel0.readStrongBinder()));
                        parcel1.writeNoException();
                        break;
                    default:
                        // Unknown codes fall through to Binder.onTransact, whose answer is
                        // returned as is instead of the true below.
                        return super.onTransact(code, parcel0, parcel1, i);
                }
                // Any code matched by a case is reported as handled.
                return true;
            } else {
                parcel1.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client side of the interface: each method fills a request parcel, sends it through
         * remote with the matching code and decodes the reply.
         */
        private static class ColorfulWallpaperProxy implements IColorfulWallpaper {
            /**
             * Shared by every proxy in the process and written only through Stub.setDefaultImpl;
             * it is consulted only when transact returns false.
             */
            public static IColorfulWallpaper defaultImpl;

            /**
             * The binder that every call is sent through; asBinder returns it so that passing the
             * proxy on passes the same remote object.
             */
            private IBinder remote;

            ColorfulWallpaperProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, handle, string, flagged surface and listener binder in the order
             * case 14 reads them. Flags 0 makes the call synchronous, so the reply parcel is
             * filled before transact returns.
             */
            public void addSurface(int handleId, String env, Surface surface, ColorfulResultListener listener) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                // Two pooled parcels: obtain carries the request and obtain1 the reply; both go
                // back to the pool in the finally block even if transact or readException throws.
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(handleId);
                    obtain.writeString(env);
                    if (surface != null) {
                        obtain.writeInt(1);
                        // The surface's own data is written only after the flag 1, matching the
                        // stub's check of that flag before calling Surface.CREATOR.
                        surface.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // A null listener is sent as a null binder, which asInterface on the receiving
                    // side turns back into null.
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The literal 14 equals TRANSACTION_addSurface (1 plus 13).
                    boolean remoteRes = remote.transact(14, obtain, obtain1, 0);
                    // A false result from transact means the remote did not handle the code. Only
                    // then, and only if a default implementation was set, is the call repeated on
                    // that implementation. Otherwise readException rethrows any exception the
                    // remote wrote into the reply.
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().addSurface(handleId, env, surface, listener);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Sends one string under the literal code 2, which equals
             * TRANSACTION_clearWallpaperResource.
             */
            public void clearWallpaperResource(String s) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    boolean remoteRes = remote.transact(2, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().clearWallpaperResource(s);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * The literal code 3 matches TRANSACTION_clearWallpaperResourceByType; the strings are
             * written as s then s1, the order in which case 3 reads them.
             */
            public void clearWallpaperResourceByType(String s, String s1) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    obtain.writeString(s1);
                    boolean remoteRes = remote.transact(3, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().clearWallpaperResourceByType(s, s1);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Writes the string, the flagged bundle and the listener binder, matching the read
             * order of case 12.
             */
            public void enableWallpaperExtension(java.lang.String s0, android.os.Bundle bundle0, com.heytap.colorfulengine.ColorfulResultListener resultListener0) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s0);
                    if (bundle0 != null) {
                        obtain.writeInt(1);
                        bundle0.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(resultListener0 != null ? resultListener0.asBinder() : null);
                    boolean remoteRes = this.remote.transact(Stub.TRANSACTION_enableWallpaperExtension, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().enableWallpaperExtension(s0, bundle0, resultListener0);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Sends only the token. The returned string is read after readException, so a remote
             * failure surfaces as an exception rather than a value. In the fallback branch the
             * default implementation's value is returned directly and the reply is never read.
             */
            public String getServerEngineVersion() throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getServerEngineVersion, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getServerEngineVersion();
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Same request and reply pattern as getServerEngineVersion, under code 9.
             */
            public String getTargetEngineVersion() throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getTargetEngineVersion, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTargetEngineVersion();
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Like getTargetEngineVersion, but with one string argument written after the token,
             * under code 10.
             */
            public String getTargetEngineVersionByType(String s) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getTargetEngineVersionByType, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getTargetEngineVersionByType(s);
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Token-only request under code 5; the reply's string follows the exception header.
             */
            public String getUsingResourceId() throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getUsingResourceId, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUsingResourceId();
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * One string argument under code 6; the reply's string follows the exception header.
             */
            public String getUsingResourceIdByType(String s) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getUsingResourceIdByType, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUsingResourceIdByType(s);
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Token-only request under code 7; the reply's string follows the exception header.
             */
            public String getUsingResourceVersion() throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getUsingResourceVersion, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUsingResourceVersion();
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * One string argument under code 8; the reply's string follows the exception header.
             */
            public String getUsingResourceVersionByType(String s) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_getUsingResourceVersionByType, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getUsingResourceVersionByType(s);
                    } else {
                        obtain1.readException();
                        return obtain1.readString();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            public boolean isRenderTypeSupport(String s) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_isRenderTypeSupport, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isRenderTypeSupport(s);
                    } else {
                        obtain1.readException();
                        // The reply int is compared with 0, so 1 from the stub reads as true and 0
                        // as false.
                        return obtain1.readInt() != 0;
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Writes the five values in the order case 13 reads them. Each nullable parcelable is
             * preceded by 1 or 0, and each listener goes as its binder or as null.
             */
            public void setStickWallpaperPath(java.lang.String s0, android.net.Uri uri0, com.heytap.colorfulengine.ColorfulResultListener resultListener0, android.os.Bundle bundle0, com.heytap.colorfulengine.IStickDrawFirstFrameListener stickDrawFirstFrameListener0) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s0);
                    if (uri0 != null) {
                        obtain.writeInt(1);
                        uri0.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(resultListener0 != null ? resultListener0.asBinder() : null);
                    if (bundle0 != null) {
                        obtain.writeInt(1);
                        bundle0.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(stickDrawFirstFrameListener0 != null ? stickDrawFirstFrameListener0.asBinder() : null);
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_setStickWallpaperPath, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setStickWallpaperPath(s0, uri0, resultListener0, bundle0, stickDrawFirstFrameListener0);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Mirrors case 1: string, flagged Uri, listener binder, then flagged bundle, under
             * TRANSACTION_setWallpaperPath.
             */
            public void setWallpaperPath(String str, Uri uri, ColorfulResultListener listener, Bundle bundle) throws RemoteException {
                String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain1 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(str);
                    if (uri != null) {
                        obtain.writeInt(1);
                        uri.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    boolean remoteRes = remote.transact(Stub.TRANSACTION_setWallpaperPath, obtain, obtain1, 0);
                    if (!remoteRes && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setWallpaperPath(str, uri, listener, bundle);
                    } else {
                        obtain1.readException();
                    }
                } finally {
                    obtain1.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Interface fields are implicitly static, so Stub's constructor and asInterface use this
     * value. It must equal the literal strings in onTransact and in the proxies, because
     * enforceInterface compares the token the proxy wrote against it.
     */
    public final String DESCRIPTOR = "com.heytap.colorfulengine.IColorfulWallpaper";

}
