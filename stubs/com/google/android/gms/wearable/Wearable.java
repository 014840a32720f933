/*
 * Stand-in for the Wear data layer (com.google.android.gms.wearable), which works only through
 * Google Play services and a paired device. This one is an in-process data layer: one DataClient
 * per application, so a phone screen and a watch face in the same process share it.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class Wearable {
    private static final Map<Context, DataClient> DATA_CLIENTS = new WeakHashMap<>();

    public static synchronized DataClient getDataClient(Context context) {
        Context application = context.getApplicationContext();
        DataClient client = DATA_CLIENTS.get(application);
        if (client == null) {
            client = new DataClient();
            DATA_CLIENTS.put(application, client);
        }
        return client;
    }
}
