package com.valbenia.engbird.event;

/**
 * No advertisement from this sensor for the home card's timeout.
 */
public class DeviceAdvTimeOutEvent {
    public String macAddr;

    public DeviceAdvTimeOutEvent(String macAddr) {
        this.macAddr = macAddr;
    }
}
