/*
 * Tests ECGDataHandler without a device. newHandler collects each ECGPacketGroup passed to
 * dataBufferFull, and sampleFrame builds raw sample frames. The tests check channel decoding with
 * gain, an invalid-checksum packet, and the static offline QRS search on a synthetic beat train.
 */
package com.cydadex.electrosmart.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cydadex.electrosmart.tools.Miscellaneous;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ECGDataHandlerTest {

    /**
     * Filled by the listener in dataBufferFull; JUnit makes a new instance for each test, so it
     * starts empty each time.
     */
    private final List<ECGPacketGroup> groups = new ArrayList<>();

    private ECGDataHandler newHandler() {
        Context context = RuntimeEnvironment.getApplication();
        // Only dataBufferFull is observed; the two variable callbacks are left empty.
        ECGDataHandler handler = new ECGDataHandler(5000, new ECGDataListener() {
            public void coreVariablesUpdated(ECGDevice ecgDevice) { }
            public void prodVariablesUpdated(ECGDevice ecgDevice) { }
            public void dataBufferFull(ECGPacketGroup group) { groups.add(group); }
        });
        handler.setQrsChannelSettings(new QRSChannelSettings(context,
                PreferenceManager.getDefaultSharedPreferences(context), 0));
        return handler;
    }

    /** A sample frame as ../shared/protocol.md lays it out. */
    static byte[] sampleFrame(short[] channels, int counter) {
        byte[] frame = new byte[22];
        frame[0] = (byte) 0xA5;
        frame[1] = 0x01;
        for (int i = 0; i < 8; i++) {
            // Each channel is written low byte first: 4660 (0x1234) gives 34 then 12, and -1 gives
            // FF FF.
            frame[2 + 2 * i] = (byte) channels[i];
            frame[3 + 2 * i] = (byte) (channels[i] >> 8);
        }
        // The counter takes a single byte, so values above 255 wrap.
        frame[20] = (byte) counter;
        frame[21] = (byte) Miscellaneous.checksum(frame, 0, 21);
        return frame;
    }

    @Test
    public void sampleFramesDecodeIntoTheEightChannels() {
        ECGDataHandler handler = newHandler();
        short[] channels = {4660, -1, -32768, 32767, 0, 100, -100, 7};
        // 25 frames at gain 0.5; the test expects them all in exactly one group.
        for (int i = 0; i < 25; i++)
            handler.appendAndProcess(sampleFrame(channels, i), 0.5f);

        assertEquals(1, groups.size());
        ECGPacket[] packets = groups.get(0).getPackets();
        assertEquals(25, packets.length);
        float[] values = packets[24].getRawData();
        for (int i = 0; i < 8; i++)
            assertEquals(channels[i] * 0.5f, values[i], 0f);
        assertTrue(packets[24].isValid());
    }

    @Test
    public void aFrameWithAWrongChecksumBecomesAnInvalidPacket() {
        ECGDataHandler handler = newHandler();
        byte[] frame = sampleFrame(new short[]{1, 2, 3, 4, 5, 6, 7, 8}, 0);
        // The frame is still turned into a packet; only its valid flag reflects the bad checksum.
        frame[21]++;
        handler.appendAndProcess(frame, 1f);

        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).getPackets().length);
        assertFalse(groups.get(0).getPackets()[0].isValid());
    }

    @Test
    public void theQrsSearchFindsBeatsAtTheirSpacing() {
        // R waves every 400 samples at 500 Hz: 75 beats a minute.
        float[][] data = new float[2500][];
        for (int i = 0; i < data.length; i++) {
            // Peaks at samples 200, 600, …, 2200: six in 2500 samples, 400 apart.
            float value = (i % 400 == 200) ? 2.0f : 0f;
            data[i] = new float[]{value, value, value, value, value, value, value, value};
        }
        // Each row becomes one packet of eight channel values before the search.
        QRSInfo[] beats = ECGDataHandler.getOfflineQrsPositions(ECGPacket.getPacketsFromArray(data));

        assertEquals(6, beats.length);
        assertEquals(200, beats[0].Position);
        for (int i = 1; i < beats.length; i++) {
            assertEquals(400, beats[i].Position - beats[i - 1].Position);
            assertEquals(75, beats[i].HR);
        }
    }
}
