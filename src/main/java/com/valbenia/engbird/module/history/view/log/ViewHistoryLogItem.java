/*
 * Binds one history log row to its layout: the constructor inflates view_history_log_item into
 * this view and caches the child views, and the owner then pushes a reading through the setters.
 * Temperature and humidity each get a value formatted to two decimals, a unit label and an up/down
 * arrow pair, with at most one arrow visible. The edit/mark icon, the HH:mm time and the humidity
 * block's visibility are set on their own. Each setter only touches its own widgets, so they can
 * be called in any order after construction.
 */
package com.valbenia.engbird.module.history.view.log;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewHistoryLogItem extends RelativeLayout {

    private ViewGroup layout_temp;
    private TextView text_temp;
    private TextView text_temp_unit;
    private View ic_temp_arrow_up;
    private View ic_temp_arrow_down;

    private ViewGroup layout_hum;
    private TextView text_hum;
    private TextView text_hum_unit;
    private View ic_hum_arrow_up;
    private View ic_hum_arrow_down;

    //button edit
    public View button_edit;
    private View ic_edit;
    private View ic_mark;

    private TextView text_time;

    public ViewHistoryLogItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this (true) makes the inflated children part of this RelativeLayout, which
        // is why the findViewById calls below can find them.
        inflater.inflate(R.layout.view_history_log_item, this, true);

        layout_temp = (ViewGroup)findViewById(R.id.layout_temp);
        text_temp = (TextView)findViewById(R.id.text_temp);
        text_temp_unit = (TextView)findViewById(R.id.text_temp_unit);
        ic_temp_arrow_up = findViewById(R.id.ic_temp_arrow_up);
        ic_temp_arrow_down = findViewById(R.id.ic_temp_arrow_down);

        layout_hum = (ViewGroup)findViewById(R.id.layout_hum);
        text_hum = (TextView)findViewById(R.id.text_hum);
        text_hum_unit = (TextView)findViewById(R.id.text_hum_unit);
        ic_hum_arrow_up = findViewById(R.id.ic_hum_arrow_up);
        ic_hum_arrow_down = findViewById(R.id.ic_hum_arrow_down);

        button_edit = findViewById(R.id.button_edit);
        ic_edit = findViewById(R.id.ic_edit);
        ic_mark =  findViewById(R.id.ic_mark);

        text_time = (TextView)findViewById(R.id.text_time);
    }

    /**
     * Only the sign of trend matters: positive shows the up arrow, negative the down arrow, zero
     * hides both. For example, 21.456 with trend -3 shows "21.46" and the down arrow, with the
     * decimal separator taken from the default locale.
     */
    public void setTempText(float value, String tempUnit,int trend){
        text_temp.setText(String.format("%.2f", value));
        text_temp_unit.setText(tempUnit);
        if(trend > 0) {
            ic_temp_arrow_up.setVisibility(View.VISIBLE);
            ic_temp_arrow_down.setVisibility(View.GONE);
        }
        if(trend < 0){
            ic_temp_arrow_up.setVisibility(View.GONE);
            ic_temp_arrow_down.setVisibility(View.VISIBLE);
        }
        if(trend == 0){
            ic_temp_arrow_up.setVisibility(View.GONE);
            ic_temp_arrow_down.setVisibility(View.GONE);
        }

    }

    /**
     * Same arrow scheme as setTempText, applied to the humidity block; the unit string goes to the
     * humidity unit label.
     */
    public void setHumText(float value,String tempUnit,int trend){
        text_hum.setText(String.format("%.2f", value));
        text_hum_unit.setText(tempUnit);
        if(trend > 0) {
            ic_hum_arrow_up.setVisibility(View.VISIBLE);
            ic_hum_arrow_down.setVisibility(View.GONE);
        }
        if(trend < 0){
            ic_hum_arrow_up.setVisibility(View.GONE);
            ic_hum_arrow_down.setVisibility(View.VISIBLE);
        }
        if(trend == 0){
            ic_hum_arrow_up.setVisibility(View.GONE);
            ic_hum_arrow_down.setVisibility(View.GONE);
        }
    }

    /**
     * A mark above zero swaps the edit icon for the mark icon; zero or below shows the edit icon.
     */
    public void setLayoutSettingType(int mark){
        if(mark > 0){
            ic_edit.setVisibility(View.GONE);
            ic_mark.setVisibility(View.VISIBLE);
        }else{
            ic_edit.setVisibility(View.VISIBLE);
            ic_mark.setVisibility(View.GONE);
        }
    }

    /**
     * date_line is in seconds and is scaled to milliseconds for Date, then shown as 24-hour HH:mm
     * in the default time zone; 3600 reads 01:00 only under UTC.
     */
    public void setTimeWithDateLine(long date_line){
        Date d = new Date(date_line*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String ds = sdf.format(d);
        text_time.setText(ds);
    }

    public void setOnlyTemp(boolean only){
        if(only){
            layout_hum.setVisibility(View.GONE);
        }else{
            layout_hum.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the humidity block's children rather than hiding it, so a later setOnlyTemp(false)
     * shows the container empty.
     */
    public void setEmptyHum(){layout_hum.removeAllViews();};

}
