/*
 * Pins three SimpleTools helpers. One maps "C" and "F" to degree-sign unit strings. isNumeric
 * accepts only an optional sign, digits and at most one point with at least one digit.
 * getMonthLastDay gives the length of the month containing a timestamp.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SimpleToolsTest {

    @Test
    public void temperatureUnitString() {
        assertEquals("\u00B0C", SimpleTools.getTemperatureUnitString("C"));
        assertEquals("\u00B0F", SimpleTools.getTemperatureUnitString("F"));
    }

    @Test
    public void isNumericTakesPlainSignedDecimalsOnly() {
        // ".5" and "2." pass, so digits on one side of the point are enough.
        for (String s : new String[]{"2", "-1.5", "+3", "0.5", ".5", "2."}) {
            assertTrue(s, SimpleTools.isNumeric(s));
        }
        // Rejected: null, empty, a lone sign or point, letters, exponents, repeated points,
        // spaces, suffixes, hex, NaN and a comma decimal.
        for (String s : new String[]{null, "", "-", ".", "abc", "1e5", "1.2.3", " 1", "1f", "0x1F", "NaN", "1,5"}) {
            assertFalse(String.valueOf(s), SimpleTools.isNumeric(s));
        }
    }

    @Test
    public void monthLastDay() {
        assertEquals(31, SimpleTools.getMonthLastDay(millis(2023, Calendar.JANUARY, 31)));
        assertEquals(30, SimpleTools.getMonthLastDay(millis(2023, Calendar.APRIL, 1)));
        assertEquals(28, SimpleTools.getMonthLastDay(millis(2023, Calendar.FEBRUARY, 10)));
        // 2024 is a leap year; 2100 is divisible by 100 but not by 400, so its February has 28
        // days.
        assertEquals(29, SimpleTools.getMonthLastDay(millis(2024, Calendar.FEBRUARY, 29)));
        assertEquals(28, SimpleTools.getMonthLastDay(millis(2100, Calendar.FEBRUARY, 1)));
    }

    private static long millis(int year, int month, int day) {
        // Local-time midnight of the given day; month uses Calendar's zero-based constants.
        return new GregorianCalendar(year, month, day).getTimeInMillis();
    }
}
