package com.valbenia.engbird.module.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

/**
 * Edits a sensor's name. The "name" extra fills the field; Done returns the trimmed text as the
 * "placeName" extra with RESULT_OK. Back returns RESULT_CANCELED without data.
 */
public class DeviceSettingsNameActivity extends BaseActivity {
    private EditText editTextName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_name);
        initViews();
    }

    private void initViews() {
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
        viewHeaderBar.rightButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });

        editTextName = findViewById(R.id.edit_text_name);
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            editTextName.setText(name);
            editTextName.setSelection(name.length());
        }
    }

    private void saveName() {
        String name = editTextName.getText().toString().trim();
        if (name.isEmpty()) {
            showMessageHUD(R.mipmap.ic_hud_error, 2000, getString(R.string.device_settings_ui_name_empty));
            return;
        }
        hideKeyboard();
        Intent data = new Intent();
        data.putExtra("placeName", name);
        setResult(RESULT_OK, data);
        finish();
    }
}
