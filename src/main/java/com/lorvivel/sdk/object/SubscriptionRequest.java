/*
 * Parcelable value that carries an app id, a subscription id and a subscribe-or-unsubscribe flag
 * across a Parcel. writeToParcel and the Parcel constructor must stay in step: both handle the two
 * strings, then the flag, in the same order. CREATOR lets the framework rebuild instances through
 * that constructor.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to subscribe (or unsubscribe) an app to a subscription of the companion service.
 * Wire layout: appUid, subscriptionId, subscribe (int 1/0).
 */
public class SubscriptionRequest implements Parcelable {

    public String appUid;
    public String subscriptionId;
    public boolean subscribe;

    public SubscriptionRequest(String appUid, String subscriptionId, boolean subscribe) {
        this.appUid = appUid;
        this.subscriptionId = subscriptionId;
        this.subscribe = subscribe;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side silently
     * swaps values.
     */
    protected SubscriptionRequest(Parcel in) {
        appUid = in.readString();
        subscriptionId = in.readString();
        // Only 1 reads as true; any other int, including 0, gives false.
        subscribe = in.readInt() == 1;
    }

    public static final Parcelable.Creator<SubscriptionRequest> CREATOR = new Parcelable.Creator<SubscriptionRequest>() {
        @Override
        public SubscriptionRequest createFromParcel(Parcel in) {
            return new SubscriptionRequest(in);
        }

        @Override
        public SubscriptionRequest[] newArray(int size) {
            return new SubscriptionRequest[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appUid);
        dest.writeString(subscriptionId);
        // Stored as an int, since the constructor decodes it with == 1.
        dest.writeInt(subscribe ? 1 : 0);
    }
}
