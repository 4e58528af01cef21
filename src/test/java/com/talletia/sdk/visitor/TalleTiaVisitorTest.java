/*
 * Drives the visitor's static data receiver directly with chunked JSON messages and checks how
 * they are reassembled. Messages that are not JSON or have no name are passed over without
 * failing. Chunks may arrive out of order, a repeated index overwrites the earlier chunk, and an
 * index equal to the total does not count. Once every chunk of tourData is in, the tour is parsed,
 * but the connected listener and slide mode wait until the last pending package has arrived too.
 * The image package is then written to the app's files directory under the tour's id.
 */
package com.talletia.sdk.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.talletia.sdk.visitor.models.Tour;
import com.talletia.sdk.visitor.network.Communicator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalleTiaVisitorTest {
    final Application app = RuntimeEnvironment.getApplication();

    void receive(String message) {
        // Wraps the message in the same action and "DataJSONChunk" extra the receiver reads, and
        // calls onReceive itself instead of going through Android's broadcast delivery.
        TalleTiaVisitor.dataReceiver.onReceive(app, new Intent(Communicator.BROADCAST_RECEIVED_DATA).putExtra("DataJSONChunk", message));
    }

    void receive(String name, int total, int index, String chunk) throws Exception {
        // Each chunk message carries the package name, the chunk count, this chunk's zero-based
        // index and its text.
        receive(new JSONObject().put("name", name).put("total", total).put("index", index).put("chunk", chunk).toString());
    }

    @After
    public void tearDown() {
        // TalleTiaVisitor keeps this state in static fields, so it is reset here, or the next test
        // would start in slide mode with an old tour.
        TalleTiaVisitor.setSlideMode(false);
        TalleTiaVisitor.activeTour = null;
    }

    @Test
    public void chunksAreReassembledAndTheTourIsReadyWhenEveryPackageIsIn() throws Exception {
        TalleTiaVisitor.initialize(app);
        // A fresh Communicator and a pending list are set by hand, so no guide is needed; both
        // names must arrive before the tour counts as connected.
        TalleTiaVisitor.communicator = new Communicator(app);
        TalleTiaVisitor.pendingPackages = new ArrayList<>(Arrays.asList("tourData", "tourImage"));
        List<Tour> connected = new ArrayList<>();
        TalleTiaVisitor.setOnTourConnectedListener(connected::add);
        String tour = new String(Files.readAllBytes(Paths.get("samples/tour.json")), StandardCharsets.UTF_8);
        // The last chunk takes the remainder, for example a length of 100 gives third = 33 and the
        // pieces 0-33, 33-66 and 66-100.
        int third = tour.length() / 3;

        receive("not json");
        receive("{\"total\":1,\"index\":0,\"chunk\":\"no name\"}");
        // The last chunk is sent first, to show that arrival order does not matter.
        receive("tourData", 3, 2, tour.substring(2 * third));
        receive("tourData", 3, 0, "replaced");
        // Same index again: this chunk replaces "replaced", or the joined text would not parse.
        receive("tourData", 3, 0, tour.substring(0, third));
        // Index 3 lies outside 0..2 for a total of 3, so it must not fill the missing slot; the
        // tour stays unparsed.
        receive("tourData", 3, 3, "out of range");
        assertNull(TalleTiaVisitor.activeTour);
        // Chunk 1 completes tourData and the tour is parsed, yet tourImage is still pending, so
        // the listener stays silent and slide mode stays off.
        receive("tourData", 3, 1, tour.substring(third, 2 * third));
        assertEquals("tour-42", TalleTiaVisitor.activeTour.getId());
        assertTrue(connected.isEmpty());
        assertFalse(TalleTiaVisitor.slideMode);

        byte[] image = Files.readAllBytes(Paths.get("samples/tour.png"));
        // The image arrives Base64-encoded in a single chunk; it must be decoded back to the same
        // bytes and saved as the tour id plus ".jpg".
        receive("tourImage", 1, 0, Base64.getEncoder().encodeToString(image));
        assertEquals(Arrays.asList(TalleTiaVisitor.activeTour), connected);
        assertTrue(TalleTiaVisitor.slideMode);
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "tour-42.jpg").toPath()));
    }
}
