/*
 * Builds 22-byte advertisement records with chosen fields and checks the map that
 * DeviceUtil.parseAdvertisementPacket returns. The checks cover which of L, H1 and H2 fill the
 * temperature, humidity and external-probe entries for each mode byte, and how name byte 's' or
 * 't' changes onlyTemp and those choices. Readings are hundredths, so 2345 means 23.45.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

public class DeviceUtilTest {
    /**
     * Name bytes are compared as plain character codes.
     */
    private static final int SPS = 's';
    private static final int TPS = 't';

    /** An advertisement with name byte 9, L (bytes 14-15), H1 (16-17), mode (18), H2 (19-20), battery (21). */
    private static Map<String, Object> parse(int name, int mode, int low, int high1, int high2, int battery) {
        // Every byte outside the listed positions stays zero.
        byte[] r = new byte[22];
        r[9] = (byte) name;
        // Little-endian 16-bit fields, read back as signed: -525 is stored as 0xF3, 0xFD and comes
        // back as -5.25.
        r[14] = (byte) low;
        r[15] = (byte) (low >> 8);
        r[16] = (byte) high1;
        r[17] = (byte) (high1 >> 8);
        r[18] = (byte) mode;
        r[19] = (byte) high2;
        r[20] = (byte) (high2 >> 8);
        r[21] = (byte) battery;
        return DeviceUtil.parseAdvertisementPacket("A4:C1:38:03:00:01", r);
    }

    private static void assertReadings(Map<String, Object> m, float temp, float hum, float tempExt, float humExt,
                                       boolean existTempExt, boolean existHumExt) {
        // The 0.001 tolerance absorbs float rounding from dividing hundredths by 100.
        assertEquals(temp, (Float) m.get("valueTemp"), 0.001f);
        assertEquals(hum, (Float) m.get("valueHum"), 0.001f);
        assertEquals(tempExt, (Float) m.get("valueTempExt"), 0.001f);
        assertEquals(humExt, (Float) m.get("valueHumExt"), 0.001f);
        assertEquals(existTempExt, m.get("existTempExt"));
        assertEquals(existHumExt, m.get("existHumExt"));
    }

    @Test
    public void spsModesPickTheirReadings() {
        // Mode 0: L is the temperature and H1 the humidity; H2 (999) appears nowhere.
        Map<String, Object> m = parse(SPS, 0, 2345, 4810, 999, 90);
        assertEquals("A4:C1:38:03:00:01", m.get("macAddr"));
        assertEquals(Boolean.FALSE, m.get("onlyTemp"));
        assertEquals(Integer.valueOf(90), m.get("value_battery"));
        assertReadings(m, 23.45f, 48.10f, 0, 0, false, false);
        // Mode 1 takes H2 as the temperature and L as the probe temperature; mode 2 takes H2 as
        // the probe humidity; mode 3 expects H2 in both internal entries with L and H1 as the
        // probe pair; mode 4 yields zeros and no flags.
        assertReadings(parse(SPS, 1, 550, 4810, 2345, 90), 23.45f, 48.10f, 5.50f, 0, true, false);
        assertReadings(parse(SPS, 2, 2345, 4810, 6000, 90), 23.45f, 48.10f, 0, 60.00f, false, true);
        assertReadings(parse(SPS, 3, 550, 6000, 2345, 90), 23.45f, 23.45f, 5.50f, 60.00f, true, true);
        assertReadings(parse(SPS, 4, 2345, 4810, 6000, 90), 0, 0, 0, 0, false, false);
    }

    @Test
    public void tpsFillsOnlyTheProbeInModesOneAndTwo() {
        // A 't' record reads mode 0 like 's' but reports onlyTemp true.
        Map<String, Object> m = parse(TPS, 0, 2345, 4810, 999, 90);
        assertEquals(Boolean.TRUE, m.get("onlyTemp"));
        assertReadings(m, 23.45f, 48.10f, 0, 0, false, false);
        // In modes 1 and 2 only the probe field is filled and the internal readings stay 0; mode 3
        // fills nothing.
        assertReadings(parse(TPS, 1, 550, 4810, 2345, 90), 0, 0, 5.50f, 0, true, false);
        assertReadings(parse(TPS, 2, 2345, 4810, 6000, 90), 0, 0, 0, 60.00f, false, true);
        assertReadings(parse(TPS, 3, 550, 6000, 2345, 90), 0, 0, 0, 0, false, false);
    }

    @Test
    public void negativeTemperaturesAndBattery() {
        // A battery byte of -10 comes back as 0, while 100 below is kept as is.
        Map<String, Object> m = parse(SPS, 0, -525, 4810, 0, -10);
        assertReadings(m, -5.25f, 48.10f, 0, 0, false, false);
        assertEquals(Integer.valueOf(0), m.get("value_battery"));
        // L of -1 yields a probe temperature of -0.01, and H2 of -1000 yields an internal
        // temperature of -10.00.
        m = parse(SPS, 1, -1, 4810, -1000, 100);
        assertReadings(m, -10.00f, 48.10f, -0.01f, 0, true, false);
        assertEquals(Integer.valueOf(100), m.get("value_battery"));
    }
}
