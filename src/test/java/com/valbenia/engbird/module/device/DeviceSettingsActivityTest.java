/*
 * Drives DeviceSettingsActivity under Robolectric against a sensor installed for MAC and a device
 * record saved in SimpleDB. The screen connects, reads the sensor and shows its values. Edits then
 * go through the name and interval screens, the calibration inputs, range bars, alert switches and
 * history reset, each checked on the sensor's fields or in SimpleDB. Other tests cover a
 * Fahrenheit unit, a sensor that never answers, and a weak-signal scan. idle advances the main
 * looper's clock, while await polls in real time for work done off the main thread.
 */
package com.valbenia.engbird.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jaygoo.widget.RangeSeekBar;
import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    private static final String MAC = "A4:C1:38:00:00:01";
    private SensorStandIn sensor;
    private ActivityController<DeviceSettingsActivity> controller;
    private DeviceSettingsActivity activity;

    @Before
    public void setUp() {
        // The sensor is created fresh for every test and SensorStandIn.reset in tearDown clears it
        // again.
        sensor = new SensorStandIn(MAC, "sps").install();
        Map<String, Object> m = new HashMap<>();
        m.put("macAddr", MAC);
        m.put("placeName", "Kitchen");
        m.put("placeIcon", 0);
        // These suitable ranges are what the range bars start from; 18 and 28 °C show as 64 and 82
        // °F in the Fahrenheit test.
        m.put("suitable_temperature_min", 18f);
        m.put("suitable_temperature_max", 28f);
        m.put("suitable_humidity_min", 30f);
        m.put("suitable_humidity_max", 70f);
        // Both alerts start off so that the switch clicks later can be seen turning them on.
        m.put("alert_me_temp", false);
        m.put("alert_me_hum", false);
        SimpleDB.saveDevice(MAC, m);
    }

    @After
    public void tearDown() {
        // A test that already destroyed the activity sets controller to null, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SensorStandIn.reset();
    }

    private void open() {
        controller = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent().putExtra("macAddr", MAC)).setup();
        activity = controller.get();
    }

    private static void idle(int seconds) {
        // Moves the looper clock forward, running every posted task due within that time, such as
        // connection timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles the main looper until cond holds, giving the screen's EventBus background thread time. */
    private static void await(Callable<Boolean> cond) throws Exception {
        // Up to 200 rounds of 10 ms give about two seconds of real time, because background work
        // does not follow the looper clock; the final assert reports a condition that never came
        // true.
        for (int i = 0; i < 200 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitText(final int id, final String expected) throws Exception {
        await(() -> expected.equals(text(id)));
    }

    private static String hudText() {
        // Reads the message of the most recent dialog, which is how the screen's short notices
        // appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.base_hud_text)).getText().toString();
    }

    /** A user drag of the thumb nearer to x, ending at x. */
    private static void drag(View bar, float x) {
        // All three events share one time stamp and the bar's vertical middle, so only x decides
        // where the thumb ends.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    private void calibrate(int id, String value) {
        EditText input = activity.findViewById(id);
        input.setText(value);
        // Only the DONE action submits the value; setText alone sends nothing to the sensor.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void connectsShowsSensorAndEditsIt() throws Exception {
        // Calibrations are hundredths, so -200 must show as "-2.00".
        sensor.caHum = -200;
        open();
        awaitText(R.id.text_status, "Data read");
        assertEquals("Kitchen", text(R.id.text_name_value));
        // The sensor's interval of 60 s shows as "1 min" and is passed on as the seconds extra
        // checked at 653.
        assertEquals("1 min", text(R.id.text_interval_value));
        assertEquals("105", text(R.id.text_version_value));
        assertEquals("0.00", text(R.id.text_input_calibration_temp));
        assertEquals("-2.00", text(R.id.text_input_calibration_hum));
        assertEquals("22.50°C", text(R.id.text_value_realtime_temp));
        assertEquals("46.00%", text(R.id.text_value_realtime_hum));

        // rename through the real name screen
        activity.findViewById(R.id.row_item_name).performClick();
        Intent toName = shadowOf(activity).getNextStartedActivity();
        assertEquals("Kitchen", toName.getStringExtra("name"));
        DeviceSettingsNameActivity nameScreen = Robolectric.buildActivity(DeviceSettingsNameActivity.class, toName).setup().get();
        EditText name = nameScreen.findViewById(R.id.edit_text_name);
        assertEquals("Kitchen", name.getText().toString());
        ViewHeaderBar bar = nameScreen.findViewById(R.id.view_header_bar);
        // A name of only spaces is refused: the screen stays open and a notice is shown.
        name.setText("   ");
        bar.rightButtonDone.performClick();
        assertFalse(nameScreen.isFinishing());
        assertEquals("The name cannot be empty", hudText());
        // Surrounding spaces are trimmed before the name is saved.
        name.setText(" Garage ");
        bar.rightButtonDone.performClick();
        assertTrue(nameScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nameScreen).getResultCode());
        // Hands the name screen's result back to the settings screen as if it had returned.
        shadowOf(activity).receiveResult(toName, Activity.RESULT_OK, shadowOf(nameScreen).getResultIntent());
        assertEquals("Garage", SimpleDB.getDevice(MAC).get("placeName"));
        assertEquals("Garage", text(R.id.text_name_value));

        // interval: confirm the dialog, tap the 5 min row
        activity.findViewById(R.id.row_item_interval).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the confirm click, so the interval screen is started before it
        // is looked up.
        idle(0);
        Intent toInterval = shadowOf(activity).getNextStartedActivity();
        assertEquals(60, toInterval.getIntExtra("seconds", 0));
        DeviceSettingsIntervalActivity intervalScreen = Robolectric.buildActivity(DeviceSettingsIntervalActivity.class, toInterval).setup().get();
        ((ViewGroup) intervalScreen.findViewById(R.id.layout_interval_rows)).getChildAt(3).performClick();
        assertTrue(intervalScreen.isFinishing());
        Intent picked = shadowOf(intervalScreen).getResultIntent();
        assertEquals(300, picked.getIntExtra("seconds", 0));
        shadowOf(activity).receiveResult(toInterval, shadowOf(intervalScreen).getResultCode(), picked);
        awaitText(R.id.text_interval_value, "5 min");
        assertEquals(300, sensor.interval);

        // calibrations; a negative one must come back negative through the config bytes
        calibrate(R.id.text_input_calibration_temp, "-1.5");
        await(() -> sensor.caInTemp == -150 && "21.00°C".equals(text(R.id.text_value_realtime_temp)));
        assertEquals("-1.50", text(R.id.text_input_calibration_temp));
        // The raw humidity is 48.00 (46.00 shown with -2.00), so 2.25 gives 50.25.
        calibrate(R.id.text_input_calibration_hum, "2.25");
        await(() -> sensor.caHum == 225 && "50.25%".equals(text(R.id.text_value_realtime_hum)));
        assertEquals("2.25", text(R.id.text_input_calibration_hum));
        // Calibration writes must carry the chosen interval along, or it would fall back from 300.
        assertEquals(300, sensor.interval);

        // alert ranges and switches
        View tempBar = activity.findViewById(R.id.seekBar_temp);
        assertTrue(tempBar.getWidth() > 0);
        // Dragging to x 0 moves the minimum thumb to the bar's lowest value, -40 °C; dragging to
        // the full width moves the humidity maximum to 100%.
        drag(tempBar, 0);
        assertEquals(":-40°C", text(R.id.text_seek_min_value_temp));
        drag(activity.findViewById(R.id.seekBar_hum), activity.findViewById(R.id.seekBar_hum).getWidth());
        assertEquals(":100%", text(R.id.text_seek_max_value_hum));
        // The flag is cleared before each click so that each assertion shows that click alone set
        // it.
        MainApplication.getIntance().alertOffOn = false;
        activity.findViewById(R.id.switch_alert_temp).performClick();
        assertTrue(MainApplication.getIntance().alertOffOn);
        MainApplication.getIntance().alertOffOn = false;
        activity.findViewById(R.id.switch_alert_hum).performClick();
        assertTrue(MainApplication.getIntance().alertOffOn);
        Map<String, Object> saved = SimpleDB.getDevice(MAC);
        // Only the dragged ends change; the other bounds keep the saved 28 and 30.
        assertEquals(-40f, saved.get("suitable_temperature_min"));
        assertEquals(28f, saved.get("suitable_temperature_max"));
        assertEquals(30f, saved.get("suitable_humidity_min"));
        assertEquals(100f, saved.get("suitable_humidity_max"));
        assertEquals(true, saved.get("alert_me_temp"));
        assertEquals(true, saved.get("alert_me_hum"));

        // reset the sensor's history
        sensor.temps.add(20f);
        sensor.hums.add(50f);
        activity.findViewById(R.id.button_reset_history).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Clicking this layout in the latest dialog confirms the reset.
        confirm.findViewById(R.id.close_account_confirm_layout).performClick();
        idle(1);
        assertTrue(sensor.temps.isEmpty() && sensor.hums.isEmpty());
        assertEquals("History reset", hudText());
    }

    @Test
    public void fahrenheitReadingAndCalibration() throws Exception {
        // The unit is saved before the screen opens, so every temperature shows in Fahrenheit.
        MainApplication.getIntance().saveTempUnit("F");
        // -10 °C is 14 °F.
        sensor.temp = -10f;
        open();
        awaitText(R.id.text_status, "Data read");
        assertEquals("14.00°F", text(R.id.text_value_realtime_temp));
        assertEquals(":64°F", text(R.id.text_seek_min_value_temp));
        assertEquals(":82°F", text(R.id.text_seek_max_value_temp));
        // 9 °F of offset is 5 °C
        calibrate(R.id.text_input_calibration_temp, "9");
        // An offset of 500 hundredths moves -10 °C to -5 °C, which is 23 °F.
        await(() -> sensor.caInTemp == 500 && "23.00°F".equals(text(R.id.text_value_realtime_temp)));
        // The input keeps the entered Fahrenheit offset rather than the stored Celsius one.
        assertEquals("9.00", text(R.id.text_input_calibration_temp));
    }

    @Test
    public void sensorOutOfRangeIsNotFoundAndRowsRefuse() {
        // The sensor never answers, so every connection attempt times out.
        sensor.inRange = false;
        open();
        idle(22); // two direct attempts time out (10 s each, 2 s apart)
        assertEquals("Retrying…", text(R.id.text_status));
        // Two seconds after the retry the screen falls back to scanning, and the scan's 10 s end
        // with "Sensor not found".
        idle(2);
        assertEquals("Searching for the sensor…", text(R.id.text_status));
        idle(10);
        assertEquals("Sensor not found", text(R.id.text_status));

        activity.findViewById(R.id.row_item_name).performClick();
        assertEquals("The sensor is not connected", hudText());
        // Clearing the latest dialog ensures the next notice read comes from the interval click.
        ShadowDialog.reset();
        activity.findViewById(R.id.row_item_interval).performClick();
        assertEquals("The sensor is not connected", hudText());
        // Neither refused click started another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A retry still waiting when the screen closes starts no new search.
        EventBus.getDefault().post(new DeviceConnectEvent(18));
        controller.pause().stop().destroy();
        controller = null;
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Counts the LE scan callbacks on the adapter before waiting; an unchanged count after 3 s
        // means the destroyed screen started no scan.
        int scans = shadowOf(adapter).getLeScanCallbacks().size();
        idle(3);
        assertEquals(scans, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void weakSignalShowsBannerThenConnectsOnRetry() throws Exception {
        sensor.inRange = false;
        open();
        // 24 s covers the two timed-out attempts plus the 2 s pause, so a scan is running.
        idle(24);
        assertEquals("Searching for the sensor…", text(R.id.text_status));
        sensor.inRange = true;
        // At -95 the sensor is seen but refused: the weak-signal banner appears while the status
        // stays on searching.
        sensor.rssi = -95;
        sensor.advertise();
        idle(0);
        View banner = activity.findViewById(R.id.text_status_rssi_weak);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Searching for the sensor…", text(R.id.text_status));
        idle(12); // scan times out, a new scan starts that accepts the weak sensor
        sensor.advertise();
        // After the new scan accepts the advertisement, the connection succeeds and the banner is
        // hidden again.
        awaitText(R.id.text_status, "Data read");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("22.50°C", text(R.id.text_value_realtime_temp));
    }
}
