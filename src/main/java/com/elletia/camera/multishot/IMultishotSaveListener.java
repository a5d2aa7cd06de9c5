/*
 * Defines a one-method Binder callback that reports a saved burst image by Uri and display name,
 * with the usual Stub/Proxy pair. Proxy writes the arguments into a Parcel and makes a synchronous
 * transact, and Stub.onTransact reads them back in the same order before calling the
 * implementation. asInterface hands back the local object when it lives in the same process, and
 * otherwise wraps the binder in a Proxy.
 */
package com.elletia.camera.multishot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultishotSaveListener extends IInterface
{
    void onMultiShotImageSaved(android.net.Uri uri, java.lang.String displayName) throws RemoteException;

    abstract class Stub extends Binder implements IMultishotSaveListener
    {
        /**
         * Both sides must use the same string: Proxy writes it as the interface token and Stub's
         * enforceInterface checks it.
         */
        private static final java.lang.String DESCRIPTOR = "com.elletia.camera.multishot.IMultishotSaveListener";
        static final int TRANSACTION_onMultiShotImageSaved = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            // Registering here lets queryLocalInterface return this object, so asInterface skips
            // the Proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMultishotSaveListener asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMultishotSaveListener) {
                return (IMultishotSaveListener) iin;
            }
            return new IMultishotSaveListener.Stub.Proxy(obj);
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
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMultiShotImageSaved:
                    data.enforceInterface(DESCRIPTOR);
                    android.net.Uri _arg0;
                    if ((0 != data.readInt()))
                    {
                        _arg0 = android.net.Uri.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onMultiShotImageSaved(_arg0, _arg1);
                    // Marks success in the reply so the Proxy's readException finds no exception
                    // and returns normally.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMultishotSaveListener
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
            public void onMultiShotImageSaved(android.net.Uri uri, java.lang.String displayName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try

                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((uri != null))
                    {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeString(displayName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onMultiShotImageSaved, _data, _reply, 0);
                    // If transact reports failure and a default implementation has been set, the
                    // call goes to that object and no reply is read.
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onMultiShotImageSaved(uri, displayName);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Null unless set from elsewhere; getDefaultImpl reads it for the fallback in the
             * Proxy methods.
             */
            public static IMultishotSaveListener sDefaultImpl;
        }
        public static IMultishotSaveListener getDefaultImpl() {
            return IMultishotSaveListener.Stub.Proxy.sDefaultImpl;
        }
    }
}
