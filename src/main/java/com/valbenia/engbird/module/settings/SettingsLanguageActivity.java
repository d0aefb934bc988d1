/*
 * Lets the user pick the app language from a fixed list shown in a RecyclerView. onCreate builds
 * the list of codes before the views, because the adapter takes that list and the current language
 * when it is created. Each row shows a language title and a check mark on the current choice.
 * Tapping a row stores the code, applies it, and restarts the app at the home screen in a fresh
 * task.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.engbird.module.settings.views.ViewLanguageSettingsRow;

import java.util.ArrayList;

public class SettingsLanguageActivity extends BaseActivity {


    private ArrayList<String> dataList;
    private AdapterSettingLanguage adapterSettingLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        // initDATA must run first: initViews hands dataList to the adapter, which would otherwise
        // receive null.
        initDATA();
        initViews();
    }

    public void initViews(){
        ViewHeaderBar viewHeaderBar= findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        adapterSettingLanguage = new AdapterSettingLanguage(dataList, language);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapterSettingLanguage);


    }

    public void initDATA(){
        // Thirteen language codes, in display order. Each is turned into a title by LanguageUtil
        // and is stored unchanged when picked.
        dataList = new ArrayList<>();
        dataList.add("en");
        dataList.add("de");
        dataList.add("es");
        dataList.add("fr");
        dataList.add("it");

        dataList.add("ja");
        dataList.add("pt");
        dataList.add("ru");
        dataList.add("zh");
        dataList.add("el");
        dataList.add("hr");
        dataList.add("hu");
        dataList.add("sl");

    }

    /**
     * A non-static inner class, so its click handler can use the activity to build the intent and
     * reach the application context.
     */
    class AdapterSettingLanguage extends RecyclerView.Adapter<AdapterSettingLanguage.ViewHolder> {


        private ArrayList dataList;
        private String selectedLanguage; //当前已选择的语言

        /**
         * selectedLanguage is read once here, so the check mark shows the language that was
         * current when the screen was created.
         */
        public AdapterSettingLanguage(ArrayList dataList,String selectedLanguage){
            this.dataList = dataList;
            this.selectedLanguage = selectedLanguage;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_setting_language, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Items come from a raw ArrayList, so toString turns each back into its code. The
            // local variable hides the activity's language field inside this method.
            final String language = dataList.get(position).toString();

            holder.viewLanguageSettingRow.setTitle(LanguageUtil.getLanguageTitle(language));
            if(language.equals(selectedLanguage)){
                //如果当前已选择,则显示勾
                holder.viewLanguageSettingRow.setCheck(true);
            }else{
                holder.viewLanguageSettingRow.setCheck(false);
            }

            // Every row except the last draws a bottom border. With 13 items, positions 0 to 11
            // get one and position 12 does not.
            if(position < (dataList.size()-1)){
                holder.viewLanguageSettingRow.showBorderBottom(true);
            }else{
                holder.viewLanguageSettingRow.showBorderBottom(false);
            }

            // The listener is replaced on every bind, so a recycled holder always acts for the
            // code it currently shows.
            holder.viewLanguageSettingRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The code is stored first so the choice survives a restart, and only then
                    // applied to the application context.
                    SimpleSharedPreferences.putString("language", language);
                    LanguageUtil.changeAppLanguage(getApplicationContext(),language);
                    Intent intent = new Intent(SettingsLanguageActivity.this, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK finishes every activity in the current
                    // task, including this screen and the settings screen. HomeActivity then
                    // starts fresh, so every screen is rebuilt in the new language.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count follows the list given to the constructor: 13 rows with the codes from
            // initDATA.
            return dataList.size();
        }

        public class  ViewHolder extends RecyclerView.ViewHolder {

            ViewLanguageSettingsRow viewLanguageSettingRow;

            public ViewHolder(View itemView) {
                super(itemView);
                viewLanguageSettingRow = itemView.findViewById(R.id.view_language_setting_row);
            }
        }

    }

}
