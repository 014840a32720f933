/*
 * Stand-in for the Wear data layer's DataMapItem (com.google.android.gms.wearable): the DataMap
 * that a DataItem holds.
 */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(dataItem.mDataMap));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
