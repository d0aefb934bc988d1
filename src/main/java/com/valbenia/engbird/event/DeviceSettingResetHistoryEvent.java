package com.valbenia.engbird.event;

/**
 * Result of the reset-history command: 1 on success, anything else on failure.
 */
public class DeviceSettingResetHistoryEvent {
    public int state;

    public DeviceSettingResetHistoryEvent(int state) {
        this.state = state;
    }
}
