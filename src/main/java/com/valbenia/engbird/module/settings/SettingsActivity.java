/*
 * onCreate wires the views first and then fills in data, because initDATA writes into text views
 * that initViews looks up. The activity itself is the click listener for the navigation rows and
 * routes each click by view id. The unit toggle reads and writes the temperature unit through the
 * MainApplication instance, so the choice is kept outside this screen.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Settings screen: shows the app version and current language, stores the °C/°F unit, and opens
 * the feedback, language and help screens.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "SettingsActivity";

    private TextView text_version_value;
    private TextView text_language_value;
    private View row_item_feedBack;
    private View row_item_language;
    private ImageView action_button_back;

    private SegmentedGroup segmentedCF;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        initDATA();
    }

    public void initViews(){
        ViewHeaderBar viewHeaderBar= findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        text_version_value = findViewById(R.id.text_version_value);

        row_item_feedBack = findViewById(R.id.row_item_feedBack);
        row_item_feedBack.setOnClickListener(this);
        row_item_language = findViewById(R.id.row_item_language);
        row_item_language.setOnClickListener(this);
        findViewById(R.id.row_item_help).setOnClickListener(this);

        text_language_value = findViewById(R.id.text_language_value);


        segmentedCF = findViewById(R.id.segmented_cf);

        // Any stored unit other than "C" selects °F.
        if(MainApplication.getIntance().getTempUnit().equals("C")){
            segmentedCF.check(R.id.segmented_c);
        }else{
            segmentedCF.check(R.id.segmented_f);
        }

        // The listener is registered after the initial check, so restoring the saved unit does not
        // write it back. From then on, every toggle stores "C" or "F" straight away.
        segmentedCF.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if(checkedId == R.id.segmented_c) {
                    MainApplication.getIntance().saveTempUnit("C");
                } else{
                    MainApplication.getIntance().saveTempUnit("F");
                }


            }
        });

    }

    public void initDATA(){

        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            // Flag 0 asks for no extra package details; versionName comes from the app's own
            // manifest.
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            String version = info.versionName;

            text_version_value.setText(version);


        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, only the stack trace is printed and
            // the version text keeps its layout value.
            e.printStackTrace();
        }


        // language is not declared in this class. Its title is set each time the screen is
        // created, so a change made on the language screen only shows once this screen is built
        // again.
        text_language_value.setText(LanguageUtil.getLanguageTitle(language));

    }



    @Override
    public void onClick(View view) {
        if(view.getId() == row_item_feedBack.getId()){  //跳转到反馈界面
            Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
            startActivity(intent);
        }else if(view.getId() == row_item_language.getId()){ //跳转到语言设置界面
            Intent intent = new Intent(SettingsActivity.this, SettingsLanguageActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.row_item_help){
            startActivity(new Intent(SettingsActivity.this, SettingHelpActivity.class));
        }
    }
}
