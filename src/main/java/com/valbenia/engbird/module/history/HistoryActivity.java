/*
 * Shows the stored temperature or humidity history of one Bluetooth device as a line chart,
 * statistics and a histogram, and refreshes that history by connecting to the device when the
 * screen opens. onCreate restores the per-device type and range choices, loads the device record
 * from SimpleDB, starts a HistoryGATT connection and draws whatever is already stored. Progress
 * and downloaded lists arrive as EventBus events on the main thread. The lists replace the stored
 * ones and trigger a redraw, while state codes drive the status bar and timed reconnects through
 * mHander. The handlers share deviceData, dataListTemp, dataListHum, selectedType and
 * datelineRangeType. Clearing the device's history goes through a separate HistoryClearDataGATT
 * and its own event.
 */
package com.valbenia.engbird.module.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;
import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;
import com.valbenia.engbird.event.CalendarDayCheckDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataClearEvent;
import com.valbenia.engbird.event.DeviceHistoryDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.history.lib.HistoryClearDataGATT;
import com.valbenia.engbird.module.history.lib.HistoryGATT;
import com.valbenia.engbird.module.history.view.HistoryTrendView;
import com.valbenia.engbird.module.history.view.ViewCalendar;
import com.valbenia.engbird.module.history.view.ViewCalendarDay;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;
import com.valbenia.engbird.module.history.view.ViewHistoryStatistics;
import com.valbenia.engbird.module.history.view.ViewHistorySubTypeSwitch;
import com.valbenia.engbird.module.history.view.ViewHistoryTypeSwitch;
import com.valbenia.engbird.module.history.view.ViewStatusRssiWeak;
import com.valbenia.engbird.module.history.view.ViewTimeRangeSelection;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;
import com.valbenia.inkbirdhistogram2020.ViewHistogram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the listener of the time range selector, which calls onBtnDayClick,
 * onBtnWeekClick and onBtnMonthClick.
 */
public class HistoryActivity extends BaseActivity implements ViewTimeRangeSelection.ViewTimeRangeSelectionListener{
    private static final String TAG = "HistoryActivity";

    /**
     * Device record loaded from SimpleDB in onCreate. The drawing code reads calibration offsets,
     * interval, flags and last-seen time from it, and the data event writes fresh config values
     * into it and saves it back. The drawing methods call containsKey on it directly, so they
     * expect it to be non-null.
     */
    private Map<String, Object> deviceData;
    /**
     * Main-thread handler used for the 2-second reconnects and for histogram rendering. onDestroy
     * empties its queue.
     */
    private Handler mHander;
    /**
     * Read once in onCreate, so a unit change made elsewhere shows only when this screen opens
     * again. The value "F" switches the temperature path to Fahrenheit.
     */
    private String tempUnit;
    private String tempUnitString;
    private String macAddr;
    /**
     * Comes from the intent and defaults to true. When true it hides the type switch. It is also
     * passed to both GATT connect calls and to the log screen.
     */
    private Boolean onlyTemp;

    private ViewHistoryTypeSwitch viewHistoryTypeSwitch;
    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch;
    private ViewHistorySubTypeSwitch viewHistorySubTypeSwitch;
    private ViewHistoryStatistics viewHistoryStatistics;
    private ViewTimeRangeSelection viewTimeRangeSelection;

    /**
     * Connection used for the current download attempt. connectDevice replaces it on every
     * attempt. The clear button treats a nonzero connectionState as busy.
     */
    private HistoryGATT historyGATT;
    /**
     * Set when state -2 arrives and copied into each new HistoryGATT before it connects. Nothing
     * in this class sets it back to false.
     */
    private boolean isWeakRSSILastConnecting;
    private Button button_clear_all_history;
    private HistoryTrendView viewHistoryChart;
    private ViewHistogram viewHistogram;
    private TextView titleHistogram;
    private TextView textViewSummary1;
    private TextView textViewSummary2;
    private TextView textView_text_status;
    private ViewStatusRssiWeak viewStatusRssiWeak;
    private ScrollView scrollView;

    /**
     * Either "temp" or "hum". It decides which of showChartDataTemp and showChartDataHum runs, and
     * is saved per device address.
     */
    private String selectedType;
    /**
     * One of the HistoryTrendView.DATELINE_RANGE_TYPE_* values. It is passed to the chart with
     * every draw.
     */
    private int datelineRangeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // Registered before connectDevice runs, so no progress or data event from this screen's
        // connection is missed. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

        mHander = new Handler();

        // Every preference key and SimpleDB query below is built from this address, so the intent
        // must carry it.
        macAddr = getIntent().getStringExtra("macAddr");
        onlyTemp = getIntent().getBooleanExtra("onlyTemp", true);

        // The selected type and range type are kept per device address; the defaults are "temp"
        // and DATELINE_RANGE_TYPE_DAY.
        selectedType = SimpleSharedPreferences.getString(macAddr+"_selectedType", "temp");
        datelineRangeType =  SimpleSharedPreferences.getInteger(macAddr+"_datelineRangeType", HistoryTrendView.DATELINE_RANGE_TYPE_DAY);

        // initViews must come first, because initListener attaches to the views it looks up, and
        // the chart call below needs viewHistoryChart.
        initViews();
        initListener();

        viewHistoryChart.setOrientation(getResources().getConfiguration().orientation);

        // Loaded after the views are set up. The last-seen check below and every later draw read
        // it.
        this.deviceData = SimpleDB.getDevice(macAddr);

        if(selectedType.equals("temp"))
            viewHistoryTypeSwitch.switchToTemp();
        else
            viewHistoryTypeSwitch.switchToHum();

        // When a download time is recorded, the calendar opens at that time instead of the
        // switch's starting date.
        if(deviceData!=null && deviceData.containsKey("history_last_seen")){
            // Stored as epoch milliseconds by the event handlers. It is parsed from its string
            // form because the record holds plain Objects.
            long current = Long.parseLong(deviceData.get("history_last_seen").toString());
            viewHistoryCalendarSwitch.setCurrentDate(new Date(current));
            viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        }

        // The first attempt connects by address without discovery. State 18 later retries with
        // discovery and state 19 retries directly. showChartData then draws the stored data at
        // once, without waiting for the download.
        this.connectDevice(true);
        showChartData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the chart is told the new orientation; no data is reloaded.
        viewHistoryChart.setOrientation(newConfig.orientation);
    }

    /**
     * Looks up every view field. It then gives the restored datelineRangeType to both the calendar
     * switch and the range selector, so the two start in step.
     */
    public void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar)findViewById(R.id.view_header_bar);

        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        viewStatusRssiWeak = (ViewStatusRssiWeak)findViewById(R.id.text_status_rssi_weak);
        textView_text_status = (TextView)findViewById(R.id.text_status);
        viewHistoryTypeSwitch = (ViewHistoryTypeSwitch) findViewById(R.id.view_type_switch);
        viewHistoryCalendarSwitch = (ViewHistoryCalendarSwitch) findViewById(R.id.view_calendar_switch);

        viewHistoryChart = (HistoryTrendView) findViewById(R.id.view_history_chart);
        viewHistogram = findViewById(R.id.view_history_histogram);
        titleHistogram = findViewById(R.id.view_history_histogram_title);
        viewHistorySubTypeSwitch = (ViewHistorySubTypeSwitch)findViewById(R.id.view_sub_switch);
        viewHistoryStatistics = (ViewHistoryStatistics) findViewById(R.id.view_history_stat);

        viewTimeRangeSelection = findViewById(R.id.view_time_range_selection_new);
        viewHistoryCalendarSwitch.setRangeType(datelineRangeType);
        viewTimeRangeSelection.initDATA(datelineRangeType);
        textViewSummary1 =  (TextView) findViewById(R.id.text_summary_1);
        textViewSummary2 = (TextView) findViewById(R.id.text_summary_2);

        // The calendar switch's button layout is hidden on this screen.
        viewHistoryCalendarSwitch.layout_button.setVisibility(View.GONE);
        if(onlyTemp) viewHistoryTypeSwitch.setVisibility(View.GONE);

        button_clear_all_history = (Button)findViewById(R.id.button_clear_all_history);
        // Day, week and month taps on the selector reach the onBtn*Click methods through this
        // assignment.
        viewTimeRangeSelection.listener = this;
    }

    public void initListener() {
        findViewById(R.id.action_button_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log screen opens at the start of the range shown here, passed as epoch
                // milliseconds.
                DateRange current = viewHistoryCalendarSwitch.getCurrentDatelineRange();

                Intent intent = new Intent(HistoryActivity.this, HistoryLogActivity.class);
                intent.putExtra("macAddr", macAddr);
                intent.putExtra("onlyTemp", onlyTemp);
                intent.putExtra("dateline_selected", current.dateBegin.getTime());
                startActivity(intent);
            }
        });

        // While a finger is on the chart, the ScrollView is told not to intercept, so drags reach
        // the chart instead of scrolling the page. Returning false lets the chart's own touch
        // handling run as well.
        viewHistoryChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // Each type button updates the switch, saves the choice for this device and redraws for
        // the range already selected.
        viewHistoryTypeSwitch.imageView_ic_btn_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHistoryTypeSwitch.switchToTemp();
                selectedType = "temp";
                SimpleSharedPreferences.putString(macAddr+"_selectedType", selectedType);
                showChartData();
            }
        });

        viewHistoryTypeSwitch.imageView_ic_btn_hum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHistoryTypeSwitch.switchToHum();
                selectedType = "hum";
                SimpleSharedPreferences.putString(macAddr+"_selectedType", selectedType);
                showChartData();
            }
        });

        // Each arrow moves one range of the current type. The adjacent range's start becomes the
        // current date, the label is refreshed, and the chart redraws for that range.
        viewHistoryCalendarSwitch.btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange prev = viewHistoryCalendarSwitch.getPrevDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(prev.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });

        viewHistoryCalendarSwitch.btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange next = viewHistoryCalendarSwitch.getNextDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(next.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });

        viewHistoryCalendarSwitch.view_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the switch's range type is 10365, tapping the label opens no calendar.
                if(viewHistoryCalendarSwitch.getRangeType()==10365) return;

                showCalendarDialog();
            }
        });

        // The sub-type buttons only flip their own on/off state; nothing is redrawn.
        viewHistorySubTypeSwitch.imageView_ic_btn_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean in = viewHistorySubTypeSwitch.getStatusIn();
                viewHistorySubTypeSwitch.enableTypeIn(!in);
            }
        });

        viewHistorySubTypeSwitch.imageView_ic_btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean in = viewHistorySubTypeSwitch.getStatusOut();
                viewHistorySubTypeSwitch.enableTypeOut(!in);
            }
        });

        button_clear_all_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A nonzero connectionState refuses the clear with a busy message. When no
                // HistoryGATT exists yet, the confirmation dialog opens.
                if (historyGATT != null && historyGATT.connectionState != 0) {
                    showAlertDialog("", getString(R.string.history_btn_clear_all_busy));
                } else {
                    showClearHistoryDialog();
                }
            }
        });
    }

    /**
     * Day, week and month set their DATELINE_RANGE_TYPE_*. The choice is saved per device
     * address and restored in onCreate.
     */
    @Override
    public void onBtnDayClick() {
        viewHistoryCalendarSwitch.setRangeType(HistoryTrendView.DATELINE_RANGE_TYPE_DAY);
        this.datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_DAY;
        SimpleSharedPreferences.putInteger(macAddr+"_datelineRangeType", this.datelineRangeType);
        // showChartData reads the range from the switch, so setRangeType must run before it.
        showChartData();
    }

    @Override
    public void onBtnWeekClick() {
        viewHistoryCalendarSwitch.setRangeType(HistoryTrendView.DATELINE_RANGE_TYPE_WEEK);
        this.datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_WEEK;
        SimpleSharedPreferences.putInteger(macAddr+"_datelineRangeType", this.datelineRangeType);
        showChartData();
    }

    @Override
    public void onBtnMonthClick() {
        viewHistoryCalendarSwitch.setRangeType(HistoryTrendView.DATELINE_RANGE_TYPE_MONTH);
        this.datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_MONTH;
        SimpleSharedPreferences.putInteger(macAddr+"_datelineRangeType", this.datelineRangeType);
        showChartData();
    }


    /**
     * Creates a fresh HistoryGATT for each attempt and carries over the weak-signal flag before
     * connecting. Passing true connects straight by address; passing false discovers the device
     * first.
     */
    private void connectDevice(Boolean withoutDiscover) {
        this.historyGATT = new HistoryGATT();
        this.historyGATT.isWeakRSSILastConnecting = this.isWeakRSSILastConnecting;

        if(withoutDiscover){
            this.historyGATT.connectWithoutDiscover(macAddr, onlyTemp);
        }else{
            this.historyGATT.discoverAndConnect(macAddr, onlyTemp);
        }
    }


    /**
     * Whole stored lists, each item a map with a "dateline" and a Float "value". They are filled
     * from SimpleDB or from the data event.
     */
    ArrayList<Map<String, Object>> dataListTemp;
    ArrayList<Map<String, Object>> dataListHum;
    /**
     * Midnight of the first and last sample day in milliseconds. A value of 0 means not yet worked
     * out; only the calendar day check uses them.
     */
    private long firstDatelineTemp;
    private long lastDatelineTemp;


    public void showChartData() {
        // Example: a day range beginning at midnight B ms and ending at the next midnight gives
        // bounds B/1000 and (B + 86400000)/1000 - 1, that is B/1000 + 86399.
        final DateRange current = viewHistoryCalendarSwitch.getCurrentDatelineRange();

        if (selectedType.equals("temp") ) {
            // Range bounds go to the chart code in epoch seconds, which matches the dateline unit
            // of the stored samples; the end is the range's last second, as the filter keeps both bounds.
            showChartDataTemp(current.dateBegin.getTime() / 1000, current.dateEnd.getTime() / 1000 - 1);
        }
        // Only "temp" and "hum" draw anything; any other selectedType leaves the views as they
        // were.
        if (selectedType.equals("hum") ) {
            showChartDataHum(current.dateBegin.getTime() / 1000, current.dateEnd.getTime() / 1000 - 1);
        }
    }


    /**
     * Config from the latest data event. Its values are also copied into deviceData, which is
     * where the drawing code reads them.
     */
    DeviceStructCfgData cfgData;

    /**
     * Reads the whole stored list and passes it through HistoryTool.roundDataTimeWithInterval with
     * the logging interval. It keeps the samples within dateBegin..dateEnd, adds the calibration
     * offset and converts to Fahrenheit if needed. HistoryTool.formatChartData then aggregates the
     * result, which feeds the chart, the statistics and the histogram.
     */
    public void showChartDataTemp(final long dateBegin, final long dateEnd) {
        // The views are made visible first; any empty step below hides them again and returns.
        showChartNoData(false);
        dataListTemp = SimpleDB.getDeviceHistoryDataOfTemp(macAddr);
        // The summary counts every stored sample, not just those inside the range shown.
        updateSummery(dataListTemp);
        if (dataListTemp == null || dataListTemp.size() == 0) {
            showChartNoData(true);
            return;
        }

        // 60 is used until a config interval has been stored in the device record.
        int interval = 60;

        if(deviceData.containsKey("cfgData_interval")&&deviceData.get("cfgData_interval")!=null)
            interval = Integer.parseInt(deviceData.get("cfgData_interval").toString());

        // 每次对新的数据进行统计时，都对之前的数据进行清空
        ArrayList<HashMap<String, Float>> arrayData = new ArrayList<>();
        if (arrayData.size() > 0) {
            arrayData.clear();
        }

        // Both bounds are in epoch seconds and both are kept.
        ArrayList<Map<String, Object>> subList = HistoryTool.getSubDatalistWithTimeRange(HistoryTool.roundDataTimeWithInterval(dataListTemp, interval), dateBegin, dateEnd);


        if(subList==null || subList.size() ==0){
            showChartNoData(true);
            return;
        }

        // existTempExt chooses the offset: cfgData_ca_out when true, cfgData_ca_in_temp otherwise.
        // When the key is missing, the flag is false.
        boolean existTempExt = false;
        if(deviceData.containsKey("existTempExt")&&deviceData.get("existTempExt")!=null)
            existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());


        if(existTempExt){
            float cfgData_ca_out = 0f;
            if(deviceData.containsKey("cfgData_ca_out"))
                cfgData_ca_out = Float.parseFloat(deviceData.get("cfgData_ca_out").toString());

            for(int i=0; i<subList.size(); i++){
                Map<String, Object> item = subList.get(i);
                // Offsets are stored in hundredths, so -150 adds -1.5 to each value. Each item of
                // subList is updated in place, and the cast needs the stored value to be a Float.
                item.put("value", (float) item.get("value") + cfgData_ca_out/100);
            }
        }else{
            float cfgData_ca_in_temp = 0f;
            if(deviceData.containsKey("cfgData_ca_in_temp"))
                cfgData_ca_in_temp = Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString());

            for(int i=0; i<subList.size(); i++){
                Map<String, Object> item = subList.get(i);
                item.put("value", (float) item.get("value") + cfgData_ca_in_temp/100);
            }
        }


        ArrayList<Map<String, Object>> subList2;
        // 1\转华氏度(tempUnit)-----如果华氏度则上下限单位应该是华氏度
        if (tempUnit.equals("F")) {
            // Converted items are new maps holding only value and dateline, so the calibrated
            // Celsius items stay unchanged. Example: 25.0 becomes 25.0 * 1.8 + 32 = 77.0.
            subList2 = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> item : subList) {
                float temperatureCurrent = ((float) item.get("value") * 1.8f) + 32.0f;
                Map<String, Object> item2 = new HashMap<String, Object>();
                item2.put("value", temperatureCurrent);
                item2.put("dateline", item.get("dateline"));
                subList2.add(item2);
            }
            subList = subList2;
        }
        // 2\直接设置折线图的数据值，和时间间隔
        Map<String, Object> map = HistoryTool.formatChartData(subList);

        // Limits are read again from SimpleDB and must hold both keys, or toString on null throws.
        // They are stored in Celsius and rounded to whole degrees. In Fahrenheit they are
        // converted from the unrounded value, so 25.4 gives round(77.72) = 78, not 25 * 1.8 + 32 =
        // 77.
        int limitMax = Math.round(Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_temperature_max").toString()));
        int limitMin = Math.round(Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_temperature_min").toString()));
        if (tempUnit.equals("F")) {
            float max = Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_temperature_max").toString());
            float min = Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_temperature_min").toString());
            limitMax = Math.round(max * 1.8f + 32.0f);
            limitMin = Math.round(min * 1.8f + 32.0f);
        }

        // 打开折线图进行panel的绘制
        viewHistoryChart.setVisibility(View.GONE);
        // dateBegin goes back to milliseconds for the chart. The chart is hidden before setValue
        // and shown after it. The true flag is passed only on the temperature path.
        viewHistoryChart.setValue(tempUnitString, datelineRangeType, dateBegin * 1000, map, true, limitMax, limitMin, interval);
        viewHistoryChart.setVisibility(View.VISIBLE);
        // 绘制图形统计数据
        viewHistoryStatistics.setLeftValue((float) map.get("avg"), tempUnitString);
        // The map from formatChartData must hold Float "avg", "max" and "min" for these casts, and
        // a "list" for drawDistribution.
        viewHistoryStatistics.setCenterValue((float) map.get("max"), tempUnitString);
        viewHistoryStatistics.setRightValue((float) map.get("min"), tempUnitString);

        titleHistogram.setText(R.string.title_activity_history_distribution_temp);
        // The histogram gets values in the display unit, because conversion happened before
        // formatChartData.
        drawDistribution(map);
    }

    /**
     * Same steps as the temperature path, without a unit conversion; the unit is always "%RH".
     */
    public void showChartDataHum(final long dateBegin, final long dateEnd) {
        showChartNoData(false);
        dataListHum = SimpleDB.getDeviceHistoryDataOfHum(macAddr);
        updateSummery(dataListHum);
        if (dataListHum == null || dataListHum.size() == 0) {
            showChartNoData(true);
            return;
        }

        int interval = 60;
        if(deviceData.containsKey("cfgData_interval")&&deviceData.get("cfgData_interval")!=null)
            interval = Integer.parseInt(deviceData.get("cfgData_interval").toString());


        ArrayList<HashMap<String, Float>> arrayData = new ArrayList<>();
        if (arrayData.size() > 0) {
            arrayData.clear();
        }


        ArrayList<Map<String, Object>> subList = HistoryTool.getSubDatalistWithTimeRange(HistoryTool.roundDataTimeWithInterval(dataListHum, interval), dateBegin, dateEnd);

        if(subList==null || subList.size() ==0){
            showChartNoData(true);
            return;
        }

        boolean existHumExt = false;
        if(deviceData.containsKey("existHumExt")&&deviceData.get("existHumExt")!=null)
            existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());


        // Either way the offset is cfgData_ca_hum in hundredths, so 250 adds 2.5 %RH to each
        // value.
        if(existHumExt){
            float cfgData_ca_hum = 0f;
            if(deviceData.containsKey("cfgData_ca_hum"))
                cfgData_ca_hum = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString());

            for(int i=0; i<subList.size(); i++){
                Map<String, Object> item = subList.get(i);
                item.put("value", (float) item.get("value") + cfgData_ca_hum/100);
            }
        }else{
            float cfgData_ca_hum = 0f;
            if(deviceData.containsKey("cfgData_ca_hum"))
                cfgData_ca_hum = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString());

            for(int i=0; i<subList.size(); i++){
                Map<String, Object> item = subList.get(i);
                item.put("value", (float) item.get("value") + cfgData_ca_hum/100);
            }
        }


        Map<String, Object> map = HistoryTool.formatChartData(subList);


        // Humidity limits are only rounded to whole numbers, with no conversion.
        int limitMax = Math.round(Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_humidity_max").toString()));
        int limitMin = Math.round(Float.valueOf(SimpleDB.getDevice(macAddr).get("suitable_humidity_min").toString()));

        viewHistoryChart.setVisibility(View.GONE);
        viewHistoryChart.setValue("%RH", datelineRangeType, dateBegin * 1000, map, false, limitMax, limitMin, interval);
        viewHistoryChart.setVisibility(View.VISIBLE);
        viewHistoryStatistics.setLeftValue((float) map.get("avg"), "%RH");
        viewHistoryStatistics.setCenterValue((float) map.get("max"), "%RH");
        viewHistoryStatistics.setRightValue((float) map.get("min"), "%RH");

        titleHistogram.setText(R.string.title_activity_history_distribution_hum);
        drawDistribution(map);
    }

    /**
     * With true, shows the no-data placeholder and hides the chart, statistics and histogram;
     * false does the reverse. Each drawing path calls it with false first, then with true on any
     * empty step.
     */
    public void showChartNoData(boolean show) {

        if (show) {
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.VISIBLE);
            viewHistoryChart.setVisibility(View.GONE);
            viewHistoryStatistics.setVisibility(View.GONE);

            viewHistogram.setVisibility(View.GONE);
            titleHistogram.setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.GONE);
            viewHistoryChart.setVisibility(View.VISIBLE);
            viewHistoryStatistics.setVisibility(View.VISIBLE);

            viewHistogram.setVisibility(View.VISIBLE);
            titleHistogram.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the stored sample count and the last-seen time to the two summary lines. A null list
     * counts as 0 samples.
     */
    private void updateSummery(ArrayList<Map<String, Object>> list) {
        long lastSeen = 0;
        if(deviceData.containsKey("history_last_seen"))
            lastSeen = Long.parseLong(deviceData.get("history_last_seen").toString());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSeen);
        Date date = new Date(lastSeen);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String summery1 = "* " + (list == null ? 0 : list.size()) + " " + getResources().getString(R.string.history_samples) + " " + getResources().getString(R.string.history_saved);
        String summery2 = "* " + getString(R.string.last_seen) + " " + simpleDateFormat.format(date);
        textViewSummary1.setText(summery1);
        textViewSummary2.setText(summery2);

        // With no recorded last-seen time, lastSeen stays 0 and the last-seen line is hidden
        // instead of showing the epoch.
        if(lastSeen==0){
            textViewSummary2.setVisibility(View.GONE);
        }else{
            textViewSummary2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the dialog in a Runnable posted to baseHand from BaseActivity. Confirm shows the
     * progress HUD and starts a HistoryClearDataGATT that discovers the device and clears its
     * data. The outcome returns in onDeviceHistoryDataClearEvent.
     */
    private void showClearHistoryDialog() {

        baseHand.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressHUD();
                        historyClearDataGATTGATT = new HistoryClearDataGATT();
                        historyClearDataGATTGATT.discoverAndConnectToClearData(macAddr);

                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setTitle(getString(R.string.history_btn_clear_all));
                builder.setMessage(getString(R.string.history_btn_clear_all_dialog));

                AlertDialog dialog = builder.create();
                // The dialog cannot be dismissed by back or an outside tap, so the user must pick
                // one of its two buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

    }


    private void showCalendarDialog() {
        // The day check reads the stored temperature list, whichever type is shown, and works out
        // its bounds again, as a download or clear may have replaced the list since the last time.
        dataListTemp = SimpleDB.getDeviceHistoryDataOfTemp(macAddr);
        firstDatelineTemp = 0;
        lastDatelineTemp = 0;
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View viewCalendarDialog = View.inflate(HistoryActivity.this, R.layout.dialog_calendar, null);
        dialog.setContentView(viewCalendarDialog);

        final ViewCalendar viewCalendar = (ViewCalendar) viewCalendarDialog.findViewById(R.id.view_calendar);

        DateRange current = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        // The calendar takes the switch's range type and opens at the start of the current range.
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(current.dateBegin.getTime());

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.NormalDialog);

        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);//全屏
        dialog.show();

        // Confirm moves the switch and redraws only when the calendar returns a selected date; the
        // dialog closes either way.
        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dateSelected = viewCalendar.getSelectedDateBegin();

                if (dateSelected != null) {
                    viewHistoryCalendarSwitch.setCurrentDate(dateSelected);
                    viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                    showChartData();
                }

                dialog.dismiss();
            }
        });

        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceHistoryDataEvent(DeviceHistoryDataEvent event) {
        // Events for other devices are ignored.
        if (!event.macAddr.equals(macAddr)) return;

        this.cfgData = event.cfgData;

        // The device's freshly reported config goes into deviceData, so the next draw uses it.
        // history_last_seen records the current moment as the download time.
        deviceData.put("cfgData_ca_in_temp", event.cfgData.ca_in_temp);
        deviceData.put("cfgData_ca_hum", event.cfgData.ca_hum);
        deviceData.put("cfgData_ca_out", event.cfgData.ca_out);
        deviceData.put("cfgData_interval", event.cfgData.interval);
        deviceData.put("cfgData_version", event.cfgData.version);
        deviceData.put("cfgData_reserved", event.cfgData.reserved);
        deviceData.put("history_last_seen", System.currentTimeMillis());

        // The calendar jumps to today so the newest data is in view.
        viewHistoryCalendarSwitch.setCurrentDate(new Date());
        viewHistoryCalendarSwitch.setTextByDatelineRangeType();

        SimpleDB.saveDevice(macAddr, deviceData);

        DeviceStructHistoryData historyData = event.deviceStructHistoryData;

        // Each event carries one type. That type's stored list is deleted and replaced whole
        // rather than merged, and the field is set to the same list.
        if (historyData.callWhat.equals("temp")) {
            SimpleDB.delDeviceHistoryDataOfTemp(macAddr);
            SimpleDB.saveDeviceHistoryDataOfTemp(macAddr, historyData.dataList);
            dataListTemp = historyData.dataList;
        }

        if (historyData.callWhat.equals("hum")) {
            SimpleDB.delDeviceHistoryDataOfHum(macAddr);
            SimpleDB.saveDeviceHistoryDataOfHum(macAddr, historyData.dataList);
            dataListHum = historyData.dataList;
        }

        // Redraws for the selected type, which may not be the type just received.
        showChartData();
    }


    /**
     * This runs on the main thread, where the list and the bounds are written. Day cells are
     * greyed from the temperature list only, even when humidity is shown. With no temperature
     * data every day is grey.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCalendarDayCheckDataEvent(CalendarDayCheckDataEvent event) {
        ViewCalendarDay viewCalendarDay = event.viewCalendarDay;
        Date dateTime = viewCalendarDay.date;

        if (dataListTemp == null || dataListTemp.size() == 0) {
            viewCalendarDay.setGray(true);
            return;
        }

        // The bounds are worked out once, while the field is still 0, and kept until the calendar
        // opens again. Index 0 is taken as the oldest sample and the last index as the newest, so the
        // list must be in ascending dateline order. Datelines are in seconds, hence the * 1000.
        if (firstDatelineTemp == 0) {
            firstDatelineTemp = (long) dataListTemp.get(0).get("dateline") * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(firstDatelineTemp);
            // set() leaves MILLISECOND untouched. It is 0 here because the dateline was whole
            // seconds multiplied by 1000.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            firstDatelineTemp = calendar.getTime().getTime();
        }

        if (lastDatelineTemp == 0) {
            lastDatelineTemp = (long) dataListTemp.get(dataListTemp.size() - 1).get("dateline") * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastDatelineTemp);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            lastDatelineTemp = calendar.getTime().getTime();
        }

        // A day is white when its date lies between the two midnights, both ends included.
        // Example: samples from 14:20 on one day to 08:05 four days later make those five days
        // white, if each cell's date is its midnight.
        if (dateTime.getTime() / 1000 >= firstDatelineTemp / 1000 && dateTime.getTime() / 1000 <= lastDatelineTemp / 1000) {
            viewCalendarDay.setGray(false);
        } else {
            viewCalendarDay.setGray(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressEvent(DeviceHistoryDataProgressEvent event) {
        if (event.macAddr == null || !event.macAddr.equals(macAddr))
            return;

        switch (event.state) {

            case -1:
                Log.d(TAG, "onProgressEvent: 设备未找到");
                textView_text_status.setText(R.string.device_settings_notfound_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
                break;

            // Shows and animates the weak-signal view and sets the flag that the next HistoryGATT
            // receives. State 10 hides and stops the view again.
            case -2:
                Log.d(TAG, "onProgressEvent: 信号太低，请靠近设备");
                viewStatusRssiWeak.setVisibility(View.VISIBLE);
                viewStatusRssiWeak.start();
                isWeakRSSILastConnecting = true;
                break;

            case 6:
                Log.d(TAG, "onProgressEvent: 正在搜索设备");
                textView_text_status.setText(R.string.device_history_searching_devices);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                break;

            case 12:
                Log.d(TAG, "onProgressEvent: 准备就绪");
                textView_text_status.setText(R.string.device_settings_loading_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                break;

            case 10:
                Log.d(TAG, "onProgressEvent: 正在连接设备");
                textView_text_status.setText(R.string.device_settings_connecting_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                viewStatusRssiWeak.setVisibility(View.GONE);
                viewStatusRssiWeak.stop();
                break;

            // Disconnects, then after 2 seconds connects directly through a new HistoryGATT. The
            // status text stays as it was; only its colour changes.
            case 19:
                historyGATT.disconnect();

                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙，直连");
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(true);
                    }
                }, 2000);
                break;

            // Like state 19, but the retry discovers the device first and the text shows the
            // retrying message.
            case 18:
                historyGATT.disconnect();

                textView_text_status.setText(R.string.device_history_retrying);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙");

                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(false);
                    }
                }, 2000);

                break;

            // Records the current moment as last seen, saves the record, and deletes both stored
            // lists; the redraw then shows the no-data view.
            case 17:
                Log.d(TAG, "onProgressEvent: 设备没有历史数据");

                textView_text_status.setText(R.string.device_history_have_nothing);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));

                historyGATT.disconnect();
                deviceData.put("history_last_seen",System.currentTimeMillis());
                SimpleDB.saveDevice(macAddr, deviceData);

                actionResetHistoryData();

                break;

            case 11:
                Log.d(TAG, "onProgressEvent: 连接成功");
                textView_text_status.setText(R.string.device_settings_connected_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnected));
                break;

            // event.progress is a fraction; 0.4567 shows the loading text followed by " 45.67%".
            case 1:
                Log.d(TAG, "onProgressEvent: 进度" + event.progress);
                textView_text_status.setText(String.format(getResources().getString(R.string.device_settings_loading_status) + " %.2f%%", event.progress * 100.0f));
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                break;

            // Only disconnects and updates the status; the stored lists change in
            // onDeviceHistoryDataEvent.
            case 2:
                Log.d(TAG, "onProgressEvent: 数据读取完成，开始断开连接");
                this.historyGATT.disconnect();

                textView_text_status.setText(R.string.device_settings_connected_prepared_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnectedPrepared));
                break;

            // A disconnect is only logged; no retry follows.
            case 14:
                Log.d(TAG, "onProgressEvent: 已断开连接");
                break;

            // Transfer errors and unknown errors disconnect without a retry, unlike states 18 and
            // 19.
            case 15:
                Log.d(TAG, "onProgressEvent: 蓝牙传输错误，请重试");
                textView_text_status.setText(R.string.device_settings_data_error_try_angin);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
                this.historyGATT.disconnect();
                break;

            case -4:
                Log.d(TAG, "onProgressEvent: 未知蓝牙错误");
                textView_text_status.setText(R.string.device_status_error);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusError));

                this.historyGATT.disconnect();
                break;

            default:
                break;
        }

    }

    /**
     * Deletes both stored lists and posts the redraw to baseHand. The fields keep their lists, but
     * the drawing methods read SimpleDB again, so the no-data view appears.
     */
    private void actionResetHistoryData() {
        SimpleDB.delDeviceHistoryDataOfTemp(macAddr);
        SimpleDB.delDeviceHistoryDataOfHum(macAddr);

        baseHand.post(new Runnable() {
            @Override
            public void run() {
                showChartData();
            }
        });
    }

    /**
     * Created when the clear dialog is confirmed; its result arrives as a
     * DeviceHistoryDataClearEvent.
     */
    private HistoryClearDataGATT historyClearDataGATTGATT;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent event) {
        if (event.state == 7) {
            SimpleDB.delDeviceHistoryDataOfTemp(macAddr);
            SimpleDB.delDeviceHistoryDataOfHum(macAddr);

            dismissProgressHUD();

            baseHand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAlertDialogThenFinish("", getString(R.string.history_btn_clear_all_success));
                }
            }, 100);
        }

        if (event.state == -2 || event.state == -1) {
            dismissProgressHUD();
            showAlertDialog("", getString(R.string.history_btn_clear_all_fail));
        }

        if (event.state == -4) {
            dismissProgressHUD();
            showAlertDialog("", getString(R.string.history_btn_clear_unknown));
        }
    }


    public static ArrayList<Map<String, Object>> roundDataTimeWithInterval(ArrayList<Map<String, Object>> list) {
        ArrayList<Map<String, Object>> listNew = new ArrayList<>();

        boolean valid = false;

        if (list != null && list.size() > 0) valid = true;

        if(valid == false) return list;

        return listNew;
    }


    /**
     * Collects the Float values from the formatted map's "list", skipping null items and items
     * with no value. The render is posted to mHander, so the histogram is set from a later
     * main-thread message.
     */
    public void drawDistribution(Map<String, Object> map) {
        final ArrayList<Float> arrayDistribution = new ArrayList<Float>();
        ArrayList<Map<String, Object>> datalist = (ArrayList<Map<String, Object>>) map.get("list");

        for (int i = 0; i < datalist.size(); i++) {
            if (datalist.get(i) == null) continue;
            Map<String, Object> item = datalist.get(i);
            if (!item.containsKey("value")) continue;
            if (item.get("value") == null) continue;

            float value = (float) item.get("value");
            arrayDistribution.add(value);
        }

        mHander.post(new Runnable() {
            @Override
            public void run() {
                viewHistogram.setOrResetDataAndRender(arrayDistribution);
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the download connection, if one was ever created, before the queue is emptied and
        // the listener removed.
        if(this.historyGATT!=null)
            this.historyGATT.disconnect();
        // A retry still waiting (states 18 and 19) would open a connection that nothing closes.
        mHander.removeCallbacksAndMessages(null);

        // Unregistered before super.onDestroy, so no event handler touches this activity's views
        // afterwards.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
