package com.valbenia.engbird.module.device.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructRealTimeData;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.event.DeviceSettingResetHistoryEvent;
import com.valbenia.engbird.event.DeviceUpdateCacheDataEvent;
import com.valbenia.engbird.lib.SimpleBluetoothManager;

import java.util.LinkedList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * GATT connection to one sensor, used by the settings screen. All Bluetooth work runs on the main
 * looper; states and results go out on the EventBus as DeviceConnectEvent (STATE_CONNECTING,
 * STATE_CONNECTED, 3 services and characteristics ready, STATE_DISCONNECTED, 8 searching,
 * -1 not found, -2 signal too weak, 19 / 18 retry directly / with a scan), DeviceUpdateCacheDataEvent
 * and DeviceSettingResetHistoryEvent.
 *
 * The sensor's service SERVICE_UUID holds CFG (read/write, DeviceStructCfgData bytes), REALTIME
 * (read, DeviceStructRealTimeData bytes), CMD (write, one command byte) and DATA (notify). DATA
 * answers CMD_CLEAR_HISTORY with [command, status], status 0 meaning done, and a history command
 * with a header frame (4-byte record count, low byte first), the content frames and the 2-byte CRC
 * frame DeviceStructHistoryData reads; a count of 0 comes alone.
 */
@SuppressLint("MissingPermission")
public class SimpleGATT {
    private static final String TAG = "SimpleGATT";

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CFG_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID REALTIME_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte CMD_HISTORY_TEMP = 0x01;
    public static final byte CMD_HISTORY_HUM = 0x02;
    public static final byte CMD_CLEAR_HISTORY = 0x03;
    /** A sensor heard below this RSSI (dBm) counts as too far away. */
    public static final int WEAK_RSSI = -90;
    public static final long SCAN_TIMEOUT = 10000;
    /** Longest wait for any answer of the sensor. */
    public static final long STEP_TIMEOUT = 10000;

    /** Failed direct connections in a row: the first asks for a direct retry (19), the next for one with a scan (18). */
    private static int directFailures;

    public boolean isWeakRSSILastConnecting;

    protected String macAddr;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The config last read from the sensor, with the changes written since. */
    protected DeviceStructCfgData cfgData;
    /** True while an answer on DATA is awaited. */
    protected boolean waitingFrames;
    protected volatile boolean closed;

    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private boolean viaScan;
    private boolean scanning;
    private boolean weakHeard;
    private volatile boolean ready;
    private boolean opBusy;
    /** Pending reads ({uuid, null}) and writes ({uuid, bytes}), one at a time. */
    private final LinkedList<Object[]> ops = new LinkedList<>();

    /**
     * Connects to the device cached by the last scan, or else to the adapter's device for the
     * address.
     */
    public void connectWithoutDiscover(String macAddr) {
        this.macAddr = macAddr;
        if (!adapterReady()) {
            return;
        }
        BluetoothDevice device = MainApplication.getIntance().getBleDevice(macAddr);
        if (device == null) {
            device = adapter.getRemoteDevice(macAddr);
        }
        connect(device);
    }

    /**
     * Scans for the address first and connects once it is heard with a strong enough signal.
     */
    public void discoverAndConnect(String macAddr) {
        this.macAddr = macAddr;
        viaScan = true;
        if (!adapterReady()) {
            return;
        }
        scanning = true;
        onStep(8);
        adapter.startLeScan(scanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
    }

    public boolean isConnected() {
        return ready && !closed;
    }

    /**
     * Ends this connection for good; no event follows.
     */
    public void disconnect() {
        close();
    }

    public void readCfgData() {
        queue(CFG_UUID, null);
    }

    public void readRealTimeData() {
        queue(REALTIME_UUID, null);
    }

    public void writeCfgDataInTemp(float value) {
        if (cfgData == null) return;
        cfgData.ca_in_temp = Math.round(value * 100);
        writeCfgData();
    }

    public void writeCfgDataCaOut(float value) {
        if (cfgData == null) return;
        cfgData.ca_out = Math.round(value * 100);
        writeCfgData();
    }

    public void writeCfgDataCaHum(float value) {
        if (cfgData == null) return;
        cfgData.ca_hum = Math.round(value * 100);
        writeCfgData();
    }

    public void writeInterval(int seconds) {
        if (cfgData == null) return;
        cfgData.interval = seconds;
        writeCfgData();
    }

    /**
     * Asks the sensor to delete its records; the answer comes as onCleared.
     */
    public void resetHistoryData() {
        if (!isConnected()) {
            onCleared(false);
            return;
        }
        waitingFrames = true;
        queue(CMD_UUID, new byte[]{CMD_CLEAR_HISTORY});
    }

    /** Writes the config, then reads it back so the screen shows what the sensor holds. */
    private void writeCfgData() {
        queue(CFG_UUID, cfgData.toBytes());
        queue(CFG_UUID, null);
    }

    // ---- hooks, overridden by HistoryGATT and HistoryClearDataGATT ----

    protected void onStep(int code) {
        EventBus.getDefault().post(new DeviceConnectEvent(code));
    }

    protected void onReady() {
        onStep(3);
    }

    protected void onCfgData(DeviceStructCfgData cfg) {
        EventBus.getDefault().post(new DeviceUpdateCacheDataEvent(cfg, null));
    }

    protected void onRealTimeData(DeviceStructRealTimeData realTimeData) {
        EventBus.getDefault().post(new DeviceUpdateCacheDataEvent(null, realTimeData));
    }

    protected void onNotify(byte[] frame) {
        if (waitingFrames && frame.length == 2 && frame[0] == CMD_CLEAR_HISTORY) {
            waitingFrames = false;
            onCleared(frame[1] == 0);
        }
    }

    protected void onCleared(boolean done) {
        EventBus.getDefault().post(new DeviceSettingResetHistoryEvent(done ? 1 : 0));
    }

    /** The connection broke or the sensor stopped answering, after it was ready or after a scan. */
    protected void onFailed() {
        if (waitingFrames) {
            waitingFrames = false;
            onCleared(false);
        }
        onStep(BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Sends a read (value null) or a write; safe to call from any thread. */
    protected void queue(UUID uuid, byte[] value) {
        synchronized (ops) {
            ops.add(new Object[]{uuid, value});
        }
        handler.post(nextOp);
    }

    // ---- connection ----

    private boolean adapterReady() {
        BluetoothManager manager = (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            closed = true;
            onStep(-1);
            return false;
        }
        return true;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (!device.getAddress().equals(macAddr)) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHeard(device, rssi);
                }
            });
        }
    };

    private void onHeard(BluetoothDevice device, int rssi) {
        if (!scanning || closed) return;
        SimpleBluetoothManager.mapDevceRSSI.put(macAddr, rssi);
        // A weak sensor is warned about once and the scan goes on; after a weak attempt the screen
        // sets isWeakRSSILastConnecting and the next attempt connects anyway.
        if (rssi < WEAK_RSSI && !isWeakRSSILastConnecting) {
            if (!weakHeard) {
                weakHeard = true;
                onStep(-2);
            }
            return;
        }
        scanning = false;
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(scanCallback);
        MainApplication.getIntance().saveBleDevice(macAddr, device);
        connect(device);
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            if (!scanning || closed) return;
            boolean weak = weakHeard;
            close();
            onStep(weak ? 18 : -1);
        }
    };

    private void connect(BluetoothDevice device) {
        Log.d(TAG, "connect: " + macAddr);
        onStep(BluetoothProfile.STATE_CONNECTING);
        armTimeout();
        gatt = device.connectGatt(MainApplication.getContext(), false, gattCallback);
        if (gatt == null) {
            fail();
        }
    }

    /** Stops scanning and drops the connection without posting anything. */
    private void close() {
        closed = true;
        ready = false;
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            scanning = false;
            adapter.stopLeScan(scanCallback);
        }
        if (gatt != null) {
            BluetoothGatt g = gatt;
            gatt = null;
            g.disconnect();
            g.close();
        }
    }

    protected void fail() {
        if (closed) return;
        boolean wasReady = ready;
        close();
        Log.d(TAG, "fail: ready " + wasReady + ", scanned " + viaScan);
        if (wasReady || viaScan) {
            onFailed();
        } else if (directFailures++ == 0) {
            onStep(19);
        } else {
            directFailures = 0;
            onStep(18);
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail();
        }
    };

    private void armTimeout() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, STEP_TIMEOUT);
    }

    /** Keeps the timeout running only while an answer is awaited. */
    private void settle() {
        if (closed) return;
        if (opBusy || waitingFrames) {
            armTimeout();
        } else {
            handler.removeCallbacks(timeout);
        }
    }

    private void setUp() {
        service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(DATA_UUID);
        BluetoothGattDescriptor ccc = data == null ? null : data.getDescriptor(CCC_UUID);
        if (ccc == null || !gatt.setCharacteristicNotification(data, true)) {
            fail();
            return;
        }
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(ccc)) {
            fail();
        }
    }

    private final Runnable nextOp = new Runnable() {
        @Override
        public void run() {
            runNextOp();
        }
    };

    private void runNextOp() {
        Object[] op;
        synchronized (ops) {
            if (!ready || closed || opBusy || ops.isEmpty()) return;
            op = ops.poll();
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic((UUID) op[0]);
        byte[] value = (byte[]) op[1];
        opBusy = true;
        armTimeout();
        boolean started;
        if (characteristic == null) {
            started = false;
        } else if (value == null) {
            started = gatt.readCharacteristic(characteristic);
        } else {
            characteristic.setValue(value);
            started = gatt.writeCharacteristic(characteristic);
        }
        if (!started) {
            fail();
        }
    }

    private void onOpDone(BluetoothGatt g, UUID uuid, boolean read, byte[] value, int status) {
        if (closed || g != gatt) return;
        opBusy = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }
        if (read && CFG_UUID.equals(uuid)) {
            DeviceStructCfgData cfg = new DeviceStructCfgData();
            if (!cfg.parseBytes(value)) {
                fail();
                return;
            }
            cfgData = cfg;
            onCfgData(cfg);
        } else if (read && REALTIME_UUID.equals(uuid)) {
            DeviceStructRealTimeData realTimeData = new DeviceStructRealTimeData();
            if (!realTimeData.parseBytes(value)) {
                fail();
                return;
            }
            onRealTimeData(realTimeData);
        }
        if (closed) return;
        runNextOp();
        settle();
    }

    private void onData(BluetoothGatt g, UUID uuid, byte[] value) {
        if (closed || g != gatt || !DATA_UUID.equals(uuid) || value == null) return;
        onNotify(value);
        settle();
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    /** Called on a binder thread on a phone; everything is handed to the main looper. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt) return;
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        onStep(BluetoothProfile.STATE_CONNECTED);
                        armTimeout();
                        if (!g.discoverServices()) {
                            fail();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        fail();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail();
                        return;
                    }
                    setUp();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail();
                        return;
                    }
                    ready = true;
                    directFailures = 0;
                    handler.removeCallbacks(timeout);
                    onReady();
                    if (closed) return;
                    runNextOp();
                    settle();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
            final UUID uuid = characteristic.getUuid();
            final byte[] bytes = copy(value);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOpDone(g, uuid, true, bytes, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOpDone(g, uuid, false, null, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final UUID uuid = characteristic.getUuid();
            final byte[] bytes = copy(value);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onData(g, uuid, bytes);
                }
            });
        }
    };
}
