package com.valbenia.engbird.bean;

/**
 * The sensor's configuration, as held in its config characteristic (14 bytes, low byte first):
 * 0-1 reserved, 2-3 ca_in_temp, 4-5 ca_out, 6-7 ca_hum (signed hundredths of °C or %),
 * 8-11 interval (seconds between records), 12-13 version.
 */
public class DeviceStructCfgData extends DeviceStructData {
    public static final int LENGTH = 14;

    public int reserved;
    public int ca_in_temp;
    public int ca_out;
    public int ca_hum;
    public int interval;
    public int version;

    /**
     * Returns false and leaves the fields as they were when fewer than LENGTH bytes are given.
     */
    public boolean parseBytes(byte[] bytes) {
        if (bytes == null || bytes.length < LENGTH) {
            return false;
        }
        reserved = getUInt16(bytes, 0);
        ca_in_temp = getInt16(bytes, 2);
        ca_out = getInt16(bytes, 4);
        ca_hum = getInt16(bytes, 6);
        interval = getInt32(bytes, 8);
        version = getUInt16(bytes, 12);
        return true;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[LENGTH];
        putInt16(bytes, 0, reserved);
        putInt16(bytes, 2, ca_in_temp);
        putInt16(bytes, 4, ca_out);
        putInt16(bytes, 6, ca_hum);
        putInt32(bytes, 8, interval);
        putInt16(bytes, 12, version);
        return bytes;
    }
}
