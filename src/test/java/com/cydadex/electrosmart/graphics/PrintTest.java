/*
 * Prints a stored segment end to end under Robolectric. setUp starts the host, saves one study
 * through the content provider and ECGObject.save, and opens its segment in
 * OfflineECGGraphPreviewActivity by way of the ECG list and the segments list. Each test presses
 * the print menu item, answers the QRS-channel dialog, picks a printer in ECGDevicesActivity and
 * hands its result back to the graph, then polls for numbered PNG files in the printed folder. The
 * helpers share mGraph and mPrinted, and tearDown settles pending work before it stops the host's
 * ECG device.
 */
package com.cydadex.electrosmart.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.communication.ECGDevicesActivity;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.graphics.views.ECGSurfaceView;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.cydadex.electrosmart.views.SegmentsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Printing a saved segment on the Bluetooth thermal printer (the QSPRINTER stand-in keeps each
 * printed image as a PNG in the app's external files dir, printed/).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Kept so that tearDown can stop the ECG device that setUpHost started.
     */
    private AppStart.Host mHost;
    /**
     * Built in openSegment; pickPrinter pauses and resumes it around the picker, and print reads
     * its started activities and menu.
     */
    private ActivityController<OfflineECGGraphPreviewActivity> mGraph;
    /**
     * waitForPrinted looks here for 0001.png, 0002.png and so on, one file for each print in
     * order.
     */
    private File mPrinted;

    @Before
    public void setUp() throws Exception {
        // The host of the start command: the ECG device and the printer QSPRINTER-0001 paired.
        mHost = AppStart.setUpHost(RuntimeEnvironment.getApplication());
        // Set before any activity is built, so the main screen and the study save see a mounted
        // volume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mPrinted = new File(main.getExternalFilesDir(null), "printed");
        // saveStudy needs main's content resolver, and openSegment needs the id it returns, so the
        // two run in this order.
        openSegment(main, saveStudy(main));
    }

    @After
    public void tearDown() {
        // Lets pending list work finish before the device stops, so nothing runs after the test
        // ends.
        AppStart.settle();
        mHost.ecgDevice.stop();
    }

    @Test
    public void printsTheSegmentWithAndWithoutTheQrsStrip() throws Exception {
        // The positive button asks for the print with the QRS strip, and with no printer connected
        // yet it must start the picker.
        ShadowActivity.IntentForResult picker = print(DialogInterface.BUTTON_POSITIVE);
        assertEquals("QSPRINTER", picker.intent.getStringExtra("EXTRA_DEVICE_NAME_FILTER"));
        // With gone false the printer stays paired, so the connection succeeds.
        pickPrinter(picker, false);
        // The connecting dialog shows while the app connects and prints; it must be gone once
        // 0001.png exists.
        AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(connecting.isShowing());
        Bitmap withStrip = waitForPrinted(1);
        assertFalse(connecting.isShowing());

        // The connection stays open: the second print needs no printer picked.
        assertNull(print(DialogInterface.BUTTON_NEGATIVE));
        // This second print goes to the open connection and writes 0002.png.
        Bitmap withoutStrip = waitForPrinted(2);

        // Both images are 576 dots across the paper, whichever option was chosen.
        assertEquals(576, withStrip.getWidth());
        assertEquals(576, withoutStrip.getWidth());
        assertEquals(withStrip.getHeight(), withoutStrip.getHeight());
        // Turned a quarter, the patient's column comes first along the paper and is the same in
        // both; the strip lies along one edge, in the last 144 dots across the paper.
        assertTrue(sameIn(withStrip, withoutStrip, 0, 576, 0, 600));
        assertFalse(sameIn(withStrip, withoutStrip, 0, 144, 600, withStrip.getHeight()));
    }

    @Test
    public void aPrinterThatFailsShowsTheToastAndTheNextPrintAsksAgain() throws Exception {
        // gone is true here, so the printer is unpaired after the tap and the connect that follows
        // fails.
        pickPrinter(print(DialogInterface.BUTTON_POSITIVE), true);
        // Polls for up to 250 rounds of 20 ms, about 5 s, and idles the main looper each round so
        // that the posted toast can run.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(mGraph.get().getString(R.string.device_not_connected),
                ShadowToast.getTextOfLatestToast());
        // On failure the connecting dialog is dismissed as well.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // After the failed connection, the next print starts the picker again even for the
        // negative button, and no file is ever written.
        assertNotNull(print(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(mPrinted.exists());
    }

    // ---- helpers

    /** Menu print, then the dialog's button; returns the printer picker's request, if any. */
    private ShadowActivity.IntentForResult print(int button) {
        // Drains the requests left from earlier prints, so the value returned below belongs to
        // this print only.
        while (shadowOf(mGraph.get()).getNextStartedActivityForResult() != null)
            ;
        shadowOf(mGraph.get()).clickMenuItem(R.id.action_print);
        // Idling lets the menu handler show the QRS dialog before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mGraph.get().getString(R.string.print_qrs_channel),
                shadowOf(dialog).getMessage().toString());
        // the three choices read apart
        Set<String> labels = new HashSet<String>();
        // A duplicate label would make the set smaller than three, so all three buttons must read
        // differently.
        for (int choice : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL})
            labels.add(dialog.getButton(choice).getText().toString());
        assertEquals(3, labels.size());
        dialog.getButton(button).performClick();
        // Idling runs the click's handlers, so any picker request is recorded before it is read.
        ShadowLooper.idleMainLooper();
        // Returns null when a printer is already connected, because no picker is started then.
        return shadowOf(mGraph.get()).getNextStartedActivityForResult();
    }

    /**
     * The picker (a dialog over the graph) lists the paired printer; a tap picks it. A printer
     * that is gone is unpaired before the app connects to it.
     */
    private void pickPrinter(ShadowActivity.IntentForResult request, boolean gone) {
        // Pausing the graph is what the picker dialog covering it would do.
        mGraph.pause();
        // The picker is built from the request intent, so the QSPRINTER name filter reaches it.
        Activity picker = Robolectric.buildActivity(ECGDevicesActivity.class, request.intent)
                .setup().get();
        ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
        // Taps row 0 of the paired list.
        paired.performItemClick(paired.getChildAt(0), 0, 0);
        // The bonds are removed after the tap but before the result arrives, so the graph finds
        // the chosen printer unpaired.
        if (gone)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        // The picker's result code and intent are delivered to the graph by hand, as the answer to
        // the request it made.
        shadowOf(mGraph.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        mGraph.resume();
    }

    private Bitmap waitForPrinted(int number) throws Exception {
        // The file number is padded to four digits, so 1 gives 0001.png and 2 gives 0002.png.
        File file = new File(mPrinted, String.format("%04d.png", number));
        // Waits up to about 5 s (250 × 20 ms) and idles the main looper so that callbacks from the
        // print work run.
        for (int i = 0; i < 250 && !file.exists(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(file.exists());
        return BitmapFactory.decodeStream(new FileInputStream(file));
    }

    /**
     * Compares every pixel in the half-open box from left to right and from top to bottom, and
     * returns false at the first difference; an empty box gives true.
     */
    private static boolean sameIn(Bitmap a, Bitmap b, int left, int right, int top, int bottom) {
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    return false;
        return true;
    }

    /** One patient, one 6 s segment at 500 Hz with a beat a second, saved as the app saves it. */
    private static long saveStudy(MainActivity main) throws Exception {
        // The patient row, with the columns DataProvider's users table takes; sex is stored here
        // as the string "0".
        ContentValues user = new ContentValues();
        user.put("first_name", "Ana");
        user.put("last_name", "Perez");
        user.put("sex", "0");
        user.put("document_type", 1);
        user.put("document_number", "123");
        user.put("birth_date", String.valueOf(new Date(80, 4, 1).getTime()));
        user.put("created_user", System.currentTimeMillis());
        ECGObject ecg = new ECGObject();
        // insert returns the new row's Uri, and parseId takes the numeric id from it for the
        // study's user.
        ecg.setUser(ContentUris.parseId(main.getContentResolver().insert(
                DataProvider.UsersColumns.CONTENT_URI, user)));
        // 3000 samples of 8 leads make the 6 s at 500 Hz.
        float[][] packets = new float[3000][8];
        for (int i = 0; i < packets.length; i++)
            for (int lead = 0; lead < 8; lead++)
                packets[i][lead] = (float) Math.max(0, 1.5 - Math.abs(i % 500 - 50) * 0.15);
        SegmentObject segment = new SegmentObject(packets);
        segment.setFilterSettings(new FiltersSettings());
        segment.setRegDate(new Date(1700000000000L));
        segment.setQrsChannel(1);
        segment.setThreshold(1.0f);
        // The segment is saved with an empty QRS list.
        segment.setQrsList(new int[0]);
        ecg.addSegment(segment);
        ecg.save(main);
        // The id is read after save, which is what stores the study.
        return ecg.getEcgId();
    }

    /** From the ECG list: the study, then its segment; the graph's surfaces get created. */
    private void openSegment(MainActivity main, long ecgId) throws Exception {
        // The ECG list fragment is found by the ViewPager's fragment tag for page 1 of R.id.pager.
        ListView ecgs = ((ECGsListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
        // Settling first lets the list load, so that row 0 exists when it is clicked.
        AppStart.settle();
        // Row 0 holds the single saved study, and its id goes with the click.
        ecgs.performItemClick(ecgs.getChildAt(0), 0, ecgId);
        // The segments screen is built from the intent the click started on main's application.
        Activity segments = Robolectric.buildActivity(SegmentsListFragment.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
        ListView list = (ListView) segments.findViewById(R.id.segment_list);
        // The first segment is tapped with its own adapter id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(segments).getNextStartedActivity();
        mGraph = Robolectric.buildActivity(OfflineECGGraphPreviewActivity.class, intent)
                .setup().visible();
        ShadowLooper.idleMainLooper();
        // Walks the whole decor view, so every ECGSurfaceView in the layout gets its surface, then
        // idles so the drawing that follows runs.
        createSurfaces(mGraph.get().getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric's surfaces never report creation; the host's window system would. */
    private static void createSurfaces(View view) {
        // Calls surfaceCreated with the view's own holder for each ECGSurfaceView attached to the
        // window, and recurses into every other ViewGroup.
        if (view instanceof ECGSurfaceView && view.isAttachedToWindow())
            ((ECGSurfaceView) view).surfaceCreated(((ECGSurfaceView) view).getHolder());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
    }
}
