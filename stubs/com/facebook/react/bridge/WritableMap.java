/*
 * Plain stand-in for React Native's WritableMap.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
