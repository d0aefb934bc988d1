/*
 * Prepares time-stamped history records for charts, where each record is a map with a Long
 * "dateline" in epoch seconds and a "value". Records can be cut to a time window, thinned to one
 * per fixed interval bucket, paired as temperature and humidity per bucket, and summed up as max,
 * min and average. The bucketing methods share one scheme: align the earliest time down to a
 * multiple of the interval, make one empty map per bucket plus a spare, fill each by index
 * (aligned time minus aligned start) / interval, then delete the empty maps from the back. Inputs
 * must be in ascending time order.
 */
package com.valbenia.inkbirdchart2019.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryTool {
    // 截取图表所需的时间段的数据
    public static ArrayList<Map<String,Object>> getSubDatalistWithTimeRange(ArrayList<Map<String, Object>> dataList, long startTime, long endTime){
        // Keeps records with a dateline in [startTime, endTime], both ends included, in input
        // order. A null list gives an empty list, and the kept maps are the input's own objects.
        ArrayList<Map<String, Object>> newDataList = new ArrayList<>();
        if(dataList != null){
            for(Map<String, Object> recordInfo : dataList){
                // The cast unboxes a Long: a missing dateline throws a NullPointerException, and
                // one stored as an Integer throws a ClassCastException.
                long dateline = (long)recordInfo.get("dateline");
                if(dateline>=startTime && dateline<=endTime){
                    newDataList.add(recordInfo);
                }
            }
        }
        return newDataList;
    }

    /**
     * 时间流逝 掩码过滤
     * @param rawDataList 获取到的原始数据，应该先按时间戳 升序排序
     * @param interval 由时间粒度决定
     * @return 每个时间间隔抽取一条, 如果在时间空洞区域，它始终不会mapping到，那么抽取列表就不含该项！
     */
    public static ArrayList<Map<String, Object>> filterHistoryDataWithInterval(ArrayList<Map<String, Object>> rawDataList, long interval){
        // An empty list comes back as the same instance, and a null list throws here.
        if(rawDataList.size()==0){
            return rawDataList;
        }
        // 保证rawDataList是按时间升序的，否则可能出现错误统计
        Map<String, Object> maxRecord = rawDataList.get(rawDataList.size()-1);
        Map<String, Object> minRecord = rawDataList.get(0);
        long minRecordTime = (long)minRecord.get("dateline");
        long maxRecordTime = (long)maxRecord.get("dateline");

        // 获取首尾记录 对齐后的 时间戳
        long minRecordAlignTime = minRecordTime - (minRecordTime % interval);
        long maxRecordAlignTime = maxRecordTime - (maxRecordTime % interval);
        // One slot per bucket from the aligned first to the aligned last, plus one spare that the
        // cleanup drops. With interval 600 and datelines 1000, 1100 and 1900, the aligned ends are
        // 600 and 1800, and the count is (1800+600-600)/600+1 = 4.
        long countRecord = (maxRecordAlignTime + interval - minRecordAlignTime)/interval + 1; // 含 收尾

        // 准备掩码
        ArrayList<Map<String, Object>> awiRecordResult = new ArrayList<>();
        for(int i=0; i<countRecord; i++){
            Map<String, Object> maskRecord = new HashMap<>();
            awiRecordResult.add(maskRecord);
        }

        // 排掩码
        for(Map<String, Object> originRecord : rawDataList){
            long dateline = (long)originRecord.get("dateline");
            long alignDateline = dateline - (dateline % interval);
            long diff = alignDateline - minRecordAlignTime;
            // In that example, 1000 and 1100 land in slot 0 and 1900 in slot 2. A record outside
            // the first-to-last range, as in unsorted input, gives an index out of range and
            // throws an IndexOutOfBoundsException.
            int maskIndex = (int)(diff/interval);

            Map<String, Object> finishRecord = awiRecordResult.get(maskIndex);
            // Only the first record to reach a slot is stored, and its dateline is replaced by the
            // bucket start (600 in the example).
            if(!finishRecord.containsKey("dateline")){
                finishRecord.put("dateline", alignDateline);
                finishRecord.put("value", originRecord.get("value"));
            }
        }

        // 取完掩码后，还需要删除超出数据范围，但是作为空白掩留下的掩码
        for(int i=0; i<countRecord; i++){
            // 从尾部开始，不断remove空的元素
            int removeIndex = (int)(countRecord - 1 - i);
            // Removing from the highest index down keeps the lower indices valid. In the example,
            // slots 3 and 1 are removed, which leaves entries for 600 and 1800.
            Map<String, Object> removeRecord = awiRecordResult.get(removeIndex);
            if(!removeRecord.containsKey("dateline")){
                awiRecordResult.remove(removeIndex);
            }
        }
        return awiRecordResult;
    }

    /**
     *
     * @param dataList 数据已经按时间顺序排列好了
     * 最大值，最小值，平均值法
     */
    public static Map<String, Object> formatChartData(ArrayList<Map<String, Object>> dataList) {
        // Returns max, min and avg plus the same list under "list". Each value must be a Float, or
        // the cast below throws.
        Map<String, Object> chartRecord = new HashMap<>();
        // 最大值初始为 -30，最小值初始为 125 (kept only for an empty list; the first value replaces both)
        float max = -30.f;
        float min = 125.f;
        float avg = 0.f;
        for(int i=0; i<dataList.size(); i++){
            Map<String, Object> recordInfo = dataList.get(i);
            float temp_value = (float)recordInfo.get("value");
            if(i==0 || temp_value < min){
                min = temp_value;
            }
            if(i==0 || temp_value > max){
                max = temp_value;
            }
            if(i==0){
                avg = temp_value;
            }else{
                // Running mean: after i+1 values, avg is their average without keeping a sum. For
                // 10, 20, 30 it goes 10, then 10-5+10 = 15, then 15-5+10 = 20.
                avg = avg - avg/(i+1) + temp_value/(i+1);
            }
        }
        chartRecord.put("max", max);
        chartRecord.put("min", min);
        chartRecord.put("avg", avg);
        chartRecord.put("list", dataList);
        return chartRecord;
    }

    // 生成测试数据
    public static ArrayList<Map<String,Object>> getTestData(int max, int min) {
        // 10分钟采样一次
        long testStartTime = 1546272000;
        // Builds 144 records 600 seconds apart, which spans one day, with whole-number values
        // stored as Float.
        ArrayList<Map<String,Object>> mRecordList = new ArrayList<>();
        for(int i=0; i<24*6; i++){
            long ntime = testStartTime + 600*i;
            int random_temp;
            // Draws again until the value lies strictly between min and max within 1..200. If no
            // such integer exists, for example when max = min + 1, the loop never ends.
            do {
                random_temp = (int)(Math.random()*200 + 1); //  1 -- 200
            } while (random_temp <= min || random_temp >= max);
            Map<String, Object> recordInfo = new HashMap<>();
            recordInfo.put("dateline", ntime);
            recordInfo.put("value", (float)random_temp);
            mRecordList.add(recordInfo);
        }
        return mRecordList;
    }

    /**
     * 目的合并上述 温度数组和湿度数组
     * 此方法假定  每个时间间隔内至多一条历史记录，形如 [
     *              {temp:{dateline,value},hum:{dateline,value}},
     *              {hum:{dateline,value}},
     *              {temp:{dateline,value}},
     *              ...]
     * @param arrayTemp
     * @param arrayHum
     */
    public static ArrayList<Map<String, Object>> MergeArrayTempAndArrayHum(ArrayList<Map<String, Object>> arrayTemp, ArrayList<Map<String, Object>> arrayHum, int uintTimeSecondInterval) {
        // Returns bucket maps that hold a "temp" entry, a "hum" entry or both, each a thinned
        // record from filterHistoryDataWithInterval. A null or empty list counts as absent, and if
        // both are absent the result is an empty list.
        ArrayList<Map<String, Object>> mergeTempAndHumArray = new ArrayList<>();
        boolean hasTemp = false;
        boolean hasHum = false;
        if(arrayTemp != null && arrayTemp.size() > 0){
            hasTemp = true;
        }
        if(arrayHum != null && arrayHum.size() >0 ){
            hasHum = true;
        }
        if(!hasTemp && !hasHum){
            return mergeTempAndHumArray;
        }
        // min starts at the current epoch second and max at 0, and the first and last datelines of
        // each present list lower or raise them. Only the ends of each list are read, so each must
        // be ascending.
        long minDateline = System.currentTimeMillis()/1000;
        long maxDateline = 0;
        if(hasTemp){ // 取首尾时间
            Map<String, Object> minTemp = arrayTemp.get(0);
            if((long)minTemp.get("dateline") < minDateline){
                minDateline = (long)minTemp.get("dateline");
            }
            if((long)minTemp.get("dateline") > maxDateline){
                maxDateline = (long)minTemp.get("dateline");
            }
            Map<String, Object> maxTemp = arrayTemp.get(arrayTemp.size()-1);
            if((long)maxTemp.get("dateline") < minDateline){
                minDateline = (long)maxTemp.get("dateline");
            }
            if((long)maxTemp.get("dateline") > maxDateline){
                maxDateline = (long)maxTemp.get("dateline");
            }
        }
        if(hasHum){
            Map<String, Object> minHum = arrayHum.get(0);
            if((long)minHum.get("dateline") < minDateline){
                minDateline = (long)minHum.get("dateline");
            }
            if((long)minHum.get("dateline") > maxDateline){
                maxDateline = (long)minHum.get("dateline");
            }
            Map<String, Object> maxHum = arrayHum.get(arrayHum.size()-1);
            if((long)maxHum.get("dateline") < minDateline){
                minDateline = (long)maxHum.get("dateline");
            }
            if((long)maxHum.get("dateline") > maxDateline){
                maxDateline = (long)maxHum.get("dateline");
            }
        }

        // 至此，已经拿到了 历史记录区间
        long alignMinDateline = minDateline - (minDateline % (uintTimeSecondInterval));
        long alignMaxDateline = maxDateline - (maxDateline % (uintTimeSecondInterval));
        // Slot count as in filterHistoryDataWithInterval, but over the combined range. With
        // interval 600, temp at 1000 and hum at 1100 and 1900, this gives 4 slots.
        long countRecord = (alignMaxDateline + uintTimeSecondInterval - alignMinDateline)/uintTimeSecondInterval + 1; // 含 收尾
        for(long i=0; i<countRecord; i++){
            Map<String, Object> maskRecord = new HashMap<>();
            mergeTempAndHumArray.add(maskRecord);
        }


        if(hasTemp){ // 每个 list元素，HashMap形如：{"dateline":xxxx, "value":xxxx}
            // Thinning first leaves at most one temp per slot. Thinned datelines are already
            // bucket starts, so the realignment below does not change them.
            ArrayList<Map<String, Object>> awiTempArray = filterHistoryDataWithInterval(arrayTemp, uintTimeSecondInterval);
            // 将 temp 历史数据 对齐 进入 mergeTempAndHumArray{temp, hum}
            for(Map<String, Object> arrayTempItem : awiTempArray){
                long dateline = (long) arrayTempItem.get("dateline");
                long alignDateline = dateline - (dateline % (uintTimeSecondInterval));
                long diff = alignDateline - alignMinDateline;
                int maskIndex = (int) (diff/(uintTimeSecondInterval));
                Map<String, Object> mergeItem = mergeTempAndHumArray.get(maskIndex);
                // In the example, slot 0 gets the temp record with dateline 600.
                mergeItem.put("temp", arrayTempItem);
            }
        }
        if(hasHum){
            ArrayList<Map<String, Object>> awiHumArray = filterHistoryDataWithInterval(arrayHum, uintTimeSecondInterval);
            for(Map<String, Object> arrayHumItem : awiHumArray){
                long dateline = (long) arrayHumItem.get("dateline");
                long alignDateline = dateline - (dateline % uintTimeSecondInterval);
                long diff = alignDateline - alignMinDateline;
                int maskIndex = (int) (diff/uintTimeSecondInterval);
                Map<String, Object> mergeItem = mergeTempAndHumArray.get(maskIndex);
                // The hum records add dateline 600 to slot 0 and 1800 to slot 2, so two merged
                // entries are left after cleanup.
                mergeItem.put("hum", arrayHumItem);
            }
        }

        for(long i=0; i<countRecord; i++){
            // 从尾部开始，不断remove空的元素
            int removeIndex = (int)(countRecord - 1 - i);
            Map<String, Object> removeRecord = mergeTempAndHumArray.get(removeIndex);
            // A slot stays if either key is present, so buckets with only one kind of reading
            // survive.
            if(!removeRecord.containsKey("hum") && !removeRecord.containsKey("temp")){
                mergeTempAndHumArray.remove(removeIndex);
            }
        }
        return mergeTempAndHumArray;
    }

    /**
     * 此方法假定  每个时间间隔内至多一条历史记录
     * @param allHistoryArray
     */
    public static ArrayList<Map<String, Object>> roundDataTimeWithInterval(ArrayList<Map<String, Object>> allHistoryArray, int uintTimeSecondInterval) {

        // Buckets a single ascending list with the same scheme, copying each thinned record's
        // bucket-start dateline and value into its slot.
        ArrayList<Map<String, Object>> resultArray = new ArrayList<>();
        boolean hasData = false;
        if(allHistoryArray != null && allHistoryArray.size() > 0){
            hasData = true;
        }
        if(!hasData){
            // The input itself is returned, so null in gives null out.
            return allHistoryArray;
        }
        long minDateline = System.currentTimeMillis()/1000;
        long maxDateline = 0;
        if(hasData){ // 取首尾时间
            Map<String, Object> minTemp = allHistoryArray.get(0);
            if((long)minTemp.get("dateline") < minDateline){
                minDateline = (long)minTemp.get("dateline");
            }
            if((long)minTemp.get("dateline") > maxDateline){
                maxDateline = (long)minTemp.get("dateline");
            }
            Map<String, Object> maxTemp = allHistoryArray.get(allHistoryArray.size()-1);
            if((long)maxTemp.get("dateline") < minDateline){
                minDateline = (long)maxTemp.get("dateline");
            }
            if((long)maxTemp.get("dateline") > maxDateline){
                maxDateline = (long)maxTemp.get("dateline");
            }
        }

        // 至此，已经拿到了 历史记录区间
        long alignMinDateline = minDateline - (minDateline % (uintTimeSecondInterval));
        long alignMaxDateline = maxDateline - (maxDateline % (uintTimeSecondInterval));
        // Slot count as in the other bucketing methods, including the spare.
        long countRecord = (alignMaxDateline + uintTimeSecondInterval - alignMinDateline)/uintTimeSecondInterval + 1; // 含 收尾
        for(long i=0; i<countRecord; i++){
            Map<String, Object> maskRecord = new HashMap<>();
            resultArray.add(maskRecord);
        }

        if(hasData){ // 每个 list元素，HashMap形如：{"dateline":xxxx, "value":xxxx}
            ArrayList<Map<String, Object>> awiTempArray = filterHistoryDataWithInterval(allHistoryArray, uintTimeSecondInterval);
            // 将 历史数据 对齐 进入 resultArray，并追加到末尾
            for(Map<String, Object> arrayTempItem : awiTempArray){
                long dateline = (long) arrayTempItem.get("dateline");
                long alignDateline = dateline - (dateline % (uintTimeSecondInterval));
                long diff = alignDateline - alignMinDateline;
                int maskIndex = (int) (diff/(uintTimeSecondInterval));
                Map<String, Object> mergeItem = resultArray.get(maskIndex);
                mergeItem.put("value", arrayTempItem.get("value"));
                mergeItem.put("dateline", arrayTempItem.get("dateline"));
                // The filled slot map is also appended after the countRecord slot maps, in the
                // order of the thinned list.
                resultArray.add(mergeItem);
            }
        }

        for(long i=0; i<countRecord; i++){
            // 从尾部开始，移除掩码区内不含 data 的元素
            int removeIndex = (int)(countRecord - 1 - i);
            Map<String, Object> removeRecord = resultArray.get(removeIndex);
            if(!removeRecord.containsKey("data")){
                resultArray.remove(removeIndex);
            }
        }

        return resultArray;
    }


}
