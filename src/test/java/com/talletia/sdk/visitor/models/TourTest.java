/*
 * Checks the Tour model against samples/tour.json. It covers parsing of every nested part, a
 * Parcel round trip that includes nulls and fields the sample lacks, TourDate ordering,
 * TourFrequency lookup and display names, and the key set of TourStatistics JSON.
 */
package com.talletia.sdk.visitor.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

    /**
     * The sample path is relative, so it resolves against the working directory, which must be the
     * project root.
     */
    static Tour sampleTour() throws Exception {
        return Tour.parse(new JSONObject(new String(Files.readAllBytes(Paths.get("samples/tour.json")), "UTF-8")));
    }

    @Test
    public void parseReadsEveryPart() throws Exception {
        Tour tour = sampleTour();
        assertEquals("tour-42", tour.getId());
        assertEquals("Old Town Walk", tour.tourName);
        assertEquals("en", tour.language);
        assertTrue(tour.started);
        assertEquals("Main Square", tour.location.label);
        assertEquals("Market Street 1", tour.location.addressLine);
        assertEquals("Ljubljana", tour.location.city);
        assertEquals("SI", tour.location.country);
        assertEquals("1000", tour.location.postalCode);
        assertEquals("Old Town Walk", tour.getMetadata().getTitle());
        assertEquals("A walk through the old town", tour.metadata.description);
        assertEquals(12, tour.metadata.participantCount);
        assertEquals(9.5, tour.metadata.price, 0);
        assertEquals("old-town.jpg", tour.metadata.assetSource);
        assertEquals("TourWiFi", tour.network.ssid);
        assertEquals("secret-pass", tour.network.password);
        assertEquals(2, tour.dates.size());
        assertEquals(Long.valueOf(8), tour.dates.get(0).tourDateId);
        // Start and end lie 7,200,000 ms apart, so the first date spans two hours.
        assertEquals(new Date(1767348000000L), tour.dates.get(0).getStart());
        assertEquals(new Date(1767355200000L), tour.dates.get(0).getEnd());
        assertEquals(TourFrequency.WEEKLY, tour.dates.get(0).frequency);
        assertEquals("square", tour.slides.get(0).getId());
        assertEquals("castle", tour.slides.get(1).getId());
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws Exception {
        Tour tour = sampleTour();
        // Each change here sets a value the sample does not have (a null Boolean, a Uri, image
        // bytes, the delete flag, a null id), so the nullable and optional branches of the Parcel
        // code are exercised.
        tour.started = null;
        tour.metadata.imageUri = Uri.parse("file:///old-town.jpg");
        tour.metadata.imageBytes = new byte[] {1, 2, 3};
        tour.metadata.deleteFileAfterUpload = true;
        tour.dates.get(1).tourDateId = null;
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name before the fields, which is why readParcelable
        // needs a class loader to rebuild the Tour.
        parcel.writeParcelable(tour, 0);
        // Snapshot of the bytes, taken before rewinding to position 0 to read the copy back.
        byte[] written = parcel.marshall();
        parcel.setDataPosition(0);
        Tour copy = parcel.readParcelable(Tour.class.getClassLoader());

        assertNull(copy.started);
        assertEquals("1000", copy.location.postalCode);
        assertEquals("secret-pass", copy.network.password);
        assertEquals(tour.metadata.imageUri, copy.metadata.imageUri);
        assertTrue(copy.metadata.deleteFileAfterUpload);
        assertNull(copy.dates.get(1).tourDateId);
        assertEquals(TourFrequency.DAILY, copy.dates.get(1).frequency);
        Parcel again = Parcel.obtain();
        again.writeParcelable(copy, 0);
        // Writing the copy again must give identical bytes, which also covers fields not asserted
        // one by one, such as imageBytes.
        assertArrayEquals(written, again.marshall());
    }

    @Test
    public void datesOrderByStartThenEnd() {
        // late has the later start and no end; longer and shorter share start 1000, so only their
        // ends decide, and 3000 comes before 5000.
        TourDate late = new TourDate();
        late.start = new Date(2000);
        TourDate longer = new TourDate();
        longer.start = new Date(1000);
        longer.end = new Date(5000);
        TourDate shorter = new TourDate();
        shorter.start = new Date(1000);
        shorter.end = new Date(3000);
        List<TourDate> dates = Arrays.asList(late, longer, shorter);
        Collections.sort(dates);
        // Expected order: shorter, longer, late. late's missing end is never compared, because its
        // start already differs.
        assertEquals(Arrays.asList(shorter, longer, late), dates);
    }

    @Test
    public void frequencyFallsBackToNoneAndPrintsItsName() {
        // A code with no matching constant falls back to NONE instead of throwing.
        assertEquals(TourFrequency.NONE, TourFrequency.toEnum(9));
        assertEquals(TourFrequency.YEARLY, TourFrequency.toEnum(4));
        // toString gives the display name "Weekly", not the constant name WEEKLY.
        assertEquals("Weekly", TourFrequency.WEEKLY.toString());
    }

    @Test
    public void statisticsJsonUsesTheGuidesKeys() throws Exception {
        TourStatistics stats = new TourStatistics();
        stats.setPreferredLanguage("sl_SI");
        JSONObject json = stats.toJSON();
        Set<String> keys = new HashSet<>();
        json.keys().forEachRemaining(keys::add);
        // Comparing sets checks that all 13 keys are present and nothing else, in any order.
        assertEquals(new HashSet<>(Arrays.asList("id", "tourId", "guideId", "deviceId", "deviceType", "appVersion", "model",
                "deviceManufacturer", "osVersion", "displaySize", "language", "start", "end")), keys);
        // The preferred language is written under the key "language".
        assertEquals("sl_SI", json.getString("language"));
    }
}
