/*
 * Drives the app end to end under Robolectric while an EcgDeviceStandIn streams frames over a
 * paired Bluetooth socket in real time. Each test starts MainActivity, connects through the device
 * picker when asked, and works menus, dialogs and screens by hand; screens are built from the
 * intents their callers started, and returnResult hands each result back. Every byte the device
 * writes is also copied into mSent, so helpers can wait on the stream's progress and match saved
 * segments against it. ShadowScreen counts frames posted to each surface, while createSurfaces and
 * away play the window system's part in surface creation and destruction, tracked in mSurfaces.
 * tearDown stops the device and connection and clears the shared ECGDataHandler between tests.
 */
package com.cydadex.electrosmart.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.EcgApplication;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.communication.ECGDevicesActivity;
import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.graphics.views.ECGSurfaceView;
import com.cydadex.electrosmart.host.EcgDeviceStandIn;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.cydadex.electrosmart.views.FiltersSettingsActivity;
import com.cydadex.electrosmart.views.FixedGraphConfigurationActivity;
import com.cydadex.electrosmart.views.SaveEcgActivity;
import com.cydadex.electrosmart.views.UserSelectionActivity;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recording live from MainActivity with the stand-in ECG device connected, in real time: the
 * device streams 500 frames a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveRecordingTest.ShadowScreen.class)
public class LiveRecordingTest {

    /**
     * Created in startApp and stopped in tearDown, so every test calls startApp first.
     */
    private EcgDeviceStandIn mDevice;
    /** What the device wrote to the app, frame after frame. */
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
    /**
     * Main screen built in startApp; the live screen's results go back to it and the ECG list is
     * read from it.
     */
    private MainActivity mMain;
    /**
     * Surfaces that were given surfaceCreated and not yet surfaceDestroyed; the set keeps any
     * surface from getting either callback twice.
     */
    private final Set<ECGSurfaceView> mSurfaces = new HashSet<>();
    /** MainActivity's request for the live screen, and the live screen's for the review. */
    private ShadowActivity.IntentForResult mLiveRequest, mReviewRequest;
    /**
     * Controller for the review screen built in stop, kept so a test can recreate it.
     */
    private ActivityController<OfflineECGGraphActivity> mReview;

    @After
    public void tearDown() {
        AppStart.settle();
        mDevice.stop();
        // The service is checked first because it can be absent; killConnection runs only when
        // there is one.
        if (((EcgApplication) mMain.getApplication()).getService() != null)
            ((EcgApplication) mMain.getApplication()).getService().killConnection();
        // ECGDataHandler is a field on the shared GlobalConfiguration instance, so clearing it
        // keeps one test's buffer out of the next.
        GlobalConfiguration.getInstance().ECGDataHandler = null;
    }

    // ---- The jobs ----

    @Test
    public void recordTwoSegmentsAndSaveTheStudyForAPickedPatient() throws Exception {
        // A patient exists first; the app connects, the live screen draws, two segments are saved
        // at least 1000 frames apart, and the study is saved for the patient picked on the save
        // screen, with its conclusions and samples checked.
        long patient = insertPatient("Ana", "Gomez");
        startApp(true);
        ActivityController<OnlineECGGraphActivity> live = startLive();
        ECGSurfaceView page = pages(live.get()).get(0), fixed = fixedGraph(live.get());
        // Counts are taken before the wait so the assertion below shows that both the page and the
        // fixed graph kept drawing while the heart rate appeared.
        int pageFrames = frames(page), fixedFrames = frames(fixed);
        // The fixed graph's label must equal this text exactly, bpm string included.
        waitFor("the heart rate", () -> texts(fixed(live.get())).contains("DII - 75 " + mMain.getString(R.string.bpm)));
        assertTrue(frames(page) > pageFrames && frames(fixed) > fixedFrames);

        saveSegment(live.get());
        // At least 1000 frames, about two seconds at 500 a second, stream between the two saves.
        waitForSamples(1000);
        saveSegment(live.get());
        waitForSamples(100);
        // stop also sets mReviewRequest and mReview, which the returns and the recreate below
        // depend on.
        OfflineECGGraphActivity review = stop(live);
        shadowOf(review).clickMenuItem(R.id.action_stop);
        click(DialogInterface.BUTTON_NEGATIVE);          // the reviewed part is not saved
        // Declining leads the review to start SaveEcgActivity for a result; that request is taken
        // here to build the save screen.
        ShadowActivity.IntentForResult saveRequest = shadowOf(review).getNextStartedActivityForResult();
        review = mReview.recreate().get();               // the phone turns while the save screen is up
        // The save screen comes from the old review instance's request, and its result is
        // delivered to the recreated review.
        SaveEcgActivity save = Robolectric.buildActivity(SaveEcgActivity.class, saveRequest.intent).setup().get();
        // The change button opens the patient picker for a result.
        save.findViewById(R.id.change).performClick();
        ShadowActivity.IntentForResult pickRequest = shadowOf(save).getNextStartedActivityForResult();
        UserSelectionActivity pick = Robolectric.buildActivity(UserSelectionActivity.class, pickRequest.intent).setup().get();
        ListView users = list(pick, null);
        // The picker's list fills in after setup, so the test waits for its single row.
        waitFor("the patients", () -> users.getChildCount() == 1);
        // The row id passed with the click is the inserted patient's id.
        users.performItemClick(users.getChildAt(0), 0, patient);
        // Results go back in the reverse order of the screens: picker to save, save to review,
        // review to live, live to main. Each call checks that the sender has finished.
        returnResult(pick, save, pickRequest);
        ((EditText) save.findViewById(R.id.editTextConclusions)).setText("Sinus rhythm");
        save.findViewById(R.id.save).performClick();
        returnResult(save, review, saveRequest);
        returnResult(review, live.get(), mReviewRequest);
        returnResult(live.get(), mMain, mLiveRequest);

        // The segment count label is compared whole, so "2 " must match the row text, trailing
        // space included.
        waitForStudyRow("Gomez, Ana", "2 ");
        // Row 0 is the only row, per the wait above; its item id is the study's database id.
        long ecg = list(mMain, ECGsListFragment.EcgAdapter.class).getItemIdAtPosition(0);
        try (Cursor c = mMain.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI,
                new String[] {"user_id", "conclusions"}, "_id = ?", new String[] {String.valueOf(ecg)}, null)) {
            c.moveToFirst();
            assertEquals(patient, c.getLong(0));
            assertEquals("Sinus rhythm", c.getString(1));
        }
        List<float[][]> segments = segments(ecg);
        assertEquals(2, segments.size());
        // Each segment holds more than 500 samples, over one second at the device's rate.
        assertTrue(segments.get(0).length > 500 && segments.get(1).length > 500);
        // The first segment is what the device sent first; the second follows it.
        assertEquals(segments.get(0).length, findInSent(segments.get(0), 0));
        // The search starts where the first segment ends, so the second segment must lie after it
        // in the stream.
        findInSent(segments.get(1), segments.get(0).length);
    }

    @Test
    public void pausePlayZoomVisualizationFiltersAndFixedGraphChangeWhatIsDrawn() throws Exception {
        // Pause must stop only the paged graphs while the fixed graph keeps drawing. Restart
        // empties the segment buffer. Zoom, visualization mode, filters and the fixed graph's
        // channel and scale each show up on screen or in preferences.
        startApp(true);
        ActivityController<OnlineECGGraphActivity> live = startLive();
        ECGSurfaceView page = pages(live.get()).get(0), fixed = fixedGraph(live.get());
        waitForSamples(100);

        shadowOf(live.get()).clickMenuItem(R.id.action_pause);
        waitForSamples(50);                              // a group being drawn as pause came
        // Counts are taken after the settling wait; over the next 200 frames the page must not
        // advance but the fixed graph must.
        int pageFrames = frames(page), fixedFrames = frames(fixed);
        waitForSamples(200);
        assertEquals(pageFrames, frames(page));
        assertTrue(frames(fixed) > fixedFrames);
        shadowOf(live.get()).clickMenuItem(R.id.action_play);
        waitFor("the page to draw again", () -> frames(page) > pageFrames);

        // The live screen and the test reach the same buffer through the GlobalConfiguration
        // singleton.
        ECGDataHandler buffer = GlobalConfiguration.getInstance().ECGDataHandler;
        // After the 350 frames waited above, the buffer holds at least 250 samples; restart must
        // bring it under 100 at once.
        assertTrue(buffer.getLastSegmentRawData().length >= 250);
        shadowOf(live.get()).clickMenuItem(R.id.action_restart);
        assertTrue(buffer.getLastSegmentRawData().length < 100);
        assertEquals(mMain.getString(R.string.restart_segment_success), ShadowToast.getTextOfLatestToast());

        shadowOf(live.get()).clickMenuItem(R.id.action_zoom_mode_2x);
        // page() is the parent of the first page's surface, where that page's scale label sits.
        assertTrue(texts(page(live.get())).contains("50.0 mm/s - 20.0 mm/mV"));

        shadowOf(live.get()).clickMenuItem(R.id.action_visualization_mode_3);
        // The new mode replaces the pages, so surfaces are redone: detached ones get
        // surfaceDestroyed and new ones surfaceCreated.
        createSurfaces(live.get());
        // With three leads a page, the twelve leads fill four pages, so index 3 is the last.
        assertEquals(4, pages(live.get()).size());
        ECGSurfaceView lastPage = pages(live.get()).get(3);
        // The baseline is taken before switching, so the wait proves the last page's surface
        // starts drawing once it is shown.
        int lastPageFrames = frames(lastPage);
        ViewPager pager = (ViewPager) live.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        waitFor("the last page to draw", () -> frames(lastPage) > lastPageFrames);

        // openScreen pauses and stops the live screen and destroys its surfaces, as leaving it for
        // a settings screen would.
        ShadowActivity.IntentForResult filters = openScreen(live, R.id.action_filters);
        FiltersSettingsActivity filtersScreen = Robolectric.buildActivity(FiltersSettingsActivity.class, filters.intent).setup().get();
        filtersScreen.findViewById(R.id.radio_iir_60).performClick();
        filtersScreen.findViewById(R.id.filter_dialog_ok).performClick();
        // backTo restarts the live screen, delivers the filters result, resumes it and recreates
        // its surfaces; the fixed graph's label then names the filter settings.
        backTo(live, filters, filtersScreen);
        assertTrue(texts(fixed(live.get())).contains("60hz - BL=3 - MU=3"));

        ShadowActivity.IntentForResult fixedGraph = openScreen(live, R.id.action_fixed_graph);
        FixedGraphConfigurationActivity fixedScreen = Robolectric.buildActivity(FixedGraphConfigurationActivity.class, fixedGraph.intent).setup().get();
        ((Spinner) fixedScreen.findViewById(R.id.channelSpinner)).setSelection(6);  // V1
        ((Spinner) fixedScreen.findViewById(R.id.scaleSpinner)).setSelection(0);
        fixedScreen.findViewById(R.id.filter_dialog_ok).performClick();
        backTo(live, fixedGraph, fixedScreen);
        // Matches on the string form of the whole label list, since the label goes on past "V1 -
        // ".
        waitFor("the fixed graph on V1", () -> texts(fixed(live.get())).toString().contains("V1 - "));
        // The default 2 comes back only if the key is missing, so reading 0 shows that the scale
        // choice was stored under this key.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mMain).getInt("default_zoom_fixed_channel_online", 2));
        // The fixed graph's surface is looked up afresh each time rather than held, so a replaced
        // surface is still found.
        int newFixedFrames = frames(fixedGraph(live.get()));
        waitFor("the fixed graph to draw", () -> frames(fixedGraph(live.get())) > newFixedFrames);
    }

    @Test
    public void addASegmentToAStudyOfToday() throws Exception {
        // A study inserted just now can take new segments. A long-press opens the live screen
        // directly with the study's id, one saved segment lands in that study with no patient
        // prompt, and a later start picks up the battery level the device then reports.
        long patient = insertPatient("Luis", "Perez");
        long ecg = insertStudy(patient);
        startApp(true);
        ListView studies = list(mMain, ECGsListFragment.EcgAdapter.class);
        waitFor("the study", () -> studies.getChildCount() == 1);
        longPress(studies, 0, R.string.action_add_segments);
        // No dialog comes first here, unlike for a study two days old; the live screen request is
        // already queued.
        ActivityController<OnlineECGGraphActivity> live = live();
        // The live screen is asked to add to the existing study, given by its id.
        assertEquals(ecg, mLiveRequest.intent.getLongExtra("EXTRA_ECG_ID", 0));
        waitForSamples(500);
        saveSegment(live.get());
        waitForSamples(100);
        OfflineECGGraphActivity review = stop(live);
        shadowOf(review).clickMenuItem(R.id.action_stop);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(review).getNextStartedActivityForResult());  // no patient asked for
        returnResult(review, live.get(), mReviewRequest);
        returnResult(live.get(), mMain, mLiveRequest);
        waitForStudyRow("Perez, Luis", "1 ");
        List<float[][]> segments = segments(ecg);
        assertEquals(1, segments.size());
        // The stored segment must match some run of the frames sent, searched from the first.
        findInSent(segments.get(0), 0);

        // MainActivity hears the device again: the next start gets the device's fresh values.
        mDevice.setBatteryLevel(50);
        // Both conditions must hold together: the live screen was requested, and the battery
        // preference already holds the level set just above.
        shadowOf(mMain).clickMenuItem(R.id.action_start_online_ecg);
        waitFor("the live screen, on fresh core variables", () -> shadowOf(mMain).peekNextStartedActivityForResult() != null
                && "50".equals(PreferenceManager.getDefaultSharedPreferences(mMain).getString("battery_level", null)));
    }

    @Test
    public void addingSegmentsToAnOlderStudyOffersANewStudyForItsPatient() throws Exception {
        // A study dated two days back gets a start dialog instead of the live screen. Accepting it
        // starts a new record for the same patient, not tied to the old study.
        long patient = insertPatient("Ana", "Ruiz");
        ContentValues values = new ContentValues();
        // Two days in milliseconds, 2 × 86,400,000 = 172,800,000, before now.
        values.put("ecg_date", System.currentTimeMillis() - 2 * 86400000L);
        // insertStudy sets no date, so the row's date is overwritten after it is inserted.
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
                DataProvider.EcgsColumns.CONTENT_URI, insertStudy(patient)), values, null, null);
        startApp(true);
        ListView studies = list(mMain, ECGsListFragment.EcgAdapter.class);
        waitFor("the study", () -> studies.getChildCount() == 1);
        longPress(studies, 0, R.string.action_add_segments);
        assertEquals(mMain.getString(R.string.start_online_ecg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor("the live screen", () -> shadowOf(mMain).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        // With no study id, the new record is not added to the old study.
        assertFalse(request.intent.hasExtra("EXTRA_ECG_ID"));
        // The patient is passed as a serialized PatientObject extra.
        assertEquals("Ruiz", ((PatientObject) request.intent.getSerializableExtra("EXTRA_PATIENT")).getLastName());
    }

    @Test
    public void backAsksFirstAndAStudyLeftUnsavedAddsNothing() throws Exception {
        // With no segment saved, back warns of that and staying keeps the screen open. After a
        // round trip through the review and a rotation, back with a saved segment ends in
        // RESULT_CANCELED when the save is declined, and no study is stored.
        startApp(true);
        ActivityController<OnlineECGGraphActivity> live = startLive();
        waitForSamples(100);
        live.get().onBackPressed();
        assertDialog(R.string.online_ecg_exit_without_segments);
        click(DialogInterface.BUTTON_NEGATIVE);          // stays
        assertFalse(live.get().isFinishing());

        // Stop, then back to recording from the review, where three leads a page are picked.
        OfflineECGGraphActivity review = stop(live);
        shadowOf(review).clickMenuItem(R.id.action_visualization_mode_3);
        shadowOf(review).clickMenuItem(R.id.action_play);
        click(DialogInterface.BUTTON_NEGATIVE);          // the reviewed part is not saved
        // backTo gives the review's result to the live screen and brings its surfaces back.
        backTo(live, mReviewRequest, review);
        // The phone turns: the live screen comes back as it was, twelve leads on one page.
        live.recreate();
        // The old instance's surfaces are no longer attached, so createSurfaces destroys them and
        // creates the new ones.
        createSurfaces(live.get());
        assertEquals(1, ((ViewPager) live.get().findViewById(R.id.pager)).getAdapter().getCount());
        ECGSurfaceView page = pages(live.get()).get(0);
        int pageFrames = frames(page);
        waitFor("the live graphs again", () -> frames(page) > pageFrames);

        // With one segment saved, back shows the plain exit message rather than the one about no
        // segments.
        saveSegment(live.get());
        live.get().onBackPressed();
        assertDialog(R.string.online_ecg_exit);
        click(DialogInterface.BUTTON_NEGATIVE);          // leaves without saving
        assertTrue(live.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(live.get()).getResultCode());
        returnResult(live.get(), mMain, mLiveRequest);
        // Runs any main-thread work posted by the result before the rows are counted.
        ShadowLooper.idleMainLooper();
        // No study rows at all: the saved segment did not end up in a stored study.
        try (Cursor c = mMain.getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void addingSegmentsWithNoDeviceConnectedSaysSo() throws Exception {
        // With no connection, adding segments to a study only shows the not-connected toast and
        // starts no screen.
        insertStudy(insertPatient("Eva", "Diaz"));
        startApp(false);
        ListView studies = list(mMain, ECGsListFragment.EcgAdapter.class);
        waitFor("the study", () -> studies.getChildCount() == 1);
        longPress(studies, 0, R.string.action_add_segments);
        assertEquals(mMain.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    // ---- Helpers ----

    /**
     * The main screen, on a host with storage mounted and the stand-in device paired; connected
     * through the device picker if asked.
     */
    private void startApp(boolean connect) throws Exception {
        // The permission and mounted storage are set before pairing and before MainActivity is
        // built, so both find them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device reads what the app writes from the socket's output sink and writes into its
        // input feeder; the tee copies every byte it writes into mSent too.
        BluetoothSocket socket = AppStart.pair(AppStart.ECG_DEVICE_NAME, AppStart.ECG_DEVICE_ADDRESS);
        mDevice = new EcgDeviceStandIn(shadowOf(socket).getOutputStreamSink(),
                new TeeOutputStream(shadowOf(socket).getInputStreamFeeder(), mSent)).start();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what MainActivity posted during setup before its menu is used.
        ShadowLooper.idleMainLooper();
        if (!connect)
            return;
        shadowOf(mMain).clickMenuItem(R.id.action_list_bluetooth_devices);
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        ECGDevicesActivity picker = Robolectric.buildActivity(ECGDevicesActivity.class, request.intent).setup().get();
        ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
        // Row 0 is the one paired device.
        shadowOf(paired).performItemClick(0);
        returnResult(picker, mMain, request);
        // The connection counts as made once the success toast is the latest one shown.
        waitFor("the connection", () -> mMain.getString(R.string.device_connected_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** New record from the menu: the app asks the device for its variables, then opens the live screen. */
    private ActivityController<OnlineECGGraphActivity> startLive() throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.action_start_online_ecg);
        // peek leaves the request queued for live() to take; polling is needed because the screen
        // opens only after the device answers.
        waitFor("the live screen", () -> shadowOf(mMain).peekNextStartedActivityForResult() != null);
        return live();
    }

    private ActivityController<OnlineECGGraphActivity> live() {
        // Takes the queued request and builds the live screen from its intent, then creates its
        // surfaces.
        mLiveRequest = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(OnlineECGGraphActivity.class.getName(), mLiveRequest.intent.getComponent().getClassName());
        ActivityController<OnlineECGGraphActivity> live =
                Robolectric.buildActivity(OnlineECGGraphActivity.class, mLiveRequest.intent).setup();
        createSurfaces(live.get());
        return live;
    }

    private void saveSegment(Activity live) throws Exception {
        // Clears earlier toasts so an old success toast cannot end the wait at once.
        ShadowToast.reset();
        shadowOf(live).clickMenuItem(R.id.action_save_segment);
        waitFor("the saved segment", () -> live.getString(R.string.save_segment_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Stop: the live screen gives way to the review of the last segment. */
    private OfflineECGGraphActivity stop(ActivityController<OnlineECGGraphActivity> live) {
        shadowOf(live.get()).clickMenuItem(R.id.action_stop);
        // The request and controller are kept in fields for later returns and recreation.
        mReviewRequest = shadowOf(live.get()).getNextStartedActivityForResult();
        // Android gives the review copies of the extras, not the live screen's own objects.
        Parcel extras = Parcel.obtain();
        // Writing the whole intent and reading it back from position 0 gives the review fresh
        // copies of every parcelable and serializable extra.
        mReviewRequest.intent.writeToParcel(extras, 0);
        extras.setDataPosition(0);
        mReview = Robolectric.buildActivity(OfflineECGGraphActivity.class, Intent.CREATOR.createFromParcel(extras)).setup();
        // The live screen is paused and stopped behind the review, and its surfaces are destroyed.
        away(live);
        createSurfaces(mReview.get());
        return mReview.get();
    }

    /** A settings screen from the menu: the live screen stops and loses its surfaces. */
    private ShadowActivity.IntentForResult openScreen(ActivityController<OnlineECGGraphActivity> live, int item) {
        shadowOf(live.get()).clickMenuItem(item);
        away(live);
        return shadowOf(live.get()).getNextStartedActivityForResult();
    }

    private void away(ActivityController<? extends Activity> controller) {
        // Pause then stop, the order Android uses when another screen covers this one.
        controller.pause().stop();
        // Only surfaces this test created get surfaceDestroyed, each one at most once.
        for (ECGSurfaceView surface : surfaces(controller.get().getWindow().getDecorView()))
            if (mSurfaces.remove(surface))
                surface.surfaceDestroyed(surface.getHolder());
    }

    /** The live screen comes back with that screen's result, and its surfaces with it. */
    private void backTo(ActivityController<OnlineECGGraphActivity> live, ShadowActivity.IntentForResult request, Activity screen) {
        // Restart, then the result, then resume: Android delivers onActivityResult before onResume
        // on the way back.
        live.restart();
        returnResult(screen, live.get(), request);
        live.resume();
        createSurfaces(live.get());
    }

    private void returnResult(Activity from, Activity to, ShadowActivity.IntentForResult request) {
        // The sender must already have called finish; its result code and data are read from its
        // shadow.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Runs whatever the result handler posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric's surfaces never report their creation; this does what the host's window
     * system does once a surface is laid out, and when it goes.
     */
    private void createSurfaces(Activity activity) {
        // Idles first so pending layout and fragment work has attached any new views.
        ShadowLooper.idleMainLooper();
        // A copy is iterated because the loop removes from mSurfaces.
        for (ECGSurfaceView surface : new ArrayList<>(mSurfaces))
            if (!surface.isAttachedToWindow()) {
                surface.surfaceDestroyed(surface.getHolder());
                mSurfaces.remove(surface);
            }
        for (ECGSurfaceView surface : surfaces(activity.getWindow().getDecorView()))
            if (mSurfaces.add(surface))
                surface.surfaceCreated(surface.getHolder());
        // Idles again so work queued by surfaceCreated runs.
        ShadowLooper.idleMainLooper();
    }

    private static List<ECGSurfaceView> surfaces(View view) {
        List<ECGSurfaceView> found = new ArrayList<>();
        // Depth-first in child order. A detached ECGSurfaceView is skipped, since a SurfaceView is
        // not a ViewGroup.
        if (view instanceof ECGSurfaceView && view.isAttachedToWindow())
            found.add((ECGSurfaceView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(surfaces(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    private static List<ECGSurfaceView> pages(Activity graph) {
        // All attached graph surfaces inside the pager, in child order; in one-page mode index 0
        // is the only page.
        return surfaces(graph.findViewById(R.id.pager));
    }

    private static ECGSurfaceView fixedGraph(Activity graph) {
        // The first attached graph surface in the fixed graph layout; get(0) throws if there is
        // none.
        return surfaces(fixed(graph)).get(0);
    }

    private static View fixed(Activity graph) {
        return graph.findViewById(R.id.fixedGraphLayout);
    }

    private static View page(Activity graph) {
        return (View) pages(graph).get(0).getParent();
    }

    /** The texts shown over a graph. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first in child order, so labels come out in layout order.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** How many frames a surface has shown. */
    private static int frames(SurfaceView surface) {
        // Under this class's Config every SurfaceView's shadow is a ShadowScreen, so the cast
        // holds.
        return ((ShadowScreen) Shadow.extract(surface)).mFrames.get();
    }

    /** The list on that screen, with that adapter if given. */
    private static ListView list(Activity activity, Class<?> adapter) {
        // Breadth-first from the decor view: children are appended as each view is visited, and
        // the first matching ListView is returned.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ListView && (adapter == null || adapter.isInstance(((ListView) view).getAdapter())))
                return (ListView) view;
            if (view instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++)
                    views.add(((ViewGroup) view).getChildAt(j));
        }
        throw new AssertionError("no list");
    }

    /** Long-press on a row, then the item with that title in its context menu. */
    private void longPress(ListView list, int row, int title) {
        // Fails if no context menu was shown; the menu is then read as the latest alert dialog,
        // with its items matched by title text.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (mMain.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        fail("no item " + mMain.getString(title));
    }

    /** The ECG list shows one study, of that patient, with that many segments. */
    private void waitForStudyRow(String name, String segments) throws Exception {
        ListView studies = list(mMain, ECGsListFragment.EcgAdapter.class);
        // All three must hold at once: one row, the patient's display name, and the exact segment
        // count text.
        waitFor("the study of " + name, () -> studies.getChildCount() == 1
                && name.equals(((TextView) studies.getChildAt(0).findViewById(R.id.UserName)).getText().toString())
                && segments.equals(((TextView) studies.getChildAt(0).findViewById(R.id.SegmentsCount)).getText().toString()));
    }

    private void assertDialog(int message) {
        assertEquals(mMain.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(mMain.getString(R.string.online_ecg_exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void click(int button) {
        // Idles so the button's handler and anything it posts have run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the device stream that many more frames, in real time. */
    private void waitForSamples(int frames) throws Exception {
        // Frames are counted as 22-byte blocks of all bytes sent so far. For example, with 4400
        // bytes sent and 100 frames asked for, the wait ends at 300 blocks, which is 6600 bytes.
        int until = mSent.size() / 22 + frames;
        waitFor(frames + " frames", () -> mSent.size() / 22 >= until);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls for up to ten seconds, then asserts once more, so a late success still passes and
        // a failure names what was awaited.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            // Each pass runs whatever the app posted to the main thread while the device keeps
            // streaming in real time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, done.call());
    }

    // ---- Data ----

    private long insertPatient(String firstName, String lastName) {
        // The last name also fills the document number.
        ContentValues values = new ContentValues();
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("sex", 0);
        values.put("document_type", 1);
        values.put("document_number", lastName);
        values.put("birth_date", "315532800000");
        // parseId takes the new row's id from the URI the provider returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DataProvider.UsersColumns.CONTENT_URI, values));
    }

    /** A study recorded now, with no segments. */
    private long insertStudy(long patient) {
        // Only the patient and the exported flag are set; the provider fills the rest.
        ContentValues values = new ContentValues();
        values.put("user_id", patient);
        values.put("exported", "0");
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DataProvider.EcgsColumns.CONTENT_URI, values));
    }

    /** The study's segments, in the order they were saved, as the app loads them. */
    private List<float[][]> segments(long ecg) {
        List<float[][]> segments = new ArrayList<>();
        // Sorted by _id so the list follows insertion order.
        try (Cursor c = mMain.getContentResolver().query(DataProvider.SegmentsColumns.CONTENT_URI,
                new String[] {"_id"}, "ecg_id = ?", new String[] {String.valueOf(ecg)}, "_id")) {
            while (c.moveToNext()) {
                // Each segment is built from its row id and loaded, so samples come back as
                // getPackets gives them.
                SegmentObject segment = new SegmentObject(mMain, c.getLong(0));
                segment.load();
                segments.add(segment.getPackets());
            }
        }
        return segments;
    }

    /**
     * Finds the segment among the samples the device sent, from that frame on, decoded with the
     * device's gain; returns the frame after it.
     */
    private int findInSent(float[][] segment, int from) {
        List<float[]> sent = new ArrayList<>();
        byte[] bytes = mSent.toByteArray();
        // Reads every complete 22-byte frame and ignores a partial one at the end; only frames
        // whose second byte is 0x01 are taken as samples.
        for (int i = 0; i + 22 <= bytes.length; i += 22)
            if (bytes[i + 1] == 0x01) {
                float[] sample = new float[8];
                // Each lead is a signed 16-bit count, low byte first, from offset 2. For example,
                // bytes 0x10 then 0xFF give 0xFF10, which is -240 counts, then scaled by
                // MV_PER_COUNT.
                for (int lead = 0; lead < 8; lead++)
                    sample[lead] = (short) ((bytes[i + 2 + 2 * lead] & 0xFF) | (bytes[i + 3 + 2 * lead] << 8))
                            * (float) EcgDeviceStandIn.MV_PER_COUNT;
                sent.add(sample);
            }
        search:
        for (int start = from; start + segment.length <= sent.size(); start++) {
            for (int i = 0; i < segment.length; i++)
                for (int lead = 0; lead < 8; lead++)
                    if (Math.abs(segment[i][lead] - sent.get(start + i)[lead]) > 1e-5)
                        continue search;
            // Returns the index just past the match, so the caller can search for the next segment
            // from there.
            return start + segment.length;
        }
        throw new AssertionError("the segment is not what the device sent");
    }

    /**
     * The host's display for surfaces: a surface's frames are drawn on a bitmap and counted.
     */
    @Implements(SurfaceView.class)
    public static class ShadowScreen extends ShadowSurfaceView {
        /**
         * An AtomicInteger, so a count posted from another thread is seen by the test.
         */
        private final AtomicInteger mFrames = new AtomicInteger();
        /**
         * One bitmap per surface, sized from the view on its first lock and reused for every later
         * frame.
         */
        private Bitmap mScreen;
        /**
         * The same holder is returned on every getHolder call, so the view's draws all go through
         * it.
         */
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                if (mScreen == null)
                    mScreen = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.RGB_565);
                return new Canvas(mScreen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Only posted frames count; a canvas that is locked but never posted adds nothing.
                mFrames.incrementAndGet();
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }
}
