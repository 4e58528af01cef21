/*
 * Static entry point for the visitor side. initialize stores the application context, and
 * startTourDiscovery attaches NsdTourListener to the shared discovery service, which then fills
 * availableTours. connect starts a Communicator, registers two local broadcast receivers and
 * records the package names the tour lists. dataReceiver rebuilds chunked messages by name and
 * loads tour data and images until every listed package has arrived. It then reports the
 * connection, sends statistics and switches to slide mode, where completed messages update the
 * active slide. stopReceiver and disconnect tear the session down; all state is static and shared
 * by both receivers.
 */
package com.talletia.sdk.visitor;

import app.tour.discovery.NsdTourListener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.interfaces.TourConnectedListener;
import com.talletia.sdk.visitor.interfaces.TourDiscoveryUpdateListener;
import com.talletia.sdk.visitor.interfaces.TourSlideReceivedListener;
import com.talletia.sdk.visitor.interfaces.TourStoppedListener;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.models.Tour;
import com.talletia.sdk.visitor.models.TourSlide;
import com.talletia.sdk.visitor.models.TourStatistics;
import com.talletia.sdk.visitor.network.Communicator;
import com.talletia.sdk.visitor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalleTiaVisitor {
    /**
     * The application context, kept so no activity is held; discovery, connect and disconnect
     * require it through checkInitialized.
     */
    public static Context appContext;
    public static NsdClientService nsdService;
    public static TourDiscoveryUpdateListener discoveryListener;
    /**
     * Final and returned directly by getAvailableTours, so callers see the live list as discovery
     * changes it.
     */
    public static final List<AvailableTour> availableTours = new ArrayList<>();
    /**
     * Each value is the list position of the tour for that service name; NsdTourListener keeps the
     * two aligned.
     */
    public static final Map<String, Integer> tourIndexByService = new HashMap<>();
    public static TourConnectedListener connectedListener;
    public static TourStoppedListener stoppedListener;
    public static Communicator communicator;
    /**
     * Makes connect and disconnect each run their setup or teardown once per session.
     */
    public static boolean connected = false;
    public static Tour activeTour;
    /**
     * Names of packages still expected before the tour counts as connected; null outside a
     * connection.
     */
    public static List<String> pendingPackages;
    /**
     * Partly received messages keyed by name; an entry is removed once its message completes or on
     * disconnect.
     */
    public static final Map<String, DataChunkStorage> chunkStorages = new HashMap<>();
    /**
     * False while the tour loads and true afterwards; it decides how a completed message is read.
     */
    public static boolean slideMode;
    public static TourSlide activeSlide;
    public static TourSlideReceivedListener slideListener;

    /**
     * Save context
     *
     * @param context Context
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Check if SDK is initialized
     */
    public static void checkInitialized() {
        if (appContext == null) {
            throw new RuntimeException("Context not set. Please use initialize() to set the context.");
        }
    }

    /**
     * Set discovery update listener
     *
     * @param listener TourDiscoveryUpdateListener
     */
    public static void setOnTourDiscoveryUpdateListener(TourDiscoveryUpdateListener listener) {
        discoveryListener = listener;
    }

    /**
     * Set connected listener
     *
     * @param listener TourConnectedListener
     */
    public static void setOnTourConnectedListener(TourConnectedListener listener) {
        connectedListener = listener;
    }

    /**
     * Set stopped listener
     *
     * @param listener TourStoppedListener
     */
    public static void setOnTourStoppedListener(TourStoppedListener listener) {
        stoppedListener = listener;
    }

    /**
     * Start tour discovery
     */
    public static void startTourDiscovery() {
        checkInitialized();
        availableTours.clear();
        // The shared client service from NsdService is reused, and a fresh listener is attached
        // before starting; startListening does nothing if discovery is already running.
        nsdService = NsdService.getClientService(appContext);
        nsdService.setClientListener(new NsdTourListener());
        nsdService.startListening();
    }

    /**
     * Stop tour discovery
     */
    public static void stopTourDiscovery() {
        checkInitialized();
        // Clearing the app's listener first means no further discovery updates reach the app.
        discoveryListener = null;
        if (nsdService != null) {
            if (nsdService.isListening()) {
                nsdService.stopListening();
            }
            // With the client listener detached, the later stop callback no longer reaches
            // NsdTourListener, so both tour collections are cleared here directly.
            nsdService.removeClientListener();
            nsdService = null;
        }
        availableTours.clear();
        tourIndexByService.clear();
    }

    /**
     * Returns available tours
     *
     * @return List<AvailableTour>
     */
    public static List<AvailableTour> getAvailableTours() {
        return availableTours;
    }

    /**
     * Returns active tour
     *
     * @return Tour
     */
    public static Tour getActiveTour() {
        return activeTour;
    }

    /**
     * Set slide mode
     *
     * @param enabled boolean
     */
    public static boolean setSlideMode(boolean enabled) {
        // Returns the value just set.
        slideMode = enabled;
        return slideMode;
    }

    /**
     * Connect to a tour
     *
     * @param tour AvailableTour
     */
    public static void connect(AvailableTour tour) {
        checkInitialized();
        // A second connect during a session is ignored; disconnect must run first.
        if (!connected) {
            connected = true;
            // Start communicator
            communicator = new Communicator(appContext);
            // Subscribe to data receiver
            IntentFilter filter = new IntentFilter(Communicator.BROADCAST_RECEIVED_DATA);
            // Both receivers are registered against the application context, and disconnect
            // unregisters both.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
            // Subscribe to stop tour
            IntentFilter stopTourFilter = new IntentFilter("eu.talletia.app.STOP_TOUR");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(stopReceiver, stopTourFilter);
            // Packages that must arrive before the tour is ready
            pendingPackages = new ArrayList<>(Arrays.asList(tour.getPackages().split(",")));
            // Connect
            communicator.connect(tour.getIp());
        }
    }

    /**
     * Receives data from communicator
     */
    public static final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get data
            String message = intent.getStringExtra("DataJSONChunk");
            try {
                JSONObject jsonObject = new JSONObject(message);
                // Each chunk is a JSON object with a message name and, optionally, the total chunk
                // count, its index and the chunk text; chunks without a name are dropped.
                int total = jsonObject.optInt("total", 0);
                String name = jsonObject.optString("name", "");
                if (name.isEmpty()) {
                    return;
                }
                // Create storage for a new message
                if (total > 0 && !chunkStorages.containsKey(name)) {
                    chunkStorages.put(name, new DataChunkStorage(total));
                }
                DataChunkStorage chunkStorage = chunkStorages.get(name);
                if (chunkStorage == null) {
                    return;
                }
                // receive chunk
                int index = jsonObject.optInt("index", -1);
                String chunk = jsonObject.optString("chunk");
                // A chunk without an index or text stores nothing but still leads to the
                // completion check. addChunk ignores out-of-range indices and counts a repeated
                // index only once, so with a total of 3, indices 0, 2 and 1 complete the message
                // on the third.
                if (index != -1 && !chunk.isEmpty()) {
                    chunkStorage.addChunk(chunk, index);
                }

                // Received all to continue
                if (!chunkStorage.receivedAll()) {
                    return;
                }

                // Chunks are joined in index order, whatever order they arrived in.
                String content = chunkStorage.getContent();
                if (slideMode) {
                    // Slide
                    if (name.equals("tourSlide")) {
                        // A new slide replaces the previous one, and the listener is called once
                        // for the slide and again when its image arrives.
                        activeSlide = TourSlide.parse(new JSONObject(content));
                        if (slideListener != null) {
                            slideListener.onReceived(activeSlide);
                        }
                    } else if (name.equals("tourSlideImage") && activeSlide != null) {
                        // Save image
                        byte[] bytes = Base64.decode(content.getBytes(), Base64.DEFAULT);
                        String fileName = activeSlide.getId() + ".jpg";
                        try {
                            try (FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                fos.write(bytes);
                            }
                            // Builds a file URI string from the files directory and the file name,
                            // and stores it as the slide's asset.
                            String file = Uri.fromFile(appContext.getFilesDir()) + File.separator + fileName;
                            activeSlide.setAsset(file);
                            if (slideListener != null) {
                                slideListener.onReceived(activeSlide);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Connection
                    if (name.equals("tourData")) {
                        // Tour data must complete before tourImage, because the image is applied
                        // only when a tour has been parsed.
                        activeTour = Tour.parse(new JSONObject(content));
                    } else if (name.equals("tourImage") && activeTour != null) {
                        // Save image
                        byte[] bytes = Base64.decode(content.getBytes(), Base64.DEFAULT);
                        String fileName = activeTour.getId() + ".jpg";
                        try {
                            try (FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                fos.write(bytes);
                            }
                            String file = Uri.fromFile(appContext.getFilesDir()) + File.separator + fileName;
                            activeTour.getMetadata().setAsset(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // In loading mode every completed name is removed from the pending list, and
                // unlisted names leave it unchanged. Once the list is empty and a tour is parsed,
                // the app is told, statistics are sent and slide mode is switched on, so this
                // block completes once per connection.
                if (!slideMode) {
                    // Remove package
                    pendingPackages.remove(name);
                    if (pendingPackages.isEmpty() && activeTour != null) {
                        if (connectedListener != null) {
                            connectedListener.onConnected(activeTour);
                        }
                        // send statistics
                        sendTourStatistics();
                        // Slide mode is ON
                        setSlideMode(true);
                    }
                }
                // Removing the storage lets a later message with the same name, such as the next
                // slide, start again from empty.
                chunkStorages.remove(name);
            } catch (JSONException e) {
                // A malformed chunk is logged and dropped without touching other storages.
                Log.e("TAG", e.getLocalizedMessage());
            }
        }
    };

    /**
     * Received stop tour
     */
    public static final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener runs before teardown, so getActiveTour still returns the tour inside
            // onStopped.
            if (stoppedListener != null) {
                stoppedListener.onStopped();
            }
            // disconnect unregisters this receiver from within its own onReceive.
            disconnect();
        }
    };

    /**
     * Disconnect from tour
     */
    public static void disconnect() {
        checkInitialized();
        // Does nothing outside a session, so repeated stop broadcasts or calls are harmless.
        if (connected) {
            if (communicator != null) {
                communicator.disconnect();
                communicator = null;
            }
            // Unsubscribe from data receiver
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            // Both receivers are unregistered, so broadcasts that are late or already queued for
            // this session are not processed afterwards.
            localBroadcastManager.unregisterReceiver(dataReceiver);
            localBroadcastManager.unregisterReceiver(stopReceiver);
            // clear
            activeTour = null;
            // Clear pending packages
            if (pendingPackages != null) {
                pendingPackages.clear();
                pendingPackages = null;
            }
            // Drop the chunks of packages that did not arrive whole
            chunkStorages.clear();
            // Turn off slide-mode
            slideMode = false;
            // Cleared last, so a new connect starts only after teardown is complete.
            connected = false;
        }
    }

    /**
     * Notifies discovery listener
     */
    public static void notifyDiscoveryUpdate() {
        // Called by NsdTourListener after each change to the tour list.
        if (discoveryListener != null) {
            discoveryListener.onUpdate();
        }
    }

    /**
     * Stats
     */
    public static void sendTourStatistics() {
        TourStatistics stats = new TourStatistics();
        // Needs activeTour and communicator to be set; dataReceiver calls this only right after a
        // tour has been parsed.
        stats.setTourId(activeTour.getId());

        @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        stats.setDeviceId(deviceId);

        stats.setDeviceType("A");
        stats.setDeviceModel(Build.MODEL);
        stats.setDeviceManufacturer(Build.MANUFACTURER);
        stats.setOsVersion(Build.VERSION.RELEASE);
        stats.setAppVersion(Utils.getVersionString(appContext));
        stats.setPreferredLanguage(Locale.getDefault().toString());
        stats.setDisplaySize(Utils.getDisplaySizeString(appContext));
        // Start is seconds since the epoch cast to int, and the id joins the device id and the
        // start, so device abc starting at 1000 s gives abc-1000.
        stats.setStart((int) (new Date().getTime() / 1000));
        stats.setId(stats.getDeviceId() + "-" + stats.getStart());

        // Send stats
        communicator.sendStatistics(stats);
    }
}
