/*
 * Checks that the binder interface carries the four methods the anonymous Stub implements, and
 * their callback replies, across a Proxy to a local Stub unchanged. The service Stub records every
 * incoming request in arrived and answers through the callback it receives. Client-side callback
 * Stubs collect what comes back in answers. Both lists are only compared after all calls have
 * returned, so the test relies on each transaction and its callback finishing inside the call that
 * started it.
 */
package com.lorvivel.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ILorvivelServiceBinderTest {

    @Test
    public void callsAndCallbacksCrossProxyAndStubIntact() throws Exception {
        List<String> arrived = new ArrayList<>();
        ILorvivelServiceBinder.Stub service = new ILorvivelServiceBinder.Stub() {
            @Override
            public void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callback)
                    throws RemoteException {
                // A null request is recorded as the literal "null" so that its place in the order
                // check stays visible. Otherwise appUid, subscriptionId and subscribe are joined
                // with spaces, for example "app-1 news false".
                arrived.add(request == null ? "null" : request.appUid + " " + request.subscriptionId + " " + request.subscribe);
                // Replies false for a null request and numbers each answer by the list size after
                // the add. The first call therefore yields "answer 1" and the second "answer 2".
                callback.onSubscriptionResult(request != null, "answer " + arrived.size());
            }

            @Override
            public void getSubscriptions(String appUid, GetSubscriptionsRequestCallbacks callback) throws RemoteException {
                // Echoes the uid back ahead of a fixed "news" id, which shows that the string
                // argument survived the trip.
                callback.onSubscriptions(Arrays.asList(appUid, "news"));
            }

            @Override
            public boolean isApplicationAuthorizedInLorvivel(String appUid) {
                // Only the exact uid "app-1" is authorised; the test checks one true case and one
                // false case through the Proxy.
                return "app-1".equals(appUid);
            }

            @Override
            public void getPermissions(String packageName, GetPermissionsRequestCallbacks callback) throws RemoteException {
                callback.onPermissions(Collections.singletonList(packageName + ".READ"));
            }
        };
        // The assertion requires asInterface to hand back the local Stub itself, so calls made
        // through it would skip marshalling. The explicit Proxy below is what forces the Parcel
        // path.
        assertSame(service, ILorvivelServiceBinder.Stub.asInterface(service));
        // The Proxy over the binder marshals every call through a Parcel and onTransact.
        ILorvivelServiceBinder remote = new ILorvivelServiceBinder.Stub.Proxy(service);
        List<String> answers = new ArrayList<>();
        // The callbacks are Stubs too, so each one travels through the Parcel as a binder rather
        // than as a plain object.
        SubscriptionRequestCallbacks onResult = new SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSubscriptionResult(boolean success, String message) {
                answers.add(success + " " + message);
            }
        };

        assertTrue(remote.isApplicationAuthorizedInLorvivel("app-1"));
        assertFalse(remote.isApplicationAuthorizedInLorvivel("app-2"));
        // A null request must cross as absent rather than fail, and its false result must still
        // reach the callback.
        remote.executeSubscriptionRequest(null, onResult);
        remote.executeSubscriptionRequest(new SubscriptionRequest("app-1", "news", false), onResult);
        remote.getSubscriptions("app-1", new GetSubscriptionsRequestCallbacks.Stub() {
            @Override
            public void onSubscriptions(List<String> ids) {
                answers.add("subs " + ids);
            }
        });
        remote.getPermissions("org.example", new GetPermissionsRequestCallbacks.Stub() {
            @Override
            public void onPermissions(List<String> permissions) {
                answers.add("perms " + permissions);
            }
        });

        // The order of both lists matches the order of the calls above, callbacks included, which
        // only holds because nothing was deferred past the call that caused it.
        assertEquals("[null, app-1 news false]", arrived.toString());
        assertEquals("[false answer 1, true answer 2, subs [app-1, news], perms [org.example.READ]]", answers.toString());
    }
}
