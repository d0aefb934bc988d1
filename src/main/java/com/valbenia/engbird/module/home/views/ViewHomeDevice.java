/*
 * Shows one device card on the home screen, built from a map of readings. updateUI parses the map
 * with defaults and converts Celsius values to Fahrenheit when the app unit is "F". It adds the
 * calibration offsets, then fills the place, address, battery, temperature and humidity widgets
 * and their range lines. External readings are used instead of internal ones when they are
 * flagged. A new advertisement turns the main numbers black and restarts a 20-second timer. If no
 * newer one arrives, the timer hands off to the main looper, which grays the numbers and posts
 * DeviceAdvTimeOutEvent for the last seen address.
 */
package com.valbenia.engbird.module.home.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceAdvTimeOutEvent;
import com.valbenia.engbird.lib.DeviceUtil;
import com.valbenia.engbird.lib.SimpleTools;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class ViewHomeDevice extends RelativeLayout {

    private static final String TAG = "ViewHomeDevice";
    /**
     * Icon bucket last drawn by setBattery; -1 matches no bucket, so the first call always sets an
     * image.
     */
    private int lastIconBattery = -1;
    /**
     * Bound to the main looper because Timer tasks run on a background thread and view changes
     * must be posted back here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageView imageViewPlace;
    private TextView textViewPlace;
    private TextView textViewMacAddr;
    private TextView textViewRemarkExternalTemp;
    private TextView textViewRemarkExternalHum;

    private TextView textViewTemp;
    private TextView textViewHum;

    public View viewBtnDelete;
    public View viewBtnSettings;
    public View viewBtnDiagram;

    private TextView textViewBattery;
    private ImageView imageViewBattery;

    private RelativeLayout layoutContentTemp;
    private RelativeLayout layoutContentHum;

    ViewRangeLine viewRangeTemp,viewRangeHum;

    /**
     * Address from the latest updateUI; the timeout event reports it, and no event is posted while
     * it is still null.
     */
    private String deviceMacAddr;

    /**
     * Holds the one pending gray-out countdown, replaced on each new advertisement.
     */
    Timer mTimer;

    public ViewHomeDevice(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_home_device, this, true);
        imageViewPlace = (ImageView)findViewById(R.id.icon_place);
        textViewPlace = (TextView)findViewById(R.id.text_place);
        textViewMacAddr = (TextView)findViewById(R.id.text_mac_addr);
        textViewRemarkExternalTemp = (TextView) findViewById(R.id.remark_external_temp);
        textViewRemarkExternalHum = (TextView) findViewById(R.id.remark_external_hum);
        textViewTemp = (TextView)findViewById(R.id.text_temp);
        textViewHum = (TextView)findViewById(R.id.text_hum);

        viewBtnDelete = findViewById(R.id.btn_delete);
        viewBtnSettings = findViewById(R.id.btn_settings);
        viewBtnDiagram = findViewById(R.id.btn_diagram);

        textViewBattery = (TextView) findViewById(R.id.text_battery);
        imageViewBattery = (ImageView)findViewById(R.id.icon_battery);

        layoutContentTemp = (RelativeLayout) findViewById(R.id.layout_content_temp);
        layoutContentHum = (RelativeLayout) findViewById(R.id.layout_content_hum);
        // The card starts with humidity hidden and gray numbers until updateUI and a new
        // advertisement change them.
        layoutContentHum.setVisibility(View.GONE);

        viewRangeTemp = (ViewRangeLine)findViewById(R.id.range_line_temp);
        viewRangeHum = (ViewRangeLine)findViewById(R.id.range_line_hum);
        setMainTextColorGray();

    }

    /**
     * Cancelling the old Timer before scheduling keeps only the latest countdown alive, so the
     * card grays 20 s after the last new advertisement rather than the first.
     */
    private void setMainTextColorNormalAndRestartGrayTimer() {
        setMainTextColorNormal();

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread, so the color change and the event are posted to
                // the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMainTextColorGray();
                        if (deviceMacAddr != null) {
                            EventBus.getDefault().post(new DeviceAdvTimeOutEvent(deviceMacAddr));
                        }
                    }
                });
            }
        };

        mTimer.schedule(task, 20 * 1000);
    }

    public void updateUI(Map<String, Object> mapData,boolean newAdv){
        // A null map leaves the card and the timer untouched.
        if(mapData == null)return;
        if (newAdv) {
            setMainTextColorNormalAndRestartGrayTimer();
        }

        // macAddr and placeName must be present and non-null; every other key falls back to a
        // default.
        String macAddr = mapData.get("macAddr").toString();
        String placeName = mapData.get("placeName").toString();

        int placeIcon = 0;
        if(mapData.containsKey("placeIcon"))placeIcon = (Integer) mapData.get("placeIcon");
        deviceMacAddr = macAddr;
        int battery = 0;
        if(mapData.containsKey("value_battery"))battery = (Integer)mapData.get("value_battery");
        boolean onlyTemp = false;
        if(mapData.containsKey("onlyTemp") && mapData.get("onlyTemp") !=null )onlyTemp = Boolean.parseBoolean(mapData.get("onlyTemp").toString());

        float valueTemp = 0;
        if(mapData.containsKey("valueTemp")){
            // Unboxing from Object means the stored value must be a Float. For example, 25 °C
            // becomes 1.8·25+32 = 77 °F.
            valueTemp = (float)mapData.get("valueTemp");
            if(MainApplication.getIntance().getTempUnit().equals("F")){
                //如果是 华氏度，此处直接转换
                valueTemp = 1.8f*valueTemp+32;
            }
        }

        float valueHum = 0;
        if(mapData.containsKey("valueHum"))valueHum = (float)mapData.get("valueHum");
        float valueTempExt = 0;
        if(mapData.containsKey("valueTempExt")){
            valueTempExt = (float)mapData.get("valueTempExt");
            if(MainApplication.getIntance().getTempUnit().equals("F")) {
                //如果是 华氏度，此处直接转换
                valueTempExt = 32+ 1.8f * valueTempExt;
            }
        }

        float valueHumExt = 0;
        if(mapData.containsKey("valueHumExt"))valueHumExt = (float)mapData.get("valueHumExt");
        boolean existTempExt = false;
        if(mapData.containsKey("existTempExt") && mapData.get("existTempExt")!=null)existTempExt = Boolean.parseBoolean(mapData.get("existTempExt").toString());
        boolean existHumExt = false;
        if(mapData.containsKey("existHumExt") && mapData.get("existHumExt")!=null)existHumExt = Boolean.parseBoolean(mapData.get("existHumExt").toString());
        // Default comfort ranges. Temperature bounds stay in Celsius here, and setValueRangeTemp
        // converts them.
        float min_temp = 18;
        float max_temp = 28;
        float min_hum = 0;
        float max_hum = 100;
        if(mapData.containsKey("suitable_temperature_min"))min_temp = Float.valueOf(mapData.get("suitable_temperature_min").toString());
        if(mapData.containsKey("suitable_temperature_max"))max_temp = Float.valueOf(mapData.get("suitable_temperature_max").toString());
        if(mapData.containsKey("suitable_humidity_min"))min_hum = Float.valueOf(mapData.get("suitable_humidity_min").toString());
        if(mapData.containsKey("suitable_humidity_max"))max_hum = Float.valueOf(mapData.get("suitable_humidity_max").toString());



        setPlaceIcon(placeIcon);
        setPlaceTitle(placeName);
        setTextMacAddr(macAddr);
        setBattery(battery);

        Float cfgDataCaTemp = 0.0f;
        if ( mapData.containsKey("cfgData_ca_in_temp")) {
            // Offsets are stored in hundredths, so "150" gives 1.5 °C. In Fahrenheit an offset is
            // a difference, so it is only scaled by 1.8 with no +32, turning 1.5 into 2.7.
            cfgDataCaTemp = Float.parseFloat(mapData.get("cfgData_ca_in_temp").toString()) / 100;
            if (MainApplication.getIntance().getTempUnit().equals("F")) {
                //如果是 华氏度，此处直接转换
                cfgDataCaTemp = cfgDataCaTemp*1.8f;
            }
        }
        Float cfgDataCaHum = 0.0f;
        if ( mapData.containsKey("cfgData_ca_hum")) {
            cfgDataCaHum = Float.parseFloat(mapData.get("cfgData_ca_hum").toString()) / 100;
        }
        Float cfgDataCaExtTemp = 0.0f;
        if ( mapData.containsKey("cfgData_ca_out")) {
            cfgDataCaExtTemp = Float.parseFloat(mapData.get("cfgData_ca_out").toString()) / 100;
            // The external offset is scaled only when an external sensor is flagged, because only
            // then is it used below.
            if(existTempExt){
                if (MainApplication.getIntance().getTempUnit().equals("F")) {
                    //如果是 华氏度，此处直接转换
                    cfgDataCaExtTemp = cfgDataCaExtTemp*1.8f;
                }
            }
        }

        if (onlyTemp) {
            hiddentHum(true);
        } else {
            hiddentHum(false);
        }
        // A flagged external probe replaces the internal reading and shows the external remark.
        // For example, an external 20 °C with offset "-50" displays 19.50.
        if (existTempExt){
            //绘制外部温度
            float tempExtD = valueTempExt +cfgDataCaExtTemp;
            setTempValue(tempExtD);
            showRemarkExternalTemp(true);
            setValueRangeTemp(tempExtD,min_temp,max_temp);
        }else{
            //绘制普通温度
            float tempD = valueTemp+cfgDataCaTemp;
            setTempValue(tempD);
            showRemarkExternalTemp(false);
            setValueRangeTemp(tempD,min_temp,max_temp);
        }

        if (existHumExt) {
            //绘制外部湿度
            float humExtD = valueHumExt + cfgDataCaHum;
            setHumValue(humExtD);
            showRemarkExternalHum(true);
            setValueRangeHum(humExtD, min_hum, max_hum);
        } else {
            //绘制普通湿度
            float humD = valueHum + cfgDataCaHum;
            setHumValue(humD);
            showRemarkExternalHum(false);
            setValueRangeHum(humD, min_hum, max_hum);
        }
    }

    /**
     * index must be a valid position in DeviceUtil.placeIcons; a map without placeIcon gives 0.
     */
    public void setPlaceIcon(int index){
        imageViewPlace.setImageResource(DeviceUtil.placeIcons[index]);
    }

    public void setPlaceTitle(String placeName){
        textViewPlace.setText(placeName);
    }

    public void setTextMacAddr(String macAddr){
        textViewMacAddr.setText(macAddr);
    }

    public void setMainTextColorGray() {
        textViewTemp.setTextColor(getResources().getColor(R.color.homeGrayText));
        textViewHum.setTextColor(getResources().getColor(R.color.homeGrayText));
    }

    public void setMainTextColorNormal() {
        textViewTemp.setTextColor(getResources().getColor(R.color.normalBlack));
        textViewHum.setTextColor(getResources().getColor(R.color.normalBlack));
    }

    public void setTempValue(float value){
        String tempUnit = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());
        // Two decimals in the default locale, followed by the unit suffix from SimpleTools.
        textViewTemp.setText(String.format("%.2f", value)+tempUnit);
    }

    public void setHumValue(float value){
        textViewHum.setText(String.format("%.2f", value)+"%");
    }

    /**
     * value arrives already in the display unit, while min and max are Celsius. In Fahrenheit both
     * the bounds and the -30..125 °C scale are converted, so 18..28 becomes 64.4..82.4 on
     * -22..257.
     */
    public void setValueRangeTemp(float value,float minValue,float maxValue){
        if(MainApplication.getIntance().getTempUnit().equals("F")){
            viewRangeTemp.drawDATA(-22,257,32+minValue*1.8f,32+maxValue*1.8f,value);
        }else{
            viewRangeTemp.drawDATA(-30,125,minValue,maxValue,value);
        }
    }

    public void setValueRangeHum(float value,float minValue,float maxValue){
        viewRangeHum.drawDATA(0,100,minValue,maxValue,value);
    }

    public void setBattery(int battery){
        textViewBattery.setText(String.valueOf(battery) + "%");
        // Integer division buckets the percentage: 57 gives 5 and 100 gives 10. The image is reset
        // only when the bucket changes. A bucket outside 0..10 (e.g. from 110 or -10) matches no
        // branch and keeps the old icon, although the text and lastIconBattery still update.
        int iconB = battery/10;
        if(lastIconBattery != iconB) {
            if (iconB == 10) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_10);
            } else if (iconB == 9) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_9);
            } else if (iconB == 8) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_8);
            } else if (iconB == 7) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_7);
            } else if (iconB == 6) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_6);
            } else if (iconB == 5) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_5);
            } else if (iconB == 4) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_4);
            } else if (iconB == 3) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_3);
            } else if (iconB == 2) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_2);
            } else if (iconB == 1) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_1);
            } else if (iconB == 0) {
                imageViewBattery.setImageResource(R.mipmap.ic_battery_0);
            }
        }
        lastIconBattery = iconB;
    }

    public void hiddentHum(boolean hidden) {
        if(hidden){
            layoutContentHum.setVisibility(View.GONE);
        }else{
            layoutContentHum.setVisibility(View.VISIBLE);
        }
    }

    public void showRemarkExternalTemp(boolean show) {
        if(show){
            textViewRemarkExternalTemp.setVisibility(View.VISIBLE);
        }else{
            textViewRemarkExternalTemp.setVisibility(View.GONE);
        }
    }

    public void showRemarkExternalHum(boolean show) {
        if(show){
            textViewRemarkExternalHum.setVisibility(View.VISIBLE);
        }else{
            textViewRemarkExternalHum.setVisibility(View.GONE);
        }
    }
}
