// Stand-in for the ELECTROSMART Bluetooth ECG device, which can't be had here. It speaks
// ../shared/protocol.md over two plain streams: it reads the app's commands from one and writes
// its 22-byte frames to the other. Plug it to the far end of Robolectric's shadow RFCOMM socket:
//     new EcgDeviceStandIn(shadowOf(socket).getOutputStreamSink(),
//             shadowOf(socket).getInputStreamFeeder()).start();
package com.cydadex.electrosmart.host;

import com.cydadex.electrosmart.tools.Miscellaneous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EcgDeviceStandIn {

    public static final int SAMPLING_FREQUENCY = 500;
    /** Millivolts per ADC count, the step that the app decodes with. */
    public static final double MV_PER_COUNT = 0.006104;
    public static final int HEART_RATE = 75;

    private static final int FRAME_LENGTH = 22;
    private static final int SAMPLES_PER_BEAT = SAMPLING_FREQUENCY * 60 / HEART_RATE;
    /** Streaming takes one percent of the battery each 5000 frames (10 s). */
    private static final int FRAMES_PER_BATTERY_PERCENT = 5000;

    // Per lead (I, II, V1..V6): amplitudes in mV of the P, Q, R, S and T waves.
    private static final double[][] LEAD_WAVES = {
            {0.08, -0.05, 0.6, -0.1, 0.2},
            {0.15, -0.1, 1.0, -0.2, 0.3},
            {0.08, 0, 0.2, -0.9, 0.1},
            {0.08, 0, 0.4, -1.2, 0.4},
            {0.08, 0, 0.7, -0.7, 0.4},
            {0.1, -0.05, 1.2, -0.4, 0.4},
            {0.1, -0.1, 1.1, -0.2, 0.3},
            {0.1, -0.1, 0.9, -0.1, 0.25}};
    // Centre and width in seconds of each wave, from the R peak.
    private static final double[] WAVE_CENTRES = {-0.16, -0.025, 0, 0.025, 0.26};
    private static final double[] WAVE_WIDTHS = {0.025, 0.008, 0.01, 0.01, 0.04};

    private final InputStream mCommands;
    private final OutputStream mFrames;
    private Thread mThread;
    private volatile boolean mRunning;
    private volatile boolean mSilent;
    private volatile boolean mStreaming;

    // The device's own state.
    private volatile int mBatteryLevel = 87;
    private final int mFirmwareVersion = 12, mCompilerVersion = 5, mHardwareVersion = 3;
    private final int mProgrammingDate = 18, mProductionDate = 18, mCalibrationDate = 19;
    private final int mUid;
    private final int mFreeMemory = 93;
    /** -66 dBm, as the radio gives it in one byte. */
    private final int mRssi = 256 - 66;

    private long mSampleIndex;
    private int mCounter;
    private long mStreamStartNanos;
    private long mFramesThisTransfer;
    private int mFramesOnBattery;

    public EcgDeviceStandIn(InputStream commands, OutputStream frames) {
        this(commands, frames, 1);
    }

    public EcgDeviceStandIn(InputStream commands, OutputStream frames, int uid) {
        mCommands = commands;
        mFrames = frames;
        mUid = uid;
    }

    /** Switches the device on: it listens for commands on its own thread. Returns this. */
    public synchronized EcgDeviceStandIn start() {
        if (mThread == null) {
            mRunning = true;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "EcgDeviceStandIn");
            mThread.setDaemon(true);
            mThread.start();
        }
        return this;
    }

    /** Switches the device off. */
    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    /** A silent device reads the commands and answers none of them, nor streams. */
    public void setSilent(boolean silent) {
        mSilent = silent;
        if (silent) {
            mStreaming = false;
        }
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    // All frames are written from this one thread, which lives until stop(): a pipe's reader
    // fails once the thread that last wrote to it has ended.
    private void loop() {
        boolean sawStart = false;
        byte[] buffer = new byte[256];
        while (mRunning) {
            try {
                // available() first, so that reading never blocks the stream of samples.
                int length = Math.min(mCommands.available(), buffer.length);
                if (length > 0) {
                    length = mCommands.read(buffer, 0, length);
                }
                for (int i = 0; i < length; i++) {
                    int b = buffer[i] & 0xFF;
                    if (sawStart && b != 0xA5) {
                        command(b);
                        sawStart = false;
                    } else {
                        sawStart = b == 0xA5;
                    }
                }
                if (mStreaming) {
                    sendDueSamples();
                }
            } catch (IOException e) {
                // The link is gone: a real device stops streaming and waits.
                mStreaming = false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
        mStreaming = false;
    }

    private void command(int command) throws IOException {
        if (mSilent) {
            return;
        }
        switch (command) {
            case 0x10:
                send(prodFrame());
                send(coreFrame());
                break;
            case 0x11:
                send(coreFrame());
                break;
            case 0x20:
                if (!mStreaming) {
                    mStreamStartNanos = System.nanoTime();
                    mFramesThisTransfer = 0;
                    mStreaming = true;
                }
                break;
            case 0x21:
                mStreaming = false;
                break;
            default:
                break;
        }
    }

    private void send(byte[] frame) throws IOException {
        mFrames.write(frame);
        mFrames.flush();
    }

    private void sendDueSamples() throws IOException {
        long due = (System.nanoTime() - mStreamStartNanos) * SAMPLING_FREQUENCY / 1000000000L;
        if (due <= mFramesThisTransfer) {
            return;
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (; mFramesThisTransfer < due; mFramesThisTransfer++) {
            frames.write(sampleFrame(), 0, FRAME_LENGTH);
            if (++mFramesOnBattery >= FRAMES_PER_BATTERY_PERCENT) {
                mFramesOnBattery = 0;
                mBatteryLevel = Math.max(0, mBatteryLevel - 1);
            }
        }
        mFrames.write(frames.toByteArray());
        mFrames.flush();
    }

    private byte[] sampleFrame() {
        byte[] frame = newFrame(0x01);
        double seconds = (double) ((mSampleIndex++ % SAMPLES_PER_BEAT) - SAMPLES_PER_BEAT / 2)
                / SAMPLING_FREQUENCY;
        for (int lead = 0; lead < 8; lead++) {
            double millivolts = 0;
            for (int wave = 0; wave < WAVE_CENTRES.length; wave++) {
                double x = (seconds - WAVE_CENTRES[wave]) / WAVE_WIDTHS[wave];
                millivolts += LEAD_WAVES[lead][wave] * Math.exp(-x * x / 2);
            }
            int counts = (int) Math.round(millivolts / MV_PER_COUNT);
            frame[2 + 2 * lead] = (byte) counts;
            frame[3 + 2 * lead] = (byte) (counts >> 8);
        }
        // Byte 18: every electrode connected.
        frame[20] = (byte) mCounter;
        mCounter = (mCounter + 1) % 256;
        return seal(frame);
    }

    private byte[] coreFrame() {
        byte[] frame = newFrame(0x02);
        frame[2] = (byte) (mStreaming ? 29 : 27);
        frame[3] = (byte) (mStreaming ? 38 : 34);
        frame[4] = (byte) (mStreaming ? 32 : 30);
        frame[5] = (byte) mBatteryLevel;
        int millivolts = 3300 + 9 * mBatteryLevel;
        frame[6] = (byte) millivolts;
        frame[7] = (byte) (millivolts >> 8);
        int milliamps = mStreaming ? 95 : 40;
        frame[8] = (byte) milliamps;
        frame[9] = (byte) (milliamps >> 8);
        frame[10] = (byte) mFreeMemory;
        frame[11] = (byte) mRssi;
        return seal(frame);
    }

    private byte[] prodFrame() {
        byte[] frame = newFrame(0x03);
        frame[2] = (byte) mFirmwareVersion;
        frame[3] = (byte) mCompilerVersion;
        frame[4] = (byte) mHardwareVersion;
        frame[5] = (byte) mProgrammingDate;
        frame[6] = (byte) mProductionDate;
        frame[7] = (byte) mCalibrationDate;
        frame[8] = (byte) mUid;
        frame[9] = (byte) (mUid >> 8);
        return seal(frame);
    }

    private static byte[] newFrame(int kind) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) kind;
        return frame;
    }

    private static byte[] seal(byte[] frame) {
        frame[21] = (byte) Miscellaneous.checksum(frame, 0, FRAME_LENGTH - 1);
        return frame;
    }
}
