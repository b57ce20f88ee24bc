/*
 * Tests drive the Bluetooth link in two ways. One way goes through MainActivity's menu and device
 * picker, against a device that AppStart pairs. The other calls BluetoothConnectionService's
 * LocalBinder directly: the test writes the device's bytes into the Robolectric socket's input
 * feeder and reads the app's commands from its output sink. In the direct tests, an ECGDataHandler
 * subclass set in GlobalConfiguration records each frame the service hands on, and a local
 * receiver records the CONNECTION_CONNECTED and CONNECTION_FAILED actions. The service works on
 * its own threads, so every wait is a poll with a deadline that idles the main looper so that
 * toasts, dialogs and broadcasts get delivered.
 */
package com.cydadex.electrosmart.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.tools.Miscellaneous;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    /**
     * Set only by startApp; tearDown stops its ECG device when it is present.
     */
    private AppStart.Host mHost;
    private MainActivity mActivity;

    /**
     * Set only by startService, so when it is non-null tearDown knows it must also close the
     * socket feeder, unregister the receiver and clear the global handler.
     */
    private BluetoothConnectionService.LocalBinder mBinder;
    /**
     * Captured before the service starts; appSocket returns this same instance to the service, so
     * feeding it reaches the app.
     */
    private BluetoothSocket mSocket;
    /**
     * Filled by the handler overrides on the service's reading thread while the test thread polls
     * its size, hence the synchronized list; entries keep arrival order.
     */
    private final List<byte[]> mFrames = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Action names in the order they were received, polled by awaitBroadcast.
     */
    private final List<String> mBroadcasts = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent.getAction());
        }
    };

    /** Every link is closed by now; the stand-in goes off and the service's threads end. */
    @After
    public void tearDown() throws IOException {
        AppStart.settle();
        // The timeout is static and one test lowers it to 300 ms, so it is put back here before
        // the next test runs.
        BluetoothConnectionService.sAnswerTimeoutMillis = 5000;
        if (mHost != null) {
            mHost.ecgDevice.stop();
        }
        if (mBinder != null) {
            mBinder.killConnection();
            // Closing the feeder ends the app side's input stream, so a read that is blocked on it
            // returns.
            shadowOf(mSocket).getInputStreamFeeder().close();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(mReceiver);
            // Drops the recording handler so that nothing hands frames to it after this test.
            GlobalConfiguration.getInstance().ECGDataHandler = null;
        }
    }

    // ---- The jobs, from MainActivity's menu, with the stand-in device paired ----

    @Test
    public void connectStoresTheDeviceVariablesAndDisconnectClosesTheLink() throws Exception {
        startApp();
        // A second paired device with another name; pickDevice still asserts exactly one row, so
        // the picker must leave this device out.
        AppStart.pair("QSPRINTER-01", "00:80:25:00:00:99");
        pickDevice();
        // Right after the pick, before any answer is handled, the connecting dialog is the latest
        // one shown.
        assertEquals(mActivity.getString(R.string.connecting_with_device_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        assertEquals(mActivity.getString(R.string.device_connected_ok), awaitToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Connected: starting the online ECG is enabled and the devices item shows the disconnect
        // drawable.
        assertMenu(true, R.drawable.desconectar_b);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String[] keys = {"firmware_version", "hardware_version", "programming_date", "production_date",
                "calibration_date", "uid", "battery_temp", "processor_temp", "frontend_temp",
                "battery_level", "battery_voltage", "battery_current", "available_memory", "rssi"};
        // Expected strings in the same order as keys. The core part matches the core frame bytes
        // used in framesCutAndJoinedAtOddPlacesComeOutWhole, where battery_voltage 4083 is 0x0FF3,
        // sent as F3 then 0F.
        String[] values = {"12", "3", "18", "18", "19", "1", "27", "34", "30", "87", "4083", "40", "93", "190"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], preferences.getString(keys[i], null));
        }

        // While connected, the same menu item ends the link, and the menu goes back to its
        // disconnected state.
        shadowOf(mActivity).clickMenuItem(R.id.action_list_bluetooth_devices);
        assertMenu(false, R.drawable.dispositivos_ecg_b);
        assertFalse(appSocket().isConnected());
    }

    @Test
    public void aDeviceThatDoesNotAnswerFailsAndTheMenuStaysOnConnect() throws Exception {
        // A silent device never answers, so the attempt fails once this timeout runs out (300 ms
        // here instead of 5000).
        BluetoothConnectionService.sAnswerTimeoutMillis = 300;
        startApp();
        mHost.ecgDevice.setSilent(true);
        pickDevice();

        assertEquals(mActivity.getString(R.string.device_connected_fail), awaitToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertMenu(false, R.drawable.dispositivos_ecg_b);
        assertFalse(appSocket().isConnected());
    }

    @Test
    public void cancelInTheConnectingDialogDropsTheAttempt() throws Exception {
        startApp();
        mHost.ecgDevice.setSilent(true);
        pickDevice();
        BluetoothSocket socket = appSocket();
        // Waits until the service's thread has opened the socket, so the cancel hits an attempt
        // that is in progress and not one that has not started.
        long deadline = System.currentTimeMillis() + 5000;
        while (!socket.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(socket.isConnected());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The connecting dialog's negative button cancels the attempt; idling the looper runs its
        // handler, after which the socket must be closed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(socket.isConnected());
        // A late answer connects nothing.
        shadowOf(socket).getInputStreamFeeder().write(join(frame(0x03, 12), frame(0x02, 27)));
        // Flush pushes the answers through to the app side at once.
        shadowOf(socket).getInputStreamFeeder().flush();
        // For 300 ms the looper keeps running, so any toast, dialog or menu change that the late
        // answer caused would show up before the asserts.
        deadline = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertMenu(false, R.drawable.dispositivos_ecg_b);
    }

    // ---- The service's rules, with the test as the device ----

    @Test
    public void framesCutAndJoinedAtOddPlacesComeOutWhole() throws Exception {
        startService();
        // Kind 0x03 is the frame this test calls prod, and kind 0x02 the one it calls core; unused
        // payload bytes stay zero.
        byte[] prod = frame(0x03, 12, 5, 3, 18, 18, 19, 1, 0);
        byte[] core = frame(0x02, 27, 34, 30, 87, 0xF3, 0x0F, 40, 0, 93, 190);
        // The sample payloads hold A5 02 and A5 01 A5 03, byte pairs that look like frame starts,
        // so splitting only at real frame boundaries is what keeps them whole.
        byte[][] samples = {frame(0x01, 0xA5, 0x02, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                frame(0x01, 0xA5, 0x01, 0xA5, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1),
                frame(0x01, 0xFF, 0x7F, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2)};
        // Noise, an unknown kind, and a sample frame before any transfer, which is not handed on.
        byte[] answers = join(new byte[] {0x00, (byte) 0xA5, 0x7F, 0x13}, samples[2], prod,
                new byte[] {(byte) 0xA5}, core);
        // Connecting must first write the two command bytes A5 10 to the device before any answer
        // is accepted.
        mBinder.Connect(AppStart.ECG_DEVICE_ADDRESS);
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x10}, awaitCommand());
        // answers is 71 bytes: noise 0–3, sample 4–25, prod 26–47, a lone A5 at 48, core 49–70.
        // The cuts split the noise, split prod after its A5 (27) and in its middle (40), put the
        // lone A5 in a piece of its own ending at 49, and split core's first bytes (50, 51) and
        // its middle (60).
        feed(answers, 1, 3, 5, 27, 40, 49, 50, 51, 60);
        awaitBroadcast(BluetoothConnectionService.CONNECTION_CONNECTED);
        assertTrue(mBinder.isConnected());

        // Starting the transfer must write A5 20 before any sample frame is handed on.
        mBinder.startDataTransfer();
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x20}, awaitCommand());
        // The three samples fill bytes 0–21, 22–43 and 44–65. Cut 21 sends sample 0's checksum
        // together with sample 1's first byte, 23 and 43 split sample 1, and 44 is an exact frame
        // boundary.
        feed(join(samples[0], samples[1], samples[2]), 1, 21, 23, 43, 44);
        long deadline = System.currentTimeMillis() + 5000;
        while (mFrames.size() < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(5, mFrames.size());
        // prod and core come from the connect phase; the sample sent before startDataTransfer
        // (samples[2] in answers) is absent, so only the three after it follow.
        byte[][] expected = {prod, core, samples[0], samples[1], samples[2]};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], mFrames.get(i));
        }
    }

    @Test
    public void aVariablesFrameWithAWrongChecksumIsDropped() throws Exception {
        startService();
        byte[] bad = frame(0x03, 99, 99, 99);
        // Changing the checksum byte makes the seal no longer match the bytes before it.
        bad[21]++;
        byte[] prod = frame(0x03, 12, 5, 3);
        byte[] core = frame(0x02, 27, 34, 30, 87);
        mBinder.Connect(AppStart.ECG_DEVICE_ADDRESS);
        awaitCommand();
        feed(join(bad, prod, core));
        awaitBroadcast(BluetoothConnectionService.CONNECTION_CONNECTED);

        // Only two frames arrive, so the bad prod frame was dropped without stopping the good prod
        // and core that follow it.
        assertEquals(2, mFrames.size());
        assertArrayEquals(prod, mFrames.get(0));
        assertArrayEquals(core, mFrames.get(1));
    }

    @Test
    public void aSocketThatFailsToOpenBroadcastsConnectionFailed() throws Exception {
        startService();
        // The socket's connect now throws, so Connect fails before any command is written.
        shadowOf(mSocket).setConnectException(new IOException("no device in reach"));
        mSocket.close();
        mBinder.Connect(AppStart.ECG_DEVICE_ADDRESS);

        awaitBroadcast(BluetoothConnectionService.CONNECTION_FAILED);
        assertFalse(mBinder.isConnected());
    }

    @Test
    public void anOpenLinkThatDropsBroadcastsConnectionFailed() throws Exception {
        startService();
        mBinder.Connect(AppStart.ECG_DEVICE_ADDRESS);
        awaitCommand();
        feed(join(frame(0x03, 12), frame(0x02, 27)));
        awaitBroadcast(BluetoothConnectionService.CONNECTION_CONNECTED);

        // Ends the app's input stream on a link that was open, as when the device drops away.
        shadowOf(mSocket).getInputStreamFeeder().close();
        awaitBroadcast(BluetoothConnectionService.CONNECTION_FAILED);
        assertFalse(mBinder.isConnected());
    }

    // ---- Helpers ----

    /** The main screen, on a host with the stand-in ELECTROSMART-0001 paired. */
    private void startApp() throws IOException {
        mHost = AppStart.setUpHost(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the device picker from the menu and taps ELECTROSMART-0001, its only row. */
    private void pickDevice() {
        shadowOf(mActivity).clickMenuItem(R.id.action_list_bluetooth_devices);
        // The picker's intent is taken from the started-activity queue and built as a real
        // activity, so its list and click handling run.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        ECGDevicesActivity picker = Robolectric.buildActivity(ECGDevicesActivity.class, intent).setup().get();
        ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getCount());
        assertTrue(paired.getItemAtPosition(0).toString().startsWith(AppStart.ECG_DEVICE_NAME));
        shadowOf(paired).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result back to MainActivity's onActivityResult, which starts the
        // connect.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private String awaitToast() throws InterruptedException {
        // Polls for up to 5 s; if no toast appears, the returned text comes from ShadowToast with
        // no toast and the caller's assert fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertMenu(boolean startEnabled, int devicesIcon) {
        // A fresh menu put through onCreateOptionsMenu and onPrepareOptionsMenu reflects the
        // activity's current connection state, not a cached menu.
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        assertEquals(startEnabled, menu.findItem(R.id.action_start_online_ecg).isEnabled());
        MenuItem devices = menu.findItem(R.id.action_list_bluetooth_devices);
        assertEquals(devicesIcon, shadowOf(devices.getIcon()).getCreatedFromResId());
    }

    /** The socket that the app gets: Robolectric hands out one for all devices. */
    private BluetoothSocket appSocket() throws IOException {
        // The UUID is the standard Bluetooth Serial Port Profile UUID.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppStart.ECG_DEVICE_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A service whose socket's far end is the test; the data handler keeps the frames it gets. */
    private void startService() throws IOException {
        // The three overrides record prod, core and sample frames alike into mFrames, so the
        // asserts check both which frames are handed on and their order.
        GlobalConfiguration.getInstance().ECGDataHandler = new ECGDataHandler(100) {
            @Override
            public synchronized void appendAndProcess(byte[] frame, float gain) {
                mFrames.add(frame);
            }

            @Override
            public void setCoreVariablesFromPacket(byte[] frame) {
                mFrames.add(frame);
            }

            @Override
            public void setProdVariablesFromPacket(byte[] frame) {
                mFrames.add(frame);
            }
        };
        mSocket = appSocket();
        // Only create() is run; onBind hands back the LocalBinder that the tests use to call the
        // service.
        BluetoothConnectionService service = Robolectric.buildService(BluetoothConnectionService.class).create().get();
        mBinder = (BluetoothConnectionService.LocalBinder) service.onBind(new Intent());
        // Receives both connection outcomes, so awaitBroadcast can wait on either.
        IntentFilter filter = new IntentFilter(BluetoothConnectionService.CONNECTION_CONNECTED);
        filter.addAction(BluetoothConnectionService.CONNECTION_FAILED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(mReceiver, filter);
    }

    /** Writes the stream in pieces cut at those offsets, each read by the app on its own. */
    private void feed(byte[] stream, int... cuts) throws Exception {
        InputStream appSide = mSocket.getInputStream();
        int from = 0;
        // There is one piece more than there are cuts; the last runs to the stream's end. Cuts
        // must rise within the stream, e.g. cuts 1, 3 on 6 bytes give pieces 0–1, 1–3 and 3–6.
        // With no cuts the whole stream is one piece.
        for (int i = 0; i <= cuts.length; i++) {
            int to = i < cuts.length ? cuts[i] : stream.length;
            shadowOf(mSocket).getInputStreamFeeder().write(stream, from, to - from);
            shadowOf(mSocket).getInputStreamFeeder().flush();
            from = to;
            long deadline = System.currentTimeMillis() + 2000;
            // Waits, up to 2 s per piece, until the app has read everything available, so the next
            // piece cannot arrive in the same read.
            while (appSide.available() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
        }
    }

    /** The next command that the app wrote to the device. */
    private byte[] awaitCommand() throws Exception {
        InputStream deviceSide = shadowOf(mSocket).getOutputStreamSink();
        long deadline = System.currentTimeMillis() + 5000;
        // Each command is two bytes; this waits until both are in the sink and asserts that a
        // single read returns them.
        while (deviceSide.available() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
        byte[] command = new byte[2];
        assertEquals(2, deviceSide.read(command));
        return command;
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!mBroadcasts.contains(action) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(action, mBroadcasts.contains(action));
    }

    /** A sealed 22-byte frame of that kind, with that payload from byte 2. */
    private static byte[] frame(int kind, int... payload) {
        byte[] frame = new byte[22];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) kind;
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        // The checksum covers bytes 0 to 20, header and kind included, and is written last into
        // byte 21.
        frame[21] = (byte) Miscellaneous.checksum(frame, 0, 21);
        return frame;
    }

    private static byte[] join(byte[]... parts) {
        // Concatenates the parts in argument order into one stream for feed or the input feeder.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.write(part, 0, part.length);
        }
        return joined.toByteArray();
    }
}
