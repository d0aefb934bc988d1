/*
 * Robolectric test of HistoryExportActivity. It picks From and To days in two calendar dialogs and
 * exports the records between them to a UTF-16LE CSV file. It checks that a share chooser starts
 * only when some app takes ACTION_SEND, and that the file is removed once the chooser returns.
 * Records one second outside the chosen days and a range with no records are also covered.
 */
package com.valbenia.engbird.module.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.history.view.ViewCalendarDay;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryExportActivityTest {
    private static final String MAC = "A4:C1:38:00:00:03";
    private ActivityController<HistoryExportActivity> controller;
    private HistoryExportActivity a;

    @After
    public void tearDown() {
        // Every test here assigns controller, so there is no null check.
        controller.pause().stop().destroy();
    }

    /** Seconds of a local time this month. */
    private static long at(int day, int hour, int minute, int second) {
        // Calendar.getInstance() keeps the current milliseconds, but dividing by 1000 drops them,
        // so the result is the exact second.
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, hour, minute, second);
        return c.getTimeInMillis() / 1000;
    }

    /** Chooses the From and To days of this month in the calendar dialogs, then exports. */
    private void export(int from, int to) {
        // Each pair is a calendar switch id and the day number to pick in it.
        for (int[] pick : new int[][]{{R.id.view_calendar_switch_from, from}, {R.id.view_calendar_switch_to, to}}) {
            ((ViewHistoryCalendarSwitch) a.findViewById(pick[0])).lay_out_text.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (ViewCalendarDay d : HistoryActivityTest.days(dialog.findViewById(R.id.view_calendar), new ArrayList<>())) {
                // Matches a cell by its displayed day number; "" + pick[1] turns the int into the
                // text to compare.
                if (d.getText().toString().equals("" + pick[1])) d.performClick();
            }
            dialog.findViewById(R.id.button_confirm).performClick();
        }
        // The activity's own confirm button starts the export, unlike the dialog's confirm above.
        a.findViewById(R.id.button_confirm).performClick();
    }

    @Test
    public void exportsBothDaysInEitherOrderSharesAndDeletes() throws Exception {
        HistoryActivityTest.saveSensor(MAC);
        ArrayList<Map<String, Object>> temps = new ArrayList<>(), hums = new ArrayList<>();
        // The records at 23:59:59 on the 9th and at midnight on the 12th lie just outside days 10
        // to 11 and must not reach the file.
        HistoryLogActivityTest.add(temps, at(9, 23, 59, 59), 1f);
        HistoryLogActivityTest.add(temps, at(10, 0, 0, 0), 20f);
        HistoryLogActivityTest.add(temps, at(11, 23, 59, 30), 21.5f);
        HistoryLogActivityTest.add(temps, at(12, 0, 0, 0), 2f);
        // Humidity exists only at midnight on the 10th, so the row for the 11th has an empty
        // humidity cell.
        HistoryLogActivityTest.add(hums, at(10, 0, 0, 0), 50.25f);
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, temps);
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, hums);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryExportActivity.class).putExtra("macAddr", MAC).putExtra("onlyTemp", false);
        controller = Robolectric.buildActivity(HistoryExportActivity.class, intent).setup();
        a = controller.get();
        ShadowActivity shadow = shadowOf(a);

        String month = new SimpleDateFormat("yyyy-MM-").format(new Date());
        // The name is the saved place name, then From and To as yyyyMMdd, built from the current
        // year and month.
        File file = new File(a.getExternalFilesDir("csvFiles"), "Kitchen_log_from_" + month.replace("-", "") + "10_to_" + month.replace("-", "") + "11.csv");
        // A byte order mark, then tab-separated rows with two decimals; 23:59:30 is written as
        // 23:59:00 because seconds are dropped.
        byte[] csv = ("\uFEFFMAC Address\t" + MAC + "\nTime\tTemperature(C)\tHumidity(%RH)\n" + month + "10 00:00:00\t20.00\t50.25\n"
                + month + "11 23:59:00\t21.50\t\n").getBytes(StandardCharsets.UTF_16LE);
        // With no app to share to, no chooser starts and the progress HUD goes away.
        export(10, 11);
        assertNull(shadow.getNextStartedActivityForResult());
        // The latest dialog is the progress HUD, which must be dismissed even though nothing could
        // be shared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Play the host: an app that takes ACTION_SEND.
        ComponentName share = new ComponentName("org.example.share", "org.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(share);
        pm.addIntentFilterForActivity(share, filter);
        // to = 21 - from gives 10 to 11, then 11 to 10; both must produce the same file, so a
        // reversed range is put in order.
        for (int from = 10; from <= 11; from++) {
            export(from, 21 - from);
            ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            Uri uri = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(file.getName(), uri.getLastPathSegment());
            assertArrayEquals(csv, Files.readAllBytes(file.toPath()));
            // Delivering the chooser's result is what removes the exported file.
            shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
            assertFalse(file.exists());
        }

        // No records between the chosen days: no file, no chooser.
        export(20, 21);
        assertNull(shadow.getNextStartedActivityForResult());
        // An empty range leaves the csvFiles directory empty, since the loop above deleted each
        // earlier file.
        assertEquals(0, a.getExternalFilesDir("csvFiles").list().length);
    }
}
