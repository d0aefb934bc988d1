package com.valbenia.engbird.event;

/**
 * One advertisement heard by the scan: the sensor's address and its raw scan record.
 */
public class DeviceAdvEvent {
    public String macAddr;
    public byte[] scanRecord;

    public DeviceAdvEvent(String macAddr, byte[] scanRecord) {
        this.macAddr = macAddr;
        this.scanRecord = scanRecord;
    }
}
