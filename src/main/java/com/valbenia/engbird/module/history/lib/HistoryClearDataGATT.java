package com.valbenia.engbird.module.history.lib;

import com.valbenia.engbird.event.DeviceHistoryDataClearEvent;
import com.valbenia.engbird.module.device.lib.SimpleGATT;

import org.greenrobot.eventbus.EventBus;

/**
 * Clears a sensor's records for HistoryActivity: scans for the sensor, connects and sends the clear
 * command. Posts DeviceHistoryDataClearEvent 7 once the sensor confirms, -1 when it is not found,
 * -2 when its signal is too weak, -4 on any other error, then disconnects.
 */
public class HistoryClearDataGATT extends SimpleGATT {

    public void discoverAndConnectToClearData(String macAddr) {
        discoverAndConnect(macAddr);
    }

    private void finish(int state) {
        disconnect();
        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(state));
    }

    @Override
    protected void onStep(int code) {
        // The other steps are not reported.
        if (code == -1 || code == -2) {
            finish(code);
        }
    }

    @Override
    protected void onReady() {
        resetHistoryData();
    }

    @Override
    protected void onCleared(boolean done) {
        finish(done ? 7 : -4);
    }

    @Override
    protected void onFailed() {
        finish(-4);
    }
}
