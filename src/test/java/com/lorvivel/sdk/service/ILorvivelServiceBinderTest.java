package com.lorvivel.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.companion.LorvivelCompanionService;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ILorvivelServiceBinderTest {

    @Test
    public void clientCallsCompanionServiceThroughProxyAndCallbacks() throws Exception {
        LorvivelCompanionService service = Robolectric.setupService(LorvivelCompanionService.class);
        IBinder binder = service.onBind(new Intent());
        assertSame(binder, ILorvivelServiceBinder.Stub.asInterface(binder));
        // The Proxy over the service's binder marshals every call through a Parcel and onTransact.
        ILorvivelServiceBinder remote = new ILorvivelServiceBinder.Stub.Proxy(binder);
        List<String> answers = new ArrayList<>();
        SubscriptionRequestCallbacks onResult = new SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSubscriptionResult(boolean success, String message) {
                answers.add(success + " " + message);
            }
        };

        assertFalse(remote.isApplicationAuthorizedInLorvivel("app-1"));
        remote.executeSubscriptionRequest(null, onResult);
        remote.executeSubscriptionRequest(new SubscriptionRequest("app-1", "news", true), onResult);
        remote.getSubscriptions("app-1", new GetSubscriptionsRequestCallbacks.Stub() {
            @Override
            public void onSubscriptions(List<String> ids) {
                answers.add("subs " + ids);
            }
        });
        assertTrue(remote.isApplicationAuthorizedInLorvivel("app-1"));
        remote.getPermissions(service.getPackageName(), new GetPermissionsRequestCallbacks.Stub() {
            @Override
            public void onPermissions(List<String> permissions) {
                answers.add("perms " + permissions.size());
            }
        });

        assertEquals("false empty request", answers.get(0));
        assertEquals("true subscribed news", answers.get(1));
        assertEquals("subs [news]", answers.get(2));
        assertTrue(answers.get(3).startsWith("perms "));
        assertEquals(4, answers.size());
    }
}
