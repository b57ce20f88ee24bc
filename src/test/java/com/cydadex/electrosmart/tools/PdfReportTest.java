/*
 * Tests a study's PDF report both through the screens and by calling PdfCreator directly. setUp
 * mounts storage, builds MainActivity, creates the reports folder and inserts one patient, and
 * saveStudy adds a two-segment study for that patient. openExportScreen reaches PdfExportActivity
 * from the ECG list's long-press menu, and the tests answer its folder request by hand, then poll
 * until the screen finishes. They check the ecgs row, the written file's header and page count,
 * the email offer MainActivity shows, and, in the last test, byte equality of two reports.
 * openExportScreen reassigns main and screenController, so later steps use the newest instances.
 */
package com.cydadex.electrosmart.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.cydadex.electrosmart.views.PdfExportActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PDF report of a study: from the ECG list's long-press menu through PdfExportActivity and the
 * folder picker to the written file.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReportTest {

    /**
     * The result extra the tests fill with the reports folder's path when they answer the folder
     * picker.
     */
    private static final String DIRECTORY_RET = "ua.com.vassiliev.androidfilebrowser.directoryPathRet";

    private MainActivity main;
    private File folder;
    /**
     * The patient row inserted in setUp; each saved study is assigned to it.
     */
    private long userId;
    /**
     * Kept so the rotation test can recreate the screen that openExportScreen built.
     */
    private ActivityController<PdfExportActivity> screenController;

    @Before
    public void setUp() {
        // Storage is mounted on the device; segments are saved only then.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The folder every export writes to; the cancel test expects it to stay empty.
        folder = new File(main.getExternalFilesDir(null), "reports");
        folder.mkdirs();
        ContentValues patient = new ContentValues();
        patient.put("first_name", "Ana");
        patient.put("last_name", "Diaz");
        patient.put("sex", 1);
        patient.put("document_type", 1);
        patient.put("document_number", "30111222");
        patient.put("birth_date", "315576000000");
        // parseId takes the row id from the Uri that insert returns.
        userId = ContentUris.parseId(main.getContentResolver().insert(DataProvider.UsersColumns.CONTENT_URI, patient));
    }

    /**
     * A study of two 5 s segments as MainActivity's SaveEcgTask saves it (ECGObject.save). A
     * filters row left from before is inserted first when asked, so that the filter rows' ids run
     * one ahead of the segments' ids.
     */
    private long saveStudy(boolean strayFilterRow) {
        if (strayFilterRow) {
            // The row's values are its own and not those of a study's FiltersSettings, so a report
            // drawn from this row would differ from one drawn from the segment's own row, which
            // the last test relies on.
            ContentValues filter = new ContentValues();
            filter.put("segment_id", 999);
            filter.put("fixed_channel", 9);
            main.getContentResolver().insert(DataProvider.FiltersColumns.CONTENT_URI, filter);
        }
        ECGObject ecg = new ECGObject();
        ecg.setUser(userId);
        ecg.setConclusions("Sinus rhythm");
        for (int s = 0; s < 2; s++) {
            // Each segment holds 2500 samples of 8 channels.
            float[][] packets = new float[2500][8];
            for (int i = 0; i < packets.length; i++)
                for (int c = 0; c < 8; c++)
                    packets[i][c] = (i % 400 < 20 ? 1.0f : 0f) * (c + 1) / 8f;
            SegmentObject segment = new SegmentObject(packets);
            segment.setFilterSettings(new FiltersSettings());
            segment.setRegDate(new Date(1700000000000L));
            segment.setQrsChannel(1);
            segment.setThreshold(0.5f);
            ecg.addSegment(segment);
        }
        ecg.save(main);
        // getEcgId is read after save has stored the study.
        return ecg.getEcgId();
    }

    /** Long-presses the study on the ECG list and picks action_create_pdf; builds the screen it starts. */
    private PdfExportActivity openExportScreen(IntentForResult[] started) {
        // A fresh main screen is built so that its list loads with the study just saved.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        ECGsListFragment list = (ECGsListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ListView rows = list.getListView();
        // A long press on row 0 opens a dialog whose list holds the study's actions.
        assertTrue(rows.getChildAt(0).performLongClick());
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The item is found by its text, so the order of the menu does not matter.
        for (int i = 0; i < menu.getCount(); i++)
            if (main.getString(R.string.action_create_pdf).equals(menu.getAdapter().getItem(i).toString()))
                menu.performItemClick(null, i, 0);
        ShadowLooper.idleMainLooper();
        // The request is returned through started[0], so the caller can later give main the
        // screen's result for it.
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        screenController = Robolectric.buildActivity(PdfExportActivity.class, started[0].intent).setup();
        return screenController.get();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 1200 rounds of 50 ms, about 60 s, and idles the main looper each round so
     * that the write's completion can finish the screen.
     */
    private static void waitForFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    private static int pageCount(byte[] pdf) {
        // ISO-8859-1 maps each byte to one char, and the trailing \b keeps "/Type /Pages" out,
        // because the "s" after "Page" leaves no word boundary there.
        Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (page.find())
            pages++;
        return pages;
    }

    private Cursor ecgRow(long ecgId) {
        // The columns come back in the order 0 to 3 that the tests read, and the caller closes the
        // cursor.
        Cursor row = main.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI,
                new String[]{"ecg_date", "conclusions", "operator_name", "operator_license_number"},
                "_id = ?", new String[]{String.valueOf(ecgId)}, null);
        row.moveToFirst();
        return row;
    }

    /** No list load outlives the test. */
    @After
    public void settle() {
        AppStart.settle();
    }

    @Test
    public void pdfOfAStudyIsWrittenInTheChosenFolderAndOfferedByEmail() throws Exception {
        // The stray filter row is inserted, so this study's filter ids run one ahead of its
        // segment ids.
        long ecgId = saveStudy(true);
        IntentForResult[] started = new IntentForResult[1];
        PdfExportActivity screen = openExportScreen(started);

        assertEquals("Sinus rhythm", text(screen, R.id.conclusionsEditText));
        Spinner registerZoom = (Spinner) screen.findViewById(R.id.registerZoomSpinner);
        Spinner rhythmZoom = (Spinner) screen.findViewById(R.id.rhytmChannelZoomSpinner);
        // Both zoom spinners offer five choices, and the 12x1 layout is selected when the screen
        // opens.
        assertEquals(5, registerZoom.getCount());
        assertEquals(5, rhythmZoom.getCount());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton12x1)).isChecked());
        ((EditText) screen.findViewById(R.id.operatorEditText)).setText("Dr. Ruiz");
        ((EditText) screen.findViewById(R.id.licenseNumberEditText)).setText("MP 1234");
        ((EditText) screen.findViewById(R.id.conclusionsEditText)).setText("Sinus rhythm, 75 bpm");
        // Selections 2 and 1 differ from the defaults, so the export runs with non-default zooms.
        registerZoom.setSelection(2);
        rhythmZoom.setSelection(1);

        // Export first asks FileBrowserActivity for a folder, so nothing is written before that
        // answer.
        screen.findViewById(R.id.buttonExport).performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(FileBrowserActivity.SELECT_DIRECTORY_ACTION, picker.intent.getAction());
        // A RESULT_OK answer that carries the reports folder starts the write, which ends when the
        // screen finishes.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(DIRECTORY_RET, folder.getAbsolutePath()));
        waitForFinish(screen);

        Cursor row = ecgRow(ecgId);
        // The operator, license and conclusions typed on the screen are written back to the
        // study's ecgs row.
        assertEquals("Sinus rhythm, 75 bpm", row.getString(1));
        assertEquals("Dr. Ruiz", row.getString(2));
        assertEquals("MP 1234", row.getString(3));
        // The name is ElectroSmart_, the study id, the patient's first and last names, then
        // ecg_date formatted as yyyy_MM_dd, with a .pdf extension.
        File pdf = new File(folder, "ElectroSmart_" + ecgId + "_Ana_Diaz_"
                + new SimpleDateFormat("yyyy_MM_dd").format(row.getLong(0)) + ".pdf");
        row.close();
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        // Every page object counts, and the study's report must hold at least two.
        assertTrue(pageCount(bytes) >= 2);

        // The screen's result is handed to main as the answer to its request, which makes main
        // offer the file.
        shadowOf(main).receiveResult(started[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.pdf_export_successful), shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent carries the send intent under EXTRA_INTENT, with the written file as
        // a file Uri in EXTRA_STREAM.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Uri.parse("file://" + pdf.getAbsolutePath()), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theScreenTurnedWhileThePdfIsWrittenFinishesWithTheResult() throws Exception {
        saveStudy(true);
        PdfExportActivity screen = openExportScreen(new IntentForResult[1]);
        List<Runnable> writing = new ArrayList<Runnable>();
        // The AsyncTask work is collected in the list instead of being run, so the write is held
        // until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(writing::add);

        screen.findViewById(R.id.buttonExport).performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(DIRECTORY_RET, folder.getAbsolutePath()));
        // the screen turns while the report is being written
        PdfExportActivity turned = screenController.recreate().get();
        // The held write runs only after the recreate, so its result must reach the new instance
        // and finish that one.
        writing.get(0).run();
        waitForFinish(turned);

        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
        // The written path comes back under EXTRA_RESULT_FILE_DESTINATION, and a file must exist
        // there.
        String path = shadowOf(turned).getResultIntent().getStringExtra(PdfExportActivity.EXTRA_RESULT_FILE_DESTINATION);
        assertTrue(new File(path).isFile());
    }

    @Test
    public void cancelledInThePickerNothingIsWritten() {
        long ecgId = saveStudy(true);
        PdfExportActivity screen = openExportScreen(new IntentForResult[1]);
        ((EditText) screen.findViewById(R.id.operatorEditText)).setText("Dr. Ruiz");

        screen.findViewById(R.id.buttonExport).performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled answer carries no intent at all.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        // After a cancel the screen stays open, no file is written, and the typed operator name is
        // not stored, so the column keeps the single space.
        assertFalse(screen.isFinishing());
        assertEquals(0, folder.list().length);
        Cursor row = ecgRow(ecgId);
        assertEquals(" ", row.getString(2));
        row.close();
    }

    @Test
    public void filterRowReadIsTheSegmentsOwnWhenTheIdSequencesDiffer() throws Exception {
        // The first study is saved without a stray row and the second with one, so only the second
        // study's filter ids are out of step with its segment ids.
        long sameIds = saveStudy(false);
        long otherIds = saveStudy(true);
        File first = new File(folder, "same.pdf");
        File second = new File(folder, "other.pdf");

        // Both reports use the same arguments, so the study and its ids are the only inputs that
        // differ; ExportPdf must return true for each.
        assertTrue(new PdfCreator(main, first.getPath(), sameIds, 1f, 0.5f, true).ExportPdf(false));
        assertTrue(new PdfCreator(main, second.getPath(), otherIds, 1f, 0.5f, true).ExportPdf(false));

        // The same study drawn with its own filter rows gives the same report, whatever the ids.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
    }
}
