/*
 * Runs a continuous BLE scan that restarts itself every 60 seconds on a background HandlerThread.
 * Each accepted result is recorded in a static RSSI map, cached in MainApplication by MAC address
 * and posted on EventBus as a DeviceAdvEvent carrying the raw scan record. startBLE starts the
 * cycle only when the adapter exists and is turned on, and stopBLE cancels the pending restart and
 * stops the scan. The synchronized methods and the restart task share one lock and the mScanning
 * flag.
 */
package com.valbenia.engbird.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.event.DeviceAdvEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 简单的蓝牙管理，仅用于扫描设备，
 * 控制扫描周期1分钟
 * 广播事件DeviceAdvEvent，扫描到的设备事件
 */
@SuppressLint("MissingPermission")
public class SimpleBluetoothManager {
    private static final String TAG = "SimpleBluetoothManager";

    //单例
    private static SimpleBluetoothManager instance=null;
    /**
     * Creates the shared instance lazily on the first call; the constructor is also public, and
     * each object it builds starts its own handler thread.
     */
    public static SimpleBluetoothManager getInstance(){
        if(null==instance){
            instance=new SimpleBluetoothManager();
        }
        return instance;
    }

    /**
     * 记录设备接收强度
     */
    public static Map<String,Integer> mapDevceRSSI=new HashMap<>();



    private BluetoothAdapter bluetoothAdapter;
    /**
     * 扫描状态记录，供外部使用
     */
    public boolean mScanning ;
    /**
     * 扫描周期，超过1分钟，则重启扫描
     */
    private static final long SCAN_PERIOD = 60*1000;

    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] scanRecord) {

                    String deviceName=device.getName();
                    String macAddr=device.getAddress();


                    // Only devices named sps or tps pass; devices with no name are dropped before
                    // anything is stored.
                    if(deviceName==null)return;
                    if( deviceName.equals("sps") || deviceName.equals("tps")   ){}else return;

                    // The latest RSSI for an address overwrites the earlier one, and because the
                    // map is static it is shared across instances.
                    mapDevceRSSI.put(macAddr,rssi);

                    Log.d(TAG, "onLeScan: "  );

                    //存入缓存
                    MainApplication.getIntance().saveBleDevice(macAddr,device);
                    Log.d(TAG, "Save Device to Cache: MacAddr "+macAddr+" ( "+deviceName+" ) " +rssi );

                    EventBus.getDefault().post(new DeviceAdvEvent(macAddr,scanRecord));
                }
            };


        private HandlerThread handlerThread=new HandlerThread("MainBleScan");
        private Handler mHandler;
    public SimpleBluetoothManager(){
        // The thread is started before its looper is read, so the handler runs the restart tasks
        // off the main thread.
        handlerThread.start();
        mHandler=new Handler(handlerThread.getLooper());
    }

    public void startBLE() {
        //获取蓝牙包管理器
        final BluetoothManager bluetoothManager =
                (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙适配器
        bluetoothAdapter = bluetoothManager.getAdapter();
        // If Bluetooth is missing or off, nothing is scheduled and mScanning keeps its old value.
        if (bluetoothAdapter != null && (bluetoothAdapter.isEnabled())) {
            //循环扫描
            scanLeDevice(true);
        }
        Log.d(TAG, "startBLE: ");
    }

    /**
     * 停止蓝牙扫描
     */
    public synchronized void stopBLE(){
        // Removing pending callbacks first keeps the periodic restart from starting a new scan
        // after the stop. The lock keeps a restart already running from finishing after it.
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        Log.d(TAG, "stopBLE: ");

    }

    private synchronized void scanLeDevice(final boolean enable) {
        try{
            //= 如果启用，则循环，1分钟扫描一次，实现一直扫描的意图
            if (enable) {
                // Clearing queued tasks first leaves only one pending restart, even when startBLE
                // is called more than once.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 停止扫描周期，自动开启，实现一直扫描的意图
                        synchronized (SimpleBluetoothManager.this) {
                            // The restart runs only if no stop came during the 60 seconds; it
                            // stops the current scan and calls scanLeDevice again, which queues
                            // the next restart.
                            if (mScanning) {
                                mScanning = false;
                                bluetoothAdapter.stopLeScan(leScanCallback);
                                Log.d(TAG, "run: 循环再扫");
                                // 扫完继续循环扫
                                scanLeDevice(true);
                            }
                        }
                    }
                }, SCAN_PERIOD);
                mScanning = true;
                Log.d(TAG, "scanLeDevice: "+mScanning);
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                mScanning = false;
                Log.d(TAG, "scanLeDevice: "+mScanning);

                if(null!=bluetoothAdapter){//蓝牙适配器未初始化时不停止扫描
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        }catch (Exception e){
            // Exceptions from the adapter calls are printed and not rethrown.
            e.printStackTrace();

        }

    }

}
