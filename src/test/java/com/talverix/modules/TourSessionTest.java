/*
 * Runs real sessions against GuideStandIn on 127.0.0.1. Before each test, discovery starts and the
 * guide is announced through Host, so the wrapper knows the tour before connect. The guide's
 * printed output is captured, and guideSaid counts regex matches in it to see what the guide
 * received. The tests cover joining, saving the tour image, statistics, the munged audio answer,
 * slides and a stop from the guide. They also cover the watchdog on a session that never connects,
 * the release of state on disconnect, and a retry after ICE fails. tearDown disconnects, stops
 * discovery and stops the guide even when a test already did.
 */
package com.talverix.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.talletia.sdk.visitor.NsdService;
import com.talletia.sdk.visitor.TalleTiaVisitor;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.network.Communicator;

import guide.GuideStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

/**
 * Sessions with the guide stand-in on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class TourSessionTest {
    /**
     * The image the guide serves; saved files are compared with it byte for byte.
     */
    static final File IMAGE = new File("samples/tour.png");

    /**
     * Collects the guide's PrintStream; autoflush is on, so lines can be seen while polling.
     */
    final ByteArrayOutputStream guideOutput = new ByteArrayOutputStream();
    Host host;
    GuideStandIn guide;

    @Before
    public void setUp() throws Exception {
        // clientService is static, so it is cleared for each test to get a new discovery service.
        NsdService.clientService = null;
        host = new Host();
        guide = new GuideStandIn("127.0.0.1", "Anna", new File("samples/tour.json"), IMAGE, new PrintStream(guideOutput, true));
        host.visitor.startTourDiscovery();
        host.found(Host.service("TalleTiaService-Anna", Host.TYPE, "127.0.0.1", "Anna", "Old Town Walk", GuideStandIn.PACKAGES));
    }

    @After
    public void tearDown() throws Exception {
        host.visitor.disconnect();
        host.visitor.stopTourDiscovery();
        guide.command("stop");
    }

    /**
     * Same keys as an availableTours entry; only ipAddress changes, so a test can aim at an
     * address where no guide runs.
     */
    WritableMap tour(String ipAddress) {
        WritableMap map = Arguments.createMap();
        map.putString("guide", "Anna");
        map.putString("tour", "Old Town Walk");
        map.putString("ipAddress", ipAddress);
        map.putString("packages", GuideStandIn.PACKAGES);
        return map;
    }

    void join() throws Exception {
        host.visitor.connect(tour("127.0.0.1"));
        // Joining includes downloading the tour and its image, hence the 60 s limit.
        assertTrue(Host.loopUntil(() -> host.events.contains("TOUR_CONNECTED"), 60000));
    }

    int guideSaid(String text) {
        // text is a regex; limit -1 keeps trailing empty pieces, so a match at the very end
        // counts, e.g. "a x b x" split on "x" gives 3 pieces and thus 2.
        return guideOutput.toString().split(text, -1).length - 1;
    }

    @Test
    public void joinFollowSlidesAndStopWithTheGuide() throws Exception {
        host.visitor.connect(tour("127.0.0.9"));
        assertFalse(TalleTiaVisitor.connected);

        join();
        Object[] active = new Object[1];
        host.visitor.getActiveTour(args -> active[0] = args[1]);
        // getActiveTour hands back a map with only the tour name.
        assertEquals("{tour=Old Town Walk}", active[0].toString());
        byte[] image = Files.readAllBytes(IMAGE.toPath());
        // The metadata's assetSource is rewritten to the local file the image was saved to.
        assertTrue(TalleTiaVisitor.getActiveTour().getMetadata().assetSource.endsWith("/tour-42.jpg"));
        assertArrayEquals(image, Files.readAllBytes(new File(host.app.getFilesDir(), "tour-42.jpg").toPath()));
        // [^\n]* keeps the match within the one statistics line, and the tour id must appear there
        // exactly once.
        assertTrue(Host.loopUntil(() -> guideSaid("statistics: \\{[^\n]*\"tourId\":\"tour-42\"") == 1, 10000));
        // The guide received an answer that went through the SDP munging: opus as 101 and b=AS:32
        // after the c= line; \r? accepts either line ending.
        assertEquals(1, guideSaid("\nm=audio 9 UDP/TLS/RTP/SAVPF 101\r?\nc=IN IP4 0.0.0.0\r?\nb=AS:32"));
        assertEquals(1, guideSaid("a=rtpmap:101 opus/48000/2"));

        List<String> slides = new ArrayList<>();
        TalleTiaVisitor.slideListener = slide -> slides.add(slide.getId() + " " + slide.assetSource);
        // One slide command yields two callbacks: first with an empty assetSource, then with the
        // path of the saved image.
        guide.command("slide 2");
        assertTrue(Host.loopUntil(() -> slides.size() == 2, 10000));
        assertEquals("square ", slides.get(0));
        assertTrue(slides.get(1).startsWith("square file:") && slides.get(1).endsWith("/square.jpg"));
        assertArrayEquals(image, Files.readAllBytes(new File(host.app.getFilesDir(), "square.jpg").toPath()));

        guide.command("stop");
        assertTrue(Host.loopUntil(() -> host.events.contains("TOUR_STOPPED"), 10000));
        assertFalse(TalleTiaVisitor.connected);
        // Stopping from the guide emits TOUR_STOPPED and drops the static communicator.
        assertNull(TalleTiaVisitor.communicator);
    }

    @Test
    public void watchdogStopsAStaleSession() throws Exception {
        // No guide answers at this address, so the session never connects
        TalleTiaVisitor.connect(new AvailableTour("Anna", "Old Town Walk", GuideStandIn.PACKAGES, "127.0.0.3"));
        // A reference is kept because the static field is cleared when the session stops.
        Communicator communicator = TalleTiaVisitor.communicator;
        // Waits until the watchdog timer exists before backdating.
        assertTrue(Host.loopUntil(() -> communicator.timer != null, 10000));
        // Backdating the last connect by 46 minutes makes the next watchdog run stop the session.
        communicator.lastConnectTime = System.currentTimeMillis() - 46 * 60 * 1000;
        assertTrue(Host.loopUntil(() -> host.events.contains("TOUR_STOPPED"), 10000));
        assertFalse(TalleTiaVisitor.connected);
        assertFalse(communicator.running);
    }

    @Test
    public void leavingReleasesTheSession() throws Exception {
        join();
        // Kept for the checks below, since disconnect clears the static field.
        Communicator communicator = TalleTiaVisitor.communicator;
        // The first of two chunks of a slide, when the visitor leaves
        TalleTiaVisitor.dataReceiver.onReceive(host.app, new Intent(Communicator.BROADCAST_RECEIVED_DATA)
                .putExtra("DataJSONChunk", "{\"name\":\"tourSlide\",\"total\":2,\"index\":0,\"chunk\":\"{\"}"));
        // The half-received slide must not survive: all chunk storage, the active tour, the
        // pending packages and slide mode are cleared at once.
        host.visitor.disconnect();
        assertTrue(TalleTiaVisitor.chunkStorages.isEmpty());
        assertFalse(TalleTiaVisitor.connected);
        assertNull(TalleTiaVisitor.getActiveTour());
        assertNull(TalleTiaVisitor.pendingPackages);
        assertFalse(TalleTiaVisitor.slideMode);
        assertNull(communicator.udpClient);
        // Peers and the local stream are released later on other threads, so this is polled
        // instead of checked at once.
        assertTrue(Host.loopUntil(() -> communicator.peers.isEmpty() && communicator.localStream == null, 10000));

        // A stop from the guide after leaving must not emit TOUR_STOPPED; looping a full second
        // gives it the chance to, which is why the result is ignored.
        guide.command("stop");
        Host.loopUntil(() -> false, 1000);
        assertEquals(Arrays.asList("TOUR_DISCOVERY", "TOUR_CONNECTED"), host.events);
    }

    @Test
    public void failedIceDropsThePeerAndSendsInitAgainAfterThreeSeconds() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        join();
        // A connected session puts the audio manager in call mode.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        Communicator communicator = TalleTiaVisitor.communicator;
        Communicator.Peer peer = communicator.peers.get(0);
        int inits = guideSaid("received init");
        // DISCONNECTED keeps the peer; only FAILED removes it.
        peer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        assertEquals(1, communicator.peers.size());
        peer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        assertTrue(communicator.peers.isEmpty());

        // 2.9 s of looper time plus 0.5 s of real time bring no new init, so the retry waits on
        // the looper's clock for about 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        Thread.sleep(500);
        assertEquals(inits, guideSaid("received init"));
        // A further looper advance must then bring at least one more init to the guide.
        assertTrue(Host.loopUntil(() -> guideSaid("received init") > inits, 5000));

        // The stream of the session that the new init opens, then the visitor leaves
        peer.onAddStream(null);
        // Leaving restores normal audio mode, even after a stream was added.
        host.visitor.disconnect();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
