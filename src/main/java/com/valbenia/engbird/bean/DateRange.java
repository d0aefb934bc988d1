package com.valbenia.engbird.bean;

import java.util.Date;

/**
 * A time range: its begin and its end.
 */
public class DateRange {
    public Date dateBegin;
    public Date dateEnd;

    public DateRange(Date dateBegin, Date dateEnd) {
        this.dateBegin = dateBegin;
        this.dateEnd = dateEnd;
    }
}
