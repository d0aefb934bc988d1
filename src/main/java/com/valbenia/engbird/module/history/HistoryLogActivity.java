/*
 * Shows one sensor's stored records for a single day as a list, with a button that opens the
 * export screen. onCreate reads the intent extras and works out the day range. It then fills the
 * shared rows list through loadDATA, and only after that attaches LogAdapter and chooses between
 * the list and the no-data text. loadDATA takes the interval and calibrations from the device's
 * stored config, cuts the stored temperature history (and humidity unless onlyTemp) to the day,
 * and merges them. LogAdapter draws each row and compares it with the row before it to pick a
 * trend.
 */
package com.valbenia.engbird.module.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.history.view.HistoryTrendView;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;
import com.valbenia.engbird.module.history.view.log.ViewHistoryLogItem;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored records of one day, oldest first, temperature and humidity merged by the sensor's
 * interval, calibrated and in the chosen unit as HistoryActivity shows them.
 */
public class HistoryLogActivity extends BaseActivity {

    /**
     * The key for every SimpleDB lookup here, and also passed on to the export screen.
     */
    private String macAddr;
    private boolean onlyTemp;
    private String tempUnit;
    private String tempUnitString;

    /**
     * One map per row: "dateline" (Long seconds), "temp" and "hum" (Float, absent when missing).
     */
    private ArrayList<Map<String, Object>> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_log);

        macAddr = getIntent().getStringExtra("macAddr");
        // Defaults to true, so when the extra is absent no humidity is loaded or shown.
        onlyTemp = getIntent().getBooleanExtra("onlyTemp", true);
        // Only the value "F" converts temperatures in loadDATA; any other unit leaves the values
        // in °C.
        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

        // Without a selected dateline this falls back to now, so the list shows today.
        DateRange day = ViewHistoryCalendarSwitch.getDatelineRange(
                new Date(getIntent().getLongExtra("dateline_selected", System.currentTimeMillis())),
                HistoryTrendView.DATELINE_RANGE_TYPE_DAY);

        initViews();
        ((TextView) findViewById(R.id.log_text_date)).setText(new SimpleDateFormat("yyyy-MM-dd").format(day.dateBegin));

        // Must run before the adapter is set and before the visibility check, because both read
        // rows and the list is never notified of later changes.
        loadDATA(day);

        ListView listView = (ListView) findViewById(R.id.log_list);
        listView.setAdapter(new LogAdapter());
        listView.setVisibility(rows.size() == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.log_text_nodata).setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the address and onlyTemp are passed, not the day shown here.
        findViewById(R.id.action_button_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryLogActivity.this, HistoryExportActivity.class);
                intent.putExtra("macAddr", macAddr);
                intent.putExtra("onlyTemp", onlyTemp);
                startActivity(intent);
            }
        });
    }

    private void loadDATA(DateRange day) {
        Map<String, Object> deviceData = SimpleDB.getDevice(macAddr);

        // A missing or non-positive interval falls back to 60; a non-numeric stored value makes
        // parseInt throw.
        int interval = 60;
        if (deviceData.get("cfgData_interval") != null)
            interval = Integer.parseInt(deviceData.get("cfgData_interval").toString());
        if (interval <= 0) interval = 60;

        // Calibrations are stored in hundredths and added in °C, before any unit change.
        boolean existTempExt = deviceData.get("existTempExt") != null && Boolean.parseBoolean(deviceData.get("existTempExt").toString());
        String tempKey = existTempExt ? "cfgData_ca_out" : "cfgData_ca_in_temp";
        // A stored value of 50 gives 0.5, so a 20.0 °C record becomes 20.5 °C, or 68.9 °F after
        // the conversion below.
        float caTemp = deviceData.get(tempKey) == null ? 0f : Float.parseFloat(deviceData.get(tempKey).toString()) / 100;
        float caHum = deviceData.get("cfgData_ca_hum") == null ? 0f : Float.parseFloat(deviceData.get("cfgData_ca_hum").toString()) / 100;

        // The range filter includes both bounds, so the end is the last second of the day.
        long begin = day.dateBegin.getTime() / 1000;
        long end = day.dateEnd.getTime() / 1000 - 1;
        ArrayList<Map<String, Object>> tempList = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfTemp(macAddr), begin, end);
        ArrayList<Map<String, Object>> humList = null;
        // Left null when onlyTemp, and the merge receives that null.
        if (!onlyTemp)
            humList = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfHum(macAddr), begin, end);

        // The merged records are new maps, so the stored ones are left as they are.
        for (Map<String, Object> item : HistoryTool.MergeArrayTempAndArrayHum(tempList, humList, interval)) {
            Map<String, Object> row = new HashMap<>();
            if (item.containsKey("temp")) {
                Map<String, Object> temp = (Map<String, Object>) item.get("temp");
                float value = (float) temp.get("value") + caTemp;
                if (tempUnit.equals("F")) value = value * 1.8f + 32.0f;
                row.put("temp", value);
                // When a merged item has both values, the humidity dateline set below replaces
                // this one.
                row.put("dateline", temp.get("dateline"));
            }
            if (item.containsKey("hum")) {
                Map<String, Object> hum = (Map<String, Object>) item.get("hum");
                row.put("hum", (float) hum.get("value") + caHum);
                row.put("dateline", hum.get("dateline"));
            }
            // Rows keep the merged order, so each row's trend is measured against the record just
            // before it in time.
            rows.add(row);
        }
    }

    /**
     * Compares the values as shown, to two decimals: 1 up, -1 down, 0 same or no earlier value.
     */
    private static int trend(Float value, Float previous) {
        // The first row and any missing value show no trend.
        if (value == null || previous == null) return 0;
        // The values are widened to double, and Math.round then returns a long. For example, 20.51
        // against 20.50 gives 2051 against 2050, so the trend is 1, while 20.504 against 20.496
        // both round to 2050, giving 0.
        return Long.compare(Math.round(value * 100.0), Math.round(previous * 100.0));
    }

    private class LogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position works as an id because rows does not change after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it already is a log item; otherwise a new one is
            // built.
            ViewHistoryLogItem item = convertView instanceof ViewHistoryLogItem
                    ? (ViewHistoryLogItem) convertView : new ViewHistoryLogItem(HistoryLogActivity.this, null);
            Map<String, Object> row = rows.get(position);
            // An empty map makes both earlier values null for the first row.
            Map<String, Object> previous = position > 0 ? rows.get(position - 1) : new HashMap<String, Object>();

            item.setTimeWithDateLine((Long) row.get("dateline"));

            Float temp = (Float) row.get("temp");
            // A missing temperature is passed as 0 so the view can still be set; the next line
            // then overwrites its text with "--".
            item.setTempText(temp == null ? 0f : temp, tempUnitString, trend(temp, (Float) previous.get("temp")));
            if (temp == null) ((TextView) item.findViewById(R.id.text_temp)).setText("--");

            item.setOnlyTemp(onlyTemp);
            // Humidity text is set only when it is shown; setOnlyTemp is called on every bind
            // because a recycled view keeps the setting from its last row.
            if (!onlyTemp) {
                Float hum = (Float) row.get("hum");
                // The same "--" override applies here, so it must come after setHumText.
                item.setHumText(hum == null ? 0f : hum, "%RH", trend(hum, (Float) previous.get("hum")));
                if (hum == null) ((TextView) item.findViewById(R.id.text_hum)).setText("--");
            }
            return item;
        }
    }
}
