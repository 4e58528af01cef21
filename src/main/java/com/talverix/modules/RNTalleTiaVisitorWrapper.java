/*
 * Bridges the static visitor SDK to React Native JavaScript under the name RNTalleTiaVisitor. The
 * constructor initializes the SDK and registers connect and stop listeners, and startTourDiscovery
 * adds a discovery listener; each listener forwards a device event through sendEvent. JavaScript
 * then reads the SDK's current tour list through availableTours and passes one of those entries
 * back to connect, which finds the matching SDK object by comparing fields.
 */
package com.talverix.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.models.Tour;

public class RNTalleTiaVisitorWrapper extends ReactContextBaseJavaModule {

    /**
     * Runs once per module instance, so initialization and both listeners are in place before
     * JavaScript can call any method; the connect and stop events carry empty maps.
     */
    public RNTalleTiaVisitorWrapper(ReactApplicationContext context) {
        super(context);
        TalleTiaVisitor.initialize(context);
        TalleTiaVisitor.setOnTourConnectedListener(connectedTour -> {
            sendEvent(context, "TOUR_CONNECTED", Arguments.createMap());
            Log.d("RNLT", "[onConnect]: Connected");
        });
        TalleTiaVisitor.setOnTourStoppedListener(() -> {
            sendEvent(context, "TOUR_STOPPED", Arguments.createMap());
            Log.d("RNLT", "[onDisconnect]: Disconnected");
        });
    }

    @ReactMethod
    public void startTourDiscovery () {
        // The listener is registered before discovery starts, so an update right after the start
        // still reaches JavaScript. Its event only signals a change; the list itself must be
        // fetched with availableTours.
        TalleTiaVisitor.setOnTourDiscoveryUpdateListener(() -> {
            Log.d("RNLT", "[OnTourDiscoveryUpdate]");
            WritableMap event = Arguments.createMap();
            event.putString("event", "TOUR_DISCOVERY");
            sendEvent(getReactApplicationContext(), "TOUR_DISCOVERY", event);
        });
        TalleTiaVisitor.startTourDiscovery();
        Log.d("RNLT", "[startTourDiscovery]");
    }

    @ReactMethod
    public void stopTourDiscovery() {
        TalleTiaVisitor.stopTourDiscovery();
        Log.d("RNLT", "[stopTourDiscovery]");
    }

    @ReactMethod
    public void availableTours(Callback cb) {
        WritableArray tours = Arguments.createArray();
        for(AvailableTour t : TalleTiaVisitor.getAvailableTours()) {
            WritableMap map = Arguments.createMap();
            map.putString("guide", t.getGuide());
            map.putString("tour", t.getTour());
            map.putString("ipAddress", t.getIp());
            map.putString("packages", t.getPackages());
            tours.pushMap(map);
        }
        // Error-first callback: a null error, then an array of maps with the keys guide, tour,
        // ipAddress and packages.
        cb.invoke(null, tours);

        Log.d("RNLT", "[availableTours]");
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        Log.d("RNLT", "[sendEvent]: " + eventName + " " +  params.toString());
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module. Here
     * they only log, since events are emitted whether or not anyone subscribes.
     */
    @ReactMethod
    public void addListener(String eventName) {
		Log.d("RNLT", "[addListener]: " + eventName);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
		Log.d("RNLT", "[removeListeners]: " + count.toString());
    }

    @ReactMethod
    public void connect(ReadableMap map) {
        Log.d("RNLT", "[connect]: " + map.toString());
        // All four values must equal those sent by availableTours; if no tour matches, nothing is
        // connected and JavaScript gets no error or reply.
        for(AvailableTour t : TalleTiaVisitor.getAvailableTours()) {
            if(t.getGuide().equals(map.getString("guide"))
                    && t.getTour().equals(map.getString("tour"))
                    && t.getPackages().equals(map.getString("packages"))
                    && t.getIp().equals(map.getString("ipAddress"))) {
                TalleTiaVisitor.connect(t);
                Log.d("RNLT", "[connect]: Found");
                break;
            }
        }
    }

    @ReactMethod
    public void disconnect() {
        TalleTiaVisitor.disconnect();
        Log.d("RNLT", "[disconnect]");
    }

    @ReactMethod
    public void getActiveTour(Callback cb) {
        Tour activeTour = TalleTiaVisitor.getActiveTour();
        WritableMap map = Arguments.createMap();
        // Replies with a null error and a map that holds only the active tour's title, under the
        // key tour.
        map.putString("tour", activeTour.getMetadata().getTitle());
        cb.invoke(null, map);
    }

    @Override
    public String getName(){
        // JavaScript looks up this module as RNTalleTiaVisitor, not by the class name.
        return "RNTalleTiaVisitor";
    }
}
