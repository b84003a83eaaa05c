package com.samsung.android.placedetection.connection.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The predictor's probability threshold per category, on imported data (its own class: one import per class). */
@RunWith(RobolectricTestRunner.class)
public class PredictionDbThresholdTest {

    @Test
    public void eachCategoryHasItsOwnThreshold() {
        // home 77 % (5 of 27 nights away), work 75 or 76 % (4 weekdays away), car 75 % (2 days)
        String path = PredictionDbTest.buildImportDb("import.db", 5, 4, 2);
        PlaceProvider provider = PredictionDbTest.consentedCaller();
        PredictionDbTest.importDb(provider, path);

        Cursor places = provider.query(PlaceContract.Place.CONTENT_URI, new String[] {"category"}, "type=3", null,
                "category");
        StringBuilder categories = new StringBuilder();
        while (places.moveToNext()) {
            categories.append(places.getInt(0));
        }
        places.close();
        // home needs 80, work and car 70
        assertEquals("23", categories.toString());
    }
}
