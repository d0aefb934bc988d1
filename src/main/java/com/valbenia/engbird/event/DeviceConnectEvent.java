package com.valbenia.engbird.event;

/**
 * Connection state of the settings connection (SimpleGATT).
 */
public class DeviceConnectEvent {
    public int connectionState;

    public DeviceConnectEvent(int connectionState) {
        this.connectionState = connectionState;
    }
}
