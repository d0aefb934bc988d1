/*
 * Holds three buttons, of which initDATA marks at most the one matching a range type. Screens set
 * the public listener to hear which range a click asked for. They call initDATA to show a range
 * type chosen elsewhere, without any callback.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

/**
 * Day / Week / Month buttons. initDATA marks the button of a range type without telling the
 * listener; a click marks its button and then calls the listener.
 */
public class ViewTimeRangeSelection extends LinearLayout {

    public interface ViewTimeRangeSelectionListener {
        void onBtnDayClick();

        void onBtnWeekClick();

        void onBtnMonthClick();
    }

    /**
     * This may stay null; a click then only moves the mark.
     */
    public ViewTimeRangeSelectionListener listener;

    private TextView buttonDay;
    private TextView buttonWeek;
    private TextView buttonMonth;

    public ViewTimeRangeSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_time_range_selection, this, true);

        buttonDay = (TextView) findViewById(R.id.history_range_day);
        buttonWeek = (TextView) findViewById(R.id.history_range_week);
        buttonMonth = (TextView) findViewById(R.id.history_range_month);

        buttonDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking happens before the callback, so the listener already finds the clicked
                // button selected if it reads the buttons' state.
                initDATA(HistoryTrendView.DATELINE_RANGE_TYPE_DAY);
                if (listener != null) listener.onBtnDayClick();
            }
        });

        buttonWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDATA(HistoryTrendView.DATELINE_RANGE_TYPE_WEEK);
                if (listener != null) listener.onBtnWeekClick();
            }
        });

        buttonMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initDATA(HistoryTrendView.DATELINE_RANGE_TYPE_MONTH);
                if (listener != null) listener.onBtnMonthClick();
            }
        });

        // Day is marked at creation. No callback runs here, and the listener field is still null
        // at this point anyway.
        initDATA(HistoryTrendView.DATELINE_RANGE_TYPE_DAY);
    }

    /**
     * Marks the button of rangeType: 1001 day, 1007 week, 1031 month.
     */
    public void initDATA(int rangeType) {
        // Each button is compared on its own, so a value matching none of the three constants
        // leaves all three unmarked.
        ViewHistoryTypeSwitch.markButton(buttonDay, rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_DAY);
        ViewHistoryTypeSwitch.markButton(buttonWeek, rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_WEEK);
        ViewHistoryTypeSwitch.markButton(buttonMonth, rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_MONTH);
    }
}
