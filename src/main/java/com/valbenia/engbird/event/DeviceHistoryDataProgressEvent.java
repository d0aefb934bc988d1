package com.valbenia.engbird.event;

/**
 * State of a history download; progress is a fraction from 0 to 1.
 */
public class DeviceHistoryDataProgressEvent {
    public String macAddr;
    public int state;
    public float progress;

    public DeviceHistoryDataProgressEvent(String macAddr, int state, float progress) {
        this.macAddr = macAddr;
        this.state = state;
        this.progress = progress;
    }
}
