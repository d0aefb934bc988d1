/*
 * Robolectric test of HistoryGATT downloading from a SensorStandIn that holds 23 temperatures. The
 * subscriber records each progress state and any data event. Once progress reaches 1, it puts a
 * two-byte CRC frame at the front of the main queue, ahead of the sensor's own. The test expects
 * the run to end in state 15 with no data event and connectionState 0.
 */
package com.valbenia.engbird.module.history.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.valbenia.engbird.event.DeviceHistoryDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;

import java.util.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryGATTTest {
    private final HistoryGATT gatt = new HistoryGATT();
    private final List<Object> events = new ArrayList<>();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        gatt.disconnect();
        SensorStandIn.reset();
    }

    @Subscribe
    public void onProgress(DeviceHistoryDataProgressEvent e) {
        // Only the state is kept, so each progress step shows up as a 1 in the list.
        events.add(e.state);
        // Once all content frames are in, a corrupted CRC frame arrives ahead of the sensor's own.
        if (e.state == 1 && e.progress == 1f) {
            // postAtFrontOfQueue makes this frame run before anything already queued on the main
            // looper.
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> gatt.onNotify(new byte[]{0x12, 0x34}));
        }
    }

    @Subscribe
    public void onData(DeviceHistoryDataEvent e) {
        // The expected list has no data event, so a download accepted despite the bad CRC fails
        // the assertion.
        events.add(e);
    }

    @Test
    public void corruptedCrcEndsWithState15() {
        SensorStandIn sensor = new SensorStandIn("A4:C1:38:00:00:04", "sps").install();
        for (int i = 0; i < 23; i++) sensor.temps.add(20 + i / 10f);
        EventBus.getDefault().register(this);
        gatt.connectWithoutDiscover(sensor.address, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Three connection states, three progress events, then 15 for the failed check.
        assertEquals(Arrays.asList(10, 11, 12, 1, 1, 1, 15), events);
        assertEquals(0, gatt.connectionState);
    }
}
