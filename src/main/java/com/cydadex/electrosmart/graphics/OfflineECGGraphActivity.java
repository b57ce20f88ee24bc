/*
 * Shows an ECG segment, loaded through mDataHandler.getLastSegment(true), without live
 * acquisition, and lets the user drag a preview window over the fixed graph to pick which part of
 * the segment the channel graphs show. init loads the packets, sizes the preview window from a
 * computed width rate and draws everything through resumeEcg; zoom changes recompute that rate and
 * redraw. The touch listener turns drag distance in pixels into packet offsets for both the fixed
 * graph and the channel graphs. Back and stop first ask whether to save the segment, and
 * OfflineSaveSegmentTask then closes the screen or opens the save-ECG screen. The saved flags
 * travel in the state bundle and in the result intent.
 */
package com.cydadex.electrosmart.graphics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.data.QRSInfo;

public class OfflineECGGraphActivity extends ECGGraphActivity {
	/**
	 * Read from the launching intent or restored state and written back by saveBundle; no code
	 * here branches on it.
	 */
	private boolean mAcquisitionWasInterrupted;
	public static final String EXTRA_ACQUISITION_INTERRUPTED = "EXTRA_ACQUISITION_INTERRUPTED";
	public static final String EXTRA_MORE_SEGMENTS_PRESENT = "EXTRA_MORE_SEGMENTS_PRESENT";
	
	/**
	 * Null means the next resumeEcg fetches the segment again; settings screens that return
	 * RESULT_OK clear it for that reason.
	 */
	protected ECGPacketGroup mCurrentPackets = null;
	protected SurfaceView mPreviewArea = null;
	/**
	 * Fraction of the fixed-graph layout width covered by the preview window, never above 1; 1
	 * means the whole segment fits and dragging is ignored.
	 */
	protected float mPreviewWindowSizeRate = 1;
	protected PreviewWindowTouchListener mTouchListener = null;
	protected MenuItem mPlayMenuItem = null;
	protected MenuItem mStopMenuItem = null;
	protected MenuItem mSaveSegmentMenuItem = null;
	/**
	 * Once true, the save item stays disabled and back or stop skip the save prompt.
	 */
	private boolean mSegmentSaved = false;
	public static final String EXTRA_SEGMENT_SAVED = "EXTRA_SEGMENT_SAVED";
	private boolean mECGSaved = false;
	public static final String EXTRA_ECG_SAVED = "EXTRA_ECG_SAVED";
	/**
	 * Decides whether answering No in the stop prompt opens the save-ECG screen or cancels and
	 * finishes.
	 */
	private boolean mMoreSegmentsPresent = false; 
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mSegmentSaved = savedInstanceState.getBoolean(EXTRA_SEGMENT_SAVED);
		mMoreSegmentsPresent = savedInstanceState.getBoolean(EXTRA_MORE_SEGMENTS_PRESENT);
		mAcquisitionWasInterrupted = savedInstanceState.getBoolean(EXTRA_ACQUISITION_INTERRUPTED);
		mECGSaved = savedInstanceState.getBoolean(EXTRA_ECG_SAVED);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_offline_ecggraph);
        Bundle extras = getIntent().getExtras();
        // Only a fresh start reads the intent, so values restored after recreation are not
        // overwritten by the original extras.
        if(savedInstanceState == null && extras != null){
        	mAcquisitionWasInterrupted = extras.getBoolean(EXTRA_ACQUISITION_INTERRUPTED, false);
        	mMoreSegmentsPresent = extras.getBoolean(EXTRA_MORE_SEGMENTS_PRESENT, false);
        }
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The menu item is only cached in onPrepareOptionsMenu, so it can still be null when the
    	// activity resumes before the menu is built.
    	if(mSegmentSaved && mSaveSegmentMenuItem != null){
    		mSaveSegmentMenuItem.setEnabled(false);
    		mSaveSegmentMenuItem.setIcon(R.drawable.guardar_registro);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.offline_ecggraph, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Caches the items for later enabling; play and stop are re-enabled on every call, while
		// the save item follows mSegmentSaved.
		if(menu != null){
			mPlayMenuItem = menu.findItem(R.id.action_play);
			mStopMenuItem = menu.findItem(R.id.action_stop);
			mSaveSegmentMenuItem = menu.findItem(R.id.action_save_segment);
			if(mSegmentSaved){
				mSaveSegmentMenuItem.setEnabled(false);
				mSaveSegmentMenuItem.setIcon(R.drawable.guardar_registro);
			}
			else{
				mSaveSegmentMenuItem.setEnabled(true);
				mSaveSegmentMenuItem.setIcon(R.drawable.guardar_registro_b);
			}
			mPlayMenuItem.setEnabled(true);
			mPlayMenuItem.setIcon(R.drawable.play_b);
			mStopMenuItem.setEnabled(true);				
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.action_save_segment:
			new OfflineSaveSegmentTask(this).execute();
			break;
		// Play leaves this screen the same way the back key does.
		case R.id.action_play:
			onBackPressed();			
			break;
		case R.id.action_stop:
			stopEcg();
			break;
		}
		// Every item, handled here or not, is still passed to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns 0 when the save prompt is shown, so the prompt's buttons decide what happens: Yes
	 * saves and then closes, No returns the current state and finishes, Cancel stays.
	 */
	@Override
	protected int onBackPressedHandler(){
		int action = 0;
		if(!mSegmentSaved){
			showSaveSegmentDialog( new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	new OfflineSaveSegmentTask(OfflineECGGraphActivity.this, true, false).execute();
		        }
		    }, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) { // Send Data back
					Intent intent = new Intent();
					intent.putExtras(saveBundle(true));
					setResult(RESULT_OK, intent);
					OfflineECGGraphActivity.this.finish();
	        	}
	        }, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) { }
	        });
			action = 0;
		}
		else{
			action = super.onBackPressedHandler();
		} 
		return action;
	}

	@Override
	protected void init(){
		super.init();
		getPackets();
		resetPreviewWindow();
		resumeEcg();
	}
	
	@Override
	protected void startSaveECGActivity(){
		// Set before launching so onActivityResult can report it; a result other than RESULT_OK
		// clears it again.
		mECGSaved = true;
		super.startSaveECGActivity();
	}
	
	@Override
	protected void setFixedChannelConfiguration(boolean refresh){
		// Reads the same zoom preference key that setFixedGraphZoomLevel writes, falling back to
		// the segment default.
		setFixedGraphZoomLevel(
				mSharedPreferences.getInt(getString(R.string.default_zoom_fixed_channel_online), ECGGraphicsConfig.DEFAULT_SEGMENT_ZOOM_LEVEL),
				refresh);
	}

	@Override
	public void scaleGraphs(float newScale, boolean resetGraph) {
		super.scaleGraphs(newScale, resetGraph);
		// The channel zoom changes how many packets the main graph holds, so the preview width
		// must follow it.
		recalculatePreviewWindowsRate();
		if(resetGraph){
			resumeEcg();
		}
	}
	@Override
	public void scaleFixedGraph(float newScale, boolean resetGraph) {
		super.scaleFixedGraph(newScale, resetGraph);
		if(resetGraph){
			recalculatePreviewWindowsRate();
			resumeEcg();
		}
	}
	
	@Override
	protected void resumeEcg(){
		// Packets are fetched again here after a settings screen has cleared them.
		if(mCurrentPackets == null){
			getPackets();
		}
		resetPreviewWindow();
		// Channel graphs restart from the packet that the last drag placed under the preview
		// window's left edge.
		resetGraphs(mCurrentPackets, mTouchListener.mGraphsStart, true);
		int HR = 0;
		SparseArray<QRSInfo> qrss = mCurrentPackets.getQrsInfo();
		// Mean heart rate over all QRS entries of the segment, shown on the fixed graph.
		if(mFixedGraph != null && qrss != null && qrss.size() > 0){
			for(int i = 0; i < qrss.size(); ++i){
				HR += qrss.valueAt(i).HR;
			}
			// Integer division truncates: HR values 60 and 61 sum to 121 and give 60.
			HR /= qrss.size();
			mFixedGraph.updateBpm(String.valueOf(HR));
		}
	}
	
    @Override
    protected Bundle saveBundle(Bundle outState, boolean isForFinishing) {
    	// Adds this screen's four flags on top of the base state, for both rotation and the
    	// finishing result.
    	outState = super.saveBundle(outState, isForFinishing);
    	outState.putBoolean(EXTRA_SEGMENT_SAVED, mSegmentSaved);
    	
    	outState.putBoolean(EXTRA_ACQUISITION_INTERRUPTED, mAcquisitionWasInterrupted);
    	outState.putBoolean(EXTRA_MORE_SEGMENTS_PRESENT, mMoreSegmentsPresent);
    	outState.putBoolean(EXTRA_ECG_SAVED, mECGSaved);
        return outState;
    }
    
    @Override
    public void createDynamicSettingsFromPreferences(SharedPreferences sharedPreferences){
    	mDynamicSettings = new DynamicSettings(sharedPreferences, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepted filter or fixed-graph settings drop the cached packets so they are fetched and
		// drawn again.
		if(requestCode == INTENT_CODE_FILTERS_SETTINGS){
	    	if(resultCode == RESULT_OK){
	    		mCurrentPackets = null;
	    	}
		}
		else if(requestCode == INTENT_CODE_FIXED_GRAPH_SETTINGS){
	    	if(resultCode == RESULT_OK){
	    		mCurrentPackets = null;
	    	}
		}
		else if(requestCode == INTENT_CODE_SAVE_ECG){
			// The save screen's extras are returned to this screen's caller with mECGSaved added,
			// and super is skipped because the activity is finishing.
			if (resultCode == RESULT_OK) { // Finish and send data back
				Bundle returnedBundle = data.getExtras();
				returnedBundle.putBoolean(EXTRA_ECG_SAVED, mECGSaved);
				Intent intent = new Intent();
				intent.putExtras(returnedBundle);
				setResult(RESULT_OK, intent);
				OfflineECGGraphActivity.this.finish();
				return;
			}
			mECGSaved = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Positive is Yes, negative is No and neutral is Cancel; each caller supplies all three
     * actions.
     */
    private void showSaveSegmentDialog(DialogInterface.OnClickListener positiveInterface,
    		DialogInterface.OnClickListener negativeInterface, DialogInterface.OnClickListener neutralInterface){
		//Agregar los dialogos así para poder diferenciar los clicks desde afuera de este método
		AlertDialog saveSegmentDialog = new AlertDialog.Builder(OfflineECGGraphActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.confirm_save_segment_title))
        .setMessage(getString(R.string.confirm_save_segment))
        .setNegativeButton(getString(R.string.button_no), negativeInterface)
        .setPositiveButton(getString(android.R.string.yes), positiveInterface)
        .setNeutralButton(getString(android.R.string.cancel), neutralInterface)
        .create();
		saveSegmentDialog.show();
    }
    
    /**
     * Unsaved: Yes saves and then opens the save-ECG screen. No opens it only if more segments
     * exist, otherwise cancels. Already saved: opens it directly.
     */
    private void stopEcg(){
    	if(!mSegmentSaved){
    		showSaveSegmentDialog( new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	new OfflineSaveSegmentTask(OfflineECGGraphActivity.this, false, true).execute();
		        }
		    }, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) { // Send Data back
	        		if(mMoreSegmentsPresent){
	        			startSaveECGActivity();
	        		}
	        		else{
	        			setResult(RESULT_CANCELED);
		        		OfflineECGGraphActivity.this.finish();
	        		}
	        	}
	        }, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) { }
	        });
    	}
    	else{
    		startSaveECGActivity();
    	}
    }
    
    
    /**
     * Builds the transparent overlay once, centered over the fixed graph, and resizes it on every
     * call to rate times layout width.
     */
    private void resetPreviewWindow(){
    	FrameLayout graphLayout = (FrameLayout)findViewById(R.id.fixedGraphLayout);
    	int width = (int) (mPreviewWindowSizeRate * graphLayout.getWidth());
    	if(mPreviewArea == null){
    		mPreviewArea = new SurfaceView(this);
    		mPreviewArea.setZOrderOnTop(true);
    		SurfaceHolder holder = mPreviewArea.getHolder();
    		holder.setFormat(PixelFormat.TRANSPARENT);
    		mPreviewArea.setBackgroundColor(ECGGraphicsConfig.COLOR_PREVIEW_WINDOW_BACKGROUND);
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.WRAP_CONTENT,
	            FrameLayout.LayoutParams.WRAP_CONTENT,
	            Gravity.CENTER_HORIZONTAL);
    		graphLayout.addView(mPreviewArea, params);
    	}
    	// Example: a 1000 px layout with rate 0.3 gives a 300 px window, so the margin below is
    	// (1000 - 300) / 2 = 350.
    	mPreviewArea.getHolder().setFixedSize(width, graphLayout.getHeight());
    	
		// One listener serves both the overlay and the fixed graph, so drags on either move the
		// same window.
		if(mTouchListener == null){
			mTouchListener = new PreviewWindowTouchListener();
			mPreviewArea.setOnTouchListener(mTouchListener);
			mFixedGraph.setOnTouchListener(mTouchListener);
		}

		// The preview window is centered; the margin is the space left on each side
		int margin = (graphLayout.getWidth() - width)/2;
		// This overwrites the drag position with the centered margin, so each reset puts the fixed
		// graph back in line with the window's left edge.
		mTouchListener.setMargin(margin);
		mFixedGraph.setDrawingAreaStart(margin);
    }
	protected void getPackets() {
		// The width rate depends on the packet count, so it is recomputed as soon as the segment
		// changes.
		mCurrentPackets = mDataHandler.getLastSegment(true);
		recalculatePreviewWindowsRate();
	}

	/**
	 * Compares the segment length with the first channel fragment's width in packets to decide how
	 * much of the fixed graph the window covers.
	 */
	private void recalculatePreviewWindowsRate() {
		int graphWidthInPackets = 0;
		ECGGraphFragment firstFragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(0);
		graphWidthInPackets = firstFragment.getGraphWidthInPackets(true);
		int actualNumberOfColumns = firstFragment.getNumberOfColumns();
		float zoomOfMainWindow = mDynamicSettings.getCurrentGraphZoomValue();
		float zoomOfPreview = mDynamicSettings.getCurrentSegmentZoomValue();
		int numberOfPackets = 0;
		if(mCurrentPackets != null && mCurrentPackets.getPackets() != null){
			numberOfPackets = mCurrentPackets.getPackets().length;
		}
		// A segment that fits in the channel graphs needs no window smaller than the full width.
		if(numberOfPackets <= graphWidthInPackets){
			mPreviewWindowSizeRate = 1;
		}
		else{
			// Example: segment zoom 1, graph zoom 2 and 2 columns give (1 / 2) / 2 = 0.25, capped
			// at 1.
			mPreviewWindowSizeRate = Math.min((zoomOfPreview / zoomOfMainWindow)/actualNumberOfColumns, 1);
		}
	}
	
	@Override
	public void setVisualizationMode(ECGGraphicsConfig.VisualizationModes mode){		
		// Visualization mode and zoom levels are stored under the online preference keys, which
		// this screen also reads at startup.
		mSharedPreferencesEditor.putInt(getString(R.string.default_visualization_online), mode.ordinal());
		mSharedPreferencesEditor.apply();
		super.setVisualizationMode(mode);
	}

	@Override
	public void setGraphsZoomLevel(int zoomLevel, boolean resetGraphs) {
		super.setGraphsZoomLevel(zoomLevel, resetGraphs);
		mSharedPreferencesEditor.putInt(getString(R.string.default_zoom_channels_online), zoomLevel);
		mSharedPreferencesEditor.apply();
	}

	@Override
	public void setFixedGraphZoomLevel(int zoomLevel, boolean resetGraph) {
		super.setFixedGraphZoomLevel(zoomLevel, resetGraph);
		mSharedPreferencesEditor.putInt(getString(R.string.default_zoom_fixed_channel_online), zoomLevel);
		mSharedPreferencesEditor.apply();
	}
	
	@Override
	public void setQrsChannelSettings(QRSChannelSettings channelSettings, boolean saveInPreferences) {
		super.setQrsChannelSettings(channelSettings, saveInPreferences);
		if(saveInPreferences){
			// Saving QRS settings also stores the current segment zoom level, the channel number
			// converted from its constant, and the threshold.
			mSharedPreferencesEditor.putInt(getString(R.string.default_zoom_fixed_channel_online), mDynamicSettings.getCurrentSegmentZoomLevel());
			mSharedPreferencesEditor.putInt(getString(R.string.default_qrs_channel_online), ECGPacket.getChannelNumberFromConstant(mQrsChannelSettings.QRSChannel));
			mSharedPreferencesEditor.putFloat(getString(R.string.default_qrs_threshold_online), mQrsChannelSettings.QRSThreshold);
			mSharedPreferencesEditor.apply();
		}
	}

	@Override
	public void createQrsChannelSettingsFromPreferences(SharedPreferences sharedPreferences){
		// Passes false so settings just read from preferences are not written straight back.
		setQrsChannelSettings(new QRSChannelSettings(this, sharedPreferences, 1), false);
	}
	
	/**
	 * Left empty, so this class writes no filter changes to shared preferences.
	 */
	@Override
	protected void saveFiltersInSharedPreferences(){
	}

	/**
	 * Tracks a horizontal drag. mCurrentMarginValue is the fixed graph's left drawing edge in
	 * pixels, mFixedGraphStart the first packet the fixed graph draws, and mGraphsStart the packet
	 * under the window's left edge, which the channel graphs start from.
	 */
	protected final class PreviewWindowTouchListener implements View.OnTouchListener {
        int mTouchStartPoint;
        int mCurrentMarginValue;
        int mLeftMarginValue;
        int mRightMarginValue;
        int mGraphsStart;
        int mFixedGraphStart;
        int mContainerWidth;
        int mPreviewWindowWidth;
        int mNumberOfPackets;
        float mFixedGraphPacketsPerPixel;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// An empty segment leaves touches unconsumed.
			if(mCurrentPackets == null || mCurrentPackets.getPackets() == null || mCurrentPackets.getPackets().length == 0){
				return false;
			}
			final int X = (int) event.getRawX();
			switch(event.getAction() & MotionEvent.ACTION_MASK){
			// Caches scale and geometry once per gesture: packets per pixel and the centered
			// window's left and right edges in pixels.
			case MotionEvent.ACTION_DOWN:
				mFixedGraphPacketsPerPixel = mFixedGraph.getXValuesPerPixel();
				mTouchStartPoint = X;
				mContainerWidth = findViewById(R.id.fixedGraphLayout).getWidth();
				mPreviewWindowWidth = mPreviewArea.getWidth();
				mLeftMarginValue = (mContainerWidth - mPreviewWindowWidth)/2;
				mRightMarginValue = (mContainerWidth + mPreviewWindowWidth)/2;
				mNumberOfPackets = mCurrentPackets.getPackets().length;
				break;
			// Dragging only applies when the window is narrower than the fixed graph.
			case MotionEvent.ACTION_MOVE:
				if(mPreviewWindowSizeRate != 1){
					// dx is positive when the finger moves left.
					int dx = mTouchStartPoint - X;
					mTouchStartPoint = X;
					// When the margin is not positive, the drag resumes from the fixed graph's
					// scroll offset converted to negative pixels; the min keeps the graph's start
					// from passing right of the window's left edge.
					mCurrentMarginValue = Math.min((mCurrentMarginValue > 0 ? mCurrentMarginValue : (int) (-mFixedGraphStart/mFixedGraphPacketsPerPixel)) - dx, mLeftMarginValue);	
					// Keeps the segment's end, at margin plus packets per pixel of width, from
					// moving left of the window's right edge.
					if((int) (mCurrentMarginValue + mNumberOfPackets/mFixedGraphPacketsPerPixel) < mRightMarginValue){
						mCurrentMarginValue = (int) (mRightMarginValue - mNumberOfPackets/mFixedGraphPacketsPerPixel);
					}
					// A negative margin means the graph start is off screen to the left; that
					// overflow becomes a packet offset and drawing restarts at pixel 0.
					if(mCurrentMarginValue < 0){
						mFixedGraphStart = (int) (-mCurrentMarginValue * mFixedGraphPacketsPerPixel);
						mCurrentMarginValue = 0;
					}
					else{
						mFixedGraphStart = 0;
					}
					// Example with 2 packets per pixel and left edge 350: margin 100 gives 0 + 250
					// * 2 = 500; margin -50 gives start 100, margin 0 and 100 + 350 * 2 = 800.
					mGraphsStart = (int) (mFixedGraphStart + (mLeftMarginValue - mCurrentMarginValue) * mFixedGraphPacketsPerPixel);
					resetGraphs(mCurrentPackets, mGraphsStart, false);
					mFixedGraph.setDrawingAreaStart(mCurrentMarginValue);
					mFixedGraph.resetDataFromPackets(mCurrentPackets, mFixedGraphStart, true);
				}
				break;
			default:
					break;
			}
			// Returning true on ACTION_DOWN is what makes the view receive the following move
			// events.
			return true;
		}
		public int getMargin() {
			return mCurrentMarginValue;
		}
		public void setMargin(int margin) {
			mCurrentMarginValue = margin;
		}
		/**
		 * Puts the drag position and both packet offsets back to zero.
		 */
		public void resetValues() {
			mCurrentMarginValue = 0;
			mFixedGraphStart = 0;
			mGraphsStart = 0;
		}
	}

	/**
	 * Constructor flags choose what follows the save: opening the save-ECG screen, finishing with
	 * a result, or just staying.
	 */
	protected class OfflineSaveSegmentTask extends SaveSegmentTask
	{
		protected boolean mCloseActivity = false;
		protected boolean mSaveEcg = false;
		
		public OfflineSaveSegmentTask(Context context){
			super(context);
		}
		
		public OfflineSaveSegmentTask(Context context, boolean closeActivity, boolean saveEcg) {
			super(context);
			mCloseActivity = closeActivity;
			mSaveEcg = saveEcg;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	if(result){
	    		mSegmentSaved = true;
	    	}
	    	// The save item is disabled even after a failed save.
	    	mSaveSegmentMenuItem.setEnabled(false);
	    	mSaveSegmentMenuItem.setIcon(R.drawable.guardar_registro);
	    	if(mProgressDialog != null){
	    		mProgressDialog.dismiss();
	    	}
	    	if(result){
	    		++OfflineECGGraphActivity.this.mNumberOfSegmentsSaved;
	    	}
	    	// Redraws the graphs after the progress dialog closes.
	    	resumeEcg();
	    	if(result){
		    	Toast.makeText(getApplicationContext(),  getString(R.string.save_segment_success), Toast.LENGTH_LONG).show();
	    	}
	    	else{
	    		Toast.makeText(getApplicationContext(),  getString(R.string.save_segment_fail), Toast.LENGTH_LONG).show();

	    	}
	    	if(mSaveEcg){
	    		startSaveECGActivity();
	    	}
	    	// The finishing result is built with isForFinishing true and includes the updated
	    	// mSegmentSaved.
	    	if(mCloseActivity){
	    		Intent intent = new Intent();
				Bundle bundle = new Bundle();
	    		intent.putExtras(saveBundle(bundle, true));
	    		setResult(RESULT_OK, intent);
	    		finish();
	    	}
	    }
	}

}
