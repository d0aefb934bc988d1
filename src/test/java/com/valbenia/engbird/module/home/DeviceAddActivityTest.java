/*
 * Drives the add-device flow end to end under Robolectric. A home screen with one saved sensor
 * opens the add screen, and three simulated sensors advertise. The test picks the unsaved
 * temperature-only sensor and places it in the Car cell. It then checks what SimpleDB stored and
 * the new card on the home screen. The home controller is kept in a field so tearDown can close
 * it, and SensorStandIn.reset drops the installed sensors and any repeating advertiser before the
 * next test.
 */
package com.valbenia.engbird.module.home;

import static com.valbenia.engbird.module.home.HomeActivityTest.idle;
import static com.valbenia.engbird.module.home.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.views.ViewDevicePlace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddActivityTest {
    /**
     * SAVED is stored before the add screen opens and is expected to be left out of the list; SPS
     * and TPS are the two new sensors, one of each kind name.
     */
    private static final String SAVED = "A4:C1:38:02:00:01";
    private static final String SPS = "A4:C1:38:02:00:02";
    private static final String TPS = "A4:C1:38:02:00:03";

    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        SensorStandIn.reset();
    }

    @Test
    public void addHeardSensorAtAPlaceShowsItsCardOnHome() {
        // Only SAVED goes into SimpleDB, but all three are installed so each one advertises, which
        // lets the list check show that a stored address is not offered again.
        HomeActivityTest.save(SAVED, "House", false);
        new SensorStandIn(SAVED, "sps").install();
        new SensorStandIn(SPS, "sps").install();
        new SensorStandIn(TPS, "tps").install();
        home = Robolectric.buildActivity(HomeActivity.class).setup();

        ((ViewHeaderBar) home.get().findViewById(R.id.view_header_bar)).rightButtonAdd.performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start the captured intent by itself, so the test pauses home and
        // builds the add activity from that intent; home is resumed later to read the new card.
        home.pause();
        ActivityController<DeviceAddActivity> add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup();
        // Two rounds from the same three sensors, yet two rows are expected, so a repeated address
        // adds no second row; idle then flushes main-looper work before the rows are read.
        SensorStandIn.advertiseAll();
        SensorStandIn.advertiseAll();
        idle();

        LinearLayout rows = add.get().findViewById(R.id.layout_device_list);
        assertEquals(2, rows.getChildCount());
        assertEquals(SPS, text(rows.getChildAt(0), android.R.id.text1));
        assertEquals(TPS, text(rows.getChildAt(1), android.R.id.text1));
        // Clicking the TPS row is what makes the place grid visible.
        rows.getChildAt(1).performClick();
        LinearLayout grid = add.get().findViewById(R.id.layout_place_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Place 3 (Car) is the first cell of the second row of three.
        ViewDevicePlace car = (ViewDevicePlace) ((LinearLayout) grid.getChildAt(1)).getChildAt(0);
        assertEquals("Car", text(car, R.id.title));
        car.performClick();

        // The saved record is expected to hold the chosen place and its icon number 3, onlyTemp
        // true for a sensor named tps, 18 to 28 °C and 0 to 100 %.
        Map<String, Object> saved = SimpleDB.getDevice(TPS);
        assertEquals("Car", saved.get("placeName"));
        assertEquals(Integer.valueOf(3), saved.get("placeIcon"));
        assertEquals(Boolean.TRUE, saved.get("onlyTemp"));
        assertEquals(Float.valueOf(18f), saved.get("suitable_temperature_min"));
        assertEquals(Float.valueOf(28f), saved.get("suitable_temperature_max"));
        assertEquals(Float.valueOf(0f), saved.get("suitable_humidity_min"));
        assertEquals(Float.valueOf(100f), saved.get("suitable_humidity_max"));
        // Choosing a place is expected to finish the add screen; the test still destroys that
        // controller itself before returning to home.
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();

        home.resume();
        LinearLayout cards = home.get().findViewById(R.id.layout_device_list);
        // Two cards, House from SAVED first, then Car; 22.50°C is SensorStandIn's default temp of
        // 22.5 shown with two decimals.
        assertEquals(2, cards.getChildCount());
        assertEquals("Car", text(cards.getChildAt(1), R.id.text_place));
        assertEquals("22.50°C", text(cards.getChildAt(1), R.id.text_temp));
    }
}
