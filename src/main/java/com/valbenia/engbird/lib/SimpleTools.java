package com.valbenia.engbird.lib;

import java.util.Calendar;
import java.util.regex.Pattern;

public class SimpleTools {

    /**
     * A plain signed decimal: "-1.5", "2", "+3", "0.5", ".5", "2.". No exponent, NaN, hex, suffix
     * or spaces.
     */
    private static final Pattern NUMERIC = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * "°F" for "F", otherwise "°C": the degree sign plus a letter. HistoryTrendView reads the single
     * character ℃ as Fahrenheit input, so that character is never returned.
     */
    public static String getTemperatureUnitString(String unit) {
        if ("F".equals(unit)) {
            return "\u00B0F";
        }
        return "\u00B0C";
    }

    /**
     * True exactly when Float.parseFloat takes the text as a plain signed decimal. Null is false.
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * Number of days in the month of this instant, in local time.
     */
    public static int getMonthLastDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
