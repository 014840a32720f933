/*
 * Stand-in for the Wear data layer's PutDataRequest (com.google.android.gms.wearable): what
 * DataClient.putDataItem stores. In process every put reaches the listeners at once, so urgency
 * changes nothing.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    final Uri mUri;
    final DataMap mDataMap;

    PutDataRequest(String path, DataMap dataMap) {
        mUri = new Uri.Builder().scheme("wear").path(path).build();
        mDataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
