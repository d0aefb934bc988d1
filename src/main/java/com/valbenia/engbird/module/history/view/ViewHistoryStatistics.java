/*
 * Sets three chart figures as text, each on its own, with one decimal and the caller's unit
 * appended. Apart from the three text views, nothing is kept.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

/**
 * Three labelled figures under the chart: average (left), maximum (centre), minimum (right).
 */
public class ViewHistoryStatistics extends LinearLayout {

    /**
     * These are looked up once in the constructor from the inflated layout, so the setters need
     * that layout to hold all three ids.
     */
    private TextView textAverage;
    private TextView textMaximum;
    private TextView textMinimum;

    public ViewHistoryStatistics(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics, this, true);

        textAverage = (TextView) findViewById(R.id.history_stat_average);
        textMaximum = (TextView) findViewById(R.id.history_stat_maximum);
        textMinimum = (TextView) findViewById(R.id.history_stat_minimum);
    }

    /**
     * Left, centre and right map to the average, maximum and minimum views. Each setter only
     * replaces that view's text and does not check the value against the others.
     */
    public void setLeftValue(float value, String unit) {
        textAverage.setText(format(value, unit));
    }

    public void setCenterValue(float value, String unit) {
        textMaximum.setText(format(value, unit));
    }

    public void setRightValue(float value, String unit) {
        textMinimum.setText(format(value, unit));
    }

    // One decimal in the default locale, e.g. 23.46 and "°C" give "23.5°C".
    private static String format(float value, String unit) {
        // The unit is appended directly with no separator, so an empty unit leaves just the
        // number.
        return String.format("%.1f", value) + unit;
    }
}
