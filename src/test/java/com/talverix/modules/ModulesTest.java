/*
 * Tests the two React Native modules through Host. It checks their names, the RNConfig constants,
 * and the log lines of the listener bookkeeping methods. It then drives NSD discovery: services of
 * another type or with a name that does not fit are not resolved, and resolved ones without guide
 * attributes or packages are left out. A duplicate announcement is listed once, each added tour
 * emits one TOUR_DISCOVERY event, and losses and stopping discovery shrink the list. A loss
 * reported after stopping must not throw.
 */
package com.talverix.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;

import com.talletia.sdk.visitor.NsdService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    Host host;

    @Before
    public void setUp() {
        // clientService is static, so it is cleared for each test to get a new discovery service
        // instead of one left over from an earlier test.
        NsdService.clientService = null;
        host = new Host();
    }

    /**
     * The result is returned right after the call, so this relies on availableTours invoking its
     * callback before it returns, with null as the error argument.
     */
    List<Object> availableTours() {
        List<Object> result = new ArrayList<>();
        host.visitor.availableTours(args -> {
            assertEquals(null, args[0]);
            result.addAll((List<?>) args[1]);
        });
        return result;
    }

    @Test
    public void packageRegistersTheModulesAndTheirBookkeeping() {
        assertEquals("RNConfig", host.modules.get(0).getName());
        assertEquals("RNTalleTiaVisitor", host.modules.get(1).getName());
        Map<String, Object> constants = ((RNConfig) host.modules.get(0)).getConstants();
        // All 21 constants are strings, including the flag kioskMode, which is the text "false".
        assertEquals(21, constants.size());
        assertEquals("false", constants.get("kioskMode"));
        for (Object value : constants.values()) {
            assertTrue(value instanceof String);
        }

        // Both calls only write a log line under the tag RNLT, which is what is checked below.
        host.visitor.addListener("TOUR_CONNECTED");
        host.visitor.removeListeners(2);
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("RNLT").forEach(log -> logged.add(log.msg));
        assertTrue(logged.containsAll(Arrays.asList("[addListener]: TOUR_CONNECTED", "[removeListeners]: 2")));
    }

    @Test
    public void discoveryListsResolvedToursUntilLostOrStopped() throws Exception {
        host.visitor.startTourDiscovery();
        NsdServiceInfo first = Host.service("TalleTiaService-Anna", Host.TYPE, "10.1.1.1", "Anna", "Old Town", "tourData,tourImage");
        NsdServiceInfo second = Host.service("TalleTiaService-Ben", Host.TYPE, "10.1.1.2", "Ben", "Castle", "tourData");
        NsdServiceInfo otherType = Host.service("TalleTiaService-Cy", "_http._tcp.", "10.1.1.3", "Cy", "Bridge", "tourData");
        NsdServiceInfo otherName = Host.service("Printer", Host.TYPE, "10.1.1.4", "Di", "River", "tourData");
        NsdServiceInfo noAttributes = Host.service("TalleTiaService-Ed", Host.TYPE, "10.1.1.5", null, null, "tourData");
        NsdServiceInfo noPackages = Host.service("TalleTiaService-Fay", Host.TYPE, "10.1.1.6", "Fay", "Lake", null);
        // A service of another type and one named Printer are reported directly to the listener,
        // and neither may start a resolve.
        host.nsd.getDiscoveryListeners(Host.TYPE).get(0).onServiceFound(otherType);
        host.nsd.getDiscoveryListeners(Host.TYPE).get(0).onServiceFound(otherName);
        assertNull(host.nsd.getResolveListeners(otherType));
        assertNull(host.nsd.getResolveListeners(otherName));

        // first is announced twice; the services after it are resolved all the same
        host.found(first);
        // first is announced again; noPackages and noAttributes are resolved but left out, so only
        // first and second are listed.
        host.found(first, noPackages, second, noAttributes);
        // Each entry maps guide, tour and packages from the attributes, and ipAddress from the
        // resolved host.
        assertEquals("[{guide=Anna, tour=Old Town, ipAddress=10.1.1.1, packages=tourData,tourImage}, "
                + "{guide=Ben, tour=Castle, ipAddress=10.1.1.2, packages=tourData}]", availableTours().toString());
        // Two events for two listed tours: the repeat and the rejected services emit none.
        assertEquals(Arrays.asList("TOUR_DISCOVERY", "TOUR_DISCOVERY"), host.events);

        // A loss removes only that tour; after the second loss the list is empty.
        host.lost(first);
        assertEquals("[{guide=Ben, tour=Castle, ipAddress=10.1.1.2, packages=tourData}]", availableTours().toString());
        host.lost(second);
        assertEquals(0, availableTours().size());

        host.found(first);
        // Stopping empties the list even though a tour was just found, unregisters the discovery
        // listener and leaves the service not listening.
        host.visitor.stopTourDiscovery();
        assertEquals(0, availableTours().size());
        assertNull(host.nsd.getDiscoveryListeners(Host.TYPE));
        assertFalse(NsdService.clientService.isListening());
        // A loss that NSD reports after the listener is gone
        NsdService.clientService.discoveryListener.onServiceLost(first);
    }
}
