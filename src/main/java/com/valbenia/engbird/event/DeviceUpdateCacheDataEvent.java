package com.valbenia.engbird.event;

import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructRealTimeData;

/**
 * Data read from the sensor over the settings connection. One of the two is set, the other null.
 */
public class DeviceUpdateCacheDataEvent {
    public DeviceStructCfgData cfgData;
    public DeviceStructRealTimeData realTimeData;

    public DeviceUpdateCacheDataEvent(DeviceStructCfgData cfgData, DeviceStructRealTimeData realTimeData) {
        this.cfgData = cfgData;
        this.realTimeData = realTimeData;
    }
}
