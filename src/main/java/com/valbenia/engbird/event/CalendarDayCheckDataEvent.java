package com.valbenia.engbird.event;

import com.valbenia.engbird.module.history.view.ViewCalendarDay;

/**
 * Asks whether a calendar day has data, so the day can be greyed.
 */
public class CalendarDayCheckDataEvent {
    public ViewCalendarDay viewCalendarDay;

    public CalendarDayCheckDataEvent(ViewCalendarDay viewCalendarDay) {
        this.viewCalendarDay = viewCalendarDay;
    }
}
