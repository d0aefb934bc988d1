package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.event.CalendarDayCheckDataEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.Date;

/**
 * One day cell of ViewCalendar: the day number, grey when the day has no data, filled when
 * selected. Setting the date posts a CalendarDayCheckDataEvent so a screen can grey the day.
 */
public class ViewCalendarDay extends TextView {

    /**
     * Local midnight of the day shown; null for an empty cell.
     */
    public Date date;

    private boolean gray;
    private boolean selected;

    /**
     * setGray's view change goes through the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ViewCalendarDay(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(16);
        render();
    }

    public void setDate(Date date) {
        this.date = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        EventBus.getDefault().post(new CalendarDayCheckDataEvent(this));
    }

    public void setGray(final boolean gray) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewCalendarDay.this.gray = gray;
                render();
            }
        });
    }

    public void setDaySelected(boolean selected) {
        this.selected = selected;
        render();
    }

    private void render() {
        if (selected) {
            setBackgroundResource(R.drawable.calendar_day_selected);
            setTextColor(getResources().getColor(R.color.normalWhite));
        } else {
            setBackgroundResource(0);
            setTextColor(getResources().getColor(gray ? R.color.calendar_day_gray : R.color.normalBlack));
        }
    }
}
