/*
 * Defines a Binder service with two calls: one registers a save listener and one sets the save
 * path, with the same Stub/Proxy split as the listener interface. The listener travels as a strong
 * binder. Proxy writes listener.asBinder(), and the Stub turns it back through
 * IMultishotSaveListener.Stub.asInterface. A listener from another process therefore arrives as a
 * Proxy that the service can call back through. Both calls block until the reply is read.
 */
package com.elletia.camera.multishot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultishotService extends IInterface
{
    void setOnMultiShotImageSaveListener(IMultishotSaveListener listener) throws RemoteException;

    void setMultiShotSavePath(java.lang.String fullFileName) throws RemoteException;

    abstract class Stub extends Binder implements IMultishotService
    {
        private static final java.lang.String DESCRIPTOR = "com.elletia.camera.multishot.IMultishotService";
        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION. Proxy and Stub must agree on every
         * number, so renumbering one side sends calls to the wrong case.
         */
        static final int TRANSACTION_setOnMultiShotImageSaveListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setMultiShotSavePath = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMultishotService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMultishotService) {
                return (IMultishotService) iin;
            }
            return new IMultishotService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setOnMultiShotImageSaveListener:
                    data.enforceInterface(DESCRIPTOR);
                    IMultishotSaveListener _arg0;
                    // A null binder comes back from asInterface as null, so a null listener
                    // reaches the implementation as null.
                    _arg0 = IMultishotSaveListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnMultiShotImageSaveListener(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setMultiShotSavePath:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.setMultiShotSavePath(_arg1);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMultishotService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void setOnMultiShotImageSaveListener(IMultishotSaveListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is written as a null binder rather than causing an
                    // exception.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setOnMultiShotImageSaveListener, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setOnMultiShotImageSaveListener(listener);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMultiShotSavePath(java.lang.String fullFileName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fullFileName);
                    // Flags 0 make this a two-way call, so any exception the service writes into
                    // the reply is rethrown by readException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setMultiShotSavePath, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setMultiShotSavePath(fullFileName);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The fallback target used when transact fails; it stays null unless something assigns
             * it.
             */
            public static IMultishotService sDefaultImpl;
        }

        public static IMultishotService getDefaultImpl() {
            return IMultishotService.Stub.Proxy.sDefaultImpl;
        }
    }
}
