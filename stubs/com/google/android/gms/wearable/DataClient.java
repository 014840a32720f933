/*
 * Stand-in for the Wear data layer's DataClient (com.google.android.gms.wearable), in process:
 * putDataItem stores the item under its path and, when its data changed, delivers a TYPE_CHANGED
 * event to every added listener on the main thread. Its Tasks are those of play-services-tasks.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(@NonNull DataEventBuffer dataEvents);
    }

    private final Map<String, DataItem> mItems = new HashMap<>();
    private final List<OnDataChangedListener> mListeners = new ArrayList<>();
    private final Handler mMainThread = new Handler(Looper.getMainLooper());

    DataClient() {
    }

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.mUri, request.mDataMap);
        DataItem previous = mItems.put(request.mUri.getPath(), item);
        if (previous == null || !previous.mDataMap.equals(item.mDataMap)) {
            final DataEvent event = new DataEvent(DataEvent.TYPE_CHANGED, item);
            for (final OnDataChangedListener listener : mListeners) {
                mMainThread.post(() -> listener.onDataChanged(
                        new DataEventBuffer(Collections.singletonList(event))));
            }
        }
        return Tasks.forResult(item);
    }

    public synchronized Task<Void> addListener(OnDataChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(mListeners.remove(listener));
    }
}
