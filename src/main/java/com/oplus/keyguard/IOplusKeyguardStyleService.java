/*
 * Binder contract for calling the keyguard style service across processes. Stub is the receiving
 * side: onTransact checks the interface token, reads arguments in the order Proxy2 wrote them,
 * calls the abstract method and writes the result. Proxy2 is the calling side, returned by
 * asInterface when the binder lives in another process. Each Proxy2 method writes the token and
 * arguments into a pooled Parcel, transacts synchronously, rethrows any remote exception and then
 * reads results. ParcelHelper writes a possibly null Parcelable as an int flag followed by its
 * data, and both sides rely on that layout.
 */
package com.oplus.keyguard;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IOplusKeyguardStyleService extends IInterface {
    /**
     * Every proxy call writes this token and the stub checks it, so both ends must use the
     * identical string or enforceInterface rejects the call.
     */
    String DESCRIPTOR="com.oplus.keyguard.IOplusKeyguardStyleService";

    abstract class Stub extends Binder implements IOplusKeyguardStyleService {
        /**
         * Codes are numbered by position from FIRST_CALL_TRANSACTION, so caller and receiver must
         * agree on this order; reordering breaks a peer built with the old numbering.
         */
        static final int TRANSACTION_registerOplusKeyguardServiceCallback=IBinder.FIRST_CALL_TRANSACTION+0;
        static final int TRANSACTION_unregisterOplusKeyguardServiceCallback=IBinder.FIRST_CALL_TRANSACTION+1;
        static final int TRANSACTION_onCall=IBinder.FIRST_CALL_TRANSACTION+2;

        public Stub(){
            this.attachInterface(this,IOplusKeyguardStyleService.DESCRIPTOR);
        }

        /**
         * A binder from this process resolves to the local object, so calls skip parceling; any
         * other binder is wrapped in a Proxy2, and null gives null.
         */
        public static IOplusKeyguardStyleService asInterface(IBinder iBinder){
            if(iBinder==null)return null;
            IInterface iInterface=iBinder.queryLocalInterface(IOplusKeyguardStyleService.DESCRIPTOR);
            if(iInterface!=null&&iInterface instanceof IOplusKeyguardStyleService)
                return(IOplusKeyguardStyleService)iInterface;
            return new IOplusKeyguardStyleService.Stub.Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder(){ return this; }

        @Override
        public boolean onTransact(int code,Parcel data,Parcel reply,int flags)
            throws RemoteException{
            // Only user transaction codes carry the token; INTERFACE_TRANSACTION lies outside the
            // range and is answered without it.
            if(code>=IBinder.FIRST_CALL_TRANSACTION&&code<=IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IOplusKeyguardStyleService.DESCRIPTOR);
            switch(code){
                case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(IOplusKeyguardStyleService.DESCRIPTOR);
                return true;
                case TRANSACTION_registerOplusKeyguardServiceCallback:
                IOplusKeyguardStyleServiceCallback callback
                    =IOplusKeyguardStyleServiceCallback.Stub.asInterface(data.readStrongBinder());
                int ret=registerOplusKeyguardServiceCallback(callback);
                // Reply layout is the no-exception marker and then the returned int, which is what
                // Proxy2 reads back.
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
                case TRANSACTION_unregisterOplusKeyguardServiceCallback:
                callback=IOplusKeyguardStyleServiceCallback.Stub.asInterface(data.readStrongBinder());
                unregisterOplusKeyguardServiceCallback(callback);
                reply.writeNoException();
                return true;
                case TRANSACTION_onCall:
                String typeShort=data.readString();
                // The bundle is read as flag plus data, handed to onCall, then written back into
                // the reply so the implementation's changes reach the caller.
                Bundle bundle=IOplusKeyguardStyleService.ParcelHelper.<Bundle>readNullable(data,Bundle.CREATOR);
                onCall(typeShort,bundle);
                reply.writeNoException();
                IOplusKeyguardStyleService.ParcelHelper.<Bundle>writeNullable(reply,bundle,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            return super.onTransact(code,data,reply,flags);
        }

        private static class Proxy2 implements IOplusKeyguardStyleService {
            private IBinder binder;

            Proxy2(IBinder binder){
                this.binder=binder;
            }

            @Override
            public IBinder asBinder(){ return binder; }

            @Override
            public int registerOplusKeyguardServiceCallback(
                IOplusKeyguardStyleServiceCallback callback)
                throws RemoteException{
                Parcel _data=Parcel.obtain();
                Parcel _reply=Parcel.obtain();
                try{
                    _data.writeInterfaceToken(IOplusKeyguardStyleService.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    binder.transact(IOplusKeyguardStyleService.Stub.TRANSACTION_registerOplusKeyguardServiceCallback,_data,_reply,0);
                    // readException rethrows any exception the remote side wrote into the reply,
                    // before a result is read.
                    _reply.readException();
                    return _reply.readInt();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback callback)
                throws RemoteException{
                Parcel _data=Parcel.obtain();
                Parcel _reply=Parcel.obtain();
                try{
                    _data.writeInterfaceToken(IOplusKeyguardStyleService.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    binder.transact(IOplusKeyguardStyleService.Stub.TRANSACTION_unregisterOplusKeyguardServiceCallback,_data,_reply,0);
                    _reply.readException();
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCall(String method,Bundle data)throws RemoteException{
                Parcel _data=Parcel.obtain();
                Parcel _reply=Parcel.obtain();
                try{
                    _data.writeInterfaceToken(IOplusKeyguardStyleService.DESCRIPTOR);
                    _data.writeString(method);
                    IOplusKeyguardStyleService.ParcelHelper.<Bundle>writeNullable(_data,data,0);
                    binder.transact(IOplusKeyguardStyleService.Stub.TRANSACTION_onCall,_data,_reply,0);
                    _reply.readException();
                    // A nonzero flag means the stub wrote the bundle back; its contents replace
                    // the caller's bundle in place, so the caller sees what the service put in.
                    if(0!=_reply.readInt()){
                        data.readFromParcel(_reply);
                    }
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        /**
         * Reads the flag written by writeNullable: 0 gives null, anything else builds the object
         * from the bytes that follow.
         */
        private static <T>T readNullable(Parcel parcel,Parcelable.Creator<T> creator){
            return 0!=parcel.readInt()?creator.createFromParcel(parcel):null;
        }

        /**
         * Writes 1 followed by the object, or only 0 for null; a null bundle therefore costs a
         * single int.
         */
        private static <T extends Parcelable>void writeNullable(Parcel parcel,T parcel_,int flag){
            if(parcel_!=null){
                parcel.writeInt(1);
                parcel_.writeToParcel(parcel,flag);
            }else{
                parcel.writeInt(0);
            }
        }
    }

    int registerOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback callback)
        throws RemoteException;

    void unregisterOplusKeyguardServiceCallback(IOplusKeyguardStyleServiceCallback callback)
        throws RemoteException;

    /**
     * Generic call: the string selects the operation and the bundle carries its arguments, and on
     * return any values the service added.
     */
    void onCall(String s,Bundle bundle)
        throws RemoteException;
}
