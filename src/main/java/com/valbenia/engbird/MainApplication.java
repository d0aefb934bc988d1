/*
 * Holds process-wide state. onCreate publishes the application context and this object through
 * static fields and loads the saved temperature unit. It also keeps a map of Bluetooth devices
 * keyed by MAC address, which scan code fills through saveBleDevice and other code reads back with
 * getBleDevice. The static getters return null, or an object built on the spot, until onCreate has
 * run, so they are dependable only once the application has started.
 */
package com.valbenia.engbird;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valbenia.engbird.lib.SimpleSharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application {

    public boolean alertOffOn =true;
    public long lastOnPauseTime =0;

    private static final String TAG="MainApplication";
    /**
     * 获取Application Context（全局的Context，整个应用的生命周期共享）
     */
    private static Context context;

    public static MainApplication intance;

    /**
     * 缓存在Application的设备列表 (macaddr:btdevice)
     */
    private Map<String,BluetoothDevice> bleDeviceList=new HashMap<>();

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the object stored by onCreate; the locked block constructs one only while that field
     * is still null.
     */
    public static MainApplication getIntance(){
        if(intance==null){
            synchronized (MainApplication.class){
                if(intance==null){
                    intance=new MainApplication();
                }
            }
        }

        return intance;
    }

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();
        intance=this;

        // Defaults to "C" when no unit has been saved yet.
        tempUnit=SimpleSharedPreferences.getString("temp_unit","C");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private String tempUnit;
    public String getTempUnit(){
        return tempUnit;
    }
    public void saveTempUnit(String strUnit){
        // The field is refreshed by reading the stored value back rather than by assigning
        // strUnit, so getTempUnit reports what the preference store actually holds.
        SimpleSharedPreferences.putString("temp_unit",strUnit);

        //重新读取
        tempUnit=SimpleSharedPreferences.getString("temp_unit","C");
        Log.d(TAG, "saveTempUnit: ");
    }

    /**
     * A later save for the same address replaces the earlier device.
     */
    public void saveBleDevice(String macAddr,BluetoothDevice bd){
        bleDeviceList.put(macAddr,bd);
    }
    public BluetoothDevice getBleDevice(String macAddr){
        // Returns null for an address that was never saved or was already removed.
        if(bleDeviceList.containsKey(macAddr)){
            return bleDeviceList.get(macAddr);
        }else {
            return null;
        }
    }
    public void removeBleDevice(String macAddr){
        if(bleDeviceList.containsKey(macAddr)){
            bleDeviceList.remove(macAddr);
        }
    }
}
