/*
 * Defines a binder interface that delivers integer events through two calls: onPowerDisplayEvent
 * with code 1 and onKeyguardEvent with code 2. An object extending Stub receives them in
 * onTransact, which checks the token and reads the single int. RemoteTaskCallBack sends them by
 * writing the token and the int before calling transact. IDyWallpaperProxy's register and
 * unregister carry these objects as binders, and asInterface turns each binder back into a
 * callable object.
 */
package com.valberen.wallpaperserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCallBack
  extends IInterface
{
  public static final String DESCRIPTOR = "com.valberen.wallpaperserver.ITaskCallBack";
  
  public abstract void onKeyguardEvent(int event)
    throws RemoteException;
  
  public abstract void onPowerDisplayEvent(int event)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ITaskCallBack
  {
    /**
     * The numbering runs opposite to the declaration order, so each proxy method must pass the
     * number onTransact expects; e.g. onKeyguardEvent(5) is sent as code 2 carrying 5.
     */
    static final int TRANSACTION_onKeyguardEvent = 2;
    static final int TRANSACTION_onPowerDisplayEvent = 1;
    
    public Stub()
    {
      attachInterface(this, "com.valberen.wallpaperserver.ITaskCallBack");
    }
    
    /**
     * Follows the same lookup as IDyWallpaperProxy.Stub.asInterface: null stays null, a local
     * implementation is used directly, and anything else is wrapped in RemoteTaskCallBack.
     */
    public static ITaskCallBack asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.valberen.wallpaperserver.ITaskCallBack");
      if ((localInterface != null) && ((localInterface instanceof ITaskCallBack))) {
        return (ITaskCallBack)localInterface;
      }
      return new RemoteTaskCallBack(binder);
    }
    
    public static ITaskCallBack getDefaultImpl()
    {
      return RemoteTaskCallBack.sDefaultImpl;
    }
    
    /**
     * Stores the fallback that proxies use when transact returns false. It can be set only once; a
     * second call throws, and null is refused by returning false.
     */
    public static boolean setDefaultImpl(ITaskCallBack impl)
    {
      if (RemoteTaskCallBack.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        RemoteTaskCallBack.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // 1598968902 is IBinder.INTERFACE_TRANSACTION
      if (code != 1598968902)
      {
        if (code != 1)
        {
          if (code != 2) {
            return super.onTransact(code, data, reply, flags);
          }
          data.enforceInterface("com.valberen.wallpaperserver.ITaskCallBack");
          // The int is read after the token check, matching the order in which the proxy writes
          // the token and then the event.
          onKeyguardEvent(data.readInt());
        }
        else
        {
          data.enforceInterface("com.valberen.wallpaperserver.ITaskCallBack");
          onPowerDisplayEvent(data.readInt());
        }
        reply.writeNoException();
        return true;
      }
      reply.writeString("com.valberen.wallpaperserver.ITaskCallBack");
      return true;
    }
    
    private static class RemoteTaskCallBack
      implements ITaskCallBack
    {
      /**
       * One static slot shared by all RemoteTaskCallBack instances, filled only through
       * Stub.setDefaultImpl.
       */
      public static ITaskCallBack sDefaultImpl;
      private IBinder mRemote;
      
      RemoteTaskCallBack(IBinder remote)
      {
        mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return mRemote;
      }
      
      public void onKeyguardEvent(int event)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.valberen.wallpaperserver.ITaskCallBack");
          data.writeInt(event);
          // Flags of 0 make this a two-way call, so the caller waits until the receiver's
          // onTransact returns and a reply is written.
          if ((!mRemote.transact(2, data, reply, 0)) && (ITaskCallBack.Stub.getDefaultImpl() != null))
          {
            ITaskCallBack.Stub.getDefaultImpl().onKeyguardEvent(event);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          // The pooled parcels are recycled on every path, including when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public void onPowerDisplayEvent(int event)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.valberen.wallpaperserver.ITaskCallBack");
          data.writeInt(event);
          if ((!mRemote.transact(1, data, reply, 0)) && (ITaskCallBack.Stub.getDefaultImpl() != null))
          {
            ITaskCallBack.Stub.getDefaultImpl().onPowerDisplayEvent(event);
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
