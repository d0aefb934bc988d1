package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

/**
 * Temperature / humidity switch of the history screen. The activity sets the click listeners on
 * the two buttons and calls switchToTemp or switchToHum to show which one is selected.
 */
public class ViewHistoryTypeSwitch extends LinearLayout {

    public TextView imageView_ic_btn_temp;
    public TextView imageView_ic_btn_hum;

    public ViewHistoryTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_type_switch, this, true);

        imageView_ic_btn_temp = (TextView) findViewById(R.id.imageView_ic_btn_temp);
        imageView_ic_btn_hum = (TextView) findViewById(R.id.imageView_ic_btn_hum);

        switchToTemp();
    }

    public void switchToTemp() {
        markButton(imageView_ic_btn_temp, true);
        markButton(imageView_ic_btn_hum, false);
    }

    public void switchToHum() {
        markButton(imageView_ic_btn_temp, false);
        markButton(imageView_ic_btn_hum, true);
    }

    /**
     * Shared by the history switches: a selected button is filled with the accent colour and has
     * white text, the others are white with grey text. isSelected() tells the state.
     */
    static void markButton(TextView button, boolean selected) {
        button.setSelected(selected);
        button.setBackgroundResource(selected ? R.drawable.history_ui_btn_selected : R.drawable.history_ui_btn_normal);
        button.setTextColor(button.getResources().getColor(selected ? R.color.normalWhite : R.color.history_ui_btn_text_normal));
    }
}
