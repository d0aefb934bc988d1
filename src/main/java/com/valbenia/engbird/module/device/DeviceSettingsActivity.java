/*
 * Shows and edits the cached settings of one Bluetooth sensor, identified by the "macAddr" intent
 * extra, using a map loaded from SimpleDB and a SimpleGATT connection opened in onCreate. The
 * calibration and alert controls start disabled. EventBus connection events drive a status banner,
 * and state 3 enables the controls and starts a config read. Each config or real-time data event
 * is merged into the map, saved, and re-rendered on the main thread; a config event also triggers
 * a real-time read. Calibration edits are written to the device, alert ranges and switches are
 * only saved locally, and name and interval edits go through child activities.
 */
package com.valbenia.engbird.module.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.event.DeviceSettingResetHistoryEvent;
import com.valbenia.engbird.event.DeviceUpdateCacheDataEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.lib.SimpleGATT;
import com.valbenia.engbird.module.history.view.ViewStatusRssiWeak;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceSettingsActivity extends BaseActivity {
    private static final String TAG = "DeviceSettingsActivity";
    /**
     * Key for every SimpleDB read and save, and the address passed to each new SimpleGATT
     * connection.
     */
    private String macAddr;
    /**
     * Replaced on every connectDevice call, so handlers always act on the most recent connection
     * object.
     */
    private SimpleGATT simpleGATT;
    /**
     * Cached device record. UI listeners and data events change it in place, then write the whole
     * map back with SimpleDB.saveDevice after each change.
     */
    Map<String, Object> deviceData;
    private TextView textView_text_status;
    private TextView textView_name_value;
    private TextView textView_interval_value;
    private TextView textView_version_value;
    /**
     * Hold calibration offsets: temperature in the current display unit, humidity in percentage
     * points.
     */
    private EditText viewEditText_calibration_temp, viewEditText_calibration_hum;
    private TextView textView_realtime_temp, textView_realtime_hum;
    private RangeSeekBar rangeSeekBar_temp;
    private RangeSeekBar rangeSeekBar_hum;
    Switch view_switch_alert_temp, view_switch_alert_hum;
    TextView textView_text_seek_min_value_temp;
    TextView textView_text_seek_max_value_temp;
    TextView textView_text_seek_min_value_hum;
    TextView textView_text_seek_max_value_hum;
    Button viewButtonResetHistory;
    /**
     * Created with no Looper argument in onCreate, so it posts to the main thread. The background
     * data handler relies on this to reach the views.
     */
    private Handler mHander;
    /**
     * Captured once in onCreate and used by the seek-bar label listener. The render and
     * calibration code read the unit afresh instead.
     */
    private String tempUnit;
    private String tempUnitString;
    private ViewStatusRssiWeak viewStatusRssiWeak;
    /**
     * Set by a state -2 event and copied into each SimpleGATT that connectDevice creates
     * afterwards.
     */
    private boolean isWeakRSSILastConnecting;
    /**
     * Request codes that tell onActivityResult which child activity returned.
     */
    private int INTENT_RESULT_SETTING_NAME = 238;
    private int INTENT_RESULT_SETTING_INTERVAL = 321;
    /**
     * Overlays over the alert rows. setAllAlertEnable shows them while the controls are disabled
     * and hides them once enabled.
     */
    RelativeLayout temp_curtain;
    RelativeLayout hum_curtain;
    /**
     * When true, the temperature calibration applies to the external probe ("cfgData_ca_out")
     * instead of the internal sensor.
     */
    boolean existTempExt = false;
    boolean existHumExt = false;
    private View row_item_name;
    private View row_item_interval;
    /**
     * Set in onBackPressed so that a later disconnect event does not repaint the banner.
     */
    boolean onBackPressing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        Log.d(TAG, "onCreate: ");
        EventBus.getDefault().register(this);
        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);
        mHander = new Handler();
        macAddr = getIntent().getStringExtra("macAddr");
        // initDATA must come first because initViews reads "onlyTemp" from deviceData. Listeners
        // are attached only after initViews has found every view.
        initDATA();
        initViews();
        initListener();
        // Controls stay locked until onDeviceConnectEvent receives state 3.
        setAllItemEnable(false);
        setAllAlertEnable(false);
        // The first attempt connects directly without scanning. Retries triggered by state 18 scan
        // first.
        connectDevice(true);
        // Hides the keyboard 300 ms after creation, presumably so that an EditText focused on
        // launch does not open it.
        mHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 300);
    }

    /**
     * Builds a fresh SimpleGATT each time, carrying over the weak-signal flag from earlier
     * attempts. true connects directly to macAddr and false scans before connecting. Callers:
     * onCreate (true), state 18 (false) and state 19 (true).
     */
    private void connectDevice(Boolean isConnectWithoutDiscover) {
        simpleGATT = new SimpleGATT();
        simpleGATT.isWeakRSSILastConnecting = isWeakRSSILastConnecting;
        if (isConnectWithoutDiscover) {
            simpleGATT.connectWithoutDiscover(macAddr);
        } else {
            simpleGATT.discoverAndConnect(macAddr);
        }
    }

    /**
     * Reads the device record and its probe flags. Values are parsed through toString, so a stored
     * Boolean and a stored "true" string give the same result. A missing or null key leaves the
     * flag false.
     */
    private void initDATA() {
        deviceData = SimpleDB.getDevice(macAddr);
        if (deviceData.containsKey("existTempExt") && null != deviceData.get("existTempExt")) {
            existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());
        }
        if (deviceData.containsKey("existHumExt") && null != deviceData.get("existHumExt")) {
            existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Renders from the cached map, so stored values appear before any connection exists. The
        // render also runs again when a child activity returns.
        reflushDATAandRenderViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes only the most recent connection object, which every retry replaces.
        if (simpleGATT != null) {
            simpleGATT.disconnect();
        }
        // A retry still waiting (states 18 and 19) would open a connection that nothing closes.
        mHander.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed. A STATE_DISCONNECTED event that arrives once this is true
        // matches no branch in onDeviceConnectEvent, so the banner keeps its last text.
        onBackPressing = true;
        finish();
    }

    private void initViews() {
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        row_item_name = findViewById(R.id.row_item_name);
        row_item_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked with an error HUD until SimpleGATT reports a connection.
                if (!simpleGATT.isConnected()) {
                    showMessageHUD(R.mipmap.ic_hud_error, 2000, getString(R.string.device_setting_NotConnected));
                    return;
                }
                String placeName = "";
                // The stored name is the child screen's starting text; it is empty when no name
                // has been saved.
                if (deviceData.containsKey("placeName")) {
                    placeName = deviceData.get("placeName").toString();
                }
                Intent intentSetName = new Intent(DeviceSettingsActivity.this, DeviceSettingsNameActivity.class);
                intentSetName.putExtra("name", placeName);
                startActivityForResult(intentSetName, INTENT_RESULT_SETTING_NAME);

            }
        });

        row_item_interval = findViewById(R.id.row_item_interval);
        row_item_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!simpleGATT.isConnected()) {
                    showMessageHUD(R.mipmap.ic_hud_error, 2000, getString(R.string.device_setting_NotConnected));
                    return;
                }
                showDialogIfClickInterval();
            }
        });

        viewStatusRssiWeak = findViewById(R.id.text_status_rssi_weak);
        textView_text_status = (TextView) findViewById(R.id.text_status);
        textView_name_value = (TextView) findViewById(R.id.text_name_value);
        textView_interval_value = (TextView) findViewById(R.id.text_interval_value);
        textView_version_value = (TextView) findViewById(R.id.text_version_value);
        viewEditText_calibration_temp = (EditText) findViewById(R.id.text_input_calibration_temp);
        viewEditText_calibration_hum = (EditText) findViewById(R.id.text_input_calibration_hum);
        textView_realtime_temp = (TextView) findViewById(R.id.text_value_realtime_temp);
        textView_realtime_hum = (TextView) findViewById(R.id.text_value_realtime_hum);

        boolean onlyTemp;
        // Temperature-only devices hide the humidity calibration and range rows. The humidity
        // switch and its listeners remain in place.
        if (deviceData.containsKey("onlyTemp") && null != deviceData.get("onlyTemp")) {
            onlyTemp = Boolean.parseBoolean(deviceData.get("onlyTemp").toString());
        } else {
            onlyTemp = false;
        }
        if (onlyTemp) {
            findViewById(R.id.row_item_calibration_hum).setVisibility(View.GONE);
            findViewById(R.id.row_range_hum).setVisibility(View.GONE);
        }

        rangeSeekBar_temp = (RangeSeekBar) findViewById(R.id.seekBar_temp);
        rangeSeekBar_hum = (RangeSeekBar) findViewById(R.id.seekBar_hum);

        textView_text_seek_max_value_temp = (TextView) findViewById(R.id.text_seek_max_value_temp);
        textView_text_seek_min_value_temp = (TextView) findViewById(R.id.text_seek_min_value_temp);
        textView_text_seek_max_value_hum = (TextView) findViewById(R.id.text_seek_max_value_hum);
        textView_text_seek_min_value_hum = (TextView) findViewById(R.id.text_seek_min_value_hum);

        view_switch_alert_temp = (Switch) findViewById(R.id.switch_alert_temp);
        view_switch_alert_hum = (Switch) findViewById(R.id.switch_alert_hum);

        temp_curtain = (RelativeLayout) findViewById(R.id.temp_curtain);
        hum_curtain = (RelativeLayout) findViewById(R.id.hum_curtain);

        viewButtonResetHistory = (Button) findViewById(R.id.button_reset_history);

        // Set up touch listeners for non-text box views to hide keyboard.
        setupKeyboardHideListener(findViewById(R.id.layout_content));
    }

    /**
     * Toggles only the two calibration inputs. Alert controls go through setAllAlertEnable.
     */
    private void setAllItemEnable(boolean enable) {
        viewEditText_calibration_temp.setEnabled(enable);
        viewEditText_calibration_hum.setEnabled(enable);
    }

    /**
     * Disabling does two things: it turns off the switches and seek-bar taps, and it shows the
     * curtains over the alert rows. Enabling reverses both.
     */
    private void setAllAlertEnable(boolean enable) {
        view_switch_alert_temp.setEnabled(enable);
        view_switch_alert_hum.setEnabled(enable);
        rangeSeekBar_temp.setClickable(enable);
        rangeSeekBar_hum.setClickable(enable);

        if (enable) {
            temp_curtain.setVisibility(View.GONE);
            hum_curtain.setVisibility(View.GONE);
        } else {
            temp_curtain.setVisibility(View.VISIBLE);
            hum_curtain.setVisibility(View.VISIBLE);
            // Android's setOnClickListener marks a view clickable even when the listener is null,
            // so the visible curtains absorb touches meant for the controls beneath them.
            temp_curtain.setOnClickListener(null);
            hum_curtain.setOnClickListener(null);
        }

    }

    /**
     * Attaches every input handler. Calibration values are written to the device when the field
     * loses focus or on an editor action. Range and switch changes are saved only to SimpleDB.
     */
    private void initListener() {
        viewEditText_calibration_temp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: viewEditText_calibration_temp");
                // Commits on losing focus, using the same conversion and clamping as the
                // editor-action path below.
                if (!hasFocus) {
                    Log.d(TAG, "onFocusChange: " + hasFocus);
                    EditText editText = (EditText) v;
                    Float value;
                    // Text that is not numeric becomes 0, so clearing the field writes a zero
                    // offset.
                    if (SimpleTools.isNumeric(editText.getText().toString())) {
                        value = Float.parseFloat(editText.getText().toString());
                    } else {
                        value = 0.0f;
                    }
                    if (MainApplication.getIntance().getTempUnit().equals("F")) {
                        // Converts a Fahrenheit offset to a Celsius difference, so it divides only
                        // and does not subtract 32. Example: 9 °F gives 5 °C.
                        value /= 1.8f;
                    }

                    // Clamps after conversion. Example: typing 100 in Fahrenheit gives 55.6, which
                    // is stored as 50.
                    value = value > 50 ? 50 : value;
                    value = value < -50 ? -50 : value;

                    // A device with the external temperature probe gets the out-probe calibration;
                    // otherwise the internal temperature calibration is written.
                    if (existTempExt) {
                        if (simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(value);
                        }
                    } else {
                        if (simpleGATT != null) {
                            simpleGATT.writeCfgDataInTemp(value);
                        }
                    }
                }
            }
        });
        viewEditText_calibration_temp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next and Previous commit the value and close the keyboard. Returning true
                // consumes the action, and any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    Float value;
                    if (SimpleTools.isNumeric(v.getText().toString())) {
                        value = Float.parseFloat(v.getText().toString());
                    } else {
                        value = 0.0f;
                    }
                    if (MainApplication.getIntance().getTempUnit().equals("F")) {
                        value /= 1.8f;
                    }
                    value = value > 50 ? 50 : value;
                    value = value < -50 ? -50 : value;

                    if (existTempExt) {
                        if (simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(value);
                        }
                    } else {
                        if (simpleGATT != null) {
                            simpleGATT.writeCfgDataInTemp(value);
                        }
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        viewEditText_calibration_hum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: viewEditText_calibration_hum");
                if (!hasFocus) {
                    EditText editText = (EditText) v;
                    Float value;
                    if (SimpleTools.isNumeric(editText.getText().toString())) {
                        value = Float.parseFloat(editText.getText().toString());
                    } else {
                        value = 0.0f;
                    }

                    // Humidity offsets need no unit conversion and use the same ±50 clamp as
                    // temperature.
                    value = value > 50 ? 50 : value;
                    value = value < -50 ? -50 : value;

                    if (simpleGATT != null) {
                        simpleGATT.writeCfgDataCaHum(value);
                    }
                }
            }
        });
        viewEditText_calibration_hum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS) {

                    Float value;
                    if (SimpleTools.isNumeric(v.getText().toString())) {
                        value = Float.parseFloat(v.getText().toString());
                    } else {
                        value = 0.0f;
                    }
                    value = value > 50 ? 50 : value;
                    value = value < -50 ? -50 : value;

                    if (simpleGATT != null) {
                        simpleGATT.writeCfgDataCaHum(value);
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // The temperature seek bar works in °C; only the labels are converted to the display unit.
        rangeSeekBar_temp.setOnRangeChangedListener(new OnRangeChangedListener() {
            private float mLeftValue;
            private float mRightValue;

            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                Log.d(TAG, "onRangeChanged: " + leftValue);
                Log.d(TAG, "onRangeChanged: " + rightValue);

                // Keeps the latest thumbs so the touch-release callback can save them.
                mLeftValue = leftValue;
                mRightValue = rightValue;

                if (tempUnit.equals("F")) {
                    // Example: a thumb at 20 °C is labelled 68 in Fahrenheit.
                    textView_text_seek_min_value_temp.setText(":" + String.format("%.0f", leftValue * 1.8 + 32) + tempUnitString);
                    textView_text_seek_max_value_temp.setText(":" + String.format("%.0f", rightValue * 1.8 + 32) + tempUnitString);
                } else {
                    textView_text_seek_min_value_temp.setText(":" + String.format("%.0f", leftValue) + tempUnitString);
                    textView_text_seek_max_value_temp.setText(":" + String.format("%.0f", rightValue) + tempUnitString);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                Log.d(TAG, "onStartTrackingTouch: ");
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                Log.d(TAG, "onStopTrackingTouch: ");

                // Saves only when the user lifts the thumb, and stores the values in °C. This
                // range is not sent to the device.
                deviceData.put("suitable_temperature_min", mLeftValue);
                deviceData.put("suitable_temperature_max", mRightValue);
                SimpleDB.saveDevice(macAddr, deviceData);
            }
        });

        rangeSeekBar_hum.setOnRangeChangedListener(new OnRangeChangedListener() {
            private float mLeftValue;
            private float mRightValue;

            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                Log.d(TAG, "onRangeChanged: " + leftValue);
                Log.d(TAG, "onRangeChanged: " + rightValue);

                mLeftValue = leftValue;
                mRightValue = rightValue;
                textView_text_seek_min_value_hum.setText(":" + String.format("%.0f", leftValue) + "%");
                textView_text_seek_max_value_hum.setText(":" + String.format("%.0f", rightValue) + "%");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // Same release-only save for the humidity range, stored in percent.
                deviceData.put("suitable_humidity_min", mLeftValue);
                deviceData.put("suitable_humidity_max", mRightValue);
                SimpleDB.saveDevice(macAddr, deviceData);
            }
        });

        view_switch_alert_temp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: " + isChecked);
                // Also fires when reflushDATAandRenderViews calls setChecked with a different
                // state, which saves the map again.
                deviceData.put("alert_me_temp", isChecked);
                SimpleDB.saveDevice(macAddr, deviceData);
                // Sets alertOffOn only when more than 1000 ms have passed since lastOnPauseTime.
                // For example, a pause at t followed by a toggle at t+500 leaves the flag
                // unchanged.
                if(MainApplication.getIntance().lastOnPauseTime+1000<System.currentTimeMillis())
                    MainApplication.getIntance().alertOffOn = true;
            }
        });
        view_switch_alert_hum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: " + isChecked);
                deviceData.put("alert_me_hum", isChecked);
                SimpleDB.saveDevice(macAddr, deviceData);
                if(MainApplication.getIntance().lastOnPauseTime+1000<System.currentTimeMillis())
                    MainApplication.getIntance().alertOffOn = true;
            }
        });

        viewButtonResetHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A history reset requires a live connection. The dialog then sends the command,
                // and DeviceSettingResetHistoryEvent reports the result.
                if (!simpleGATT.isConnected()) {
                    showMessageHUD(R.mipmap.ic_hud_error, 2000, getString(R.string.device_setting_NotConnected));
                    return;
                }
                showResetHistoryDialog();
            }
        });
    }


    /**
     * Redraws every field from deviceData. Calibration and real-time values are stored in
     * hundredths and divided by 100 here. Temperatures follow the unit current at call time, not
     * the tempUnit field.
     */
    private void reflushDATAandRenderViews() {
        String temperatureUnitString = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());
        float ca_in_temp;
        float ca_out_temp = 0;
        float ca_hum = 0;

        if (deviceData.containsKey("placeName")) {
            textView_name_value.setText(deviceData.get("placeName").toString());
        }
        int interval;
        if (deviceData.containsKey("cfgData_interval") && null != deviceData.get("cfgData_interval")) {
            interval = Integer.parseInt(deviceData.get("cfgData_interval").toString());
        } else {
            // A missing interval defaults to 60 seconds, which seconds2Title renders as 1 plus the
            // minutes suffix.
            interval = 60;
        }
        textView_interval_value.setText(seconds2Title(interval));
        if (deviceData.containsKey("cfgData_version")) {
            textView_version_value.setText(deviceData.get("cfgData_version").toString());
        }
        if (deviceData.containsKey("cfgData_ca_in_temp")) {
            // Example: a stored 150 gives a 1.50 °C offset, shown as 2.70 in Fahrenheit (offset
            // only, no +32).
            ca_in_temp = Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString()) / 100;
            if (MainApplication.getIntance().getTempUnit().equals("F")) {
                ca_in_temp *= 1.8f;
            }
        } else {
            ca_in_temp = 0;
        }
        // The internal offset is written first, then replaced below when existTempExt is true.
        viewEditText_calibration_temp.setText(String.format("%.2f", ca_in_temp));

        if (deviceData.containsKey("cfgData_ca_hum")) {
            ca_hum = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString()) / 100;
        }
        viewEditText_calibration_hum.setText(String.format("%.2f", ca_hum));

        if (deviceData.containsKey("cfgData_ca_out")) {
            ca_out_temp = Float.parseFloat(deviceData.get("cfgData_ca_out").toString()) / 100;
            // The external offset is scaled to Fahrenheit only when existTempExt is set, because
            // only then is it displayed or added to the reading.
            if (existTempExt && MainApplication.getIntance().getTempUnit().equals("F")) {
                ca_out_temp *= 1.8f;
            }
        }
        if (existTempExt) {
            viewEditText_calibration_temp.setText(String.format("%.2f", ca_out_temp));
        }
        if (existHumExt) {
            viewEditText_calibration_hum.setText(String.format("%.2f", ca_hum));
        }

        Float realTimeData_temp;
        if (deviceData.containsKey("realTimeData_temp")) {
            // Example: a stored 2350 is 23.50 °C, which becomes 74.30 °F; adding a 2.70 offset
            // displays 77.00.
            realTimeData_temp = Float.parseFloat(deviceData.get("realTimeData_temp").toString()) / 100;
            if (MainApplication.getIntance().getTempUnit().equals("F")) {
                realTimeData_temp = realTimeData_temp * 1.8f + 32;
            }
            if (existTempExt) {
                // The offset is added after conversion because it is already in the display unit.
                realTimeData_temp += ca_out_temp;

            } else {
                realTimeData_temp += ca_in_temp;
            }
        } else {
            realTimeData_temp = 0f;
        }
        textView_realtime_temp.setText(String.format("%.2f" + temperatureUnitString, realTimeData_temp));

        Float realTimeData_hum;
        if (deviceData.containsKey("realTimeData_humidity")) {
            realTimeData_hum = Float.parseFloat(deviceData.get("realTimeData_humidity").toString()) / 100;
            // The humidity reading gets the same additive correction, in percentage points.
            realTimeData_hum += ca_hum;
        } else {
            realTimeData_hum = 0f;
        }
        textView_realtime_hum.setText(String.format("%.2f%%", realTimeData_hum));


        float suitable_temperature_min = 0;
        float suitable_temperature_max = 0;
        if (deviceData.containsKey("suitable_temperature_min")) {
            suitable_temperature_min = Float.parseFloat(deviceData.get("suitable_temperature_min").toString());
        }
        if (deviceData.containsKey("suitable_temperature_max")) {
            suitable_temperature_max = Float.parseFloat(deviceData.get("suitable_temperature_max").toString());
        }
        // Keeps max above min for the seek bar. With neither value stored, both are 0 and the
        // range becomes 0 to 1.
        if (suitable_temperature_max <= suitable_temperature_min) {
            suitable_temperature_max = suitable_temperature_min + 1;
        }
        // The bar always spans -40 to 125 °C whatever the display unit; the labels below are
        // converted.
        rangeSeekBar_temp.setRange(-40, 125);
        rangeSeekBar_temp.setProgress(suitable_temperature_min, suitable_temperature_max);

        if (MainApplication.getIntance().getTempUnit().equals("F")) {
            textView_text_seek_min_value_temp.setText(":" + String.format("%.0f", suitable_temperature_min * 1.8 + 32) + temperatureUnitString);
            textView_text_seek_max_value_temp.setText(":" + String.format("%.0f", suitable_temperature_max * 1.8 + 32) + temperatureUnitString);
        } else {
            textView_text_seek_min_value_temp.setText(":" + String.format("%.0f", suitable_temperature_min) + temperatureUnitString);
            textView_text_seek_max_value_temp.setText(":" + String.format("%.0f", suitable_temperature_max) + temperatureUnitString);
        }


        // Defaults for a device with no saved humidity range.
        float suitable_humidity_min = 1;
        float suitable_humidity_max = 99;
        if (deviceData.containsKey("suitable_humidity_min")) {
            suitable_humidity_min = Float.parseFloat(deviceData.get("suitable_humidity_min").toString());
        }
        if (deviceData.containsKey("suitable_humidity_max")) {
            suitable_humidity_max = Float.parseFloat(deviceData.get("suitable_humidity_max").toString());
        }
        if (suitable_humidity_max <= suitable_humidity_min) {
            suitable_humidity_max = suitable_humidity_min + 1;
        }
        rangeSeekBar_hum.setRange(0, 100);
        rangeSeekBar_hum.setProgress(suitable_humidity_min, suitable_humidity_max);
        textView_text_seek_min_value_hum.setText(":" + String.format("%.0f", suitable_humidity_min) + "%");
        textView_text_seek_max_value_hum.setText(":" + String.format("%.0f", suitable_humidity_max) + "%");

        boolean alert_me_temp;
        if (deviceData.containsKey("alert_me_temp") && null != deviceData.get("alert_me_temp")) {
            alert_me_temp = Boolean.parseBoolean(deviceData.get("alert_me_temp").toString());
        } else {
            alert_me_temp = false;
        }
        // Runs after the range setup. A changed state triggers the switch listener above.
        view_switch_alert_temp.setChecked(alert_me_temp);
        boolean alert_me_hum;
        if (deviceData.containsKey("alert_me_hum") && null != deviceData.get("alert_me_hum")) {
            alert_me_hum = Boolean.parseBoolean(deviceData.get("alert_me_hum").toString());
        } else {
            alert_me_hum = false;
        }
        view_switch_alert_hum.setChecked(alert_me_hum);
    }

    /**
     * Opens a bottom-anchored dialog. Confirm sends resetHistoryData and closes it; cancel only
     * closes it.
     */
    private void showResetHistoryDialog() {
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View contentView = View.inflate(this, R.layout.dialog_reset_device_history, null);
        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialogStyle); // 添加动画
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
        View viewConfirmLayout = dialog.findViewById(R.id.close_account_confirm_layout);
        viewConfirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device's reply arrives later as DeviceSettingResetHistoryEvent. This click
                // handler shows nothing itself.
                simpleGATT.resetHistoryData();
                dialog.dismiss();
            }
        });
        View viewCancelLayout = dialog.findViewById(R.id.close_account_cancel_layout);
        viewCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSettingResetHistoryEvent(DeviceSettingResetHistoryEvent evt) {
        // Only state 1 shows the success HUD, for 1 s. Any other state shows the failure HUD for 2
        // s.
        if (evt.state == 1) {
            //成功
            Log.d(TAG, "onDeviceSettingResetHistoryEvent: 发送重置命令成功");
            super.showMessageHUD(R.mipmap.ic_hud_done, 1000, getString(R.string.device_setting_reset_successful));
        } else {
            Log.d(TAG, "onDeviceSettingResetHistoryEvent: 发送重置命令失败");
            super.showMessageHUD(R.mipmap.ic_hud_error, 2000, getString(R.string.device_setting_reset_failure));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectEvent(DeviceConnectEvent evt) {
        // Turns each connection state into banner text and colour. State 3 is the only one that
        // starts the config read and unlocks the controls.
        if (evt.connectionState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "onDeviceConnectEvent: 已连接");
            textView_text_status.setText(R.string.device_settings_connected_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnected));
        } else if (evt.connectionState == 3) {
            Log.d(TAG, "onDeviceConnectEvent: 连接完成，特征值就绪");
            textView_text_status.setText(R.string.device_settings_connected_prepared_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnectedPrepared));
            // Starts the read chain: a config event leads to readRealTimeData, and the real-time
            // event then updates the banner.
            simpleGATT.readCfgData();
            setAllItemEnable(true);
            setAllAlertEnable(true);
        } else if (evt.connectionState == 8) {
            Log.d(TAG, "onDeviceConnectEvent: 正在搜索");
            textView_text_status.setText(R.string.device_settings_search_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
        } else if (evt.connectionState == BluetoothProfile.STATE_CONNECTING) {
            Log.d(TAG, "onDeviceConnectEvent: 正在连接");
            textView_text_status.setText(R.string.device_settings_connecting_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            // A new connection attempt hides the weak-signal indicator that state -2 may have
            // shown.
            viewStatusRssiWeak.setVisibility(View.GONE);
            viewStatusRssiWeak.stop();
        } else if (evt.connectionState == BluetoothProfile.STATE_DISCONNECTED && !onBackPressing) {
            Log.d(TAG, "onDeviceConnectEvent: 已断开连接");
            textView_text_status.setText(R.string.device_settings_disconnected_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusDisconnected));
        } else if (evt.connectionState == -1) {
            Log.d(TAG, "onDeviceConnectEvent: 没有找到设备");
            textView_text_status.setText(R.string.device_settings_notfound_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
        } else if (evt.connectionState == -2) {
            Log.d(TAG, "onProgressEvent: 信号太低，请靠近设备");

            viewStatusRssiWeak.setVisibility(View.VISIBLE);
            viewStatusRssiWeak.start();
            // Stored so the next connectDevice call passes it to the new SimpleGATT.
            isWeakRSSILastConnecting = true;
        } else if (evt.connectionState == 18) {
            // State 18 disconnects and retries 2 s later with a scan. State 19 below retries
            // directly and leaves the banner text unchanged.
            simpleGATT.disconnect();
            textView_text_status.setText(R.string.device_history_retrying);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙");
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice(false);
                }
            }, 2000);
        } else if (evt.connectionState == 19) {
            simpleGATT.disconnect();
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙，直连");
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice(true);
                }
            }, 2000);
        }
    }


    /**
     * Runs on an EventBus background thread. It changes and saves deviceData there, and sends all
     * view work through mHander to the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceUpdateCacheDataEvent(DeviceUpdateCacheDataEvent evt) {
        if (evt.cfgData != null) {
            deviceData.put("cfgData_reserved", evt.cfgData.reserved);
            deviceData.put("cfgData_ca_in_temp", evt.cfgData.ca_in_temp);
            deviceData.put("cfgData_ca_out", evt.cfgData.ca_out);
            deviceData.put("cfgData_ca_hum", evt.cfgData.ca_hum);
            deviceData.put("cfgData_interval", evt.cfgData.interval);
            deviceData.put("cfgData_version", evt.cfgData.version);
            SimpleDB.saveDevice(macAddr, deviceData);
            // After config data is saved, a real-time read follows, so a single state-3 event
            // fills both parts of the map.
            simpleGATT.readRealTimeData();
        } else if (evt.realTimeData != null) {
            deviceData.put("realTimeData_temp", evt.realTimeData.temp);
            deviceData.put("realTimeData_humidity", evt.realTimeData.humidity);
            deviceData.put("realTimeData_probe", evt.realTimeData.probe);
            SimpleDB.saveDevice(macAddr, deviceData);
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    textView_text_status.setText(R.string.device_settings_readed_status);
                }
            });
        }
        // A render is posted for either branch, and also when the event carries neither payload.
        mHander.post(new Runnable() {
            @Override
            public void run() {
                reflushDATAandRenderViews();
            }
        });
    }

    /**
     * Values under 60 show as seconds; others show whole minutes using integer division. Examples:
     * 45 gives 45 with the seconds suffix, and 90 gives 1 with the minutes suffix.
     */
    public String seconds2Title(int seconds) {
        if (seconds < 60) {
            return seconds + MainApplication.getContext().getString(R.string.device_setting_interval_s);
        } else {
            return seconds / 60 + MainApplication.getContext().getString(R.string.device_setting_interval_min);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new name is saved locally and re-rendered only on RESULT_OK with data.
        if (requestCode == INTENT_RESULT_SETTING_NAME) {
            if (resultCode == RESULT_OK && null != data) {
                String placeName = data.getStringExtra("placeName");
                deviceData.put("placeName", placeName);
                SimpleDB.saveDevice(macAddr, deviceData);
                reflushDATAandRenderViews();
            }
        } else if (requestCode == INTENT_RESULT_SETTING_INTERVAL) {
            // An interval result is acted on whenever data is present, without checking
            // resultCode. The new value is then written to the device.
            if (null != data) {
                int defaultInterval;
                if (deviceData.containsKey("cfgData_interval") && null != deviceData.get("cfgData_interval")) {
                    defaultInterval = Integer.parseInt(deviceData.get("cfgData_interval").toString());
                } else {
                    defaultInterval = 60;
                }
                // Falls back to the stored interval, or to 60 when none is stored, if the extra is
                // missing.
                int seconds = data.getIntExtra("seconds", defaultInterval);
                simpleGATT.writeInterval(seconds);
            }
            Log.d(TAG, "onActivityResult: ");
        }
    }


    /**
     * Asks for confirmation before opening the interval screen. Confirm opens it with the current
     * interval, or 60 if none is stored; cancel does nothing.
     */
    private void showDialogIfClickInterval() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int defaultInterval;
                if (deviceData.containsKey("cfgData_interval") && null != deviceData.get("cfgData_interval")) {
                    defaultInterval = Integer.parseInt(deviceData.get("cfgData_interval").toString());
                } else {
                    defaultInterval = 60;
                }


                Intent intentSetName = new Intent(DeviceSettingsActivity.this, DeviceSettingsIntervalActivity.class);
                intentSetName.putExtra("seconds", defaultInterval);
                startActivityForResult(intentSetName, INTENT_RESULT_SETTING_INTERVAL);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setMessage(R.string.dialog_message_change_interval);
        builder.create().show();
    }

}
