/*
 * Round-trips device maps and history lists through SimpleDB under Robolectric. Values come back
 * with their boxed types. The device list follows first-save order. Each device's temperature and
 * humidity history returns sorted oldest first. delDevice removes the device and both its
 * histories while another device's data stays.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SimpleDBTest {
    private static final String A = "A4:C1:38:04:00:01";
    private static final String B = "A4:C1:38:04:00:02";

    /**
     * Items keep the given order, and autoboxing stores dateline as Long and value as Float, the
     * types the reads must return.
     */
    private static ArrayList<Map<String, Object>> history(long dateline, float value, long dateline2, float value2) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (Object[] pair : new Object[][]{{dateline, value}, {dateline2, value2}}) {
            Map<String, Object> item = new HashMap<>();
            item.put("dateline", pair[0]);
            item.put("value", pair[1]);
            list.add(item);
        }
        return list;
    }

    @Test
    public void savedMapComesBackWithItsTypes() {
        // A device never saved reads back as an empty map rather than null.
        assertTrue(SimpleDB.getDevice(A).isEmpty());
        Map<String, Object> map = new HashMap<>();
        map.put("macAddr", A);
        map.put("placeIcon", 3);
        map.put("valueTemp", -5.25f);
        map.put("alert_me_temp", true);
        map.put("history_last_seen", 1700000000123L);
        // A null value is part of the map, so the read-back must keep that key with null for the
        // maps to be equal.
        map.put("note", null);
        SimpleDB.saveDevice(A, map);
        // HashMap equality compares with each value's equals, so Integer 3 differs from Long 3 or "3".
        assertEquals(map, SimpleDB.getDevice(A));

        // The second save must replace the stored map entirely, so the removed key must be gone
        // and the changed icon must read 4.
        map.remove("note");
        map.put("placeIcon", 4);
        SimpleDB.saveDevice(A, map);
        assertEquals(map, SimpleDB.getDevice(A));
    }

    @Test
    public void listOrderHistoryOldestFirstAndDeleteDropsIt() {
        // B is saved twice; the list keeps one entry for it and leaves it ahead of A.
        for (String mac : new String[]{B, A, B}) {
            Map<String, Object> map = new HashMap<>();
            map.put("macAddr", mac);
            SimpleDB.saveDevice(mac, map);
        }
        // In the order first saved.
        assertEquals(B, SimpleDB.getDeviceList().get(0).get("macAddr"));
        assertEquals(A, SimpleDB.getDeviceList().get(1).get("macAddr"));
        // A's temperature history is given newest first; the read at 434 expects it reordered by
        // dateline.
        SimpleDB.saveDeviceHistoryDataOfTemp(A, history(1700000600L, 21.5f, 1700000000L, 20.25f));
        SimpleDB.saveDeviceHistoryDataOfHum(A, history(1700000000L, 55f, 1700000600L, 56f));
        // B's history is kept apart from A's, so 441 can show it survives A's deletion.
        SimpleDB.saveDeviceHistoryDataOfTemp(B, history(1700000000L, 1f, 1700000600L, 2f));

        assertEquals(history(1700000000L, 20.25f, 1700000600L, 21.5f), SimpleDB.getDeviceHistoryDataOfTemp(A));
        assertEquals(history(1700000000L, 55f, 1700000600L, 56f), SimpleDB.getDeviceHistoryDataOfHum(A));

        SimpleDB.delDevice(A);
        assertTrue(SimpleDB.getDevice(A).isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(A).isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfHum(A).isEmpty());
        assertEquals(2, SimpleDB.getDeviceHistoryDataOfTemp(B).size());
        assertEquals(1, SimpleDB.getDeviceList().size());
        assertEquals(B, SimpleDB.getDeviceList().get(0).get("macAddr"));
    }
}
