package com.valbenia.engbird.event;

/**
 * State of clearing a sensor's history: 7 when done, -1, -2 or -4 on failure.
 */
public class DeviceHistoryDataClearEvent {
    public int state;

    public DeviceHistoryDataClearEvent(int state) {
        this.state = state;
    }
}
