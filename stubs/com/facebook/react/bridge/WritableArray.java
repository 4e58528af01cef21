/*
 * Plain stand-in for React Native's WritableArray.
 */
package com.facebook.react.bridge;

public interface WritableArray {
    void pushMap(ReadableMap map);
}
