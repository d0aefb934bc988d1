package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Month grid of ViewCalendarDay cells (Monday first) with month arrows, and the dialog's
 * button_confirm and button_cancel, which the screens bind. A tap selects a day; the selection
 * stands for the day, week or month of the range type.
 */
public class ViewCalendar extends LinearLayout {

    private int datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_DAY;
    /**
     * Local midnight of the selected day, or null.
     */
    private Date selectedDate;
    /**
     * First day of the month shown.
     */
    private Calendar shownMonth;

    private TextView textTitle;
    private LinearLayout layoutGrid;

    public ViewCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar, this, true);

        textTitle = (TextView) findViewById(R.id.calendar_title);
        layoutGrid = (LinearLayout) findViewById(R.id.calendar_grid);

        findViewById(R.id.calendar_arrow_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });

        findViewById(R.id.calendar_arrow_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
    }

    public void setDatelineRangeType(int datelineRangeType) {
        this.datelineRangeType = datelineRangeType;
        markSelection();
    }

    /**
     * Shows the month holding millis, with that day selected.
     */
    public void setOrResetCalendarView(long millis) {
        selectedDate = ViewHistoryCalendarSwitch.getDatelineRange(new Date(millis), HistoryTrendView.DATELINE_RANGE_TYPE_DAY).dateBegin;
        shownMonth = Calendar.getInstance();
        shownMonth.setTime(ViewHistoryCalendarSwitch.getDatelineRange(selectedDate, HistoryTrendView.DATELINE_RANGE_TYPE_MONTH).dateBegin);
        renderMonth();
    }

    /**
     * Begin of the day, week or month holding the selected day; null when nothing is selected.
     */
    public Date getSelectedDateBegin() {
        if (selectedDate == null) return null;
        return ViewHistoryCalendarSwitch.getDatelineRange(selectedDate, datelineRangeType).dateBegin;
    }

    private void moveMonth(int months) {
        shownMonth.add(Calendar.MONTH, months);
        renderMonth();
    }

    /**
     * Rebuilds the grid; every new day cell posts its data check event as it gets its date.
     */
    private void renderMonth() {
        textTitle.setText(new SimpleDateFormat("yyyy-MM").format(shownMonth.getTime()));
        layoutGrid.removeAllViews();

        int offset = (shownMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);

        Calendar day = (Calendar) shownMonth.clone();
        LinearLayout row = null;
        int cells = (offset + days + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                layoutGrid.addView(row);
            }
            LayoutParams params = new LayoutParams(0, cellHeight, 1f);
            if (i < offset || i >= offset + days) {
                row.addView(new View(getContext()), params);
                continue;
            }
            final ViewCalendarDay viewCalendarDay = new ViewCalendarDay(getContext());
            row.addView(viewCalendarDay, params);
            viewCalendarDay.setDate(day.getTime());
            viewCalendarDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDate = viewCalendarDay.date;
                    markSelection();
                }
            });
            day.add(Calendar.DATE, 1);
        }
        markSelection();
    }

    /**
     * In week mode the whole selected week is marked, otherwise the selected day.
     */
    private void markSelection() {
        DateRange range = null;
        if (selectedDate != null) {
            int type = datelineRangeType == HistoryTrendView.DATELINE_RANGE_TYPE_WEEK ? datelineRangeType : HistoryTrendView.DATELINE_RANGE_TYPE_DAY;
            range = ViewHistoryCalendarSwitch.getDatelineRange(selectedDate, type);
        }
        for (int r = 0; r < layoutGrid.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) layoutGrid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (!(row.getChildAt(c) instanceof ViewCalendarDay)) continue;
                ViewCalendarDay viewCalendarDay = (ViewCalendarDay) row.getChildAt(c);
                long time = viewCalendarDay.date.getTime();
                viewCalendarDay.setDaySelected(range != null && time >= range.dateBegin.getTime() && time < range.dateEnd.getTime());
            }
        }
    }
}
