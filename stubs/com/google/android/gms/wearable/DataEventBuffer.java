/*
 * Stand-in for the Wear data layer's DataEventBuffer (com.google.android.gms.wearable): the events
 * handed to a listener, released by the listener when it is done with them.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    public void release() {
        mEvents.clear();
    }
}
