/*
 * Stand-in for the service of the Lorvivel companion app (another app on the device), whose
 * binder the SDK reaches through com.lorvivel.sdk.service.ILorvivelServiceBinder. It keeps
 * subscriptions per app id in memory, treats an app as authorized once it holds a subscription,
 * and reports the permissions a package requests, each answer through its callback.
 */
package com.lorvivel.companion;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.ILorvivelServiceBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LorvivelCompanionService extends Service {

    private final Map<String, Set<String>> subscriptions = new HashMap<>();

    private final ILorvivelServiceBinder.Stub binder = new ILorvivelServiceBinder.Stub() {
        @Override
        public void executeSubscriptionRequest(SubscriptionRequest request, SubscriptionRequestCallbacks callback)
                throws RemoteException {
            boolean success = false;
            String message;
            if (request == null || request.appUid == null || request.subscriptionId == null) {
                message = "empty request";
            } else {
                synchronized (subscriptions) {
                    Set<String> ids = subscriptions.get(request.appUid);
                    if (ids == null) {
                        ids = new LinkedHashSet<>();
                        subscriptions.put(request.appUid, ids);
                    }
                    success = request.subscribe ? ids.add(request.subscriptionId) : ids.remove(request.subscriptionId);
                }
                message = (request.subscribe ? "subscribed " : "unsubscribed ") + request.subscriptionId
                        + (success ? "" : " (no change)");
            }
            if (callback != null) {
                callback.onSubscriptionResult(success, message);
            }
        }

        @Override
        public void getSubscriptions(String appUid, GetSubscriptionsRequestCallbacks callback) throws RemoteException {
            List<String> ids;
            synchronized (subscriptions) {
                Set<String> held = subscriptions.get(appUid);
                ids = held == null ? new ArrayList<>() : new ArrayList<>(held);
            }
            if (callback != null) {
                callback.onSubscriptions(ids);
            }
        }

        @Override
        public boolean isApplicationAuthorizedInLorvivel(String appUid) {
            synchronized (subscriptions) {
                Set<String> held = subscriptions.get(appUid);
                return held != null && !held.isEmpty();
            }
        }

        @Override
        public void getPermissions(String packageName, GetPermissionsRequestCallbacks callback) throws RemoteException {
            List<String> permissions = new ArrayList<>();
            try {
                PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    permissions.addAll(Arrays.asList(info.requestedPermissions));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Unknown package: no permissions.
            }
            if (callback != null) {
                callback.onPermissions(permissions);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
