package com.lorvivel.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

/**
 * Binder contract for the service: the Stub receives calls and the Proxy sends them. Transaction
 * codes and argument order must match on both sides.
 */
public interface ILorvivelServiceBinder extends IInterface {
    void executeSubscriptionRequest(SubscriptionRequest subscriptionRequest, SubscriptionRequestCallbacks callback) throws RemoteException;

    void getSubscriptions(String appUid, GetSubscriptionsRequestCallbacks callback) throws RemoteException;

    boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException;

    void getPermissions(String packageName, GetPermissionsRequestCallbacks callback) throws RemoteException;

    /**
     * The transaction codes below are part of the wire format. Renumbering one side without the
     * other routes calls to the wrong method.
     */
    public abstract static class Stub extends Binder implements ILorvivelServiceBinder {
        public static final String DESCRIPTOR = "com.lorvivel.sdk.service.ILorvivelServiceBinder";
        public static final int TRANSACTION_executeSubscriptionRequest = 1;
        public static final int TRANSACTION_getSubscriptions = 2;
        public static final int TRANSACTION_isApplicationAuthorizedInLorvivel = 3;
        public static final int TRANSACTION_getPermissions = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so calls skip
         * marshalling. Otherwise it wraps the binder in a Proxy. A null binder yields null.
         */
        public static ILorvivelServiceBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                return (iInterface instanceof ILorvivelServiceBinder) ? (ILorvivelServiceBinder) iInterface : new ILorvivelServiceBinder.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in the exact order the Proxy writes them. Reading out of order
         * would misparse the rest of the parcel.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_executeSubscriptionRequest:
                    // Rejects a parcel whose interface token is not this descriptor, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    SubscriptionRequest subscriptionRequestInstance;
                    // A leading int says whether a request follows: 0 means null, anything else
                    // means a request parcel follows.
                    if (data.readInt() != 0) {
                        subscriptionRequestInstance = SubscriptionRequest.CREATOR.createFromParcel(data);
                    } else {
                        subscriptionRequestInstance = null;
                    }

                    this.executeSubscriptionRequest(subscriptionRequestInstance, SubscriptionRequestCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getSubscriptions:
                    data.enforceInterface(DESCRIPTOR);
                    this.getSubscriptions(data.readString(), GetSubscriptionsRequestCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isApplicationAuthorizedInLorvivel:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isApplicationAuthorizedInLorvivel(data.readString());
                    reply.writeNoException();
                    // The boolean goes after the no-exception header as an int, 1 or 0. The Proxy
                    // reads the header first, then the int.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_getPermissions:
                    data.enforceInterface(DESCRIPTOR);
                    this.getPermissions(data.readString(), GetPermissionsRequestCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Interface descriptor query: the reply is the bare descriptor string, without an
                // exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side marshalling for a remote service. Every method recycles both parcels in
         * finally, even when transact or readException throws.
         */
        public static class Proxy implements ILorvivelServiceBinder {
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

            public void executeSubscriptionRequest(SubscriptionRequest subscriptionRequest, SubscriptionRequestCallbacks callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same 1/0 presence flag the Stub checks, so a null request
                    // round-trips as null.
                    if (subscriptionRequest != null) {
                        _data.writeInt(1);
                        subscriptionRequest.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A null callback is sent as a null binder, and the receiving side gets no
                    // callback object.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_executeSubscriptionRequest, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, so the caller sees
                    // it as if the call ran locally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void getSubscriptions(String appUid, GetSubscriptionsRequestCallbacks callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appUid);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_getSubscriptions, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    boolean _result = false;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appUid);
                    this.mRemote.transact(Stub.TRANSACTION_isApplicationAuthorizedInLorvivel, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true, matching the 1/0 written by the Stub.
                    _result = 0 != _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getPermissions(String packageName, GetPermissionsRequestCallbacks callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_getPermissions, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
