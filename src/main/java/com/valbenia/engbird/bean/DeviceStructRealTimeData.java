package com.valbenia.engbird.bean;

/**
 * The sensor's current reading, as held in its real-time characteristic (6 bytes, low byte
 * first): 0-1 temp (signed hundredths of °C), 2-3 humidity (hundredths of %), 4-5 probe (1 when an
 * external probe is plugged in; temp is then the probe's reading, which ca_out calibrates).
 * The values are raw: the app adds the calibrations itself.
 */
public class DeviceStructRealTimeData extends DeviceStructData {
    public static final int LENGTH = 6;

    public int temp;
    public int humidity;
    public int probe;

    /**
     * Returns false and leaves the fields as they were when fewer than LENGTH bytes are given.
     */
    public boolean parseBytes(byte[] bytes) {
        if (bytes == null || bytes.length < LENGTH) {
            return false;
        }
        temp = getInt16(bytes, 0);
        humidity = getUInt16(bytes, 2);
        probe = getUInt16(bytes, 4);
        return true;
    }
}
