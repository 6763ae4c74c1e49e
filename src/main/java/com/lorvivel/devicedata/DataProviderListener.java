package com.lorvivel.devicedata;

/**
 * Hears the end of a provider's collection.
 */
public interface DataProviderListener {
    void onDataCollected();

    void onError(int errorCode, String message);
}
