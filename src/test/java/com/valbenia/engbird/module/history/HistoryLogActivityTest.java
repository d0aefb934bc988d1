/*
 * Robolectric test of HistoryLogActivity. It opens the log for one day and reads back the date
 * header and every row the adapter builds. Rows must show calibrated values at the device's
 * interval times, with trend marks against the row before. The test then repeats in Fahrenheit
 * with temperature only. add and at build the record maps that the other history tests also save.
 */
package com.valbenia.engbird.module.history;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryLogActivityTest {
    private static final String MAC = "A4:C1:38:00:00:02";
    private ActivityController<HistoryLogActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Seconds of a local time in May 2024. */
    static long at(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the same arguments always give the
        // same second in the default zone.
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute, second);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Builds one record in the map shape given to SimpleDB's save methods: dateline in seconds and
     * a float value.
     */
    static void add(List<Map<String, Object>> list, long dateline, float value) {
        Map<String, Object> record = new HashMap<>();
        record.put("dateline", dateline);
        record.put("value", value);
        list.add(record);
    }

    /** The day shown, then the rows as shown. */
    private List<String> open(boolean onlyTemp) {
        // dateline_selected is in milliseconds; 15:00 on the 14th selects that whole day.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryLogActivity.class).putExtra("macAddr", MAC)
                .putExtra("onlyTemp", onlyTemp).putExtra("dateline_selected", at(14, 15, 0, 0) * 1000);
        // Only one activity is kept alive; the previous one is destroyed before the next opens.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HistoryLogActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.log_list);
        List<String> rows = new ArrayList<>();
        rows.add(HistoryActivityTest.shown(controller.get().findViewById(R.id.log_text_date)));
        // A null convertView makes the adapter build each row fresh.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(HistoryActivityTest.shown(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    @Test
    public void listsOneDayWithTrendsInCelsiusAndFahrenheit() {
        Map<String, Object> device = new HashMap<>();
        // The 600-second interval puts rows on 10-minute marks, so 10:30:30 is listed as 10:30.
        device.put("cfgData_interval", 600);
        // Calibrations are in hundredths: 50 adds 0.50 °C and -100 subtracts 1.00 %RH, e.g. 20 →
        // 20.50 and 50 → 49.00.
        device.put("cfgData_ca_in_temp", 50);
        device.put("cfgData_ca_hum", -100);
        SimpleDB.saveDevice(MAC, device);
        ArrayList<Map<String, Object>> temps = new ArrayList<>(), hums = new ArrayList<>();
        // This record and the one at midnight on the 15th fall outside the 14th and are not
        // listed.
        add(temps, at(13, 23, 59, 59), 5f);
        add(temps, at(14, 10, 0, 0), 20f);
        add(temps, at(14, 10, 10, 0), 21f);
        // No humidity at 10:20, so that row shows "--". The 10:30 humidity then gets no trend
        // mark, having no value to compare with.
        add(temps, at(14, 10, 20, 0), 21f);
        add(temps, at(14, 10, 30, 30), 19.5f);
        add(temps, at(15, 0, 0, 0), 6f);
        add(hums, at(14, 10, 0, 0), 50f);
        add(hums, at(14, 10, 10, 0), 49f);
        add(hums, at(14, 10, 30, 30), 55f);
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, temps);
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, hums);

        // Calibrated (+0.50 °C, -1.00 %RH), at the interval's times, trends against the row before.
        assertEquals(Arrays.asList("2024-05-14 ", "10:00 20.50 °C 49.00 %RH ✎ ", "10:10 21.50 °C ▲ 48.00 %RH ▼ ✎ ",
                "10:20 21.50 °C -- %RH ✎ ", "10:30 20.00 °C ▼ 54.00 %RH ✎ "), open(false));
        // 20.50 °C × 9/5 + 32 = 68.90 °F, and 21.50 gives 70.70. The unit setting stays for the
        // second open, where onlyTemp drops the humidity column.
        MainApplication.getIntance().saveTempUnit("F");
        assertEquals(Arrays.asList("2024-05-14 ", "10:00 68.90 °F ✎ ", "10:10 70.70 °F ▲ ✎ ", "10:20 70.70 °F ✎ ",
                "10:30 68.00 °F ▼ ✎ "), open(true));
    }
}
