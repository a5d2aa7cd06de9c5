/*
 * Defines a Binder interface with one call that returns an IBinder for an integer type code, plus
 * the Stub and Proxy pair that carries that call between processes. A service subclasses Stub and
 * implements getBinder. Clients pass the IBinder they receive to Stub.asInterface. Proxy.getBinder
 * writes the descriptor token and the type into a Parcel and sends TRANSACTION_getBinder.
 * Stub.onTransact checks the token, reads the int, calls the implementation and writes back the
 * exception status followed by the binder.
 */
package com.elletia.camera.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBinderPool extends IInterface {
    IBinder getBinder(int binderType) throws RemoteException;

    abstract class Stub extends Binder implements IBinderPool {
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.elletia.camera.remote.IBinderPool interface,
         * generating a proxy if needed.
         */
        public static IBinderPool asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the Stub itself,
            // so calls skip Parcel marshalling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBinderPool))) {
                return ((IBinderPool) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getBinder:
                    // Rejects the call unless the Parcel starts with the token that Proxy writes
                    // through writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    IBinder _result = this.getBinder(_arg0);
                    // The reply must hold the exception status before the binder, because Proxy
                    // calls readException and then readStrongBinder in that order.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returns the fallback implementation used when a remote transaction is not handled.
         */
        public static IBinderPool getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }


        private static final java.lang.String DESCRIPTOR = "com.elletia.camera.remote.IBinderPool";
        /**
         * Both sides dispatch on this code, so the Proxy and Stub must agree on it.
         */
        static final int TRANSACTION_getBinder = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IBinderPool {
            /**
             * Fallback used when the remote side does not handle the transaction.
             */
            public static IBinderPool sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getBinder(int binderType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder result;
                try {

                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(binderType);

                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default implementation exists, is the call redirected
                    // there.
                    boolean status = mRemote.transact(Stub.TRANSACTION_getBinder, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getBinder(binderType);
                    }

                    reply.readException();
                    result = reply.readStrongBinder();

                } finally {
                    // Runs even when transact or readException throws, so both pooled Parcels go
                    // back to the pool; the binder is read out before this.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


        }
    }
}
