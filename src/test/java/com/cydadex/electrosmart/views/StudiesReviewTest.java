/*
 * Reviews saved studies through the real screens: the main activity's ECG list page, the segments
 * screen it opens, the segment graph with its settings screens, the context-menu actions and the
 * search field. setUp saves two studies, Ana Perez's with three segments and Luis Gomez's with
 * two, through ECGObject so rows, segments and points files exist. The graph runs under its
 * ActivityController, and the test calls surfaceCreated and surfaceDestroyed on its
 * ECGSurfaceViews around each lifecycle step, tracking them in mCreatedSurfaces so each surface is
 * created once until destroyed. Results between screens are handed over with receiveResult.
 */
package com.cydadex.electrosmart.views;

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
import android.os.Environment;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.customDialogs.DatePickerDialogActivity;
import com.cydadex.electrosmart.customDialogs.EditConclusionsDialog;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.graphics.OfflineECGGraphPreviewActivity;
import com.cydadex.electrosmart.graphics.views.ECGSurfaceView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reviewing saved studies from the ECG list: segments, the segment graph, deletion, conclusions,
 * date and search. Studies are saved through ECGObject/SegmentObject as the app saves them, with
 * a beat every 60/(60+20s) seconds in segment s, so each segment has its own heart rate.
 */
@RunWith(RobolectricTestRunner.class)
public class StudiesReviewTest {

    private MainActivity mMain;
    /**
     * Id of Ana's three-segment study, the one most tests act on.
     */
    private long mEcgId;
    /**
     * Kept so openScreen and returnFrom can pause, stop, restart and resume the graph that
     * openSegment opened.
     */
    private ActivityController<OfflineECGGraphPreviewActivity> mGraph;
    /**
     * Surface views already given surfaceCreated; a view is added once, and the set is cleared
     * when openScreen destroys the surfaces.
     */
    private final Set<View> mCreatedSurfaces = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        // The segments are written only when the host reports mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mEcgId = saveStudy("Ana", "Perez", "123", 3);
        saveStudy("Luis", "Gomez", "456", 2);
        AppStart.settle();
        // Both studies are listed before any test starts.
        assertEquals(2, ecgList().getCount());
    }

    /** No list load outlives the test. */
    @After
    public void settle() {
        AppStart.settle();
    }

    @Test
    public void tappingAStudyListsItsSegmentsNewestFirst() throws Exception {
        SegmentsListFragment segments = openStudy(mEcgId);
        ListView list = (ListView) segments.findViewById(R.id.segment_list);

        assertEquals(3, list.getCount());
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy\nhh:mm:ss a");
        for (int row = 0; row < 3; row++) {
            View item = list.getChildAt(row);
            // Row 0 is the newest segment, dated segmentDate(2), and row 2 the oldest,
            // segmentDate(0); the date format and the age use the default locale and today's date.
            assertEquals(format.format(segmentDate(2 - row)), text(item, R.id.date));
            assertEquals("Perez, Ana", text(item, R.id.user_name));
            assertEquals(ageOfPatient() + " ", text(item, R.id.age));
        }
    }

    @Test
    public void segmentGraphMovesBetweenSegmentsZoomsAndChangesLeads() throws Exception {
        // Row 0 is segment 2, beating every 300 samples at 500 Hz, which gives 100 lpm; the next
        // button moves to older segments, 80 then 60 lpm.
        OfflineECGGraphPreviewActivity graph = openSegment(openStudy(mEcgId), 0);
        assertEquals("1/3", text(graph.getWindow().getDecorView(), R.id.textViewSegments));
        assertEquals("DII - 100 lpm", fixedGraphTexts(graph).get(0));

        graph.findViewById(R.id.buttonNext).performClick();
        assertEquals("2/3", text(graph.getWindow().getDecorView(), R.id.textViewSegments));
        assertEquals("DII - 80 lpm", fixedGraphTexts(graph).get(0));
        graph.findViewById(R.id.buttonNext).performClick();
        assertEquals("DII - 60 lpm", fixedGraphTexts(graph).get(0));
        // On the last of three segments the next button hides.
        assertEquals(View.INVISIBLE, graph.findViewById(R.id.buttonNext).getVisibility());
        graph.findViewById(R.id.buttonPrev).performClick();
        assertEquals("2/3", text(graph.getWindow().getDecorView(), R.id.textViewSegments));
        assertEquals("DII - 80 lpm", fixedGraphTexts(graph).get(0));

        float before = pages(graph).get(0).getXValuesPerPixel();
        clickMenu(graph, R.id.action_zoom_mode_2x);
        // 2x zoom halves the x values each pixel covers.
        assertEquals(before / 2, pages(graph).get(0).getXValuesPerPixel(), 1e-4);

        int[] modes = {R.id.action_visualization_mode_3, R.id.action_visualization_mode_6,
                R.id.action_visualization_mode_12};
        // In each mode the page count times the number in the mode's id is 12: 4 × 3, 2 × 6 and 1
        // × 12.
        int[] pageCounts = {4, 2, 1};
        int[] columns = {1, 2, 2};
        for (int i = 0; i < modes.length; i++) {
            clickMenu(graph, modes[i]);
            assertEquals(pageCounts[i], pages(graph).size());
            assertEquals(columns[i], pages(graph).get(0).getNumberOfColumns());
            // Changing the layout keeps segment 2 of 3 and its 80 lpm on the fixed graph.
            assertEquals("DII - 80 lpm", fixedGraphTexts(graph).get(0));
        }
    }

    @Test
    public void filterAndFixedGraphScreensChangeTheSegmentGraph() throws Exception {
        // Row 1 is segment 1, the 80 lpm one.
        OfflineECGGraphPreviewActivity graph = openSegment(openStudy(mEcgId), 1);
        assertTrue(fixedGraphTexts(graph).contains("50hz - BL=1 - MU=1"));

        ShadowActivity.IntentForResult filters = openScreen(R.id.action_filters);
        Activity screen = Robolectric.buildActivity(FiltersSettingsActivity.class, filters.intent)
                .setup().get();
        ((SeekBar) screen.findViewById(R.id.seek_lp)).setProgress(3);
        returnFrom(filters, screen);
        // Only one seek bar moved, so only the MU value in the fixed graph's filter text changes,
        // from 1 to 3.
        assertTrue(fixedGraphTexts(graph).contains("50hz - BL=1 - MU=3"));

        float before = fixedGraph(graph).getXValuesPerPixel();
        ShadowActivity.IntentForResult fixed = openScreen(R.id.action_fixed_graph);
        screen = Robolectric.buildActivity(FixedGraphConfigurationActivity.class, fixed.intent)
                .setup().get();
        ((Spinner) screen.findViewById(R.id.channelSpinner)).setSelection(6);
        ((Spinner) screen.findViewById(R.id.scaleSpinner)).setSelection(1);
        ((SeekBar) screen.findViewById(R.id.thresholdSeekBar)).setProgress(4);
        returnFrom(fixed, screen);
        // Channel position 6 is expected to show as V1 and scale position 1 to double the x values
        // per pixel, while the rate stays 80 lpm.
        assertEquals("V1 - 80 lpm", fixedGraphTexts(graph).get(0));
        assertEquals(before * 2, fixedGraph(graph).getXValuesPerPixel(), 1e-4);

        // the threshold set, 0.3 mV, an exact step, opens again on its own step
        fixed = openScreen(R.id.action_fixed_graph);
        screen = Robolectric.buildActivity(FixedGraphConfigurationActivity.class, fixed.intent)
                .setup().get();
        assertEquals(4, ((SeekBar) screen.findViewById(R.id.thresholdSeekBar)).getProgress());
        assertEquals("0.3mV", text(screen.getWindow().getDecorView(), R.id.thresholdTextView));
    }

    @Test
    public void deletingASegmentRemovesItsRowAndPointsFile() throws Exception {
        SegmentsListFragment segments = openStudy(mEcgId);
        ListView list = (ListView) segments.findViewById(R.id.segment_list);
        long segmentId = list.getItemIdAtPosition(1);
        File points = pointsFile(segmentId);
        assertTrue(points.exists());

        // The context menu item with id 0 deletes the segment, behind two confirmations.
        pickFromContextMenu(list, 1, 0);
        confirmTwice();

        assertEquals(2, list.getCount());
        // Both the segment row and its points file are gone.
        assertEquals(0, count(DataProvider.SegmentsColumns.CONTENT_URI, segmentId));
        assertFalse(points.exists());

        // opened with id 0 the screen lists the segments of every study, and still does after a deletion
        Intent all = new Intent(mMain, SegmentsListFragment.class).putExtra(SegmentsListFragment.ECG_IDENTIFIER, 0L);
        list = (ListView) Robolectric.buildActivity(SegmentsListFragment.class, all).setup().get()
                .findViewById(R.id.segment_list);
        // Ana's 2 remaining segments plus Luis's 2 make 4.
        assertEquals(4, list.getCount());
        pickFromContextMenu(list, 0, 0);
        confirmTwice();
        assertEquals(3, list.getCount());
    }

    @Test
    public void deletingAStudyRemovesItsSegmentsAndTheirFiles() throws Exception {
        List<File> files = new ArrayList<>();
        Cursor c = mMain.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                new String[]{"_id"}, "ecg_id = ?", new String[]{String.valueOf(mEcgId)}, null);
        while (c.moveToNext())
            files.add(pointsFile(c.getLong(0)));
        c.close();
        assertEquals(3, files.size());

        // The study's row is found by id, so the list order does not matter.
        pickFromContextMenu(ecgList(), rowOf(mEcgId), R.id.action_delete_ecg);
        confirmTwice();
        // settle waits for the list to reload after the delete.
        AppStart.settle();
        assertEquals(1, ecgList().getCount());

        assertEquals(0, count(DataProvider.EcgsColumns.CONTENT_URI, mEcgId));
        Cursor left = mMain.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                new String[]{"_id"}, "ecg_id = ?", new String[]{String.valueOf(mEcgId)}, null);
        assertEquals(0, left.getCount());
        left.close();
        for (File file : files)
            assertFalse(file.exists());
    }

    @Test
    public void aStudysUriReadsItAndADeleteWithASelectionRemovesOnlyTheSelectedStudies() {
        Cursor c = mMain.getContentResolver().query(ContentUris.withAppendedId(
                DataProvider.EcgsColumns.CONTENT_URI, mEcgId),
                new String[]{"first_name", DataProvider.ECG_SEGMENT_COUNT}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ana", c.getString(0));
        assertEquals(3, c.getInt(1));
        c.close();

        // The selection limits the delete to Ana's study, so 1 row is reported and Luis's study
        // stays listed.
        assertEquals(1, mMain.getContentResolver().delete(DataProvider.EcgsColumns.CONTENT_URI,
                "_id = ?", new String[]{String.valueOf(mEcgId)}));
        AppStart.settle();
        assertEquals(1, ecgList().getCount());
        assertEquals(0, count(DataProvider.EcgsColumns.CONTENT_URI, mEcgId));
    }

    @Test
    public void editConclusionsShowsAndStoresTheStudysText() throws Exception {
        pickFromContextMenu(ecgList(), rowOf(mEcgId), R.id.edit_conclusions);
        Activity dialog = Robolectric.buildActivity(EditConclusionsDialog.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        EditText text = (EditText) dialog.findViewById(R.id.editTextConclusion);
        // The dialog opens with the conclusions saveStudy stored.
        assertEquals("sinus rhythm", text.getText().toString());

        text.setText("atrial fibrillation");
        dialog.findViewById(R.id.buttonOk).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals("atrial fibrillation", ecgColumn("conclusions"));
    }

    @Test
    public void changingTheDateStoresThePickedDayAndTheListShowsIt() throws Exception {
        pickFromContextMenu(ecgList(), rowOf(mEcgId), R.id.ecg_change_date);
        // The date picker is started for a result, which reaches the main activity only through
        // receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(DatePickerDialogActivity.class, request.intent)
                .setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2020, 1, 29);
        picker.findViewById(R.id.buttonOk).performClick();
        shadowOf(mMain).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        // The deprecated Date constructor counts years from 1900, so Date(120, 1, 29) is that day
        // at local midnight; ecg_date is expected to hold its milliseconds.
        assertEquals(new Date(120, 1, 29).getTime(), Long.parseLong(ecgColumn("ecg_date")));
        AppStart.settle();
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date(120, 1, 29)), text(ecgList().getChildAt(rowOf(mEcgId)), R.id.date));
    }

    @Test
    public void searchNarrowsTheStudiesByNamesOrDocumentNumber() throws Exception {
        EditText search = (EditText) mMain.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView()
                .findViewById(R.id.editTextSearch);
        String[] typed = {"456", "Pere", "An", "zz"};
        // "456" matches Luis's document number, "Pere" and "An" only Ana Perez, "zz" nobody; null
        // marks an empty list.
        String[] shown = {"Gomez, Luis", "Perez, Ana", "Perez, Ana", null};
        for (int i = 0; i < typed.length; i++) {
            search.setText(typed[i]);
            AppStart.settle();
            assertEquals(shown[i] == null ? 0 : 1, ecgList().getCount());
            if (shown[i] != null)
                assertEquals(shown[i], text(ecgList().getChildAt(0), R.id.UserName));
        }
        search.setText("");
        AppStart.settle();
        // Clearing the search lists both studies again.
        assertEquals(2, ecgList().getCount());
    }

    // ---- helpers

    private long saveStudy(String first, String last, String document, int segments) throws Exception {
        ContentValues user = new ContentValues();
        user.put("first_name", first);
        user.put("last_name", last);
        user.put("sex", "0");
        // The patient is inserted straight into the provider with document type 1 and a birth date
        // of 1 May 1980, since the deprecated Date counts years from 1900 and months from 0.
        user.put("document_type", 1);
        user.put("document_number", document);
        user.put("birth_date", String.valueOf(new Date(80, 4, 1).getTime()));
        user.put("created_user", System.currentTimeMillis());
        ECGObject ecg = new ECGObject();
        ecg.setUser(ContentUris.parseId(mMain.getContentResolver().insert(
                DataProvider.UsersColumns.CONTENT_URI, user)));
        ecg.setConclusions("sinus rhythm");
        for (int s = 0; s < segments; s++) {
            // Segment s beats at 60 + 20 s per minute and lasts 5 + s seconds at 500 Hz.
            int period = 500 * 60 / (60 + 20 * s);
            float[][] packets = new float[2500 + 500 * s][8];
            for (int i = 0; i < packets.length; i++)
                for (int lead = 0; lead < 8; lead++)
                    packets[i][lead] = (float) (0.1 * Math.sin(2 * Math.PI * i / 500.0)
                            + Math.max(0, 1.5 - Math.abs(i % period - 50) * 0.15));
            SegmentObject segment = new SegmentObject(packets);
            segment.setFilterSettings(new FiltersSettings());
            segment.setRegDate(segmentDate(s));
            segment.setQrsChannel(1);
            segment.setThreshold(1.0f);
            segment.setQrsList(new int[0]);
            ecg.addSegment(segment);
        }
        ecg.save(mMain);
        // getEcgId is read after save, which stores the study and its segments.
        return ecg.getEcgId();
    }

    private static Date segmentDate(int segment) {
        // Segments are one hour apart, so a higher segment index is newer.
        return new Date(1700000000000L + segment * 3600000L);
    }

    private static int ageOfPatient() {
        Date birth = new Date(80, 4, 1), now = new Date();
        // Age in whole years since May 1980: one less while the current month is January to April,
        // before the birthday.
        return now.getYear() - birth.getYear() - (now.getMonth() < 4 ? 1 : 0);
    }

    private ListView ecgList() {
        // The ECG list is the pager page tagged with position 1.
        return ((ECGsListFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
    }

    private int rowOf(long id) {
        // Searches by item id because the test fixes no list order; throws when the study is not
        // listed.
        for (int row = 0; row < ecgList().getCount(); row++)
            if (ecgList().getItemIdAtPosition(row) == id)
                return row;
        throw new AssertionError("no row for " + id);
    }

    private SegmentsListFragment openStudy(long ecgId) {
        // The row is clicked with its view, position and id, as the list's listener gets them on a
        // tap.
        ecgList().performItemClick(ecgList().getChildAt(rowOf(ecgId)), rowOf(ecgId), ecgId);
        // The start of the segments screen is read from the application's shadow, where it is
        // recorded.
        Intent intent = shadowOf(mMain.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(SegmentsListFragment.class, intent).setup().get();
    }

    private OfflineECGGraphPreviewActivity openSegment(SegmentsListFragment segments, int row) {
        ListView list = (ListView) segments.findViewById(R.id.segment_list);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // visible() attaches the views to a window, which graphs needs to find the surfaces.
        mGraph = Robolectric.buildActivity(OfflineECGGraphPreviewActivity.class,
                shadowOf(segments).getNextStartedActivity()).setup().visible();
        createSurfaces();
        return mGraph.get();
    }

    /**
     * Robolectric's surfaces never report creation or loss; this does what the host's window
     * system does once a graph surface is laid out.
     */
    private void createSurfaces() {
        // Idles before, so the views are laid out, and after, so work started by surfaceCreated
        // runs before the test reads the graph.
        ShadowLooper.idleMainLooper();
        for (ECGSurfaceView graph : graphs(mGraph.get().getWindow().getDecorView()))
            if (mCreatedSurfaces.add(graph))
                graph.surfaceCreated(graph.getHolder());
        ShadowLooper.idleMainLooper();
    }

    private void clickMenu(Activity graph, int id) {
        shadowOf(graph).clickMenuItem(id);
        // A new mode or zoom can attach new surface views, which get surfaceCreated here.
        createSurfaces();
    }

    /** Opens a settings screen from the graph's menu; the graph stops and loses its surfaces. */
    private ShadowActivity.IntentForResult openScreen(int menuItem) {
        shadowOf(mGraph.get()).clickMenuItem(menuItem);
        // Leaving for a settings screen pauses and stops the graph, and its surfaces are destroyed
        // as a window system would do.
        mGraph.pause().stop();
        for (View graph : mCreatedSurfaces)
            ((ECGSurfaceView) graph).surfaceDestroyed(((ECGSurfaceView) graph).getHolder());
        // Cleared so returnFrom creates every surface again.
        mCreatedSurfaces.clear();
        return shadowOf(mGraph.get()).getNextStartedActivityForResult();
    }

    /** OK on the settings screen; the graph restarts, gets the result, and its surfaces again. */
    private void returnFrom(ShadowActivity.IntentForResult request, Activity screen) {
        // Both settings screens confirm through a button with this same id.
        screen.findViewById(R.id.filter_dialog_ok).performClick();
        mGraph.restart();
        // The result arrives after the restart and before onResume, the order Android uses when an
        // activity gets a result.
        shadowOf(mGraph.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        mGraph.resume();
        createSurfaces();
    }

    private static List<ECGSurfaceView> graphs(View view) {
        List<ECGSurfaceView> found = new ArrayList<>();
        // An ECGSurfaceView counts only once attached to a window; otherwise it is searched only
        // if it is also a ViewGroup.
        if (view instanceof ECGSurfaceView && view.isAttachedToWindow())
            found.add((ECGSurfaceView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(graphs(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    private static List<ECGSurfaceView> pages(Activity graph) {
        return graphs(graph.findViewById(R.id.pager));
    }

    private static ECGSurfaceView fixedGraph(Activity graph) {
        // The first surface under the fixed graph layout.
        return graphs(graph.findViewById(R.id.fixedGraphLayout)).get(0);
    }

    /** The texts shown over the fixed graph: heart rate first, then filters, date... */
    private static List<String> fixedGraphTexts(Activity graph) {
        List<String> texts = new ArrayList<>();
        ViewGroup layout = (ViewGroup) graph.findViewById(R.id.fixedGraphLayout);
        // Only ViewGroup children of the layout hold texts; their visible children are read as
        // TextViews in layout order, so index 0 is the heart rate line the tests check.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ViewGroup) {
                ViewGroup meta = (ViewGroup) layout.getChildAt(i);
                for (int j = 0; j < meta.getChildCount(); j++)
                    if (meta.getChildAt(j).getVisibility() == View.VISIBLE)
                        texts.add(((TextView) meta.getChildAt(j)).getText().toString());
            }
        return texts;
    }

    /** Long-presses a row and picks the context menu item with this id. */
    private static void pickFromContextMenu(ListView list, int row, int itemId) {
        // The long click must be handled, or no menu opens to pick from.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                // No view is passed; position and id are both the item's index.
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached only when no item carries the id.
        throw new AssertionError("no menu item " + itemId);
    }

    /** The first dialog holds "yes" on its negative button, the second on its positive one. */
    private static void confirmTwice() {
        // Idling after each click lets the second dialog appear before it is looked up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private File pointsFile(long segmentId) {
        Cursor c = mMain.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                new String[]{"points_path"}, "_id = ?", new String[]{String.valueOf(segmentId)}, null);
        c.moveToFirst();
        // points_path is relative to the app's files directory.
        File file = new File(mMain.getFilesDir(), c.getString(0));
        c.close();
        return file;
    }

    private int count(android.net.Uri uri, long id) {
        Cursor c = mMain.getContentResolver().query(uri, new String[]{"_id"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // 0 or 1: the rows under the URI with this _id.
        int count = c.getCount();
        c.close();
        return count;
    }

    private String ecgColumn(String column) {
        Cursor c = mMain.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI,
                new String[]{column}, "_id = ?", new String[]{String.valueOf(mEcgId)}, null);
        c.moveToFirst();
        // Read as text whatever the column type, so ecg_date comes back as digits that the date
        // test parses.
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
