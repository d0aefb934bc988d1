/*
 * Tests HistoryTool on history records, which are maps of a dateline and a float value. It covers
 * cutting a time range, snapping records to an interval, and merging temperature and humidity
 * lists by slot. records builds the input from flat pairs, and str turns the output into a compact
 * string so each case fits in one assertEquals.
 */
package com.valbenia.inkbirdchart2019.lib;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;

public class HistoryToolTest {

    /** Records from pairs of dateline and value. */
    private static ArrayList<Map<String, Object>> records(long... pairs) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        // pairs must have even length; an odd count throws ArrayIndexOutOfBoundsException when
        // reading the last value.
        for (int i = 0; i < pairs.length; i += 2) {
            Map<String, Object> r = new HashMap<>();
            r.put("dateline", pairs[i]);
            r.put("value", (float) pairs[i + 1]);
            list.add(r);
        }
        return list;
    }

    /** "dateline=value " per record; a merged row as "temp... hum... | ". */
    private static String str(List<Map<String, Object>> list) {
        String s = "";
        for (Map<String, Object> r : list) {
            // A merged row has no value key: its temp and hum maps are printed recursively, then
            // the row is closed with "| ".
            s += r.containsKey("value") ? r.get("dateline") + "=" + r.get("value") + " " : "";
            for (String k : new String[]{"temp", "hum"}) if (r.containsKey(k)) s += k + str(Arrays.asList((Map<String, Object>) r.get(k)));
            s += r.containsKey("value") ? "" : "| ";
        }
        return s;
    }

    @Test
    public void cutsRangeAndKeepsFirstRecordPerInterval() {
        // Both ends are inclusive, so 200 and 300 are kept.
        assertEquals("200=2.0 300=3.0 ", str(HistoryTool.getSubDatalistWithTimeRange(records(100, 1, 200, 2, 300, 3, 400, 4), 200, 300)));
        // Interval 300: aligned times, the first record of a slot wins, empty slots are dropped.
        ArrayList<Map<String, Object>> raw = records(890, 1, 905, 2, 1190, 3, 1800, 4, 1810, 5);
        // Rounding down to multiples of 300 puts 890 in slot 600 and 905 in slot 900; 1190 falls
        // into 900 and 1810 into 1800, both dropped as later records of their slot, while empty
        // slots 1200 and 1500 produce nothing.
        assertEquals("600=1.0 900=2.0 1800=4.0 ", str(HistoryTool.filterHistoryDataWithInterval(raw, 300)));
        assertEquals("600=1.0 900=2.0 1800=4.0 ", str(HistoryTool.roundDataTimeWithInterval(raw, 300)));
    }

    @Test
    public void mergesTemperatureAndHumidityBySlot() {
        // 605 and 610 share slot 600, so one row holds temp 21 and hum 50; slot 900 has only
        // humidity and 1210 rounds to 1200 with only temperature, and a row lacks the key of its
        // missing side.
        assertEquals("temp600=21.0 hum600=50.0 | hum900=55.0 | temp1200=23.0 | ",
                str(HistoryTool.MergeArrayTempAndArrayHum(records(605, 21, 1210, 23), records(610, 50, 900, 55), 300)));
    }
}
