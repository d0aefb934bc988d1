/*
 * Decodes one BLE advertisement into a map holding the battery level, readings and flags, and
 * holds a fixed table of place icon resources. Every reading comes from a fixed byte position in
 * the scan record, so a record shorter than 22 bytes throws an index exception. The positions of
 * the icon table are set by array order, so reordering it changes which icon an index selects.
 */
package com.valbenia.engbird.lib;

import com.valbenia.engbird.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceUtil {
    /***
     *
     * 最终数据结果，返回一个MAP
     */
    public static Map<String,Object> parseAdvertisementPacket(String macAddr,byte[] byteScanRecord){

        // Works on a copy so the caller's array is not touched; a null record throws here.
        byte[] scanRecord= Arrays.copyOf(byteScanRecord,byteScanRecord.length);
        /**
         * 返回结果
         */
        Map<String,Object> deviceData;

        /**
         * 电池百分比值
         */
        byte value_battery;
        /**
         * 温度(主温度)
         */
        float valueTemp=0;
        /**
         * 湿度
         */
        float valueHum=0;
        /**
         * 温度(扩展探头)
         */
        float valueTempExt=0;
        /**
         * 湿度(扩展探头)
         */
        float valueHumExt=0;

        boolean existTempExt=false;
        boolean existHumExt=false;



        value_battery=scanRecord[21];

        // Byte 21 is signed, so raw values of 128 or more read as negative and are reported as 0.
        value_battery=value_battery<0?0:value_battery;

        // onlyTemp decides which byte-18 cases below can apply.
        boolean onlyTemp=(scanRecord[9]==0x74?true:false);

        /**
         * sensor info，决定各个数值的含义
         */
        int ibt18=scanRecord[18]&0xff;

        /**
         * L，负值时补位16个1
         */
        int value_low=(scanRecord[14] & 0xff | scanRecord[15] << 8 & 0xffff);
        // Two-byte little-endian value; when the high byte's top bit is set, the upper 16 bits are
        // filled with ones so the int is negative.
        if((scanRecord[15]&0x80)>0){
            value_low=(scanRecord[14] & 0xff |0xffff0000| scanRecord[15] << 8 & 0xffff);
        }

        /**
         * H1
         */
        int value_high1=(scanRecord[16] & 0xff | scanRecord[17] << 8 & 0xffff);


        /**
         * H2，负值时补位16个1
         */
        int value_high2=(scanRecord[19] & 0xff | scanRecord[20] << 8 & 0xffff);
        if((scanRecord[20]&0x80)>0){
            value_high2=(scanRecord[19] & 0xff | 0xffff0000 | scanRecord[20] << 8 & 0xffff);
            //前面补16个1
        }

        // Byte 18 picks which raw values feed which reading: 0 uses L for temperature and H1 for
        // humidity, 1 takes temperature from H2 and L as the external temperature, 2 adds H2 as
        // the external humidity, and 3 sets both external readings. Any other value leaves every
        // reading at 0.
        if(ibt18==0){
            valueTemp=value_low;
            valueHum=value_high1;
        }else if(ibt18==1 && !onlyTemp){
            valueTemp=value_high2;
            valueHum=value_high1;
            valueTempExt=value_low;
            existTempExt=true;
        }else if(ibt18==2 && !onlyTemp){
            valueTemp=value_low;
            valueHum=value_high1;
            valueHumExt=value_high2;
            existHumExt=true;
        }else if(ibt18==3 && !onlyTemp){
            valueTemp=value_high2;
            valueHum=value_high2;
            valueHumExt=value_high1;
            valueTempExt=value_low;
            existHumExt=true;
            existTempExt=true;
        }

        // With onlyTemp, codes 1 and 2 fill only the external reading and leave the main
        // temperature and humidity at 0; code 3 fills nothing.
        if(onlyTemp){
            if(ibt18==1){
                valueTempExt=value_low;
                existTempExt=true;
            }else if(ibt18==2){
                valueHumExt=value_high2;
                existHumExt=true;
            }
        }

        // Raw values are hundredths; bytes CA 08 give 2250, reported as 22.5.
        valueTemp=valueTemp/100;
        valueTempExt=valueTempExt/100;
        valueHum=valueHum/100;
        valueHumExt=valueHumExt/100;

        deviceData=new HashMap<>();
        deviceData.put("macAddr",macAddr);
        deviceData.put("value_battery", (int) value_battery);
        deviceData.put("onlyTemp",onlyTemp);
        deviceData.put("valueTemp",valueTemp);
        deviceData.put("valueHum",valueHum);
        deviceData.put("valueTempExt",valueTempExt);
        deviceData.put("valueHumExt",valueHumExt);
        deviceData.put("existTempExt",existTempExt);
        deviceData.put("existHumExt",existHumExt);

        return deviceData;
    }


    /**
     * 地点图标
     */
    public static int [] placeIcons =new int[]{
            R.mipmap.ic_place_house,
            R.mipmap.ic_place_outdoor,
            R.mipmap.ic_place_child,
            R.mipmap.ic_place_car,
            R.mipmap.ic_place_drug,
            R.mipmap.ic_place_clothes,
            R.mipmap.ic_place_wine,
            R.mipmap.ic_place_pet,
            R.mipmap.ic_place_fruit,
            R.mipmap.ic_place_other
    };
}
