package com.valbenia.engbird.bean;

/**
 * Base of the sensor's byte structures. Multi-byte values travel low byte first.
 */
public class DeviceStructData {

    /**
     * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) over the first len bytes.
     * The sensor sends it low byte first. Example: the bytes of "123456789" give 0x4B37.
     */
    public static int crc16l(byte[] data, int len) {
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xa001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xffff;
    }

    protected static int getInt16(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8);
    }

    protected static int getUInt16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    protected static int getInt32(byte[] bytes, int offset) {
        return getUInt16(bytes, offset) | getUInt16(bytes, offset + 2) << 16;
    }

    protected static void putInt16(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }

    protected static void putInt32(byte[] bytes, int offset, int value) {
        putInt16(bytes, offset, value);
        putInt16(bytes, offset + 2, value >> 16);
    }
}
