/*
 * Lets the user register a sensor. While the screen is in front it runs its own BLE scan and
 * collects advertisements of sensors not yet in SimpleDB into an ordered map, adding one list row
 * per new MAC. Picking a row stores the MAC in selectedMacAddr and swaps the list for the place
 * grid built in onCreate. Picking a place copies the latest parsed advertisement, adds the place
 * and default alert fields, saves the result and finishes. Back from the grid clears the selection
 * and returns to the list.
 */
package com.valbenia.engbird.module.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceAdvEvent;
import com.valbenia.engbird.lib.DeviceUtil;
import com.valbenia.engbird.lib.SimpleBluetoothManager;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.views.ViewDevicePlace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the sensors the scan hears that are not saved yet; tapping one shows the place grid, and
 * tapping a place saves the sensor and goes back to Home.
 */
public class DeviceAddActivity extends BaseActivity {
    /**
     * This is the grid width; changing it changes the row count and where the blank cells and
     * spacers fall.
     */
    private static final int PLACE_COLUMNS = 3;

    /** Place titles in the order of DeviceUtil.placeIcons. */
    public static final int[] placeTitles = new int[]{
            R.string.home_place_house,
            R.string.home_place_outdoor,
            R.string.home_place_child,
            R.string.home_place_car,
            R.string.home_place_medicine,
            R.string.home_place_clothes,
            R.string.home_place_wine,
            R.string.home_place_pet,
            R.string.home_place_fruit,
            R.string.home_place_other
    };

    private TextView textHint;
    private View layoutList;
    private LinearLayout layoutDeviceList;
    private LinearLayout layoutPlaceGrid;
    /** Latest parsed advertisement of each unsaved sensor heard, in the order first heard. */
    private Map<String, Map<String, Object>> heardDevices = new LinkedHashMap<>();
    /**
     * This is non-null exactly while the place grid is shown; onBackPressed and saveDevice both
     * branch on it.
     */
    private String selectedMacAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        EventBus.getDefault().register(this);

        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        textHint = findViewById(R.id.text_hint);
        layoutList = findViewById(R.id.layout_list);
        layoutDeviceList = findViewById(R.id.layout_device_list);
        layoutPlaceGrid = findViewById(R.id.layout_place_grid);
        buildPlaceGrid();
        showList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home stops its scan when it leaves, so this screen scans for itself.
        if (HomeActivity.hasBlePermissions(this)) {
            // Without the permissions no scan runs and the hint stays on searching; this screen
            // does not ask for the permissions itself.
            SimpleBluetoothManager.getInstance().startBLE();
        }
    }

    @Override
    protected void onPause() {
        // Once this screen finishes, Home restarts its own scan in its onResume, which runs after
        // this onPause.
        SimpleBluetoothManager.getInstance().stopBLE();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From the place grid, back returns to the list.
        if (selectedMacAddr != null) {
            showList();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAdvEvent(DeviceAdvEvent event) {
        // Sensors already in SimpleDB are never listed here; Home's subscriber handles those.
        if (!SimpleDB.getDevice(event.macAddr).isEmpty()) return;
        Map<String, Object> parsed = DeviceUtil.parseAdvertisementPacket(event.macAddr, event.scanRecord);
        // Putting an existing key into a LinkedHashMap keeps its original position, so rows stay
        // in first-heard order while the stored parse is refreshed. Only the first advertisement
        // of a MAC adds a row.
        boolean isNew = !heardDevices.containsKey(event.macAddr);
        heardDevices.put(event.macAddr, parsed);
        if (isNew) {
            // The kind label comes from the first advertisement only; a later onlyTemp value
            // updates the map but not the row text.
            addDeviceRow(event.macAddr, Boolean.TRUE.equals(parsed.get("onlyTemp")));
            // While the place grid is up, the hint shows the picked MAC, so a newly heard sensor
            // must not overwrite it.
            if (selectedMacAddr == null) textHint.setText(R.string.home_add_pick_sensor);
        }
    }

    private void addDeviceRow(final String macAddr, boolean onlyTemp) {
        View row = LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_2, layoutDeviceList, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(macAddr);
        ((TextView) row.findViewById(android.R.id.text2)).setText(onlyTemp ? R.string.home_kind_tps : R.string.home_kind_sps);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMacAddr = macAddr;
                layoutList.setVisibility(View.GONE);
                layoutPlaceGrid.setVisibility(View.VISIBLE);
                // The rows stay in layoutDeviceList while hidden, so showList only flips
                // visibility and keeps them.
                textHint.setText(getString(R.string.home_add_pick_place, macAddr));
            }
        });
        layoutDeviceList.addView(row);
    }

    private void showList() {
        selectedMacAddr = null;
        layoutPlaceGrid.setVisibility(View.GONE);
        layoutList.setVisibility(View.VISIBLE);
        // The searching hint shows until the first sensor is heard; coming back from the grid
        // always has at least one sensor.
        textHint.setText(heardDevices.isEmpty() ? R.string.home_add_searching : R.string.home_add_pick_sensor);
    }

    /** Rows of PLACE_COLUMNS ViewDevicePlace cells, the last row padded with blank cells. */
    private void buildPlaceGrid() {
        int count = DeviceUtil.placeIcons.length;
        // This is ceiling division: with ten icons and three columns, (10 + 2) / 3 = 4 rows. The
        // last row holds index 9 plus two blank cells for indices 10 and 11.
        int rows = (count + PLACE_COLUMNS - 1) / PLACE_COLUMNS;
        for (int r = 0; r < rows; r++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < PLACE_COLUMNS; c++) {
                // placeTitles is indexed with the same index, so it needs at least as many entries
                // as DeviceUtil.placeIcons.
                final int index = r * PLACE_COLUMNS + c;
                final ViewDevicePlace cell = new ViewDevicePlace(this, null);
                if (index < count) {
                    cell.setIcon(DeviceUtil.placeIcons[index]);
                    cell.setTitle(getString(placeTitles[index]));
                    cell.setChecked(false);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cell.setChecked(true);
                            saveDevice(index);
                        }
                    });
                } else {
                    cell.setBlank();
                }
                // Spacers go between cells only, with none after the last column or under the last
                // row.
                if (c < PLACE_COLUMNS - 1) cell.showSpacerRight();
                if (r < rows - 1) cell.showSpacerBottom();
                rowLayout.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            layoutPlaceGrid.addView(rowLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Saves the selected sensor at the place of this index and goes back to Home. */
    private void saveDevice(int placeIndex) {
        // A picked MAC always came from a row, so heardDevices holds it for the copy below.
        if (selectedMacAddr == null) return;
        // The map is copied so the added place and threshold keys do not go into heardDevices'
        // entry.
        Map<String, Object> map = new HashMap<>(heardDevices.get(selectedMacAddr));
        map.put("macAddr", selectedMacAddr);
        map.put("placeName", getString(placeTitles[placeIndex]));
        map.put("placeIcon", placeIndex);
        // These default suitable ranges match the fallbacks HomeActivity.getAlertText uses when
        // the keys are missing, and both alert switches start off.
        map.put("suitable_temperature_min", 18f);
        map.put("suitable_temperature_max", 28f);
        map.put("suitable_humidity_min", 0f);
        map.put("suitable_humidity_max", 100f);
        map.put("alert_me_temp", false);
        map.put("alert_me_hum", false);
        SimpleDB.saveDevice(selectedMacAddr, map);
        // Home's onResume then rebuilds its cards from SimpleDB, so the new sensor appears there.
        finish();
    }
}
