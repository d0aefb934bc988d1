/*
 * Checks the home screen's device cards against simulated sensors: app start and the empty state,
 * live readings in °C and °F, greying after 20 s without advertisements, the once-only
 * out-of-range alert, and deleting a sensor together with its history. Each test saves devices in
 * SimpleDB, installs SensorStandIn sensors, builds HomeActivity and then advertises. tearDown
 * destroys the activity and resets the sensor list. The package-level helpers save, idle and text
 * are also imported by DeviceAddActivityTest, so changing their signatures affects both classes.
 */
package com.valbenia.engbird.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.home.views.ViewHomeDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The tests expect cards in the order devices were saved, so A is card 0 and B card 1.
     */
    static final String A = "A4:C1:38:01:00:01";
    static final String B = "A4:C1:38:01:00:02";

    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        SensorStandIn.reset();
    }

    /**
     * Writes the device record the home tests need: a place name, icon 1, a comfort range of 18 to
     * 28 °C and the temperature alert switch, boxed as Integer, Float and Boolean like the record
     * DeviceAddActivityTest finds stored.
     */
    static void save(String mac, String placeName, boolean alertTemp) {
        Map<String, Object> map = new HashMap<>();
        map.put("macAddr", mac);
        map.put("placeName", placeName);
        map.put("placeIcon", 1);
        map.put("suitable_temperature_min", 18f);
        map.put("suitable_temperature_max", 28f);
        map.put("alert_me_temp", alertTemp);
        SimpleDB.saveDevice(mac, map);
    }

    /**
     * Runs every task already queued on Robolectric's main looper, so work posted during an
     * advertisement or a click has happened before views are read.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if view has
     * no such id.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt gives null past the last card, which the delete test relies on to see that no
     * card is left.
     */
    private View card(int index) {
        return ((LinearLayout) home.get().findViewById(R.id.layout_device_list)).getChildAt(index);
    }

    private int tempColor(int index) {
        return ((TextView) card(index).findViewById(R.id.text_temp)).getCurrentTextColor();
    }

    @Test
    public void launcherActivityStartsWithMainApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // getIntance is the app's own spelling; the same instance must come back, and with nothing
        // stored the unit is expected to be C.
        assertSame(app, MainApplication.getIntance());
        assertEquals("C", MainApplication.getIntance().getTempUnit());

        // Resolving the launch intent through the package manager checks that the manifest makes
        // HomeActivity the launcher, not just that it can be built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        assertFalse(home.get().isFinishing());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.text_empty).getVisibility());
    }

    @Test
    public void cardsShowLiveReadingsInBothUnitsAndGreyWithoutAdvertisements() throws Exception {
        save(A, "House", false);
        save(B, "Car", false);
        SensorStandIn a = new SensorStandIn(A, "sps").install();
        // B is temperature-only and set below zero to check the sign and two decimals in -3.25°C.
        new SensorStandIn(B, "tps").install().temp = -3.25f;
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        SensorStandIn.advertiseAll();
        idle();

        assertEquals("House", text(card(0), R.id.text_place));
        assertEquals("22.50°C", text(card(0), R.id.text_temp));
        assertEquals("48.00%", text(card(0), R.id.text_hum));
        assertEquals("Car", text(card(1), R.id.text_place));
        assertEquals("-3.25°C", text(card(1), R.id.text_temp));
        // A tps card is expected to hide its humidity block with GONE, not merely leave it empty.
        assertEquals(View.GONE, card(1).findViewById(R.id.layout_content_hum).getVisibility());
        int normal = home.get().getColor(R.color.normalBlack);
        int grey = home.get().getColor(R.color.homeGrayText);
        assertEquals(normal, tempColor(0));

        // The unit change is read on resume: 22.5 °C becomes 22.5 × 9 / 5 + 32 = 72.50°F.
        MainApplication.getIntance().saveTempUnit("F");
        home.pause().resume();
        assertEquals("72.50°F", text(card(0), R.id.text_temp));

        // ViewHomeDevice greys through a real 20 s java.util.Timer.
        Thread.sleep(20500);
        idle();
        assertEquals(grey, tempColor(0));
        assertEquals(grey, tempColor(1));
        // Only A advertises again, so only its card is expected to return to the normal colour
        // while B stays grey.
        a.advertise();
        idle();
        assertEquals(normal, tempColor(0));
        assertEquals(grey, tempColor(1));
    }

    @Test
    public void outOfRangeAlertShowsOnceAndOnlyWithTheSwitchOn() {
        // A has the alert switch on and B off; B starts at 35 °C, above its 28 °C maximum, yet no
        // dialog may appear.
        save(A, "House", true);
        save(B, "Car", false);
        SensorStandIn a = new SensorStandIn(A, "sps").install();
        SensorStandIn b = new SensorStandIn(B, "sps").install();
        b.temp = 35f;
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        SensorStandIn.advertiseAll();
        idle();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // A rises to 35 °C and advertises twice, and exactly one dialog is expected, so repeated
        // out-of-range readings must not stack dialogs.
        a.temp = 35f;
        a.advertise();
        a.advertise();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("35.00°C"));
        // The positive button is expected to clear MainApplication.alertOffOn, after which a
        // further out-of-range advertisement must show no new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MainApplication.getIntance().alertOffOn);

        a.advertise();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteRemovesSensorHistoryAndCard() {
        save(A, "House", false);
        // One record serves as both the temperature and the humidity history, so each list has
        // something for delete to remove.
        ArrayList<Map<String, Object>> history = new ArrayList<>();
        Map<String, Object> item = new HashMap<>();
        item.put("dateline", 1700000000L);
        item.put("value", 21.5f);
        history.add(item);
        SimpleDB.saveDeviceHistoryDataOfTemp(A, history);
        SimpleDB.saveDeviceHistoryDataOfHum(A, history);
        home = Robolectric.buildActivity(HomeActivity.class).setup();

        ((ViewHomeDevice) card(0)).viewBtnDelete.performClick();
        // Delete asks for confirmation first, and the positive button of the newest dialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deleting is expected to clear the device record, both histories and the device list,
        // then leave no card and show the empty text.
        assertTrue(SimpleDB.getDevice(A).isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(A).isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfHum(A).isEmpty());
        assertTrue(SimpleDB.getDeviceList().isEmpty());
        assertNull(card(0));
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.text_empty).getVisibility());
    }
}
