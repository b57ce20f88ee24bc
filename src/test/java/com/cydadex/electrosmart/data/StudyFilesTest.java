/*
 * Each test builds what it needs through the app's own paths: makeStudy inserts a patient through
 * the content provider and saves two segments with ECGObject.save. The test then works the
 * activities with Robolectric and checks the provider tables, exported files and toasts. File
 * choices go through pick, which runs the FileBrowserActivity started for a result and hands its
 * result back to the host. setUp marks external storage as mounted and makes paused AsyncTasks run
 * inline, so export, import and list loads finish within the calling step.
 */
package com.cydadex.electrosmart.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.cydadex.electrosmart.views.SettingsActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The study files jobs from the app's start: export from the ECG list, import from the main menu,
 * backup and restore from Settings, and a file that is not a study.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyFilesTest {

    /**
     * Holds a line break and non-ASCII letters, which the export and import round trip must keep
     * unchanged.
     */
    private static final String CONCLUSIONS = "Ritmo sinusal.\nÉnfasis: señal clara, sin alteración";
    /** One count of the .ECG samples. */
    private static final double SLOPE = 6.103999912738800e-03;

    private Context mContext;
    private File mDownloads;

    @Before
    public void setUp() {
        // as on the device: storage mounted; the app's tasks run at once
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask on the calling thread, so its result is in place as soon as the
        // click that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mContext = RuntimeEnvironment.getApplication();
        // Exports are written here, and the file picker in these tests opens on this folder.
        mDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** No list load outlives the test. */
    @After
    public void settle() {
        AppStart.settle();
    }

    @Test
    public void anExportedStudyImportsBackWithItsPatientConclusionsAndSamples() throws Exception {
        long ecgId = makeStudy();
        // Samples are loaded before export, to compare with the imported ones once the original
        // patient is gone.
        List<float[][]> samples = samples(ecgId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's list loads finish, so both lists have rows to read.
        AppStart.settle();
        ListView ecgs = AppStart.shownList(activity.getWindow().getDecorView(), R.id.Exported);
        ListView users = AppStart.shownList(activity.getWindow().getDecorView(), R.id.user_name);

        // A long press on the first ECG row opens its context menu as a list dialog.
        ecgs.showContextMenuForChild(ecgs.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(menu.getListView(), activity.getString(R.string.action_export_segment));
        pick(activity, new PickerAction() {
            public void on(Activity picker) {
                // Picks the folder the picker opened on, Downloads.
                picker.findViewById(R.id.selectCurrentDirectoryButton).performClick();
            }
        });

        // The name joins the ECG id, first and last names with spaces turned into underscores, and
        // the study's date as yyyy_MM_dd, with the .eevm extension.
        String name = "ElectroSmart_" + ecgId + "_José_María_Núñez_"
                + new SimpleDateFormat("yyyy_MM_dd").format(new Date(column(ecgs, "ecg_date"))) + ".eevm";
        assertTrue(new File(mDownloads, name).isFile());
        assertEquals(activity.getString(R.string.ecg_export_send_email_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(activity.getString(R.string.ecg_exported_text),
                ((TextView) ecgs.getChildAt(0).findViewById(R.id.Exported)).getText());

        // Deletes the patient's row; the test then expects the ECG list to be empty, so the import
        // cannot reuse old rows.
        mContext.getContentResolver().delete(ContentUris.withAppendedId(
                DataProvider.UsersColumns.CONTENT_URI, column(ecgs, "user_id")), null, null);
        AppStart.settle();
        assertEquals(0, ecgs.getCount());
        importStudy(activity, name);

        // startsWith, because the toast may carry more text after the success string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.import_success)));
        AppStart.settle();
        assertEquals(1, ecgs.getCount());
        // The segment count is shown with a trailing space.
        assertEquals("2 ", ((TextView) ecgs.getChildAt(0).findViewById(R.id.SegmentsCount)).getText());
        AppStart.settle();
        assertEquals(1, users.getCount());
        assertTrue(((TextView) users.getChildAt(0).findViewById(R.id.user_name)).getText().toString().contains("Núñez"));
        Cursor ecg = query(DataProvider.EcgsColumns.CONTENT_URI);
        ecg.moveToFirst();
        assertEquals(CONCLUSIONS, ecg.getString(ecg.getColumnIndex("conclusions")));
        assertEquals("José María|Núñez|0|30111222|17/05/1970", patient());
        List<float[][]> imported = samples(ecg.getLong(ecg.getColumnIndex("_id")));
        assertEquals(2, imported.size());
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < samples.get(s).length; i++)
                for (int c = 0; c < 8; c++)
                    assertEquals(samples.get(s)[i][c], imported.get(s)[i][c], SLOPE);
    }

    @Test
    public void anImportWhosePatientDiffersOffersTheUpdateAndOkStoresTheFilesValues() throws Exception {
        long ecgId = makeStudy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exports straight to Downloads, without the list's context menu.
        assertTrue(ECGExport.Export(mDownloads.getPath(), ecgId, activity));
        // The export is the only file in Downloads.
        String name = mDownloads.list()[0];

        // the same patient: the study is added to it, with no question
        importStudy(activity, name);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Same patient, so the import adds a second study to the existing patient without a
        // dialog.
        assertEquals(2, query(DataProvider.EcgsColumns.CONTENT_URI).getCount());

        ContentValues changed = new ContentValues();
        changed.put("last_name", "Pérez");
        // No selection, so every user row changes; there is only one.
        mContext.getContentResolver().update(DataProvider.UsersColumns.CONTENT_URI, changed, null, null);
        importStudy(activity, name);

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_user_info), shadowOf(update).getTitle());
        String message = shadowOf(update).getMessage().toString();
        // The dialog shows the stored and the file's patient, each as last name, first name.
        assertTrue(message, message.contains("Pérez, José María") && message.contains("Núñez, José María"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK writes the file's values over the stored patient and adds no second user.
        assertEquals("José María|Núñez|0|30111222|17/05/1970", patient());
        assertEquals(1, query(DataProvider.UsersColumns.CONTENT_URI).getCount());
    }

    @Test
    public void anImportedBirthDateThatDoesNotParseKeepsTheStoredOne() throws Exception {
        long ecgId = makeStudy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ECGExport.Export(mDownloads.getPath(), ecgId, activity));
        // the study's birth date written in another form than dd/MM/yyyy
        File study = mDownloads.listFiles()[0];
        ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
        // Copies every entry under the same name, changing only the text of the .eev entry.
        // ISO-8859-1 maps each byte to one char, so all other bytes survive the round trip.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(study));
             ZipOutputStream out = new ZipOutputStream(rewritten)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] bytes = IOUtils.toByteArray(in);
                if (entry.getName().endsWith(".eev"))
                    bytes = new String(bytes, "ISO-8859-1").replace("PA_FECHA_NAC=17/05/1970",
                            "PA_FECHA_NAC=1970-05-17").getBytes("ISO-8859-1");
                out.write(bytes);
            }
        }
        // Overwrites the export with the rewritten archive.
        Files.write(study.toPath(), rewritten.toByteArray());

        importStudy(activity, study.getName());
        // The update dialog is still offered although the file's date cannot be read.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_user_info), shadowOf(update).getTitle());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored 17/05/1970 survives the update.
        assertEquals("José María|Núñez|0|30111222|17/05/1970", patient());
    }

    @Test
    public void aBackupRestoredIntoAnEmptiedDatabaseGivesBackItsRowsAndPointFiles() throws Exception {
        makeStudy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);
        // Snapshots every table and each points file, to compare after the restore.
        String rows = dumpTables();
        File[] points = mContext.getFilesDir().listFiles();
        List<byte[]> pointBytes = new ArrayList<byte[]>();
        for (File point : points)
            pointBytes.add(Files.readAllBytes(point.toPath()));

        settings.findViewById(R.id.settingsButtonExport).performClick();
        ShadowLooper.idleMainLooper();
        // The backup is the only file in the app's external files folder.
        final File backup = mContext.getExternalFilesDir(null).listFiles()[0];
        assertTrue(backup.getName().startsWith("ELECTROSMART_BACKUP_") && backup.getName().endsWith(".DB"));
        assertEquals(settings.getString(R.string.db_export_success) + " " + backup.getPath(),
                ShadowToast.getTextOfLatestToast());

        // Deleting the points files means that matching bytes afterwards can only come from the
        // restore.
        for (File point : points)
            assertTrue(point.delete());
        settings.findViewById(R.id.settingsButtonImport).performClick();
        // The database holds a study, so the import first asks whether it may remove it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.remove_db_title), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick(settings, new PickerAction() {
            public void on(Activity picker) {
                // from Downloads to the app's folder, where the backup is
                picker.findViewById(R.id.upDirectoryButton).performClick();
                ListView files = (ListView) picker.findViewById(R.id.fileListView);
                for (String name : new String[]{"Android/", "data/", "com.cydadex.electrosmart/", backup.getName()})
                    clickItem(files, name);
            }
        });

        assertEquals(settings.getString(R.string.db_import_success), ShadowToast.getTextOfLatestToast());
        // Rows and points files must match the snapshot exactly, with points compared file by file
        // at the same paths.
        assertEquals(rows, dumpTables());
        for (int i = 0; i < points.length; i++)
            assertArrayEquals(pointBytes.get(i), Files.readAllBytes(points[i].toPath()));
    }

    @Test
    public void aBackupWhoseTableDumpCannotBeWrittenSaysTheExportFailed() throws Exception {
        makeStudy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);
        // a folder where the Filters table's dump goes
        File blocked = new File(mContext.getExternalFilesDir(null), "Filters.json");
        assertTrue(blocked.mkdirs());

        settings.findViewById(R.id.settingsButtonExport).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(settings.getString(R.string.export_fail), ShadowToast.getTextOfLatestToast());
        // Only the blocking folder remains, so the failed export leaves no backup file behind.
        assertArrayEquals(new File[]{blocked}, mContext.getExternalFilesDir(null).listFiles());
    }

    @Test
    public void restoringAFileThatIsNotABackupSaysTheImportFailed() throws Exception {
        makeStudy();
        String rows = dumpTables();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);
        byte[] noise = new byte[4096];
        // Seed 3 makes the 4096 noise bytes the same on every run.
        new Random(3).nextBytes(noise);
        // The .DB suffix and the Downloads location let the picker show the file and the app try
        // to restore it.
        Files.write(new File(mDownloads, "noise.DB").toPath(), noise);

        // the database holds a study, so the import asks first
        settings.findViewById(R.id.settingsButtonImport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pick(settings, new PickerAction() {
            public void on(Activity picker) {
                clickItem((ListView) picker.findViewById(R.id.fileListView), "noise.DB");
            }
        });

        assertEquals(settings.getString(R.string.db_import_fail), ShadowToast.getTextOfLatestToast());
        // The failed restore leaves every table as it was.
        assertEquals(rows, dumpTables());
    }

    @Test
    public void aFileThatIsNotAStudyFailsAndAddsNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FileOutputStream out = new FileOutputStream(new File(mDownloads, "notes.EEVM"));
        out.write("not a study".getBytes());
        out.close();

        importStudy(activity, "notes.EEVM");

        assertEquals(activity.getString(R.string.import_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, query(DataProvider.EcgsColumns.CONTENT_URI).getCount());
        assertEquals(0, query(DataProvider.UsersColumns.CONTENT_URI).getCount());
        // The failed import must not leave its temp_folder in the app's external files folder.
        assertFalse(new File(mContext.getExternalFilesDir(null), "temp_folder").exists());
    }

    @Test
    public void anExportToAFolderThatIsGoneFailsAndLeavesTheStudyUnexported() {
        long ecgId = makeStudy();
        // the folder picked is no longer there, as on a card taken out
        assertFalse(ECGExport.Export(new File(mDownloads, "gone").getPath(), ecgId, mContext));
        Cursor ecg = query(DataProvider.EcgsColumns.CONTENT_URI);
        ecg.moveToFirst();
        // The exported column keeps its "0", since nothing was written.
        assertEquals("0", ecg.getString(ecg.getColumnIndex("exported")));
    }

    @Test
    public void aStudyWhoseSegmentCannotBeWrittenIsNotReportedSaved() throws Exception {
        // a plain file stands where the app's files folder is, so no points file can be written
        File files = mContext.getFilesDir();
        // Deletes the files folder and creates a plain file with the same path in its place.
        assertTrue(files.delete() && files.createNewFile());
        ECGObject ecg = new ECGObject();
        // One segment of a single two-value packet is enough for save to try to write a points
        // file.
        ecg.addSegment(new SegmentObject(new float[][]{{1f, 2f}}));

        assertFalse(ecg.save(mContext));
    }

    /**
     * A patient and a study of two 10 s segments of 8 channels, saved as MainActivity's
     * SaveEcgTask saves them.
     */
    private long makeStudy() {
        ContentValues user = new ContentValues();
        user.put("first_name", "José María");
        user.put("last_name", "Núñez");
        user.put("sex", 0);
        // The document type is stored by its id, looked up from the unspecified type's name.
        user.put("document_type", Miscellaneous.getDocumentTypeId(
                mContext.getString(R.string.document_type_unspecified), mContext));
        user.put("document_number", "30111222");
        Calendar birth = Calendar.getInstance();
        // set keeps the current time of day; patient() formats the date in the same default time
        // zone, so it reads 17/05/1970.
        birth.set(1970, Calendar.MAY, 17);
        user.put("birth_date", String.valueOf(birth.getTimeInMillis()));
        Uri userUri = mContext.getContentResolver().insert(DataProvider.UsersColumns.CONTENT_URI, user);

        ECGObject ecg = new ECGObject();
        ecg.setUser(ContentUris.parseId(userUri));
        ecg.setConclusions(CONCLUSIONS);
        // Seed 8 makes the Gaussian samples the same on every run.
        Random random = new Random(8);
        for (int s = 0; s < 2; s++) {
            float[][] packets = new float[5000][8];
            for (float[] packet : packets)
                for (int c = 0; c < 8; c++)
                    packet[c] = (float) random.nextGaussian();
            SegmentObject segment = new SegmentObject(packets);
            QRSInfo qrs = new QRSInfo();
            // Positions 250 and 251, so the two segments' QRS lists differ.
            qrs.Position = 250 + s;
            segment.setQrsList(new QRSInfo[]{qrs});
            segment.setFilterSettings(new FiltersSettings());
            segment.setRegDate(new Date());
            segment.setQrsChannel(1);
            segment.setThreshold(0.6f);
            ecg.addSegment(segment);
        }
        // save must succeed, after which getEcgId returns the new ECG row's id.
        assertTrue(ecg.save(mContext));
        return ecg.getEcgId();
    }

    private interface PickerAction {
        void on(Activity picker);
    }

    /** Runs the picker that host started, as the user works it, and hands its result back. */
    private void pick(Activity host, PickerAction action) {
        // The host must already have started the picker for a result; this fails if nothing was
        // started.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
        action.on(picker);
        // Whatever result the picker set, or the default one, goes to the host's onActivityResult.
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // Runs the work the host posted while handling the result, such as toasts and dialogs.
        ShadowLooper.idleMainLooper();
    }

    /** MainActivity's menu import, picking the file named in Downloads. */
    private void importStudy(MainActivity activity, final String name) {
        shadowOf(activity).clickMenuItem(R.id.action_import_ecg);
        pick(activity, new PickerAction() {
            public void on(Activity picker) {
                clickItem((ListView) picker.findViewById(R.id.fileListView), name);
            }
        });
    }

    private static void clickItem(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Exact match on the adapter item's text; folders are listed with a trailing slash, as
            // in "Android/".
            if (text.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row has that exact text.
        throw new AssertionError(text + " is not listed");
    }


    private static long column(ListView list, String name) {
        // The cursor adapter's item for position 0 is its cursor, already moved to the first row.
        Cursor cursor = (Cursor) list.getItemAtPosition(0);
        return cursor.getLong(cursor.getColumnIndex(name));
    }

    private Cursor query(Uri uri) {
        // All columns and all rows, in the provider's default order; callers that read the first
        // row rely on there being one.
        return mContext.getContentResolver().query(uri, null, null, null, null);
    }

    private String patient() {
        Cursor user = query(DataProvider.UsersColumns.CONTENT_URI);
        // Reads the first user row as first name|last name|sex|document number|birth date, with
        // the stored millis formatted as dd/MM/yyyy.
        user.moveToFirst();
        return user.getString(user.getColumnIndex("first_name")) + "|" + user.getString(user.getColumnIndex("last_name"))
                + "|" + user.getString(user.getColumnIndex("sex")) + "|" + user.getString(user.getColumnIndex("document_number"))
                + "|" + new SimpleDateFormat("dd/MM/yyyy").format(new Date(user.getLong(user.getColumnIndex("birth_date"))));
    }

    /** The samples of each segment of the ECG, loaded as the app loads them. */
    private List<float[][]> samples(long ecgId) {
        Cursor segments = mContext.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                new String[]{"_id"}, "ecg_id = ?", new String[]{String.valueOf(ecgId)}, "_id");
        List<float[][]> result = new ArrayList<float[][]>();
        while (segments.moveToNext()) {
            SegmentObject segment = new SegmentObject(mContext, segments.getLong(0));
            segment.load();
            result.add(segment.getPackets());
        }
        return result;
    }

    private String dumpTables() {
        StringBuilder dump = new StringBuilder();
        for (Uri uri : new Uri[]{DataProvider.UsersColumns.CONTENT_URI, DataProvider.EcgsColumns.CONTENT_URI,
                DataProvider.SegmentsColumns.CONTENT_URI, DataProvider.FiltersColumns.CONTENT_URI,
                DataProvider.DocumentTypeColumns.CONTENT_URI}) {
            Cursor cursor = query(uri);
            while (cursor.moveToNext())
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    dump.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append('\n');
        }
        return dump.toString();
    }
}
