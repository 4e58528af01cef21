package com.talletia.sdk.visitor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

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
        assertEquals(new Date(1767348000000L), tour.dates.get(0).getStart());
        assertEquals(new Date(1767355200000L), tour.dates.get(0).getEnd());
        assertEquals(TourFrequency.WEEKLY, tour.dates.get(0).frequency);
        assertEquals("square", tour.slides.get(0).getId());
        assertEquals("castle", tour.slides.get(1).getId());
    }
}
