/*
 * Walks DeviceStructHistoryData through one transfer. parseHistoryLen sets the record count and
 * the number of content frames to await. appendByteContent gathers the frames.
 * parseContentCRCbytesAndRunCRC accepts only when the content is complete and a two-byte
 * little-endian CRC matches. parseHistoryContent then turns the accepted bytes into timestamped
 * values.
 */
package com.valbenia.engbird.bean;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DeviceStructHistoryDataTest {

    /** 16-bit values, low byte first. */
    private static byte[] le(int... values) {
        // Two bytes per value; negatives survive as two's complement, e.g. -100 becomes 0x9C,
        // 0xFF.
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    @Test
    public void awaitsContentFramesForTheCount() {
        // {count, frames}: 4 bytes per group of 10 records in 20-byte frames, one more for the rest.
        for (int[] c : new int[][]{{0, 0}, {9, 1}, {10, 1}, {23, 2}, {50, 1}, {51, 2}, {60, 2}, {70000, 1400}}) {
            DeviceStructHistoryData d = new DeviceStructHistoryData();
            // The count goes in as two 16-bit words, low word first; 70000 becomes 4464 and 1.
            d.parseHistoryLen(le(c[0], c[0] >> 16));
            assertEquals(c[0], d.mLen);
            assertEquals(c[1], d.waitingContentFrameTotal);
        }
    }

    @Test
    public void checksCrcThenExpandsGroupsAndRest() {
        // 23 records: groups 20.00..21.00 and -1.00..0.08, padding, then 22.00, -0.05, 22.20.
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0x55);
        // Each group of 10 is sent as only its first and last value; the 0x55 filler after them
        // pads the frame.
        System.arraycopy(le(2000, 2100, -100, 8), 0, frame, 0, 8);
        // The CRC covers the 14 content bytes without the frame padding: group endpoints followed
        // by the three leftover values.
        byte[] covered = le(2000, 2100, -100, 8, 2200, -5, 2220);
        // Pins crc16l to a fixed check value for the ASCII digits 1 to 9, so the expected CRC
        // below does not merely agree with itself.
        assertEquals(0x4B37, DeviceStructData.crc16l("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        int crc = DeviceStructData.crc16l(covered, 14);
        DeviceStructCfgData cfg = new DeviceStructCfgData();
        cfg.interval = 300;

        DeviceStructHistoryData d = new DeviceStructHistoryData();
        d.parseHistoryLen(le(23, 0));
        d.appendByteContent(frame);
        // The rest is missing: refused, nothing parsed.
        assertFalse(d.parseContentCRCbytesAndRunCRC(le(crc)));
        d.parseHistoryContent(1000000500L, cfg);
        assertNull(d.dataList);
        d.appendByteContent(Arrays.copyOfRange(covered, 8, 14));
        // A single flipped bit in the high byte is rejected, and so is a CRC only one byte long.
        assertFalse(d.parseContentCRCbytesAndRunCRC(le(crc ^ 0x0100)));
        assertFalse(d.parseContentCRCbytesAndRunCRC(new byte[]{(byte) crc}));
        assertTrue(d.parseContentCRCbytesAndRunCRC(le(crc)));

        d.parseHistoryContent(1000000500L, cfg);
        // The eight inner values lie on the straight line between the endpoints with the fraction
        // dropped, e.g. 2000 + 100·1/9 = 2011.1 gives 2011; -100 to 8 steps exactly 12.
        assertEquals(Arrays.asList(2000, 2011, 2022, 2033, 2044, 2055, 2066, 2077, 2088, 2100,
                -100, -88, -76, -64, -52, -40, -28, -16, -4, 8, 2200, -5, 2220), d.numberList);
        assertEquals(23, d.dataList.size());
        for (int i = 0; i < 23; i++) {
            // The last record at now (seconds), one interval apart, values in hundredths.
            assertEquals(1000000L - (22 - i) * 300L, d.dataList.get(i).get("dateline"));
            assertEquals(d.numberList.get(i) / 100f, (Float) d.dataList.get(i).get("value"), 1e-6);
        }
    }
}
