/*
 * Binder interface for reporting the outcome of a subscription request, as a success flag and a
 * message, across processes. Stub receives: it registers under DESCRIPTOR, and onTransact reads
 * the flag and the message for transaction 1. Proxy sends: it writes the token, the flag and the
 * message in that order and waits on transact. asInterface returns the local object for a
 * same-process binder and a Proxy for any other.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the outcome of a subscription request: success and a message.
 */
public interface SubscriptionRequestCallbacks extends IInterface {
    void onSubscriptionResult(boolean success, String message) throws RemoteException;

    public abstract static class Stub extends Binder implements SubscriptionRequestCallbacks {
        public static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks";
        /**
         * Must match on both sides. It is the first code Binder leaves free for user transactions.
         */
        public static final int TRANSACTION_onSubscriptionResult = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR for queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SubscriptionRequestCallbacks asInterface(IBinder obj) {
            // A null binder yields null.
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            return (iInterface instanceof SubscriptionRequestCallbacks) ? (SubscriptionRequestCallbacks) iInterface : new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onSubscriptionResult:
                    // Refuses a call whose interface token does not match by throwing
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy writes: the int flag, then the string. The flag is
                    // true only for 1, so any other value reads as false.
                    this.onSubscriptionResult(data.readInt() == 1, data.readString());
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

        public static class Proxy implements SubscriptionRequestCallbacks {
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

            public void onSubscriptionResult(boolean success, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Parcel has no plain boolean write here, so the flag travels as 1 or 0.
                    _data.writeInt(success ? 1 : 0);
                    _data.writeString(message);
                    // Flag 0 makes the call synchronous, so it waits for the reply.
                    this.mRemote.transact(TRANSACTION_onSubscriptionResult, _data, _reply, 0);
                    // Rethrows any exception the receiver wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even if transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
