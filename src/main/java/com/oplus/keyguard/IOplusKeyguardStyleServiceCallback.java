/*
 * Binder contract in the opposite direction, letting the service push events into this process
 * through one generic onCall. Stub receives on a binder thread, reads the method name and the
 * nullable bundle, invokes onCall and writes the bundle back into the reply. Proxy2 is what
 * asInterface yields for a callback binder from another process. The parcel layout matches
 * IOplusKeyguardStyleService: a string, then an int flag and the bundle data when present.
 */
package com.oplus.keyguard;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IOplusKeyguardStyleServiceCallback extends IInterface {
    String DESCRIPTOR = "com.oplus.keyguard.IOplusKeyguardStyleServiceCallback";

    abstract class Stub extends Binder implements IOplusKeyguardStyleServiceCallback {
        /**
         * The only transaction code; it must equal the number the other process sends for onCall.
         */
        static final int TRANSACTION_onCall=IBinder.FIRST_CALL_TRANSACTION+0;

        public Stub(){
            attachInterface(this,IOplusKeyguardStyleServiceCallback.DESCRIPTOR);
        }

        /**
         * A binder from this same process resolves to the original Stub, so onCall is invoked
         * directly without parceling; null gives null.
         */
        public static IOplusKeyguardStyleServiceCallback asInterface(IBinder iBinder){
            if(iBinder==null)return null;
            IInterface iInterface=iBinder.queryLocalInterface(IOplusKeyguardStyleServiceCallback.DESCRIPTOR);
            if(iInterface!=null&&iInterface instanceof IOplusKeyguardStyleServiceCallback)
                return(IOplusKeyguardStyleServiceCallback)iInterface;
            return new IOplusKeyguardStyleServiceCallback.Stub.Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean onTransact(int code,Parcel parcel,Parcel parcel_,int flags)
            throws RemoteException{
            // INTERFACE_TRANSACTION is outside this range and is answered with the descriptor,
            // without a token.
            if(code>=IBinder.FIRST_CALL_TRANSACTION&&code<=IBinder.LAST_CALL_TRANSACTION)
                parcel.enforceInterface(IOplusKeyguardStyleServiceCallback.DESCRIPTOR);
            switch(code){
                case IBinder.INTERFACE_TRANSACTION:
                parcel_.writeString(IOplusKeyguardStyleServiceCallback.DESCRIPTOR);
                return true;
                case IOplusKeyguardStyleServiceCallback.Stub.TRANSACTION_onCall:
                String methodShort=parcel.readString();
                Bundle bundle=IOplusKeyguardStyleServiceCallback.ParcelHelper.<Bundle>readNullable(parcel,Bundle.CREATOR);
                // onCall runs synchronously on the binder thread; the reply is sent only after it
                // returns, so slow work here holds up the calling process.
                onCall(methodShort,bundle);
                parcel_.writeNoException();
                IOplusKeyguardStyleServiceCallback.ParcelHelper.<Bundle>writeNullable(parcel_,bundle,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            return super.onTransact(code,parcel,parcel_,flags);
        }

        /**
         * Wrapper used when the callback binder belongs to another process.
         */
        private static class Proxy2 implements IOplusKeyguardStyleServiceCallback {
            private IBinder binder;

            Proxy2(IBinder binder){
                this.binder=binder;
            }

            public IBinder asBinder(){ return binder; }

            @Override
            public void onCall(String method,Bundle bundle)throws RemoteException{
                Parcel _data=Parcel.obtain();
                Parcel _reply=Parcel.obtain();
                try{
                    _data.writeInterfaceToken(IOplusKeyguardStyleServiceCallback.DESCRIPTOR);
                    _data.writeString(method);
                    IOplusKeyguardStyleServiceCallback.ParcelHelper.<Bundle>writeNullable(_data,bundle,0);
                    binder.transact(IOplusKeyguardStyleServiceCallback.Stub.TRANSACTION_onCall,_data,_reply,0);
                    _reply.readException();
                    // A set flag means the receiver returned a bundle, whose contents overwrite
                    // the bundle that was passed in.
                    if(0!=_reply.readInt()){
                        bundle.readFromParcel(_reply);
                    }
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        private static <T>T readNullable(Parcel parcel,Parcelable.Creator<T> creator){
            return 0!=parcel.readInt()?creator.createFromParcel(parcel):null;
        }

        private static <T extends Parcelable>void writeNullable(Parcel parcel,T parcel_,int flag){
            if(parcel_!=null){
                parcel.writeInt(1);
                parcel_.writeToParcel(parcel,flag);
            }else{
                parcel.writeInt(0);
            }
        }
    }

    void onCall(String s,Bundle bundle)throws RemoteException;
}
