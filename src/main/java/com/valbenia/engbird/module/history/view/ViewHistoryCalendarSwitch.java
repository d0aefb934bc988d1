package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Label of the day, week or month shown, with arrows to the neighbouring ranges. Ranges are
 * [begin, end) in local time; weeks start on Monday. The prev/next getters only compute: callers
 * move with setCurrentDate.
 */
public class ViewHistoryCalendarSwitch extends RelativeLayout {

    public View layout_button;
    public View btn_arrow_left;
    public View btn_arrow_right;
    public TextView view_text_select;
    public RelativeLayout lay_out_text;

    private int rangeType = HistoryTrendView.DATELINE_RANGE_TYPE_DAY;
    private Date currentDate = new Date();

    public ViewHistoryCalendarSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_calendar_switch, this, true);

        layout_button = findViewById(R.id.layout_button);
        btn_arrow_left = findViewById(R.id.btn_arrow_left);
        btn_arrow_right = findViewById(R.id.btn_arrow_right);
        view_text_select = (TextView) findViewById(R.id.view_text_select);
        lay_out_text = (RelativeLayout) findViewById(R.id.lay_out_text);

        setTextByDatelineRangeType();
    }

    /**
     * Also relabels, since the callers redraw right after a range type change.
     */
    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
        setTextByDatelineRangeType();
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setCurrentDate(Date date) {
        this.currentDate = date;
    }

    public void setTextByDatelineRangeType() {
        DateRange range = getCurrentDatelineRange();
        if (rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_WEEK) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The last day of the week is the day before the end.
            Date lastDay = new Date(range.dateEnd.getTime() - 1);
            view_text_select.setText(sdf.format(range.dateBegin) + " ~ " + sdf.format(lastDay));
        } else if (rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_MONTH) {
            view_text_select.setText(new SimpleDateFormat("yyyy-MM").format(range.dateBegin));
        } else {
            view_text_select.setText(new SimpleDateFormat("yyyy-MM-dd").format(range.dateBegin));
        }
    }

    public DateRange getCurrentDatelineRange() {
        return getDatelineRange(currentDate, rangeType);
    }

    public DateRange getPrevDatelineRange() {
        return getDatelineRange(new Date(getCurrentDatelineRange().dateBegin.getTime() - 1), rangeType);
    }

    public DateRange getNextDatelineRange() {
        return getDatelineRange(getCurrentDatelineRange().dateEnd, rangeType);
    }

    /**
     * The day, week (Monday first) or month holding the date; any other type counts as a day.
     */
    public static DateRange getDatelineRange(Date date, int rangeType) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int field;
        int amount;
        if (rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_WEEK) {
            // Days back to Monday: Monday 0 ... Sunday 6.
            int back = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DATE, -back);
            field = Calendar.DATE;
            amount = 7;
        } else if (rangeType == HistoryTrendView.DATELINE_RANGE_TYPE_MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
            amount = 1;
        } else {
            field = Calendar.DATE;
            amount = 1;
        }

        Date begin = calendar.getTime();
        calendar.add(field, amount);
        return new DateRange(begin, calendar.getTime());
    }
}
