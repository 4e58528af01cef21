/*
 * Plain stand-in for React Native's ViewManager: only its type is named.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
