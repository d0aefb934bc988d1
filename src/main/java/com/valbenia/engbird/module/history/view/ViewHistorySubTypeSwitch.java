/*
 * Keeps two independent on/off flags, one for the internal sensor and one for the external probe,
 * and mirrors each flag onto its button's look. Callers read the flags with the getters and change
 * them with the enable methods.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

/**
 * Internal sensor / external probe toggles. Each one is on or off by itself; both start on.
 */
public class ViewHistorySubTypeSwitch extends LinearLayout {

    public TextView imageView_ic_btn_in;
    public TextView imageView_ic_btn_out;

    /**
     * These are set only through enableTypeIn and enableTypeOut, so each flag matches its button's
     * selected state.
     */
    private boolean statusIn;
    private boolean statusOut;

    public ViewHistorySubTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_sub_type_switch, this, true);

        imageView_ic_btn_in = (TextView) findViewById(R.id.imageView_ic_btn_in);
        imageView_ic_btn_out = (TextView) findViewById(R.id.imageView_ic_btn_out);

        // Calling the enable methods here, rather than assigning the fields, also styles both
        // buttons as selected.
        enableTypeIn(true);
        enableTypeOut(true);
    }

    public boolean getStatusIn() {
        return statusIn;
    }

    public boolean getStatusOut() {
        return statusOut;
    }

    public void enableTypeIn(boolean enable) {
        statusIn = enable;
        ViewHistoryTypeSwitch.markButton(imageView_ic_btn_in, enable);
    }

    public void enableTypeOut(boolean enable) {
        statusOut = enable;
        ViewHistoryTypeSwitch.markButton(imageView_ic_btn_out, enable);
    }
}
