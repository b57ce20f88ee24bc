/*
 * Drives telecardiology end to end under Robolectric against a local server that
 * AppStart.setUpHost starts and points the URL setting at. One test types a location and URL into
 * the Settings dialog and checks what its confirmation saves to the default SharedPreferences. The
 * others save a generated study with makeStudy and send it from the ECG list's context menu
 * through send, then check the toast, the files the server wrote, or the status on the list row.
 * makeStudy stores the new ECG's id in mEcgId, which the upload test reads to find the exported
 * file names.
 */
package com.cydadex.electrosmart.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.customDialogs.TelecardiologyDialog;
import com.cydadex.electrosmart.data.ECGExport;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.host.TelecardiologyServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipFile;

/**
 * Telecardiology from the app's start: the study location set in Settings, a study sent from the
 * ECG list to the server's stand-in, and the mistakes the code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class TelecardiologyTest {

    /**
     * The location key from AppStart, which the server accepts; the invalid-key test sends a
     * different string to get the other reply.
     */
    private static final String LOCATION = AppStart.TELECARDIOLOGY_LOCATION;

    private Context mContext;
    private AppStart.Host mHost;
    private TelecardiologyServerStandIn mServer;
    private long mEcgId;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, so any code that checks the storage state before
        // exporting finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread, so a send's upload finishes
        // within the click and the following main-looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mContext = RuntimeEnvironment.getApplication();
        // the host of the start command: the server runs and the URL setting points at it
        mHost = AppStart.setUpHost(RuntimeEnvironment.getApplication());
        mServer = mHost.telecardiologyServer;
    }

    @After
    public void tearDown() {
        // Settles pending app work while the server and device are still running, so no task
        // finishes against a stopped host.
        AppStart.settle();
        mServer.stop();
        mHost.ecgDevice.stop();
    }

    @Test
    public void theLocationCheckedInSettingsIsSavedWithTheServersUrl() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);
        ListView list = settings.getListView();
        // Clicks every row whose item is a TelecardiologyDialog; the dialog it opens is then
        // fetched as the latest one.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof TelecardiologyDialog)
                shadowOf(list).performItemClick(i);
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextIdLocation)).setText(LOCATION);
        // the lookup's own address typed as the URL: the server answers it, but not the lookup
        EditText urlField = (EditText) dialog.findViewById(R.id.editText_url);
        // The lookup path is the base URL plus "api/lugares_estudio/" plus the key; the dialog
        // rejects it and sets error_invalid_url on the URL field.
        urlField.setText(mServer.getBaseUrl() + "api/lugares_estudio/" + LOCATION);
        dialog.findViewById(R.id.locationOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mContext.getString(R.string.error_invalid_url), String.valueOf(urlField.getError()));
        // No alert dialog, such as the confirmation, may be showing after the rejected URL.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the server's URL, typed without the final slash (the start command stored it with)
        String url = mServer.getBaseUrl().replaceAll("/$", "");
        urlField.setText(url);
        dialog.findViewById(R.id.locationOk).performClick();
        ShadowLooper.idleMainLooper();

        // The confirmation message carries the description and address the server returned for the
        // location.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirm).getMessage().toString();
        assertTrue(message, message.contains("Hospital Central") && message.contains("Av. Siempre Viva 742"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The positive button saves four preferences: the key, description, address, and the URL
        // exactly as typed, without the slash.
        assertEquals(LOCATION, prefs.getString(mContext.getString(R.string.telecardiology_location), null));
        assertEquals("Hospital Central", prefs.getString(mContext.getString(R.string.telecardiology_description), null));
        assertEquals("Av. Siempre Viva 742", prefs.getString(mContext.getString(R.string.telecardiology_address), null));
        assertEquals(url, prefs.getString(mContext.getString(R.string.telecardiology_url), null));
    }

    @Test
    public void aSentStudyReachesTheServerWithItsPdf() throws Exception {
        MainActivity main = send(LOCATION);

        assertEquals(main.getString(R.string.error_code_ok_toast), ShadowToast.getTextOfLatestToast());
        // The study's name is the last path component of the export name without extension; the
        // server stores an .eevm and a .pdf under it.
        String study = new File(ECGExport.getExportedNameWithoutExtension(mEcgId, main)).getName();
        File folder = new File("target/telecardiology-server/central/ESTUDIOS ECG");
        // ZipFile throws if the .eevm is not a zip archive, and size() > 0 requires at least one
        // entry.
        assertTrue(new ZipFile(new File(folder, study + ".eevm")).size() > 0);
        byte[] pdf = Files.readAllBytes(new File(folder, study + ".pdf").toPath());
        // ISO-8859-1 maps each byte to one character, so the first five bytes must read as the PDF
        // header.
        assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
    }

    @Test
    public void noLocationShowsTheSettingsAlertAndAnUnknownOneTheInvalidKeyMessage() throws Exception {
        MainActivity main = send(null);
        assertEquals(main.getString(R.string.telecardiology_dialog_message_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No toast means no upload was tried while the location was unset.
        assertNull(ShadowToast.getLatestToast());

        // Each send saves another study and builds a new MainActivity; this call stores the
        // unknown key before sending.
        send("UNKNOWN0000001");
        assertEquals(main.getString(R.string.error_code_invalid_key_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedUploadShowsTheServersMessageAndMarksTheStudyFailed() throws Exception {
        // From here the server rejects uploads with this message, which the app shows as its
        // toast.
        mServer.refuseUploads("Storage full");
        MainActivity main = send(LOCATION);

        assertEquals("Storage full", ShadowToast.getTextOfLatestToast());
        // the list reloads on its loader's thread
        TextView exported = (TextView) ecgs(main).getChildAt(0).findViewById(R.id.Exported);
        // Polls for up to 5 s, idling the main looper every 5 ms, and stops early once row 0 shows
        // the failed text.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !exported.getText().equals(main.getString(R.string.ecg_export_failed)); Thread.sleep(5))
            ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.ecg_export_failed), exported.getText());
        // A failed export is also marked by a red status text.
        assertEquals(Color.RED, exported.getCurrentTextColor());
    }

    /** Saves a study, sets the location (if any), and sends the study from the ECG list. */
    private MainActivity send(String location) {
        makeStudy();
        // apply() updates the in-memory preferences at once, so the activity built next reads the
        // location.
        if (location != null)
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(mContext.getString(R.string.telecardiology_location), location).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the list to load, so that row 0 exists before its context menu opens.
        AppStart.settle();
        ListView ecgs = ecgs(main);
        ecgs.showContextMenuForChild(ecgs.getChildAt(0));
        // The context menu opens as an alert dialog; its row is found by the label
        // ecg_send_telecardiology, not by position.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (main.getString(R.string.ecg_send_telecardiology).equals(menu.getItemAtPosition(i).toString()))
                shadowOf(menu).performItemClick(i);
        // Runs the click's handlers and posts the upload's result, such as the toast or alert,
        // before returning.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void makeStudy() {
        ContentValues user = new ContentValues();
        user.put("first_name", "Ana");
        user.put("last_name", "Gómez");
        user.put("sex", 0);
        user.put("document_type", 1);
        user.put("document_number", "30111222");
        user.put("birth_date", "0");
        // parseId reads the new user's id from the last path segment of the returned Uri, and the
        // ECG is linked to it.
        Uri userUri = mContext.getContentResolver().insert(DataProvider.UsersColumns.CONTENT_URI, user);
        ECGObject ecg = new ECGObject();
        ecg.setUser(ContentUris.parseId(userUri));
        // Seed 8 gives the same noise on every run: 5000 packets of 8 Gaussian channel values
        // each.
        Random random = new Random(8);
        float[][] packets = new float[5000][8];
        for (float[] packet : packets)
            for (int c = 0; c < 8; c++)
                packet[c] = (float) random.nextGaussian();
        SegmentObject segment = new SegmentObject(packets);
        QRSInfo qrs = new QRSInfo();
        // A single QRS at sample 250, on QRS channel 1, with a threshold of 0.6.
        qrs.Position = 250;
        segment.setQrsList(new QRSInfo[]{qrs});
        segment.setFilterSettings(new FiltersSettings());
        segment.setRegDate(new Date());
        segment.setQrsChannel(1);
        segment.setThreshold(0.6f);
        ecg.addSegment(segment);
        // save must succeed; only afterwards does getEcgId give the id that the export names are
        // built from.
        assertTrue(ecg.save(mContext));
        mEcgId = ecg.getEcgId();
    }

    /** The shown ECG list. */
    private static ListView ecgs(MainActivity main) {
        // The list is located from the activity's decor view with R.id.Exported, the status view
        // that the failure test reads in row 0.
        return AppStart.shownList(main.getWindow().getDecorView(), R.id.Exported);
    }
}
