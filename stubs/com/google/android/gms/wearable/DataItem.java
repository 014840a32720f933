/*
 * Stand-in for the Wear data layer's DataItem (com.google.android.gms.wearable): the data stored
 * under one path, as the in-process DataClient keeps it.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final Uri mUri;
    final DataMap mDataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "DataItem{" + mUri + ", " + mDataMap + "}";
    }
}
