package com.valbenia.engbird.module.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.module.history.view.HistoryTrendView;
import com.valbenia.engbird.module.history.view.ViewCalendarDay;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * NONE ends in a space because shown appends one after each TextView's text.
     */
    static final String MAC = "A4:C1:38:00:00:01", NONE = "No data for this period ";
    /**
     * The zone from before setUp changes it, put back in tearDown so that later tests see the real
     * default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds Float progress values for state 1 and Integer states otherwise, in the order they were
     * posted.
     */
    private final List<Object> events = new ArrayList<>();
    private SensorStandIn sensor;
    private ActivityController<HistoryActivity> controller;
    private HistoryActivity a;

    /** Saves the sensor as the add screen does. */
    static void saveSensor(String mac) {
        Map<String, Object> map = new HashMap<>();
        map.put("placeName", "Kitchen");
        map.put("suitable_temperature_min", 18f);
        map.put("suitable_temperature_max", 28f);
        map.put("suitable_humidity_min", 0f);
        map.put("suitable_humidity_max", 100f);
        SimpleDB.saveDevice(mac, map);
    }

    /**
     * Depth-first walk that appends every ViewCalendarDay under v to found, in layout order, and
     * returns the same list.
     */
    static List<ViewCalendarDay> days(View v, List<ViewCalendarDay> found) {
        if (v instanceof ViewCalendarDay) found.add((ViewCalendarDay) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) days(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** The texts of the visible TextViews under v, each followed by a space. */
    static String shown(View v) {
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
        // Visibility is checked at every level, so a hidden group drops the text of all its
        // children even when they are visible themselves.
        return v.getVisibility() == View.VISIBLE ? s : "";
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Local time about noon: the records of the last minutes lie in today, this week and this month.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 - System.currentTimeMillis() / 3600000 % 24) * 3600000, "noon"));
        sensor = new SensorStandIn(MAC, "sps").install();
        // With this calibration the expected temperatures below are 1.00 above the stored values,
        // e.g. an average of 21.1 + 1 = 22.1.
        sensor.caInTemp = 100;
        // Temperatures run from 20.0 to 22.2 in steps of 0.1, and humidities from 40 to 51 in
        // steps of 0.5.
        for (int i = 0; i < 23; i++) {
            sensor.temps.add(20 + i / 10f);
            sensor.hums.add(40 + i / 2f);
        }
        saveSensor(MAC);
        // Needed for onProgress to fill events; tearDown unregisters it so that no later test
        // receives these events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A test that has already destroyed its activity sets controller to null, so nothing is
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        SensorStandIn.reset();
        TimeZone.setDefault(zone);
    }

    @Subscribe
    public void onProgress(DeviceHistoryDataProgressEvent e) {
        // The cast to Object stops the int state from being widened to float in the conditional,
        // so states compare equal to the Integer values in the expected lists.
        events.add(e.state == 1 ? (Object) e.progress : e.state);
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("macAddr", MAC).putExtra("onlyTemp", false);
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        a = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The statistics and histogram title shown, or the no-data text. */
    private String stats() {
        // Hidden sections contribute nothing, so the result is either NONE or the statistics
        // followed by the histogram title.
        return shown(a.findViewById(R.id.view_history_chart_nodata)) + shown(a.findViewById(R.id.view_history_stat))
                + shown(a.findViewById(R.id.view_history_histogram_title));
    }

    /**
     * Clicks a range or arrow control, then checks both the range label and the statistics it
     * leads to.
     */
    private void click(int id, String label, String stats) {
        a.findViewById(id).performClick();
        assertEquals(label, text(R.id.view_text_select));
        assertEquals(stats, stats());
    }

    @Test
    public void downloadsStoresAndShowsHistory() throws Exception {
        start();
        // Three connection states, two passes of progress from 0 to 1, then state 2.
        assertEquals(Arrays.asList(10, 11, 12, 0f, .5f, 1f, 0f, .5f, 1f, 2), events);
        assertEquals("Connected, ready", text(R.id.text_status));
        List<Map<String, Object>> t = SimpleDB.getDeviceHistoryDataOfTemp(MAC), h = SimpleDB.getDeviceHistoryDataOfHum(MAC);
        long last = (Long) t.get(22).get("dateline");
        // The newest record is stamped within 5 seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - last) < 5);
        for (int i = 0; i < 23; i++) {
            assertEquals(20 + i / 10f, (Float) t.get(i).get("value"), 1e-4);
            assertEquals(40 + i / 2f, (Float) h.get(i).get("value"), 1e-4);
            // The records are one minute apart, so the oldest lies 22 × 60 s before the newest.
            assertEquals(last - (22 - i) * 60L, t.get(i).get("dateline"));
            assertEquals(t.get(i).get("dateline"), h.get(i).get("dateline"));
        }
        assertEquals("* 23 samples saved", text(R.id.text_summary_1));

        // Temperature with the sensor's calibration (+1.00), humidity, then week and day.
        String temp = "22.1°C Average 23.2°C Maximum 21.0°C Minimum Temperature distribution ";
        assertEquals(temp, stats());
        // A humidity record at the next day's midnight stays out of the day's figures.
        Map<String, Object> next = new HashMap<>();
        // dateEnd of today's day range is the next midnight; a record there must fall outside
        // today's figures.
        next.put("dateline", ViewHistoryCalendarSwitch.getDatelineRange(new Date(), HistoryTrendView.DATELINE_RANGE_TYPE_DAY).dateEnd.getTime() / 1000);
        next.put("value", 99f);
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, new ArrayList<>(Collections.singletonList(next)));
        a.findViewById(R.id.imageView_ic_btn_hum).performClick();
        // 99 is absent from the maximum, and (40 + 51) / 2 = 45.5 matches the 23 samples alone.
        assertEquals("45.5%RH Average 51.0%RH Maximum 40.0%RH Minimum Humidity distribution ", stats());
        a.findViewById(R.id.imageView_ic_btn_temp).performClick();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), month = new SimpleDateFormat("yyyy-MM");
        String today = day.format(new Date());
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, setting DAY_OF_WEEK moves to this week's Monday; adding 6
        // days gives Sunday, the end of the label.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String week = day.format(c.getTime()) + " ~ ";
        c.add(Calendar.DATE, 6);
        click(R.id.history_range_week, week + day.format(c.getTime()), temp);
        click(R.id.history_range_day, today, temp);

        // The calendar greys every day but today (through the main looper); another day has no data.
        a.findViewById(R.id.view_text_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int gray = a.getColor(R.color.calendar_day_gray);
        List<ViewCalendarDay> days = days(dialog.findViewById(R.id.calendar_grid), new ArrayList<>());
        // Grey colouring arrives on the main looper after the dialog opens, so this polls up to
        // 100 times at 20 ms until all but one cell is grey. If it gives up, the assertions below
        // fail instead of hanging.
        for (int n = 0, grayDays = 0; n < 100 && grayDays < days.size() - 1; n++) {
            Thread.sleep(20);
            idle();
            grayDays = 0;
            for (ViewCalendarDay d : days) grayDays += d.getCurrentTextColor() == gray ? 1 : 0;
        }
        ViewCalendarDay todayCell = null, other = null;
        for (ViewCalendarDay d : days) {
            if (day.format(d.date).equals(today)) todayCell = d;
            else other = d;
            // Cells before today's cell are checked while todayCell is still null; only today's
            // own cell is exempt.
            if (d != todayCell) assertEquals(gray, d.getCurrentTextColor());
        }
        other.performClick();
        // Picking another day leaves today's cell black because today has records.
        assertEquals(a.getColor(R.color.normalBlack), todayCell.getCurrentTextColor());
        dialog.findViewById(R.id.button_confirm).performClick();
        assertEquals(day.format(other.date), text(R.id.view_text_select));
        assertEquals(NONE, stats());

        // The month holds the records, the month before none; the arrows move between them.
        click(R.id.history_range_month, month.format(new Date()), temp);
        c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        // One month back holds no records, so NONE shows; the right arrow returns to the current
        // month.
        click(R.id.btn_arrow_left, month.format(c.getTime()), NONE);
        click(R.id.btn_arrow_right, month.format(new Date()), temp);
    }

    @Test
    public void storedHistoryOpensOnHumidityAndBreaksTheDayCurveAtGaps() {
        // The sensor is away; the records of the last hour are stored, with gaps before and after
        // the sample of 30 minutes ago.
        sensor.inRange = false;
        // Whole minutes in seconds: 125,000 ms gives 2 × 60 = 120.
        long now = System.currentTimeMillis() / 60000 * 60;
        ArrayList<Map<String, Object>> temps = new ArrayList<>(), hums = new ArrayList<>();
        // Minutes ago: a run from 65 to 60, a lone sample at 30, and a run from 5 to 0, with 30-
        // and 25-minute gaps in between.
        for (int m : new int[]{65, 64, 63, 62, 61, 60, 30, 5, 4, 3, 2, 1, 0}) {
            HistoryLogActivityTest.add(temps, now - m * 60, 20f);
            HistoryLogActivityTest.add(hums, now - m * 60, 50f);
        }
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, temps);
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, hums);
        // The stored choice makes the screen open on humidity.
        SimpleSharedPreferences.putString(MAC + "_selectedType", "hum");
        start();

        // Opened on humidity, the calendar still finds today's temperature records.
        a.findViewById(R.id.view_text_select).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ViewCalendarDay todayCell = null, other = null;
        for (ViewCalendarDay d : days(dialog.findViewById(R.id.calendar_grid), new ArrayList<>())) {
            if (day.format(d.date).equals(day.format(new Date()))) todayCell = d;
            else other = d;
        }
        other.performClick();
        assertEquals(a.getColor(R.color.normalBlack), todayCell.getCurrentTextColor());
        dialog.findViewById(R.id.button_cancel).performClick();

        // On the day scale the lone sample is drawn as a dot, the runs either side as curves.
        a.findViewById(R.id.imageView_ic_btn_temp).performClick();
        // Lets the delayed work behind the temperature switch and the chart run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final int[] dots = {0};
        // Counts circles only; the single circle expected is the lone sample at 30 minutes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots[0]++;
            }
        };
        a.findViewById(R.id.view_history_chart).draw(canvas);
        assertEquals(1, dots[0]);
        // A chart made in code draws too.
        new HistoryTrendView(a).draw(canvas);

        // A retry still waiting when the screen closes opens no connection.
        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(MAC, 19, 0));
        controller.pause().stop().destroy();
        controller = null;
        int seen = events.size();
        // Three seconds of looper time would let a retry run, yet no new progress event may
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(seen, events.size());
    }

    @Test
    public void clearsAllHistoryThenShowsNoData() {
        start();
        a.findViewById(R.id.button_clear_all_history).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All history cleared", shadowOf(done).getMessage().toString());
        // Both the sensor's own records and the stored ones are gone.
        assertTrue(sensor.temps.isEmpty() && sensor.hums.isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty() && SimpleDB.getDeviceHistoryDataOfHum(MAC).isEmpty());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Destroyed here because start() replaces controller with a new activity.
        controller.pause().stop().destroy();

        // Opened again: the sensor has no records (state 17), the no-data view shows.
        start();
        // State 17 is the last event the second download posts when the sensor is empty.
        assertEquals(17, events.get(events.size() - 1));
        assertEquals("The sensor has no history data", text(R.id.text_status));
        assertEquals(NONE, stats());
        assertEquals("* 0 samples saved", text(R.id.text_summary_1));
    }
}
