package com.remote.login.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the binder interface (AIDL) of another app's sign-in service, which is not part of
 * this project. It is the interface only: a service in another app implements Stub, and
 * asInterface wraps a remote binder in a Proxy that calls it. No such app is installed here, so
 * nothing answers a bind.
 */
public interface RemoteLoginService extends IInterface {

    /** Login data as JSON strings, one per signed-in account. */
    List<String> getLoginData() throws RemoteException;

    abstract class Stub extends Binder implements RemoteLoginService {

        private static final String DESCRIPTOR = "com.remote.login.service.RemoteLoginService";
        static final int TRANSACTION_getLoginData = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteLoginService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteLoginService) {
                return (RemoteLoginService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getLoginData) {
                data.enforceInterface(DESCRIPTOR);
                List<String> result = getLoginData();
                reply.writeNoException();
                reply.writeStringList(result);
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements RemoteLoginService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<String> getLoginData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getLoginData, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
