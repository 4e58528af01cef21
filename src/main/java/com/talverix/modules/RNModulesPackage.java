/*
 * Gives React Native two native modules, RNConfig and the visitor wrapper, both built on the same
 * application context, and no view managers.
 */
package com.talverix.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the native modules with React Native.
 */
public class RNModulesPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Order matters: Host picks the wrapper by casting the entry at index 1, so RNConfig must stay
    // first.
    return Arrays.asList(new RNConfig(reactContext), new RNTalleTiaVisitorWrapper(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No native views are exported, so an empty list is enough.
    return new ArrayList<>();
  }
}
