/*
 * Runs a whole visit as an example rather than a check. It builds Host, prints the RNConfig
 * constants, announces a guide from system properties with defaults that fit samples/tour.json,
 * and connects to the first available tour. If the connection succeeds within the time limit, it
 * prints the active tour and the saved image path. It then waits for the guide to stop, and
 * finally disconnects, stops discovery and prints every event emitted.
 */
package com.talverix.modules;

import com.facebook.react.bridge.ReadableMap;
import com.talletia.sdk.visitor.TalleTiaVisitor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: the app joins a tour of the guide stand-in through the modules, as README says.
 * Settings: -Dguide.host, -Dguide.name, -Dtour.name, -Dtour.packages (what the guide advertises)
 * and -Dexample.seconds (the time limit).
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorExample {

    @Test
    public void joinTour() throws Exception {
        Host host = new Host();
        System.out.println("RNConfig constants: " + ((RNConfig) host.modules.get(0)).getConstants());

        host.visitor.startTourDiscovery();
        String guide = System.getProperty("guide.name", "Anna");
        // The service name is "TalleTiaService-" plus the guide name, with the announcement's
        // values taken from the system properties.
        host.found(Host.service("TalleTiaService-" + guide, Host.TYPE, System.getProperty("guide.host", "127.0.0.1"),
                guide, System.getProperty("tour.name", "Old Town Walk"), System.getProperty("tour.packages", "tourData,tourImage")));
        Object[] tours = new Object[1];
        host.visitor.availableTours(args -> {
            System.out.println("availableTours: " + args[1]);
            tours[0] = args[1];
        });
        TalleTiaVisitor.slideListener = slide ->
                System.out.println("slide " + slide.getId() + " (sequence " + slide.sequence + ") image: " + slide.assetSource);
        // Uses the first entry the availableTours callback stored, which relies on that callback
        // running before availableTours returns.
        host.visitor.connect((ReadableMap) ((List<?>) tours[0]).get(0));

        // One deadline is shared by both waits; example.seconds defaults to 300.
        long deadline = System.currentTimeMillis() + 1000 * Long.getLong("example.seconds", 300);
        // Each wait gets only the time left, so if the first one uses it all, the second checks
        // once and returns.
        if (Host.loopUntil(() -> host.events.contains("TOUR_CONNECTED"), deadline - System.currentTimeMillis())) {
            host.visitor.getActiveTour(args -> System.out.println("getActiveTour: " + args[1]));
            System.out.println("tour image saved at " + TalleTiaVisitor.getActiveTour().getMetadata().assetSource);
        }
        // The result is ignored; cleanup runs whether or not the tour stopped.
        Host.loopUntil(() -> host.events.contains("TOUR_STOPPED"), deadline - System.currentTimeMillis());
        host.visitor.disconnect();
        host.visitor.stopTourDiscovery();
        System.out.println("events: " + host.events);
    }
}
