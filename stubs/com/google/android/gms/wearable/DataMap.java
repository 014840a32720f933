/*
 * Stand-in for the Wear data layer's DataMap (com.google.android.gms.wearable): typed values by
 * key. A missing key reads as 0 or false.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reading a key as the wrong type throws ClassCastException here; the real DataMap returns the
 * default instead.
 */
public class DataMap {
    private final Map<String, Object> mValues;

    DataMap() {
        mValues = new HashMap<>();
    }

    DataMap(DataMap source) {
        mValues = new HashMap<>(source.mValues);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public int getInt(String key) {
        return (Integer) mValues.getOrDefault(key, 0);
    }

    public boolean getBoolean(String key) {
        return (Boolean) mValues.getOrDefault(key, false);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataMap && mValues.equals(((DataMap) other).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
