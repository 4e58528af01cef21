/*
 * Plain stand-in for React Native's ReactContext (React Native is the host that loads these
 * modules). Its only JavaScript module is the device event emitter, which prints each event.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    /**
     * Events are printed here, where React Native would send them to JavaScript.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> System.out.println("[JS event] " + eventName + " " + data);

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Other interfaces throw here, unlike React Native.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
