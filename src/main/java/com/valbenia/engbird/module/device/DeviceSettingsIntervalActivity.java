package com.valbenia.engbird.module.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.views.ViewDeviceSettingsIntervalRow;

/**
 * Picks a record interval. The row equal to the "seconds" extra is checked; tapping a row returns
 * its value as the "seconds" extra with RESULT_OK. Back returns RESULT_CANCELED without data.
 */
public class DeviceSettingsIntervalActivity extends BaseActivity {
    private static final int[] INTERVALS = {10, 30, 60, 300, 600, 1800, 3600};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_interval);
        initViews();
    }

    private void initViews() {
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int selected = getIntent().getIntExtra("seconds", 60);
        LinearLayout layoutRows = findViewById(R.id.layout_interval_rows);
        for (int i = 0; i < INTERVALS.length; i++) {
            final int seconds = INTERVALS[i];
            ViewDeviceSettingsIntervalRow row = new ViewDeviceSettingsIntervalRow(this, null);
            row.setTitle(row.seconds2Title(seconds));
            row.setCheck(seconds == selected);
            row.showBorderBottom(i < INTERVALS.length - 1);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("seconds", seconds);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            layoutRows.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
