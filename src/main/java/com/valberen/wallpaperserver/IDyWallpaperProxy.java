/*
 * Defines a binder interface with three calls: register, unregister and
 * aodVisibilityChangeFinished. On the receiving side, Stub.onTransact checks the interface token
 * and maps transaction codes 1, 2 and 3 to those methods. asInterface returns the object itself
 * when the binder lives in the same process; otherwise it wraps the binder in
 * RemoteDyWallpaperProxy. That proxy writes the token and any callback binder into a Parcel, calls
 * transact, and rethrows an exception reported in the reply. A default implementation, set once
 * through setDefaultImpl, is shared by all proxies and used when transact returns false.
 */
package com.valberen.wallpaperserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDyWallpaperProxy
  extends IInterface
{
  public static final String DESCRIPTOR = "com.valberen.wallpaperserver.IDyWallpaperProxy";
  
  public abstract void aodVisibilityChangeFinished()
    throws RemoteException;
  
  public abstract void register(ITaskCallBack callBack)
    throws RemoteException;
  
  public abstract void unregister(ITaskCallBack callBack)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IDyWallpaperProxy
  {
    /**
     * The proxy's transact calls and onTransact must use the same numbers: register is 1,
     * unregister 2, aodVisibilityChangeFinished 3.
     */
    static final int TRANSACTION_aodVisibilityChangeFinished = 3;
    static final int TRANSACTION_register = 1;
    static final int TRANSACTION_unregister = 2;
    
    public Stub()
    {
      attachInterface(this, "com.valberen.wallpaperserver.IDyWallpaperProxy");
    }
    
    /**
     * A null binder gives null. A same-process object that already implements this interface is
     * returned unchanged, so calls skip marshalling. Any other binder is wrapped in a new proxy.
     */
    public static IDyWallpaperProxy asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.valberen.wallpaperserver.IDyWallpaperProxy");
      if ((localInterface != null) && ((localInterface instanceof IDyWallpaperProxy))) {
        return (IDyWallpaperProxy)localInterface;
      }
      return new RemoteDyWallpaperProxy(binder);
    }
    
    public static IDyWallpaperProxy getDefaultImpl()
    {
      return RemoteDyWallpaperProxy.sDefaultImpl;
    }
    
    /**
     * Accepts one non-null implementation. A later call throws IllegalStateException once a value
     * is stored, while null returns false and leaves the field unset.
     */
    public static boolean setDefaultImpl(IDyWallpaperProxy impl)
    {
      if (RemoteDyWallpaperProxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        RemoteDyWallpaperProxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * The interface transaction replies with the descriptor so a caller can check which interface
     * it reached. Codes 1 to 3 verify the token, call the matching method and write a success
     * marker. Unknown codes fall through to Binder's own handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // 1598968902 is IBinder.INTERFACE_TRANSACTION
      if (code != 1598968902)
      {
        if (code != 1)
        {
          if (code != 2)
          {
            if (code != 3) {
              return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.valberen.wallpaperserver.IDyWallpaperProxy");
            aodVisibilityChangeFinished();
          }
          else
          {
            data.enforceInterface("com.valberen.wallpaperserver.IDyWallpaperProxy");
            // The received binder is turned back into an ITaskCallBack through its Stub, so a
            // callback from another process arrives as a proxy, and a null binder arrives as null.
            unregister(ITaskCallBack.Stub.asInterface(data.readStrongBinder()));
          }
        }
        else
        {
          data.enforceInterface("com.valberen.wallpaperserver.IDyWallpaperProxy");
          register(ITaskCallBack.Stub.asInterface(data.readStrongBinder()));
        }
        reply.writeNoException();
        return true;
      }
      reply.writeString("com.valberen.wallpaperserver.IDyWallpaperProxy");
      return true;
    }
    
    private static class RemoteDyWallpaperProxy
      implements IDyWallpaperProxy
    {
      /**
       * Static and shared by every proxy of this interface; it stays null until setDefaultImpl
       * stores a value.
       */
      public static IDyWallpaperProxy sDefaultImpl;
      private IBinder mRemote;
      
      RemoteDyWallpaperProxy(IBinder remote)
      {
        mRemote = remote;
      }
      
      public void aodVisibilityChangeFinished()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.valberen.wallpaperserver.IDyWallpaperProxy");
          // If transact returns false and a default implementation exists, the call is redirected
          // to it. Otherwise readException rethrows any exception the receiving side wrote, or
          // returns normally on success.
          if ((!mRemote.transact(3, data, reply, 0)) && (IDyWallpaperProxy.Stub.getDefaultImpl() != null))
          {
            IDyWallpaperProxy.Stub.getDefaultImpl().aodVisibilityChangeFinished();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          // Both parcels come from Parcel.obtain's pool and go back here even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public IBinder asBinder()
      {
        return mRemote;
      }
      
      public void register(ITaskCallBack callBack)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // A null callback is sent as a null binder rather than calling asBinder on it.
          IBinder callBackBinder = null;
          data.writeInterfaceToken("com.valberen.wallpaperserver.IDyWallpaperProxy");
          if (callBack != null) {
            callBackBinder = callBack.asBinder();
          }
          data.writeStrongBinder(callBackBinder);
          if ((!mRemote.transact(1, data, reply, 0)) && (IDyWallpaperProxy.Stub.getDefaultImpl() != null))
          {
            IDyWallpaperProxy.Stub.getDefaultImpl().register(callBack);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregister(ITaskCallBack callBack)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          IBinder callBackBinder = null;
          data.writeInterfaceToken("com.valberen.wallpaperserver.IDyWallpaperProxy");
          if (callBack != null) {
            callBackBinder = callBack.asBinder();
          }
          data.writeStrongBinder(callBackBinder);
          if ((!mRemote.transact(2, data, reply, 0)) && (IDyWallpaperProxy.Stub.getDefaultImpl() != null))
          {
            IDyWallpaperProxy.Stub.getDefaultImpl().unregister(callBack);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
