/*
 * Shows one card per sensor saved in SimpleDB, rebuilt from the database on every resume, and
 * keeps the cards current from the BLE scan. Each advertisement of a saved sensor is parsed,
 * merged into its saved map, written back and pushed to its card. The subscription lasts from
 * onCreate to onDestroy, so saved sensors keep being updated while another screen is in front. The
 * scan itself runs only between onResume and onPause, and only when every runtime permission is
 * granted. Out-of-range readings raise one non-cancelable alert dialog at a time, gated by the
 * application's alertOffOn switch.
 */
package com.valbenia.engbird.module.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceAdvEvent;
import com.valbenia.engbird.event.DeviceAdvTimeOutEvent;
import com.valbenia.engbird.lib.DeviceUtil;
import com.valbenia.engbird.lib.SimpleBluetoothManager;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.DeviceSettingsActivity;
import com.valbenia.engbird.module.history.HistoryActivity;
import com.valbenia.engbird.module.home.views.ViewHomeDevice;
import com.valbenia.engbird.module.settings.SettingsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Launcher screen: one card per saved sensor, fed by the BLE scan while this screen is shown.
 */
public class HomeActivity extends BaseActivity {
    /**
     * This request code is matched in onRequestPermissionsResult; the result of any other request
     * is ignored there.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 101;

    private LinearLayout layoutDeviceList;
    private View textEmpty;
    /** Cards by MAC address. */
    private Map<String, ViewHomeDevice> cards = new HashMap<>();
    /**
     * Holds only the last alert dialog; its showing state is what keeps a second alert from
     * opening.
     */
    private AlertDialog alertDialog;
    /**
     * This is true between onResume and onPause. It is used to start a scan after a permission
     * grant and to skip alerts from advertisements heard while another screen is in front.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        EventBus.getDefault().register(this);

        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        viewHeaderBar.rightButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, DeviceAddActivity.class));
            }
        });
        layoutDeviceList = findViewById(R.id.layout_device_list);
        textEmpty = findViewById(R.id.text_empty);

        if (!hasBlePermissions(this)) {
            // Permissions are asked for only here, so a refusal leaves the cards without a scan
            // until the activity is created again.
            requestPermissions(blePermissions(), REQUEST_BLE_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Cards are refreshed on every resume so sensors added, edited or deleted on other screens
        // show up here.
        refreshCards();
        if (hasBlePermissions(this)) {
            SimpleBluetoothManager.getInstance().startBLE();
        }
    }

    @Override
    protected void onPause() {
        // Stopped here (not in onStop) so the next screen, which may start its own scan in
        // onResume, is not stopped by this one afterwards.
        SimpleBluetoothManager.getInstance().stopBLE();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The dialog is dismissed here so it does not outlast its activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result may arrive while the screen is paused, in which case onResume starts the scan;
        // so the scan starts here only when the screen is already resumed.
        if (requestCode == REQUEST_BLE_PERMISSIONS && resumed && hasBlePermissions(this)) {
            SimpleBluetoothManager.getInstance().startBLE();
        }
    }

    /** Runtime permissions the scan needs on this API level. */
    public static String[] blePermissions() {
        // From API level S, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT besides fine
        // location; below that level, location alone is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasBlePermissions(Activity activity) {
        for (String permission : blePermissions()) {
            // Every permission must be granted; the first missing one returns false before the
            // rest are checked.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the cards in SimpleDB's order, adding cards for new sensors and dropping deleted ones,
     * and redraws them from the saved maps.
     */
    private void refreshCards() {
        ArrayList<Map<String, Object>> devices = SimpleDB.getDeviceList();
        Map<String, ViewHomeDevice> kept = new HashMap<>();
        // All views are removed and re-added in SimpleDB's order, so reordering in the database
        // reorders the list.
        layoutDeviceList.removeAllViews();
        for (Map<String, Object> map : devices) {
            String macAddr = map.get("macAddr").toString();
            ViewHomeDevice card = cards.get(macAddr);
            if (card == null) {
                card = createCard(macAddr);
            }
            kept.put(macAddr, card);
            layoutDeviceList.addView(card);
            card.updateUI(map, false);
        }
        // Replacing the map drops cards whose MAC is no longer saved; their views were already
        // removed by removeAllViews.
        cards = kept;
        textEmpty.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
        // This runs after all cards are placed. Since checkAlert refuses while a dialog is
        // showing, only the first out-of-range sensor in list order raises an alert.
        for (Map<String, Object> map : devices) {
            checkAlert(map);
        }
    }

    private ViewHomeDevice createCard(final String macAddr) {
        ViewHomeDevice card = new ViewHomeDevice(this, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.home_card_margin);
        params.setMargins(margin, margin, margin, 0);
        card.setLayoutParams(params);

        card.viewBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, DeviceSettingsActivity.class);
                // The MAC is captured per card, so each button opens its own sensor even after the
                // list is reordered.
                intent.putExtra("macAddr", macAddr);
                startActivity(intent);
            }
        });
        card.viewBtnDiagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, HistoryActivity.class);
                intent.putExtra("macAddr", macAddr);
                // onlyTemp is read from SimpleDB at click time, so it reflects the latest
                // advertisement rather than the one seen when the card was created.
                intent.putExtra("onlyTemp", readBoolean(SimpleDB.getDevice(macAddr), "onlyTemp"));
                startActivity(intent);
            }
        });
        card.viewBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(macAddr);
            }
        });
        return card;
    }

    private void showDeleteDialog(final String macAddr) {
        // The message falls back to the MAC when the sensor has no place name.
        Object placeName = SimpleDB.getDevice(macAddr).get("placeName");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.home_delete_message, placeName != null ? placeName.toString() : macAddr))
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteDevice(macAddr);
                    }
                })
                .show();
    }

    private void deleteDevice(String macAddr) {
        SimpleDB.delDevice(macAddr);
        // Only this card is removed; the rest stay as they are, with no rebuild from SimpleDB.
        ViewHomeDevice card = cards.remove(macAddr);
        if (card != null) {
            layoutDeviceList.removeView(card);
        }
        textEmpty.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAdvEvent(DeviceAdvEvent event) {
        Map<String, Object> map = SimpleDB.getDevice(event.macAddr);
        // Only saved sensors are shown here; the add screen lists the others.
        if (map.isEmpty()) return;
        // New advertisement keys overwrite the saved ones, while saved keys such as placeName and
        // the thresholds are kept; the merged map is then written back.
        map.putAll(DeviceUtil.parseAdvertisementPacket(event.macAddr, event.scanRecord));
        SimpleDB.saveDevice(event.macAddr, map);
        ViewHomeDevice card = cards.get(event.macAddr);
        if (card != null) {
            card.updateUI(map, true);
        }
        // Alerts are checked only while resumed, so a sensor heard while another screen is in
        // front does not open a dialog behind it.
        if (resumed) {
            checkAlert(map);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAdvTimeOutEvent(DeviceAdvTimeOutEvent event) {
        // Passes the MAC to MainApplication.removeBleDevice; the cards and SimpleDB are left
        // unchanged here.
        MainApplication.getIntance().removeBleDevice(event.macAddr);
    }

    /**
     * The alert text for a sensor map, or null when no reading whose alert switch is on lies
     * outside its suitable range. Readings are calibrated as the card shows them; the ranges are
     * in °C, the text in the current unit.
     */
    public String getAlertText(Map<String, Object> map) {
        // Without a valueTemp key no alert is computed at all, humidity included.
        if (!map.containsKey("valueTemp")) return null;
        String placeName = map.get("placeName") != null ? map.get("placeName").toString() : "";
        StringBuilder text = new StringBuilder();

        if (readBoolean(map, "alert_me_temp")) {
            float temp;
            // An external probe, when present, replaces the internal reading and uses its own
            // calibration key. The calibration value is divided by 100: for example, valueTemp
            // 29.5 with cfgData_ca_in_temp -150 gives 28.0, which is not above a max of 28, so no
            // alert.
            if (readBoolean(map, "existTempExt")) {
                temp = readFloat(map, "valueTempExt", 0) + readFloat(map, "cfgData_ca_out", 0) / 100;
            } else {
                temp = readFloat(map, "valueTemp", 0) + readFloat(map, "cfgData_ca_in_temp", 0) / 100;
            }
            float min = readFloat(map, "suitable_temperature_min", 18);
            float max = readFloat(map, "suitable_temperature_max", 28);
            if (temp < min || temp > max) {
                // The comparison stays in °C and only the printed values are converted. For
                // example, 30 °C against 18..28 prints 86.00, 64 and 82 in Fahrenheit.
                boolean fahrenheit = MainApplication.getIntance().getTempUnit().equals("F");
                String unit = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());
                text.append(getString(R.string.home_alert_temp, placeName,
                        String.format("%.2f", fahrenheit ? temp * 1.8f + 32 : temp) + unit,
                        String.format("%.0f", fahrenheit ? min * 1.8f + 32 : min) + unit,
                        String.format("%.0f", fahrenheit ? max * 1.8f + 32 : max) + unit));
            }
        }

        // Humidity is skipped for temperature-only sensors even when its alert switch is on.
        if (readBoolean(map, "alert_me_hum") && !readBoolean(map, "onlyTemp")) {
            float hum;
            if (readBoolean(map, "existHumExt")) {
                hum = readFloat(map, "valueHumExt", 0);
            } else {
                hum = readFloat(map, "valueHum", 0);
            }
            // Unlike temperature, one calibration key applies to both the internal and the
            // external humidity reading.
            hum += readFloat(map, "cfgData_ca_hum", 0) / 100;
            float min = readFloat(map, "suitable_humidity_min", 0);
            float max = readFloat(map, "suitable_humidity_max", 100);
            if (hum < min || hum > max) {
                // A newline separates the two messages when both ranges are broken.
                if (text.length() > 0) text.append("\n");
                text.append(getString(R.string.home_alert_hum, placeName,
                        String.format("%.2f", hum) + "%",
                        String.format("%.0f", min) + "%",
                        String.format("%.0f", max) + "%"));
            }
        }
        // Returning null rather than an empty string is how checkAlert knows there is nothing to
        // show.
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * Shows the alert dialog for this sensor when alerts are on and none is showing. Returns
     * whether a dialog was shown.
     */
    public boolean checkAlert(Map<String, Object> map) {
        // The checks run cheapest first, and getAlertText is computed only when a dialog could
        // actually be shown.
        if (!MainApplication.getIntance().alertOffOn) return false;
        if (alertDialog != null && alertDialog.isShowing()) return false;
        if (isFinishing()) return false;
        String text = getAlertText(map);
        if (text == null) return false;
        // The dialog is non-cancelable, so only the confirm button closes it, and that also runs
        // the handler below.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_alert_title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No more alerts until an alert switch is toggled again.
                        MainApplication.getIntance().alertOffOn = false;
                    }
                })
                .show();
        return true;
    }

    private static boolean readBoolean(Map<String, Object> map, String key) {
        // Accepts a Boolean or any value whose text is "true" in any letter case; missing keys and
        // any other text read as false.
        return map.get(key) != null && Boolean.parseBoolean(map.get(key).toString());
    }

    private static float readFloat(Map<String, Object> map, String key, float defaultValue) {
        // Parses the value's text, so Float, Double or numeric strings all work. A missing key
        // gives the default, and non-numeric text throws NumberFormatException.
        return map.get(key) != null ? Float.parseFloat(map.get(key).toString()) : defaultValue;
    }
}
