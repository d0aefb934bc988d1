/*
 * Reassembles a temperature history sent as a header frame, content frames and a checksum frame,
 * then turns it into timed records. parseHistoryLen must run first because the mLen it sets fixes
 * every offset the other steps use. appendByteContent then collects each content frame and
 * parseContentCRCbytesAndRunCRC checks them. Last, parseHistoryContent expands each stored value
 * pair into ten records and stamps every record with a time.
 */
package com.valbenia.engbird.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取历史数据
 */
public class DeviceStructHistoryData extends DeviceStructData {
    public String callWhat;

    public long receiveContentFrameTotal;
    public long waitingContentFrameTotal;
    public byte[] bytesHeader;
    public byte[] bytesContent;
    public byte[] bytesContentCRC;
    public int mLen;
    public ArrayList<Integer> numberList;
    public ArrayList<Map<String,Object>> dataList;


    /**
     * Reads a 4-byte little-endian record count, so at least 4 bytes are needed; bytes 19 00 00 00
     * give mLen 25.
     */
    public void parseHistoryLen(byte[] bytesFrameContent){
        int[] unSignedData=new int[4];

        bytesHeader=bytesFrameContent;

        //将byte转无符号值，按低位在前拼接成记录数
        unSignedData[0]=bytesFrameContent[0]&0xff;
        unSignedData[1]=bytesFrameContent[1]&0xff;
        unSignedData[2]=bytesFrameContent[2]&0xff;
        unSignedData[3]=bytesFrameContent[3]&0xff;
        mLen=(unSignedData[3] << 24&0xff000000)|(unSignedData[2] << 16&0xff0000)|(unSignedData[1] << 8&0xff00)|unSignedData[0];

        //= 根据长度，计算等待接收的内容总帧数，有余数时再加一帧
        int numChunkF=mLen%10;
        // mLen 25 gives numChunkF 5 leftover raw values and numChunk 4 stored values, one pair per
        // ten records, so numChunk is always even.
        int numChunk=(mLen-numChunkF)/5;
        // Frames carry 20 bytes; for mLen 25 the 8 stored bytes fit one frame and the 10 leftover
        // bytes add another, so 2 frames are awaited.
        if(numChunkF==0){
            waitingContentFrameTotal=(int)Math.ceil(numChunk/10.0F);
        }else {
            //最后一帧，也要算上，
            waitingContentFrameTotal=(int)Math.ceil(numChunk/10.0F)+1;
        }
        receiveContentFrameTotal=0;
    }


    /**
     * The first frame's array is kept as given; later frames are joined after it in call order.
     */
    public void appendByteContent(byte[] bytesNewContent){
        if(bytesContent==null){
            bytesContent=bytesNewContent;
        }else {
            byte[] combined = new byte[bytesContent.length + bytesNewContent.length];
            System.arraycopy(bytesContent,0,combined,0, bytesContent.length);
            System.arraycopy(bytesNewContent,0,combined, bytesContent.length,bytesNewContent.length);
            bytesContent=combined;
        }
    }


    public boolean parseContentCRCbytesAndRunCRC(byte[] bytesFrameContent){
        bytesContentCRC=bytesFrameContent;
        //计算校验和
        //注意，最后一帧的数据与前面计算方法有点不同，最后一帧的数据，可能不满20个字节，取自身的长度作记录数的计算，
        int numChunkF=mLen%10;
        int numChunk=(mLen-numChunkF)/5;
        // Stored values are padded to whole 20-byte frames and the leftovers start after the
        // padding; the padding bytes are not checksummed.
        int dataLenChunk=(int) Math.ceil(numChunk/10.0F)*20;
        int dataLenFull=numChunk*2;
        int dataLenChunkF=numChunkF*2;
        if(bytesFrameContent==null||bytesFrameContent.length<2||!hasContentBytes(dataLenFull,dataLenChunk,dataLenChunkF)){
            return false;
        }
        // For mLen 25 this copies content bytes 0 to 7 and 20 to 29 into an 18-byte buffer.
        byte[] bytesToCRC=new byte[dataLenFull+dataLenChunkF];
        for (int i = 0; i < dataLenFull; i++) {
            bytesToCRC[i]=bytesContent[i];
        }
        for (int i = 0; i < dataLenChunkF; i++) {
            bytesToCRC[dataLenFull + i] = bytesContent[dataLenChunk + i];
        }

        int crcReceived=0;
        // The received checksum is two bytes, low byte first.
        crcReceived=bytesFrameContent[0]&0x00ff|bytesFrameContent[1]<<8&0xff00;
        if(crc16l(bytesToCRC,bytesToCRC.length)==crcReceived){
            return true;
        }else{
            return false;
        }
    }

    public void parseHistoryContent(long timeNow,DeviceStructCfgData deviceStructCfgData){

        //传入的数据: 温度间隔, 最后同步时间
        int historyRecordInterval=deviceStructCfgData.interval;


        //通过bytesContent装内容转化为数据
        int numChunkF=mLen%10;
        int numChunk=(mLen-numChunkF)/5;
        int dataLenChunk=(int) Math.ceil(numChunk/10.0F)*20;
        int dataLenChunkF=numChunkF*2;
        if(!hasContentBytes(numChunk*2,dataLenChunk,dataLenChunkF)){
            return;
        }

        ArrayList<Integer> history=new ArrayList<>();//温度历史值数组


        int temp0=0;
        int temp1=0;
        /**
         * 每4个字节是两个数值，两者之间插值
         */
        int positionFrame=0;
        int positionFrameAnother=0;
        int bytesMultiLen=numChunk*2;//需要插值部分的字节长度
        for (int i = 0; i < bytesMultiLen/4; i++) {
            positionFrame=i*4;

            positionFrameAnother=positionFrame+3;
            if(positionFrameAnother>=bytesMultiLen){
                return;
            }

            temp0=(bytesContent[positionFrame] & 0xff | bytesContent[positionFrame+1] << 8 & 0xff00);
            temp1=(bytesContent[positionFrame+2] & 0xff | bytesContent[positionFrameAnother] << 8 & 0xff00);

            // A set top bit in the high byte means negative, so the upper 16 bits become ones;
            // bytes 18 FC give -1000, which is -10.00 after the later division by 100.
            if((bytesContent[positionFrame+1]&0x80)>0){
                temp0=bytesContent[positionFrame]&0xff|0xffff0000|bytesContent[positionFrame+1]<<8&0xff00;
            }

            if((bytesContent[positionFrameAnother]&0x80)>0){
                temp1=bytesContent[positionFrame+2]&0xff|0xffff0000|bytesContent[positionFrameAnother]<<8&0xff00;
            }
            //插值8个点
            int[] interpolation=Lerp(temp0,temp1,8);
            for (int j = 0; j < interpolation.length; j++) {
                history.add(interpolation[j]);
            }
        }

        //剩余的数值，不插值，直接加入
        int z=0;
        for (int i = 0; i < dataLenChunkF; i=i+2) {
            z=dataLenChunk+i;

            int value=bytesContent[z]&0xff|bytesContent[z+1]<<8&0xff00;
            if((bytesContent[z+1]&0x80)>0){
                value=bytesContent[z]&0xff|0xffff0000|bytesContent[z+1]<<8&0xff00;
                //前面补16个1
            }
            history.add(value);
        }

        //将数值，按照时间依次生成实体记录数组
        numberList=history;
        ArrayList<Map<String,Object>> records=new ArrayList<>();
        // Times are in seconds and the last record gets timeLast itself; with 25 records and
        // interval 60 the first record is stamped timeLast minus 1440.
        long timeLast=timeNow/1000;
        Map<String,Object> recordMap;
        long recordsCount=history.size();
        float tempValue;
        for (int i = 0; i < recordsCount; i++) {
            recordMap=new HashMap<>();
            //反算时间 = 最后记录时间 - (记录总数 - 1 - 当前坐标) * 间隔时间
            tempValue=(float)((long)history.get(i))/100;

            recordMap.put("dateline",timeLast-((recordsCount-1-i)*historyRecordInterval));//取最后同步时间 减去 (记录总数 - 1 - 当前记录坐标) * 记录间隔时间
            recordMap.put("value",tempValue);
            records.add(recordMap);
        }
        dataList=records;
    }


    /**
     * A negative mLen or no content yet gives false; when leftovers exist, the content must reach
     * dataLenChunk plus their bytes.
     */
    private boolean hasContentBytes(int dataLenFull,int dataLenChunk,int dataLenChunkF){
        if(mLen<0||bytesContent==null){
            return false;
        }
        long required=dataLenChunkF>0?(long)dataLenChunk+dataLenChunkF:dataLenFull;
        return bytesContent.length>=dataLenFull&&bytesContent.length>=required;
    }

    /**
     * 插值
     * @param a 起始值
     * @param b 结束值
     * @param count 在两端之间插入的点数
     * @return 包含两端和插入点的数组
     */
    private int[] Lerp(int a, int b, int count){
        // The result always has ten slots, matching count 8: the start value, eight points from
        // integer division of (b-a)*i by 9, and the end value; 2000 to 2090 gives 2000, 2010 and
        // so on up to 2090.
        int[] result= new int[10];

        int a1=b-a;
        if(a1==0){
            //两端相等，全部取同一值
            result[0]=a;
            for (int i = 1; i < 1+count; i++) {
                result[i]=(a);
            }
            result[1+count]=b;
        }else {
            result[0]=a;
            for (int i = 1; i < 1+count; i++) {
                result[i]=(a + a1 * i/(1+count));
            }
            result[1+count]=b;
        }

        return result;
    }
}
