package com.valbenia.engbird.module.history.lib;

import android.bluetooth.BluetoothProfile;

import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;
import com.valbenia.engbird.event.DeviceHistoryDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;
import com.valbenia.engbird.module.device.lib.SimpleGATT;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads a sensor's history for HistoryActivity: reads the config (for the record interval),
 * then the temperature history and, unless onlyTemp, the humidity history, posting one
 * DeviceHistoryDataEvent for each. DeviceHistoryDataProgressEvent states: 6 searching, -1 not
 * found, -2 signal too weak, 10 connecting, 11 connected, 12 ready, 1 progress, 17 no records,
 * 2 done, 14 disconnected, 15 CRC or framing error, -4 other Bluetooth error, 19 / 18 retry
 * directly / with a scan.
 */
public class HistoryGATT extends SimpleGATT {
    private static final int PHASE_HEADER = 0;
    private static final int PHASE_CONTENT = 1;
    private static final int PHASE_CRC = 2;

    /** The last state while connecting or downloading, 0 when idle. */
    public int connectionState;

    private boolean onlyTemp;
    private DeviceStructHistoryData history;
    private int phase;

    public void connectWithoutDiscover(String macAddr, boolean onlyTemp) {
        this.onlyTemp = onlyTemp;
        connectWithoutDiscover(macAddr);
    }

    public void discoverAndConnect(String macAddr, boolean onlyTemp) {
        this.onlyTemp = onlyTemp;
        discoverAndConnect(macAddr);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        connectionState = 0;
    }

    private void post(int state, float progress) {
        // -2 is a warning while the scan goes on.
        if (state != -2) {
            connectionState = (state == 1 || state == 6 || (state >= 10 && state <= 12)) ? state : 0;
        }
        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(macAddr, state, progress));
    }

    @Override
    protected void onStep(int code) {
        int state = code;
        if (code == 8) {
            state = 6;
        } else if (code == BluetoothProfile.STATE_CONNECTING) {
            state = 10;
        } else if (code == BluetoothProfile.STATE_CONNECTED) {
            state = 11;
        } else if (code == 3) {
            state = 12;
        } else if (code == BluetoothProfile.STATE_DISCONNECTED) {
            state = 14;
        }
        post(state, 0);
    }

    @Override
    protected void onReady() {
        super.onReady();
        readCfgData();
    }

    @Override
    protected void onCfgData(DeviceStructCfgData cfg) {
        request("temp");
    }

    @Override
    protected void onFailed() {
        onStep(BluetoothProfile.STATE_DISCONNECTED);
        end(-4);
    }

    private void request(String kind) {
        history = new DeviceStructHistoryData();
        history.callWhat = kind;
        phase = PHASE_HEADER;
        waitingFrames = true;
        queue(CMD_UUID, new byte[]{kind.equals("temp") ? CMD_HISTORY_TEMP : CMD_HISTORY_HUM});
    }

    private void end(int state) {
        waitingFrames = false;
        history = null;
        post(state, 0);
    }

    @Override
    protected void onNotify(byte[] frame) {
        if (!waitingFrames || history == null) return;
        if (phase == PHASE_HEADER) {
            if (frame.length < 4) {
                end(15);
                return;
            }
            history.parseHistoryLen(frame);
            if (history.mLen < 0) {
                end(15);
            } else if (history.mLen == 0) {
                // No temperature records means nothing was recorded at all.
                end(history.callWhat.equals("temp") ? 17 : 2);
            } else {
                phase = PHASE_CONTENT;
                post(1, 0);
            }
        } else if (phase == PHASE_CONTENT) {
            history.appendByteContent(frame);
            history.receiveContentFrameTotal++;
            post(1, (float) history.receiveContentFrameTotal / history.waitingContentFrameTotal);
            if (history.receiveContentFrameTotal >= history.waitingContentFrameTotal) {
                phase = PHASE_CRC;
            }
        } else {
            DeviceStructHistoryData data = history;
            if (!data.parseContentCRCbytesAndRunCRC(frame)) {
                end(15);
                return;
            }
            // The last record was taken now; the earlier ones lie one interval apart.
            data.parseHistoryContent(System.currentTimeMillis(), cfgData);
            if (data.dataList == null) {
                end(15);
                return;
            }
            EventBus.getDefault().post(new DeviceHistoryDataEvent(macAddr, cfgData, data));
            if (closed) return;
            if (data.callWhat.equals("temp") && !onlyTemp) {
                request("hum");
            } else {
                end(2);
            }
        }
    }
}
