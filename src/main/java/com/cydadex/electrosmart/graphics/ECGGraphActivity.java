/*
 * Shows ECG channels on a swipeable pager of graph fragments plus one fixed graph of the QRS
 * channel, and routes packet data, zoom, filters and patient name to them. onCreate builds
 * settings from shared preferences, lets intent extras override them on a first start, then
 * creates the pager and the fixed graph. Each surface reports through canvasReady, and init runs
 * once mNumberOfRemainingFragments reaches zero. mDynamicSettings drives the page count that both
 * the adapter and every fan-out loop use. Settings travel in bundles through saveBundle, and child
 * screens return theirs through onActivityResult; subclasses supply the preference-based dynamic
 * settings, resumeEcg and the fixed channel configuration.
 */
package com.cydadex.electrosmart.graphics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.filters.FiltersCascadeType1;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.graphics.views.CanvasHolderListener;
import com.cydadex.electrosmart.graphics.views.ECGSurfaceView;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.views.FiltersSettingsActivity;
import com.cydadex.electrosmart.views.FixedGraphConfigurationActivity;
import com.cydadex.electrosmart.views.SaveEcgActivity;

import java.util.Locale;

/**
 * Abstract class which provides common functionalities for the Real Time and
 * Simulation activities.
 */
public abstract class ECGGraphActivity extends FragmentActivity implements CanvasHolderListener {
    /**
     * Bundle keys shared by onCreate, saveBundle, onRestoreInstanceState and the child screens, so
     * a key changed here must match everywhere it is read.
     */
    public static final String EXTRA_DYNAMIC_SETTINGS = "EXTRA_DYNAMIC_SETTINGS";
    public static final String EXTRA_FILTERS_SETTINGS = "EXTRA_FILTERS_SETTINGS";
    public static final String EXTRA_PATIENT = "EXTRA_PATIENT";
    public static final String EXTRA_ECG_ID = "EXTRA_ECG_ID";
    public static final String EXTRA_APP_LOCALE = "EXTRA_APP_LOCALE";
    public static final String EXTRA_QRS_SETTINGS = "EXTRA_QRS_SETTINGS";
    public static final String EXTRA_NUMBER_OF_SEGMENTS_SAVED = "EXTRA_NUMBER_OF_SEGMENTS_SAVED";
    public static final String EXTRA_RESTARTING = "EXTRA_RESTARTING";
    public static final String EXTRA_SEGMENT_ID = "EXTRA_SEGMENT_ID";
    /**
     * Request codes that onActivityResult uses to tell which child screen returned.
     */
    protected final int INTENT_CODE_FILTERS_SETTINGS = 2;
    protected final int INTENT_CODE_FIXED_GRAPH_SETTINGS = 3;
    protected final int INTENT_CODE_SAVE_ECG = 4;
    /**
     * Read whenever settings are built from preferences and written by
     * saveFiltersInSharedPreferences; the editor is created once in onCreate and reused.
     */
    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mSharedPreferencesEditor;
    // The View with the fragments in each page.
    protected ViewPager mViewPager;
    // The {@link android.support.v4.view.PagerAdapter} that will provide
    // fragments for each of the sections.
    protected SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Taken from the global configuration; it receives the filter cascade and QRS settings and
     * supplies the last segment to SaveSegmentTask.
     */
    protected ECGDataHandler mDataHandler = null;
    /**
     * Stays null until onCreate builds it after setupFragments, so setters run earlier (from
     * createSettingsFromPreferences) skip it through their null checks.
     */
    protected ECGSurfaceView mFixedGraph = null;
    protected ScaleGestureDetector mScaleDetector;
    /**
     * When true, updateGraphs still hands data to every fragment but asks none of them to redraw.
     */
    protected boolean mViewRefreshPaused = false;
    protected OnECGActionPerformedListener mEcgActionListener = null;
    protected SegmentObject mCurrentSegment;

    /**
     * Set from the EXTRA_RESTARTING extra on a first start, and to true by onRestart.
     */
    protected boolean mIsRestarting = false;

    /**
     * Holds the visualization mode, which fixes the page count, and the zoom levels of the page
     * graphs and of the fixed graph.
     */
    protected DynamicSettings mDynamicSettings = null;
    protected FiltersSettings mFiltersSettings = null;
    protected QRSChannelSettings mQrsChannelSettings = null;

    protected PatientObject mCurrentPatient = null;

    /**
     * Zero means no stored ECG; startSaveECGActivity returns to the caller instead of opening the
     * save screen when it is above zero.
     */
    protected long mEcgId = 0;
    protected Locale mLocale = null;
    /**
     * Raised by SaveSegmentTask after each successful save and carried in bundles as a short.
     */
    protected short mNumberOfSegmentsSaved = 0;

    // After this flag is at zero, the drawing in the canvas begins.
    protected volatile int mNumberOfRemainingFragments;

    /**
     * Called when the activity is created. Loads the settings and, if it is the
     * first start of the view, takes the values received in the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecggraph);

        // SharedPreferences init.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Created once and reused by saveFiltersInSharedPreferences.
        mSharedPreferencesEditor = mSharedPreferences.edit();

        // Set the locale.
        mLocale = new Locale(mSharedPreferences.getString(getString(R.string.app_language), "es"));
        // Falls back to "es" when the language preference is unset, and is applied to the
        // application context so later string lookups use it.
        Miscellaneous.setLocale(mLocale, getApplicationContext());

        mDataHandler = GlobalConfiguration.getInstance().ECGDataHandler;

        // Receives the bundle passed into the activity.
        Bundle bundle = getIntent().getExtras();

        // Keeps the screen on for this activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Builds QRS, dynamic and filter settings from preferences first, so every settings field
        // has a value even when no extras arrive; the fixed graph does not exist yet, so only the
        // data handler receives them here.
        createSettingsFromPreferences(mSharedPreferences, true);

        // Extras are read only on a first creation; after a recreation the saved state wins and
        // the intent extras are ignored.
        if (savedInstanceState == null && bundle != null) {
            DynamicSettings receivedDynamicSettings = (DynamicSettings) bundle.get(EXTRA_DYNAMIC_SETTINGS);
            if (receivedDynamicSettings != null) {
                mDynamicSettings = receivedDynamicSettings;
            }
            PatientObject receivedPatient = (PatientObject) bundle.get(EXTRA_PATIENT);
            if (receivedPatient != null) {
                mCurrentPatient = receivedPatient;
            }
            // A missing ECG id gives 0, which startSaveECGActivity treats as not yet stored.
            mEcgId = bundle.getLong(EXTRA_ECG_ID, 0);
            mIsRestarting = bundle.getBoolean(EXTRA_RESTARTING);
            FiltersSettings filtersSettings = (FiltersSettings) bundle.getSerializable(EXTRA_FILTERS_SETTINGS);
            // Without a filters extra the preference-based filters are kept, and a default
            // FiltersSettings is made only if none exists.
            if (filtersSettings == null) {
                if (mFiltersSettings == null) {
                    setFiltersSettings(new FiltersSettings(), true);
                }
            } else {
                setFiltersSettings(filtersSettings, true);
            }
        } else if (savedInstanceState != null) {
            // The pages are built for the layout the screen had; the preferences may hold another
            // one, set meanwhile on a screen above.
            mDynamicSettings = (DynamicSettings) savedInstanceState.get(EXTRA_DYNAMIC_SETTINGS);
        }

        // Rebuilds the cascade when the settings object arrived without one, so the data handler
        // always receives a cascade built for the current sampling frequency.
        if (mFiltersSettings.FiltersCascade == null) {
            setFiltersSettings(mFiltersSettings, true);
        }

        // Sets the readiness counter to the page count plus one for the fixed graph; it must be
        // set before any surface can call canvasReady.
        setupFragments(true);

        FrameLayout fixedGraphLayout = (FrameLayout) findViewById(R.id.fixedGraphLayout);

        // Passes this activity as the canvas listener, so the fixed graph's own readiness also
        // counts down mNumberOfRemainingFragments; it shows only the configured QRS channel.
        mFixedGraph = new ECGSurfaceView(this, fixedGraphLayout, this,
                new ECGPacket.Channels[]{mQrsChannelSettings.QRSChannel},
                false, 1, 104);

        // The fixed graph scales by the segment zoom value, kept apart from the zoom of the page
        // graphs.
        mFixedGraph.setScale(mDynamicSettings.getCurrentSegmentZoomValue());

        mScaleDetector = new ScaleGestureDetector(this, new OnPinchListener());

        // Touches on the pager go to the pinch detector first, then to the onTouchListener hook;
        // the default hook returns false, so the pager still handles swipes.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleDetector.onTouchEvent(event);
                return onTouchListener(v, event);
            }
        });

        // Obtains the ECG action listener from the global configuration.
        setEcgActionListener(GlobalConfiguration.getInstance().CurrentECGActionListener);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets the readiness counter, page count plus one for the fixed graph, so init runs
        // again once all surfaces have called canvasReady.
        mNumberOfRemainingFragments = mSectionsPagerAdapter.getCount() + 1; // The +1 is for the fixed graph.
        mIsRestarting = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Menu entries map to zoom level indexes 0 to 4 kept in DynamicSettings; they change
            // only the page graphs, with a forced refresh.
            case R.id.action_zoom_mode_1x:
                setGraphsZoomLevel(2, true);
                return true;
            case R.id.action_zoom_mode_4x:
                setGraphsZoomLevel(4, true);
                return true;
            case R.id.action_zoom_mode_2x:
                setGraphsZoomLevel(3, true);
                return true;
            case R.id.action_zoom_mode__5x:
                setGraphsZoomLevel(1, true);
                return true;
            case R.id.action_zoom_mode__25x:
                setGraphsZoomLevel(0, true);
                return true;
            // A mode change alters the page count, so setVisualizationMode rebuilds the pager.
            case R.id.action_visualization_mode_3:
                setVisualizationMode(ECGGraphicsConfig.VisualizationModes.VIEW_THREE_PER_PAGE);
                return true;
            case R.id.action_visualization_mode_6:
                setVisualizationMode(ECGGraphicsConfig.VisualizationModes.VIEW_SIX_PER_PAGE);
                return true;
            case R.id.action_visualization_mode_12:
                setVisualizationMode(ECGGraphicsConfig.VisualizationModes.VIEW_TWELVE_PER_PAGE);
                return true;
            case R.id.action_filters:
                // The filters screen receives the current filters and locale; its answer is
                // handled under INTENT_CODE_FILTERS_SETTINGS.
                Intent filtersIntent = new Intent(this, FiltersSettingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_FILTERS_SETTINGS, mFiltersSettings);
                bundle.putSerializable(EXTRA_APP_LOCALE, mLocale);
                filtersIntent.putExtras(bundle);
                startActivityForResult(filtersIntent, INTENT_CODE_FILTERS_SETTINGS);
                return true;
            case R.id.action_fixed_graph:
                // The fixed graph screen receives the QRS settings and the segment zoom level
                // under the literal key "EXTRA_ZOOM_LEVEL", and onActivityResult reads the same
                // keys back.
                Intent settingsForFixedGraph = new Intent(this, FixedGraphConfigurationActivity.class);
                settingsForFixedGraph.putExtra(EXTRA_QRS_SETTINGS, mQrsChannelSettings);
                settingsForFixedGraph.putExtra("EXTRA_ZOOM_LEVEL",
                        mDynamicSettings.getCurrentSegmentZoomLevel());
                startActivityForResult(settingsForFixedGraph, INTENT_CODE_FIXED_GRAPH_SETTINGS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void canvasReady() {
        // Each ready surface counts down once; init runs only when the count lands exactly on
        // zero, that is, after the last page and the fixed graph have reported.
        mNumberOfRemainingFragments--;
        // All the surface views are ready, well the surface in each fragment.
        if (mNumberOfRemainingFragments == 0)
            init();
    }

    /**
     * Handles the received result, saving filter settings and layout/zoom settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_CODE_FILTERS_SETTINGS:
                // On RESULT_OK with data, new filters rebuild the cascade and are stored in
                // preferences; resumeEcg is called even when no filters came back.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle b = data.getExtras();
                    FiltersSettings filters = (FiltersSettings) b.getSerializable(EXTRA_FILTERS_SETTINGS);
                    if (filters != null) {
                        setFiltersSettings(filters, true);
                        saveFiltersInSharedPreferences();
                    }
                    resumeEcg();
                }
                break;
            case INTENT_CODE_FIXED_GRAPH_SETTINGS:
                // Either returned key marks pending work; both are applied without clearing, then
                // the fixed channel is configured, the fixed graph is cleared once and the ECG
                // resumes.
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    if (b != null) {

                        boolean havePendingWork = false;

                        if (b.containsKey(EXTRA_QRS_SETTINGS)) {
                            setQrsChannelSettings((QRSChannelSettings) b.getSerializable(EXTRA_QRS_SETTINGS), true);
                            havePendingWork = true;
                        }
                        if (b.containsKey("EXTRA_ZOOM_LEVEL")) {
                            setFixedGraphZoomLevel(b.getInt("EXTRA_ZOOM_LEVEL"), false);
                            havePendingWork = true;
                        }

                        if (havePendingWork) {
                            setFixedChannelConfiguration(false);

                            if (mFixedGraph != null)
                                mFixedGraph.clear();
                            resumeEcg();
                        }
                    }
                }
                break;
            case INTENT_CODE_SAVE_ECG:
                // The save screen's extras are forwarded unchanged to the caller and this activity
                // finishes.
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    Intent i = new Intent();
                    i.putExtras(b);
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Saves important data before the activity passes to the background.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fields are written before super so the bundle already holds them when the framework
        // stores it.
        saveBundle(outState, false);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores important data from the activity, after this pass to the foreground again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads back every key written by saveBundle; the locale and segment count have no other
        // source after a recreation.
        mDynamicSettings = (DynamicSettings) savedInstanceState.get(EXTRA_DYNAMIC_SETTINGS);
        mFiltersSettings = (FiltersSettings) savedInstanceState.get(EXTRA_FILTERS_SETTINGS);
        mQrsChannelSettings = (QRSChannelSettings) savedInstanceState.get(EXTRA_QRS_SETTINGS);
        mCurrentPatient = (PatientObject) savedInstanceState.get(EXTRA_PATIENT);
        mEcgId = savedInstanceState.getLong(EXTRA_ECG_ID, 0);
        mLocale = (Locale) savedInstanceState.get(EXTRA_APP_LOCALE);
        mNumberOfSegmentsSaved = savedInstanceState.getShort(EXTRA_NUMBER_OF_SEGMENTS_SAVED);

        // Pushes the restored settings out again; filters go with createCascade true, so a new
        // cascade is built for the data handler.
        setDynamicSettings(mDynamicSettings);
        setFiltersSettings(mFiltersSettings, true);
        setQrsChannelSettings(mQrsChannelSettings, false);
    }

    /**
     * When the configuration changes, the app locale is set again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the application locale, so the stored one is applied
        // again.
        Miscellaneous.setLocale(mLocale, getApplicationContext());
    }

    /**
     * Called when the back button is pressed. Sends information to the calling activity.
     */
    @Override
    public void onBackPressed() {
        // The subclass chooses the result code; the settings bundle is attached either way, but
        // only RESULT_OK lets the activity close, and any other code keeps it open.
        int result = onBackPressedHandler();

        Intent i = new Intent();
        i.putExtras(saveBundle(true));

        setResult(result, i);

        if (result == RESULT_OK)
            super.onBackPressed();
    }

    /**
     * Saves the filter values to shared preferences.
     */
    protected void saveFiltersInSharedPreferences() {
        mSharedPreferencesEditor.putInt(getString(R.string.default_lp_filter), mFiltersSettings.LpValue);
        mSharedPreferencesEditor.putInt(getString(R.string.default_hp_filter), mFiltersSettings.HpValue);
        // The IIR choice is stored as 50 when Iir50Checked is set, else 60.
        mSharedPreferencesEditor.putInt(getString(R.string.default_iir_filter), mFiltersSettings.Iir50Checked ? 50 : 60);
        mSharedPreferencesEditor.apply();
    }

    /**
     * Created to be overriden by the child classes.
     */
    protected int onBackPressedHandler() {
        // Default lets the back press close the activity; overrides can return another code to
        // keep it open.
        return RESULT_OK;
    }

    /**
     * Hook for subclasses, called after the pinch detector; returning true consumes the touch so
     * the pager does not see it.
     */
    protected boolean onTouchListener(View v, MotionEvent event) {
        return false;
    }

    protected void setupFragments(boolean incluyeFixedGraph) {
        // A new adapter is built on every call; the counter becomes the page count, plus one only
        // when the fixed graph is also waiting to report.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mNumberOfRemainingFragments = mSectionsPagerAdapter.getCount();

        if (incluyeFixedGraph)
            mNumberOfRemainingFragments += 1;

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // At most four pages exist, so keeping four pages on each side alive keeps every page
        // instantiated and registered for the fan-out loops.
        mViewPager.setOffscreenPageLimit(4);

        // Forces the pager to refresh so the new adapter's fragments get instantiated and
        // registered.
        mSectionsPagerAdapter.notifyDataSetChanged();   // Forces the update of registered fragments.
    }

    protected void setupFragments() {
        setupFragments(false);
    }

    /**
     * Sets the class that will handle ECG actions.
     *
     * @param actionListener the class that will handle the actions.
     */
    public void setEcgActionListener(OnECGActionPerformedListener actionListener) {
        mEcgActionListener = actionListener;
    }

    /**
     * @return the number of pages corresponding to the current visualization mode.
     */
    public int getNumberOfPages() {
        // Each mode covers twelve graphs, e.g. three per page over 4 pages or six per page over 2;
        // an unmatched mode gives 0 pages, so loops over pages do nothing.
        int numberOfPages = 0;

        switch (mDynamicSettings.getVisualizationMode()) {
            case VIEW_THREE_PER_PAGE:
                numberOfPages = 4;
                break;
            case VIEW_SIX_PER_PAGE:
                numberOfPages = 2;
                break;
            case VIEW_TWELVE_PER_PAGE:
                numberOfPages = 1;
                break;
        }

        return numberOfPages;
    }

    /**
     * Updates the dynamic settings and resets the pager.
     *
     * @param viewMode one of the three values of ECGGraphicsConfig.VisualizationModes
     */
    public void setVisualizationMode(ECGGraphicsConfig.VisualizationModes viewMode) {
        // The mode is stored first because the adapter reads it through getNumberOfPages and
        // getItem while rebuilding.
        mDynamicSettings.setVisualizationMode(viewMode);
        setupFragments();
    }

    /**
     * Updates the dynamic settings and sets the zoom level for all the graphs.
     *
     * @param zoomLevel new zoom level
     */
    public void setGraphsZoomLevel(int zoomLevel, boolean refreshView) {
        // DynamicSettings turns the level index into the scale value that the fragments apply.
        mDynamicSettings.setCurrentGraphZoomLevel(zoomLevel);
        scaleGraphs(mDynamicSettings.getCurrentGraphZoomValue(), refreshView);
    }

    /**
     * Sets the zoom level to the fixed channel graph and updates the dat structure.
     *
     * @param zoomLevel new zoom level
     */
    public void setFixedGraphZoomLevel(int zoomLevel, boolean refreshView) {
        // Updates the segment zoom level, then scales the fixed graph by the value it maps to.
        mDynamicSettings.setCurrentSegmentZoomLevel(zoomLevel);
        scaleFixedGraph(mDynamicSettings.getCurrentSegmentZoomValue(), refreshView);
    }

    /**
     * Distributes the data in packets among the registered fragments. The view of the
     * current page is refreshed, and of every page if forced, unless refreshing is paused.
     */
    public void updateGraphs(ECGPacketGroup packets, boolean forced) {
        // A null or empty packet group is ignored.
        if (packets != null && packets.getPackets().length > 0) {
            int currentPageIndex = mViewPager.getCurrentItem();

            int numberOfFragments = getNumberOfPages();

            for (int i = 0; i < numberOfFragments; i++) {
                ECGGraphFragment fragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);

                // Example: on page 1 with forced false, page 1 redraws while pages 0, 2 and 3 only
                // store the data; a pause stops redrawing on every page.
                boolean viewRefresh = (i == currentPageIndex || forced);

                if (fragment != null) {
                    if (viewRefresh && !mViewRefreshPaused) {
                        fragment.updateGraphs(packets, true);
                    } else
                        fragment.updateGraphs(packets, false);
                }
            }

            // The fixed graph always receives the packets with refresh on, regardless of the pause
            // flag.
            if (mFixedGraph != null)
                mFixedGraph.appendDataFromPackets(packets, true);
        }
    }

    public void updateGraphs(ECGPacketGroup packets) {
        updateGraphs(packets, false);
    }

    /**
     * Resets the graphs with the data in packets, starting at the given offset.
     */
    public void resetGraphs(ECGPacketGroup packets, int offset, boolean fillFixedGraph) {
        if (packets != null && packets.getPackets().length > 0) {
            int numberOfFragments = getNumberOfPages();

            for (int i = 0; i < numberOfFragments; i++) {
                ECGGraphFragment fragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);

                // Every instantiated fragment is reset and redrawn from the offset; pages not yet
                // instantiated are skipped.
                if (fragment != null)
                    fragment.resetGraphs(packets, offset, true);
            }

            // Update fixed graph at the beginning.
            if (fillFixedGraph && mFixedGraph != null) {
                // The fixed graph is refilled only when asked, from the same offset as the pages.
                mFixedGraph.resetDataFromPackets(packets, offset, true);
            }
        }
    }

    public void resetGraphs(ECGPacketGroup packets, boolean fillFixedGraph) {
        // Resets from the first packet.
        resetGraphs(packets, 0, fillFixedGraph);
    }

    public void scaleGraphs(float newScale, boolean forced) {
        // Pages whose fragment is not yet instantiated are skipped and keep their old scale.
        int numberOfFragments = getNumberOfPages();

        for (int i = 0; i < numberOfFragments; i++) {
            ECGGraphFragment fragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);

            if (fragment != null)
                fragment.scaleGraphs(newScale, forced);
        }
    }

    public void scaleFixedGraph(float newScale, boolean forced) {
        if (mFixedGraph != null) {
            mFixedGraph.setScale(newScale);

            // The trace is cleared only when forced; otherwise it keeps its drawn data under the
            // new scale.
            if (forced)
                mFixedGraph.clear();
        }
    }

    public void clearGraphs(boolean clearFixedGraphAsWell) {
        int numberOfFragments = getNumberOfPages();

        for (int i = 0; i < numberOfFragments; i++) {
            ECGGraphFragment f = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);

            if (f != null)
                f.clearGraphs();
        }
        // mFixedGraph must exist here, since it is used without a null check when
        // clearFixedGraphAsWell is true.
        if (clearFixedGraphAsWell)
            mFixedGraph.clear();
    }

    /**
     * Updates the BPM for the fixed graph.
     *
     * @param bpm beats per minute to show
     */
    public void updateBpm(final int bpm) {
        if (mFixedGraph != null) {
            // Posted to the UI thread so this can be called from a data thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFixedGraph.updateBpm(String.valueOf(bpm));
                }
            });
        }
    }

    /**
     * Called to initialize values before the ECG flow begins.
     */
    protected void init() {
        // Runs once all surfaces are ready, so the fragments exist to receive the scale and
        // patient name.
        scaleGraphs(mDynamicSettings.getCurrentGraphZoomValue(), false);

        if (mFixedGraph != null) {
            setFixedChannelConfiguration(false);
            mFixedGraph.updateFiltersInfo(mFiltersSettings.toString());
            // Shows an empty BPM until the first updateBpm call.
            mFixedGraph.updateBpm("");
        }

        updatePatientName(mCurrentPatient);
    }

    protected void startSaveECGActivity() {
        // An ECG that already has an id goes straight back to the caller with the settings bundle;
        // otherwise the save screen opens with the patient id, or 0 when there is no patient.
        if (mEcgId > 0) {
            Bundle b = saveBundle(true);
            Intent i = new Intent();
            i.putExtras(b);
            setResult(RESULT_OK, i);
            finish();
        } else {
            Intent saveIntent = new Intent(this, SaveEcgActivity.class);
            Bundle b = new Bundle();
            if (mCurrentPatient != null) {
                b.putLong("user_id", mCurrentPatient.getId());
            } else {
                b.putLong("user_id", 0);
            }
            saveIntent.putExtras(b);
            startActivityForResult(saveIntent, INTENT_CODE_SAVE_ECG);
        }
    }

    /**
     * Saves important information of the class in a bundle.
     *
     * @param bundle pointer to the bundle where the information will be saved.
     * @return a bundle with the information saved in the respective keys.
     */
    protected Bundle saveBundle(Bundle bundle, @SuppressWarnings("UnusedParameters") boolean isForFinishing) {
        // A null bundle is allowed and replaced by a new one, which saveBundle(boolean) relies on.
        if (bundle == null)
            bundle = new Bundle();

        // Keys match those read in onCreate and onRestoreInstanceState.
        bundle.putSerializable(EXTRA_DYNAMIC_SETTINGS, mDynamicSettings);
        bundle.putSerializable(EXTRA_FILTERS_SETTINGS, mFiltersSettings);
        bundle.putSerializable(EXTRA_QRS_SETTINGS, mQrsChannelSettings);
        bundle.putSerializable(EXTRA_PATIENT, mCurrentPatient);
        bundle.putLong(EXTRA_ECG_ID, mEcgId);
        bundle.putSerializable(EXTRA_APP_LOCALE, mLocale);
        bundle.putShort(EXTRA_NUMBER_OF_SEGMENTS_SAVED, mNumberOfSegmentsSaved);

        return bundle;
    }

    protected Bundle saveBundle(boolean isForFinishing) {
        return saveBundle(null, isForFinishing);
    }

    /**
     * Updates the name shown in the graphs.
     *
     * @param patient pointer to the object containing patient information.
     */
    public void updatePatientName(PatientObject patient) {
        // With no patient, a null name is passed to every fragment.
        String patientName = null;

        if (patient != null)
            patientName = patient.getCompleteName();

        int numberOfGraphPages = getNumberOfPages();

        for (int i = 0; i < numberOfGraphPages; i++) {
            ECGGraphFragment fragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);
            if (fragment != null)
                fragment.updatePatientName(patientName);
        }
    }

    /**
     * Creates the settings used by the activity from a SharedPreferences object.
     * Dynamic and filters settings are only created if requested.
     */
    public void createSettingsFromPreferences(SharedPreferences sharedPreferences, boolean createDynamicSettings) {
        // QRS settings are always rebuilt; dynamic and filter settings only when the flag is set.
        createQrsChannelSettingsFromPreferences(sharedPreferences);
        if (createDynamicSettings) {
            createDynamicSettingsFromPreferences(sharedPreferences);
            createFiltersFromPreferences(sharedPreferences);
        }
    }

    /**
     * Generates filters settings from a SharedPreferences object.
     *
     * @param sharedPreferences the object to get values from.
     */
    public void createFiltersFromPreferences(SharedPreferences sharedPreferences) {
        // The new filters get a cascade built right away and are passed to the data handler.
        setFiltersSettings(new FiltersSettings(this, sharedPreferences), true);
    }

    public void setFiltersSettings(FiltersSettings filters, boolean createCascade) {
        mFiltersSettings = filters;

        if (createCascade) {
            // Uses the current segment's sampling frequency, or 500 when there is no segment.
            mFiltersSettings.FiltersCascade =
                    FiltersCascadeType1.getFiltersCascadeFromSettings(filters, (mCurrentSegment != null) ? mCurrentSegment.getSamplingFrequency() : 500);
        }
        // The data handler receives the cascade even when createCascade is false, taking whatever
        // the settings object carries.
        mDataHandler.setFilterCascade(mFiltersSettings.FiltersCascade);

        if (mFixedGraph != null) {
            mFixedGraph.updateFiltersInfo(mFiltersSettings.toString());
        }
    }

    public abstract void createDynamicSettingsFromPreferences(SharedPreferences preferences);

    /**
     * Compares against the current settings before replacing them, so mDynamicSettings must not be
     * null; a mode change rebuilds the pager first, then changed zoom levels are applied with
     * forced refresh, and only then is the new object stored.
     */
    public void setDynamicSettings(DynamicSettings dynamicSettings) {
        // --- Updates the view mode if necessary.
        if (!dynamicSettings.getVisualizationMode().equals(mDynamicSettings.getVisualizationMode())) {
            setVisualizationMode(dynamicSettings.getVisualizationMode());
        }

        // --- Updates the zoom of the fixed channel graph if necessary.
        if (dynamicSettings.getCurrentSegmentZoomLevel() != mDynamicSettings.getCurrentSegmentZoomLevel()) {
            setFixedGraphZoomLevel(dynamicSettings.getCurrentSegmentZoomLevel(), true);
        }
        if (dynamicSettings.getCurrentGraphZoomLevel() != mDynamicSettings.getCurrentGraphZoomLevel()) {
            setGraphsZoomLevel(dynamicSettings.getCurrentGraphZoomLevel(), true);
        }

        mDynamicSettings = dynamicSettings;
    }

    /**
     * Passes the QRS channel settings to the data handler and shows the QRS channel
     * in the fixed graph.
     */
    public void setQrsChannelSettings(QRSChannelSettings qrsChannelSettings, boolean saveInPreferences) {
        // The data handler gets the settings first, so packets from now on use the new QRS
        // channel.
        mDataHandler.setQrsChannelSettings(qrsChannelSettings);

        if (mFixedGraph != null) {
            // The fixed graph switches to the new channel and is cleared so no trace of the old
            // channel remains.
            mFixedGraph.setChannels(new ECGPacket.Channels[]{qrsChannelSettings.QRSChannel});
            mFixedGraph.clear();
        }

        // Stored last, after the handler and the fixed graph have been updated.
        mQrsChannelSettings = qrsChannelSettings;
    }

    /**
     * Creates the QRS channel settings from a SharedPreferences object and applies them.
     */
    public void createQrsChannelSettingsFromPreferences(SharedPreferences preferences) {
        // The boolean passed is false, so nothing is written back to preferences here.
        setQrsChannelSettings(new QRSChannelSettings(this, preferences), false);
    }

    /**
     * Called after each child screen that changes settings and after a segment save, to restart
     * the ECG flow.
     */
    protected abstract void resumeEcg();

    /**
     * Called from init and after the fixed graph screen returns, with false in both places.
     */
    protected abstract void setFixedChannelConfiguration(boolean clear);

    /**
     * Changes the zoom level of the graphs with pinch gestures.
     */
    protected class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Finger span when the gesture began, compared with the span at its end.
         */
        float mStartingSpan;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartingSpan = detector.getCurrentSpan();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float endingSpan = detector.getCurrentSpan();
            float scaleFactor;
            float prevZoom = mDynamicSettings.getCurrentGraphZoomValue();

            // One gesture moves exactly one zoom step, however far the fingers travel: a wider
            // span steps in, any other span steps out.
            if (endingSpan > mStartingSpan) // Zoom in!
                scaleFactor = mDynamicSettings.nextGraphZoomLevel();
            else
                scaleFactor = mDynamicSettings.prevGraphZoomLevel();

            // At either end of the zoom range the returned value equals the previous one and
            // nothing is rescaled.
            if (scaleFactor != prevZoom)
                scaleGraphs(scaleFactor, true);

            mStartingSpan = endingSpan;
        }
    }

    /**
     * Shows a blocking progress dialog on the UI thread, saves the last segment in the background,
     * then clears data and graphs and resumes the ECG.
     */
    protected class SaveSegmentTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        protected ProgressDialog mProgressDialog;

        public SaveSegmentTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(getString(R.string.msg_loading));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Raw samples of the last segment, passed as they are to the save listener.
            float[][] data = mDataHandler.getLastSegmentRawData();

            ECGPacketGroup lastSegmentData = mDataHandler.getLastSegment(false);

            QRSInfo[] qrsInfo = null;
            // QRS positions are computed offline only when a last segment exists; otherwise null
            // goes to the listener.
            if (lastSegmentData != null)
                qrsInfo = ECGDataHandler.getOfflineQrsPositions(lastSegmentData.getPackets());

            // mEcgActionListener must be set, since it is called without a null check; its boolean
            // answer drives the count and the toast.
            return mEcgActionListener.saveSegment(data, mFiltersSettings, qrsInfo, mQrsChannelSettings);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Clear the buffers of the recording that just finished.
            mDataHandler.clearAllData();
            // Buffers and all graphs, fixed graph included, are cleared whether the save worked or
            // not.
            clearGraphs(true);

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            if (success)
                mNumberOfSegmentsSaved++;

            // The ECG resumes before the result toast appears.
            resumeEcg();

            if (success) {
                Toast.makeText(getApplicationContext(), getString(R.string.save_segment_success), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.save_segment_fail), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Builds one ECGGraphFragment per page from the current visualization mode and records each
     * instantiated fragment by position for the fan-out loops.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        // Holds all the fragments created, by page position.
        private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The channels for a page come from the current mode, so the same position holds different
         * channels in different modes.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            ECGPacket.Channels[] channelsInPage =
                    ECGGraphicsConfig.getChannelsPerPage(mDynamicSettings.getVisualizationMode(), position);
            return ECGGraphFragment.getInstance(position, channelsInPage);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records every fragment the pager creates or restores, so getFragmentAt finds it; a
            // position's entry is overwritten when that page is instantiated again.
            Object object = super.instantiateItem(container, position);
            mRegisteredFragments.put(position, (Fragment) object);
            return object;
        }

        @Override
        public int getCount() {
            // Follows the current mode: 4, 2 or 1 pages.
            return getNumberOfPages();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return null;
        }

        public Fragment getFragmentAt(int i) {
            // Returns null for a page that has not been instantiated, which every caller checks.
            return mRegisteredFragments.get(i);
        }
    }
}
