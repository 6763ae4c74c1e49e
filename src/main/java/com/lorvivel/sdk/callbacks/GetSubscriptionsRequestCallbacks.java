/*
 * Binder interface for passing a list of subscription ids across processes. Stub receives: it
 * registers under DESCRIPTOR, and onTransact turns transaction 1 into a call to onSubscriptions.
 * Proxy sends: it writes the token and the list into a Parcel and waits on transact. asInterface
 * hands back the local object for a same-process binder, so no parceling happens, and wraps any
 * other binder in a Proxy.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Receives the subscriptions an app holds.
 */
public interface GetSubscriptionsRequestCallbacks extends IInterface {
    void onSubscriptions(List<String> subscriptionIds) throws RemoteException;

    public abstract static class Stub extends Binder implements GetSubscriptionsRequestCallbacks {
        public static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks";
        /**
         * Must match on both sides. It is the first code Binder leaves free for user transactions.
         */
        public static final int TRANSACTION_onSubscriptions = 1;

        public Stub() {
            // Registers this object so that queryLocalInterface can find it by DESCRIPTOR.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static GetSubscriptionsRequestCallbacks asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (iInterface instanceof GetSubscriptionsRequestCallbacks) ? (GetSubscriptionsRequestCallbacks) iInterface : new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onSubscriptions:
                    // Throws SecurityException when the caller's interface token differs, before
                    // any data is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Unpacks the list written by writeStringList in Proxy; a null list sent from
                    // there arrives as null.
                    this.onSubscriptions(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                // Replies to the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements GetSubscriptionsRequestCallbacks {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onSubscriptions(List<String> subscriptionIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(subscriptionIds);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    this.mRemote.transact(TRANSACTION_onSubscriptions, _data, _reply, 0);
                    // Rethrows on this side any exception the receiver reported.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled whether or not transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
