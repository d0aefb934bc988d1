package stubs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.valbenia.engbird.bean.DeviceStructData;
import com.valbenia.engbird.module.device.lib.SimpleGATT;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the physical "sps" / "tps" Bluetooth LE sensors, for the tests and the Robolectric
 * start only: a plain simulation played on Robolectric's Bluetooth shadows, not the sensors'
 * firmware. Each object is one sensor. advertise() hands its current readings to every
 * LeScanCallback registered on the default adapter; after install(), a connectGatt to its address
 * reaches a GATT server answered from this object's state (config, reading, recorded values),
 * speaking the protocol described in SimpleGATT. Everything is delivered on the main looper.
 *
 * Use: {@code SensorStandIn s = new SensorStandIn("A4:C1:38:00:00:01", "sps").install();}, set its
 * fields, then {@code s.advertise()}, {@code SensorStandIn.advertiseAll()} or
 * {@code SensorStandIn.advertiseEvery(millis)}; {@code SensorStandIn.reset()} between tests.
 */
public class SensorStandIn {
    /** Installed sensors. */
    public static final List<SensorStandIn> sensors = new ArrayList<>();
    private static Handler repeater;

    public final String address;
    /** "sps" (temperature and humidity) or "tps" (temperature only). */
    public final String name;
    /** When false the sensor neither advertises nor answers connections, as if out of range. */
    public boolean inRange = true;
    /** Current readings in °C and %; ext is the external probe's temperature, null without a probe. */
    public float temp = 22.5f;
    public float hum = 48f;
    public Float ext;
    public int battery = 90;
    public int rssi = -60;
    /** Config: calibrations in hundredths (°C, %), interval in seconds. */
    public int reserved;
    public int caInTemp;
    public int caOut;
    public int caHum;
    public int interval = 60;
    public int version = 105;
    /** Recorded values, oldest first, one per interval; the last one was taken now. */
    public final List<Float> temps = new ArrayList<>();
    public final List<Float> hums = new ArrayList<>();

    private Handler handler;

    public SensorStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Turns Bluetooth on, grants its permissions and makes this sensor answer connections. */
    public SensorStandIn install() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(adapter()).setEnabled(true);
        handler = new Handler(Looper.getMainLooper());
        BluetoothDevice device = adapter().getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (inRange) {
                new Link(gatt);
            }
        });
        sensors.removeIf(s -> s.address.equals(address));
        sensors.add(this);
        return this;
    }

    public void advertise() {
        if (!inRange) return;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(Shadows.shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    public static void advertiseAll() {
        for (SensorStandIn sensor : new ArrayList<>(sensors)) {
            sensor.advertise();
        }
    }

    /** Advertises all sensors now and then every periodMillis on the main looper, until reset(). */
    public static void advertiseEvery(final long periodMillis) {
        if (repeater != null) repeater.removeCallbacksAndMessages(null);
        final Handler h = new Handler(Looper.getMainLooper());
        repeater = h;
        h.post(new Runnable() {
            @Override
            public void run() {
                advertiseAll();
                h.postDelayed(this, periodMillis);
            }
        });
    }

    public static void reset() {
        if (repeater != null) repeater.removeCallbacksAndMessages(null);
        repeater = null;
        sensors.clear();
    }

    /** The advertisement, laid out as DeviceUtil.parseAdvertisementPacket reads it. */
    public byte[] scanRecord() {
        byte[] r = new byte[62];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;                                   // flags
        r[3] = 3; r[4] = 0x03; r[5] = (byte) 0xf0; r[6] = (byte) 0xff;        // 16-bit service UUID fff0
        r[7] = 4; r[8] = 0x09;                                                // local name at 9..11 ('t' at 9: temperature only)
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, r, 9, Math.min(3, n.length));
        r[12] = 9; r[13] = (byte) 0xff;                                       // manufacturer data at 14..21
        put16(r, 16, hundredths(hum));                                        // H1: humidity
        if (ext == null) {
            put16(r, 14, hundredths(temp));                                   // mode 0: L temperature
        } else {
            put16(r, 14, hundredths(ext));                                    // mode 1: L probe, H2 temperature
            r[18] = 1;
            put16(r, 19, hundredths(temp));
        }
        r[21] = (byte) battery;
        return r;
    }

    private byte[] cfgBytes() {
        byte[] b = new byte[14];
        put16(b, 0, reserved);
        put16(b, 2, caInTemp);
        put16(b, 4, caOut);
        put16(b, 6, caHum);
        put16(b, 8, interval);
        put16(b, 10, interval >> 16);
        put16(b, 12, version);
        return b;
    }

    /** The app may change the calibrations and the interval; reserved and version stay the sensor's. */
    private void writeCfg(byte[] b) {
        if (b == null || b.length < 14) return;
        caInTemp = (short) get16(b, 2);
        caOut = (short) get16(b, 4);
        caHum = (short) get16(b, 6);
        interval = get16(b, 8) | get16(b, 10) << 16;
    }

    /** Raw reading; with a probe the temperature is the probe's. */
    private byte[] realTimeBytes() {
        byte[] b = new byte[6];
        put16(b, 0, hundredths(ext != null ? ext : temp));
        put16(b, 2, hundredths(hum));
        put16(b, 4, ext != null ? 1 : 0);
        return b;
    }

    private List<byte[]> answer(byte command) {
        List<byte[]> frames = new ArrayList<>();
        if (command == SimpleGATT.CMD_HISTORY_TEMP) {
            frames.addAll(historyFrames(temps));
        } else if (command == SimpleGATT.CMD_HISTORY_HUM) {
            frames.addAll(historyFrames(hums));
        } else if (command == SimpleGATT.CMD_CLEAR_HISTORY) {
            temps.clear();
            hums.clear();
            frames.add(new byte[]{command, 0});
        } else {
            frames.add(new byte[]{command, 1});
        }
        return frames;
    }

    /**
     * The inverse of DeviceStructHistoryData: a header with the record count, the first and last
     * value of each full group of 10 records (the app interpolates the 8 between) padded to whole
     * 20-byte frames, a frame with the remaining values, and the CRC-16/MODBUS of the values sent.
     */
    static List<byte[]> historyFrames(List<Float> values) {
        int count = values.size();
        int groups = count / 10;
        int rest = count % 10;
        List<byte[]> frames = new ArrayList<>();
        byte[] header = new byte[4];
        put16(header, 0, count);
        put16(header, 2, count >> 16);
        frames.add(header);
        if (count == 0) return frames;
        byte[] ends = new byte[(groups * 4 + 19) / 20 * 20];
        for (int g = 0; g < groups; g++) {
            put16(ends, g * 4, hundredths(values.get(g * 10)));
            put16(ends, g * 4 + 2, hundredths(values.get(g * 10 + 9)));
        }
        byte[] tail = new byte[rest * 2];
        for (int i = 0; i < rest; i++) {
            put16(tail, i * 2, hundredths(values.get(groups * 10 + i)));
        }
        for (int i = 0; i < ends.length; i += 20) {
            frames.add(Arrays.copyOfRange(ends, i, i + 20));
        }
        if (rest > 0) frames.add(tail);
        byte[] sent = new byte[groups * 4 + tail.length];
        System.arraycopy(ends, 0, sent, 0, groups * 4);
        System.arraycopy(tail, 0, sent, groups * 4, tail.length);
        int crc = DeviceStructData.crc16l(sent, sent.length);
        frames.add(new byte[]{(byte) crc, (byte) (crc >> 8)});
        return frames;
    }

    private static int hundredths(float value) {
        return Math.round(value * 100);
    }

    private static void put16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    private static int get16(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
    }

    /** One connection: its own service, and the callback standing between the shadow gatt and the app's. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic cfg;
        final BluetoothGattCharacteristic realTime;
        final BluetoothGattCharacteristic cmd;
        final BluetoothGattCharacteristic data;
        boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = Shadows.shadowOf(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SimpleGATT.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            cfg = add(service, SimpleGATT.CFG_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
            realTime = add(service, SimpleGATT.REALTIME_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
            cmd = add(service, SimpleGATT.CMD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
            data = add(service, SimpleGATT.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            data.addDescriptor(new BluetoothGattDescriptor(SimpleGATT.CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            // The shadow reads only characteristics that hold a value; onCharacteristicRead puts the current one in.
            cfg.setValue(cfgBytes());
            realTime.setValue(realTimeBytes());
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(data);
            shadow.setGattCallback(this);
            handler.post(() -> shadow.notifyConnection(address));
        }

        private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
            return c;
        }

        private void send(byte[] frame) {
            if (!notifying || !shadow.isConnected()) return;
            data.setValue(frame);
            app.onCharacteristicChanged(gatt, data, frame);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) notifying = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == data) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] current = c == cfg ? cfgBytes() : realTimeBytes();
            c.setValue(current);
            app.onCharacteristicRead(g, c, current, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (c == cfg) writeCfg(value);
            app.onCharacteristicWrite(g, c, status);
            if (c == cmd && value != null && value.length > 0) {
                for (byte[] frame : answer(value[0])) {
                    handler.post(() -> send(frame));
                }
            }
        }
    }
}
