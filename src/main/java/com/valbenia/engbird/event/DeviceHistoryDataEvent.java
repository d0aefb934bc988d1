package com.valbenia.engbird.event;

import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;

/**
 * History downloaded from one sensor, with the config read in the same session.
 */
public class DeviceHistoryDataEvent {
    public String macAddr;
    public DeviceStructCfgData cfgData;
    public DeviceStructHistoryData deviceStructHistoryData;

    public DeviceHistoryDataEvent(String macAddr, DeviceStructCfgData cfgData, DeviceStructHistoryData deviceStructHistoryData) {
        this.macAddr = macAddr;
        this.cfgData = cfgData;
        this.deviceStructHistoryData = deviceStructHistoryData;
    }
}
