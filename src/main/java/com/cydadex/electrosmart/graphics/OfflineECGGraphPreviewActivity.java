/*
 * Shows one recorded ECG segment at a time, lets the user step through every segment of the same
 * ECG, and prints the segment on screen to a Bluetooth printer. onCreate turns the incoming
 * segment id into its ECG id, setupSegments builds the segment array for that ECG, and
 * setupCurrentSegmentAndButtons loads the chosen segment's samples, QRS and filter settings into
 * the graph state inherited from the parent activity. Filter and QRS changes are written into the
 * current SegmentObject and raise mSettingsHaveBeenModified, which brings up a save prompt on
 * navigation or back. Printing goes through a device picker, then BtService messages reach
 * BluetoothPrinterHandler, which composes patient data and ECG strips into one rotated bitmap.
 */
package com.cydadex.electrosmart.graphics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.communication.ECGDevicesActivity;
import com.cydadex.electrosmart.customDialogs.PrintDialog;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersCascadeType1;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.graphics.views.ECGPrinterCanvas;
import com.zkc.helper.printer.PrintService;
import com.zkc.helper.printer.bt.BtService;

import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Offline preview of ECG.
 */
public class OfflineECGGraphPreviewActivity extends OfflineECGGraphActivity implements View.OnClickListener {
    /** Current segment on being displayed */
    private int mSegmentIndex = -1;
    /** Current ECG Id being displayed */
    private long mCurrentEcgId =-1;
    /** Are the current settings different from the original ones? */
	private boolean mSettingsHaveBeenModified = false;
    /** Current Segment being displayed */
    protected long mCurrentSegmentId;
	/**
	 * Bundle key under which the unsaved-changes flag survives recreation.
	 */
	private static final String EXTRA_SETTINGS_MODIFIED = "EXTRA_SETTINGS_MODIFIED";
	/**
	 * Set from the print dialog and read later by createPrinterCanvases, which may only run after
	 * the printer connects; it is kept in the bundle so a recreated activity keeps the choice.
	 */
	private boolean mPrintWithQRSChannel = false;
	private static final String EXTRA_CURRENT_SEGMENT_INDEX = "EXTRA_CURRENT_SEGMENT_INDEX";
	private static final String EXTRA_CURRENT_ECG_ID = "EXTRA_CURRENT_ECG_ID";
	private static final String EXTRA_SEGMENTS = "EXTRA_SEGMENTS";
	private static final String EXTRA_PRINT_WITH_QRS = "EXTRA_PRINT_WITH_QRS";
	/**
	 * Height in pixels of each printer bitmap before rotation; printBitmap turns it by 90 degrees,
	 * so this becomes the printed image width. With the QRS strip it is split as 432 + 144 = 576.
	 */
	private static final int PAPER_HEIGHT = 576;
	/**
	 * Number of columns used to lay out the twelve-channel view on paper.
	 */
	private static final int ECG_COLUMNS = 4;
	/**
	 * White margin added to the right of the ECG strip and before each patient label.
	 */
	private static final int PAPER_PADDING = 20;
	/**
	 * Used as the width of the patient data panel that forms the left part of the printout.
	 */
	private static final int ECG_CHANNEL_WIDTH_PX = 600;
	/**
	 * Request code for the ECGDevicesActivity printer picker, handled in onActivityResult.
	 */
	private static final int INTENT_CODE_CONNECT_PRINTER = 123;
	/** Contains the Device Address selected by the user */
	private String mPrinterAddress;
	/** Dialog shown while the application is connecting to the specified Bluetooth device */
	private AlertDialog mDialog;
	/** Bluetooth printer service */
	private BtService mBluetoothService;
	/** Callback Handler for the bluetooth print service */
	private BluetoothPrinterHandler mBluetoothPrinterHandler;
	Button mButtonNext;
	Button mButtonPrev;
	TextView mTextViewSegments;
	/**
	 * Row count of the segment query; mSegments is created with this length.
	 */
	private int mSegmentsLength;
	/**
	 * All segments of the current ECG in provider order; mSegmentIndex points into it, and
	 * navigation, saving and printing work on that entry.
	 */
	private SegmentObject[] mSegments;

	/** {@inheritDoc} */
	 @Override protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 mButtonPrev = (Button) findViewById(R.id.buttonPrev);
		 mButtonPrev.setOnClickListener(this);
		 mButtonNext = (Button) findViewById(R.id.buttonNext);
		 mButtonNext.setOnClickListener(this);
		 mTextViewSegments = (TextView) findViewById(R.id.textViewSegments);
		 mTextViewSegments.setVisibility(View.VISIBLE);

         Bundle extras = getIntent().getExtras();
	     PrintService.imageWidth = 72;

         // Only a fresh start reads the intent; after recreation the segment array and index come
         // back through onRestoreInstanceState instead.
         if(savedInstanceState == null){
        	 if(extras != null) {
         		mCurrentSegmentId = extras.getLong("EXTRA_SEGMENT_ID", -1);
         		final String[] SEGMENTS_PROJECTION = new String[] {
					    "ecg_id",
					    "_id",
					    "ecg_date",
					    "user_id"
					    };

         		// The segment id passed in only yields its ECG id here; setupSegments then loads
         		// every segment of that ECG and finds this one's position.
         		String selectionClause = "_id= ?";
         		String[] args = { mCurrentSegmentId + "" };
         		Cursor c = getApplicationContext().getContentResolver()
         				.query(DataProvider.SegmentsColumns.CONTENT_URI, SEGMENTS_PROJECTION,
         						selectionClause, args, null);

         		// With no matching row, mSegments stays null and mSegmentIndex stays -1.
         		if(c.getCount() > 0) {
	         		c.moveToFirst();
	         		mCurrentEcgId = c.getLong(c.getColumnIndex("ecg_id"));
	         		setupSegments(mCurrentEcgId);
         		}
        	 }
         }
	 }

	 @Override
	protected void onPause() {
		// Disconnecting on pause also clears mBluetoothService, so the next print request goes
		// through the device picker again.
		if (mBluetoothService != null){
             mBluetoothService.disconnect();
             mBluetoothService = null;
		 }

		super.onPause();
	}

	/** {@inheritDoc} */
	 @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);

		 switch(requestCode) {
			// Only a result carrying EXTRA_FILTERS_SETTINGS counts as a change; the cascade is
			// then rebuilt because getFiltersCascadeFromSettings takes the current segment's
			// sampling frequency.
			case INTENT_CODE_FILTERS_SETTINGS:
				if(resultCode == RESULT_OK && data != null) {
					Bundle bundle = data.getExtras();
					if(bundle != null && bundle.containsKey("EXTRA_FILTERS_SETTINGS")) {
						mSettingsHaveBeenModified = true;

						if(mSegments != null && mSegments[mSegmentIndex] != null) {
                            mFiltersSettings.FiltersCascade = FiltersCascadeType1
                                    .getFiltersCascadeFromSettings(mFiltersSettings,
                                        mSegments[mSegmentIndex].getSamplingFrequency());
                        }
					}
				}
				break;

			// A QRS result only raises the flag, so the save prompt appears on the next navigation
			// or back press.
			case INTENT_CODE_FIXED_GRAPH_SETTINGS:
				if(resultCode == RESULT_OK && data != null) {
					Bundle bundle = data.getExtras();
					if(bundle != null && bundle.containsKey("EXTRA_QRS_SETTINGS")) {
						mSettingsHaveBeenModified = true;
					}
				}
				break;
			// The picker returns the chosen printer; the non-cancelable dialog stays up until
			// BluetoothPrinterHandler receives a message from BtService, which dismisses it.
			case INTENT_CODE_CONNECT_PRINTER:
				if(resultCode == RESULT_OK){
					mPrinterAddress = data.getExtras().getString("external_device_address");
					String printerName = data.getExtras().getString("external_device_name");

					mDialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.connecting_with_device_title))
							.setMessage(getString(R.string.connecting_with_device_content) + " " + printerName)
							.setCancelable(false)
							.setNegativeButton(getString(android.R.string.cancel),
									new DialogInterface.OnClickListener() {
										// Cancel only disconnects; mBluetoothService is cleared
										// later if BtService reports arg1 4 or 5 to the handler.
										public void onClick(DialogInterface dialog, int id) {

                                            if (mBluetoothService != null) {
                                                mBluetoothService.disconnect();
                                            }

										}
									}).create();
					mDialog.show();

					// One handler instance is passed as both callbacks of BtService; printing
					// starts from handleMessage when the state message arrives, not here.
					if(mBluetoothService == null) {
						mBluetoothPrinterHandler = new BluetoothPrinterHandler();
						mBluetoothService = new BtService(this, mBluetoothPrinterHandler,
								mBluetoothPrinterHandler);
						mBluetoothService.connect(mPrinterAddress);
					}
				}
				break;

			 default:
		 }
	 }

	 /** {@inheritDoc} */
	 @Override public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = false;

		 // Accept prints with the QRS strip, refuse prints without it, and cancel only closes the
		 // dialog.
		 if (item.getItemId() == R.id.action_print) {
             final PrintDialog printDialog = PrintDialog.newInstance();

             printDialog.setPrintDialogListener(new PrintDialog.PrintDialogListener() {
                 @Override
                 public void onAccept() {
                     sendPrintRequest(true);
                     printDialog.dismiss();
                 }

                 @Override
                 public void onRefuse() {
                     sendPrintRequest(false);
                     printDialog.dismiss();
                 }

                 @Override
                 public void onCancel() {
                     printDialog.dismiss();
                 }
             });
             printDialog.show(getFragmentManager(), null);

			 handled = true;

		 } else {

			 handled = super.onOptionsItemSelected(item);
		 }

		 return handled;
	 }

    /**
     * The QRS choice is stored first because the actual print may happen later, after the picker
     * and the connection; with an existing service it prints at once through the handler.
     */
    private void sendPrintRequest(boolean hasQRSChannel) {
        mPrintWithQRSChannel = hasQRSChannel;

        if (mBluetoothService == null) {
            Intent intent = new Intent(this, ECGDevicesActivity.class);
            intent.putExtra("EXTRA_DEVICE_NAME_FILTER", "QSPRINTER");
            startActivityForResult(intent, INTENT_CODE_CONNECT_PRINTER);
        } else {
            mBluetoothPrinterHandler.print();
        }
    }

    /** {@inheritDoc} */
	 @Override public boolean onPrepareOptionsMenu(Menu menu) {
		 // The inherited play, stop and save items are hidden and the print item is shown.
		 super.onPrepareOptionsMenu(menu);
		 if(menu != null) {
			 mPlayMenuItem.setVisible(false);
			 mStopMenuItem.setVisible(false);
			 mSaveSegmentMenuItem.setVisible(false);
             MenuItem printButton = menu.findItem(R.id.action_print);
             printButton.setVisible(true);
		 }

		 return true;
	 }

	 /** {@inheritDoc} */
	@Override protected void init() {
		// Order matters here: setSampleFrequencies reads mSegments[mSegmentIndex], so the segment
		// is set up first, without resumeEcg, and super.init runs last.
		mFixedGraph.showMetadata(160);
		setupCurrentSegmentAndButtons(mSegmentIndex, false);
		setSampleFrequencies();
		super.init();

		// Checked after super.init, which runs after setupCurrentSegmentAndButtons set
		// mCurrentPackets to null; the toast only warns and does not stop the activity.
		if(mCurrentPackets == null || mCurrentPackets.getPackets() == null
				|| mCurrentPackets.getPackets().length < 1) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_packets_found),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pushes the segment's rate to the fixed graph and to each pager fragment; positions whose
	 * fragment is not created yet return null and are skipped.
	 */
	private void setSampleFrequencies() {
		int samplingFrequency = mSegments[mSegmentIndex].getSamplingFrequency();

		mFixedGraph.setSamplingFrequency(samplingFrequency);

		int numberOfPages = getNumberOfPages();
        ECGGraphFragment fragment;

		for (int i = 0; i < numberOfPages; i++) {
			fragment = (ECGGraphFragment) mSectionsPagerAdapter.getFragmentAt(i);
			if (fragment != null) {
				fragment.setSamplingFrequency(samplingFrequency);
			}
		}
	}

	/** {@inheritDoc} */
	@Override public void setFiltersSettings(FiltersSettings filtersSettings,
			boolean regenerateCascade) {
		super.setFiltersSettings(filtersSettings, regenerateCascade);

		// Keeping the settings on the segment lets the save prompt's update call write them along
		// with the segment.
		if(mSegments != null && mSegmentIndex >= 0) {
			mSegments[mSegmentIndex].setFilterSettings(filtersSettings);
		}
	}

	/** {@inheritDoc} */
	@Override public void setQrsChannelSettings(QRSChannelSettings qrsChannelSettings,
		boolean savePreferences) {

		// Passes false to the parent whatever savePreferences says; the offline preference keys
		// are written below instead, only when savePreferences is true, so segment navigation
		// leaves the stored defaults alone.
		super.setQrsChannelSettings(qrsChannelSettings, false);

		if(mSegments != null && mSegmentIndex >= 0) {
			// The segment stores the channel as a number, so the settings constant is converted;
			// setupCurrentSegmentAndButtons converts back with getChannelConstantFromNumber.
			mSegments[mSegmentIndex].setQrsChannel(
					ECGPacket.getChannelNumberFromConstant(qrsChannelSettings.QRSChannel));
			mSegments[mSegmentIndex].setThreshold(qrsChannelSettings.QRSThreshold);
		}

        if(savePreferences) {
            mSharedPreferencesEditor.putInt(getString(R.string.default_qrs_channel_offline),
                    ECGPacket.getChannelNumberFromConstant(qrsChannelSettings.QRSChannel));
            mSharedPreferencesEditor.putFloat(getString(R.string.default_qrs_threshold_offline),
                    qrsChannelSettings.QRSThreshold);
            mSharedPreferencesEditor.apply();
        }
	}

	/** {@inheritDoc} */
	@Override protected void setFixedChannelConfiguration(boolean clear) {
		// The zoom level comes from mDynamicSettings; the overridden setFixedGraphZoomLevel also
		// writes it to the offline preferences.
		setFixedGraphZoomLevel(mDynamicSettings.getCurrentSegmentZoomLevel(),
				clear);
	}

	/** {@inheritDoc} */
	@Override protected int onBackPressedHandler() {
		return -1;
	}

	/** {@inheritDoc} */
	@Override public void onClick(View view) {
		// buttonPrev moves to the next array index and buttonNext to the previous one; the counter
		// shown is length minus index, so with 3 segments index 0 reads 3/3 and Prev leads to
		// index 1, shown as 2/3. The save prompt is raised for the segment being left, but the
		// move happens without waiting for the answer, which then acts on that earlier segment.
		switch (view.getId()) {
		case R.id.buttonPrev:
			checkIfSettingsWereModified(mSegments[mSegmentIndex], false);
			if(mSegmentIndex + 1 < mSegments.length) {
				mSegmentIndex++;
				setupCurrentSegmentAndButtons(mSegmentIndex, true);
			}
			break;
		case R.id.buttonNext:
			checkIfSettingsWereModified(mSegments[mSegmentIndex], false);
			if(mSegmentIndex - 1 >= 0) {
				mSegmentIndex--;
				setupCurrentSegmentAndButtons(mSegmentIndex, true);
			}
			break;
		}
	}

	/** {@inheritDoc} */
	@Override public void setVisualizationMode(ECGGraphicsConfig.VisualizationModes viewMode){

		// Each view change is stored as the enum ordinal under the offline key before the parent
		// applies it.
		mSharedPreferencesEditor.putInt(getString(R.string.default_visualization_offline),
				viewMode.ordinal());
		mSharedPreferencesEditor.apply();

		super.setVisualizationMode(viewMode);
	}

	/** {@inheritDoc} */
	@Override public void setGraphsZoomLevel(int zoomLevel, boolean refreshView) {
		// The parent applies the zoom first; the level is then kept as the offline default.
		super.setGraphsZoomLevel(zoomLevel, refreshView);

		mSharedPreferencesEditor.putInt(getString(R.string.default_zoom_channels_offline), zoomLevel);
		mSharedPreferencesEditor.apply();
	}

	/** {@inheritDoc} */
	@Override public void setFixedGraphZoomLevel(int zoomLevel, boolean refreshView) {
		super.setFixedGraphZoomLevel(zoomLevel, refreshView);

		mSharedPreferencesEditor.putInt(getString(R.string.default_zoom_fixed_channel_offline), zoomLevel);
		mSharedPreferencesEditor.apply();
	}

	/** {@inheritDoc} */
	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores what saveBundle wrote; EXTRA_SEGMENT_ID was stored with putSerializable as a
		// boxed long, which getLong reads back.
		super.onRestoreInstanceState(savedInstanceState);

		mSettingsHaveBeenModified = savedInstanceState.getBoolean(EXTRA_SETTINGS_MODIFIED);
		mSegmentIndex = savedInstanceState.getInt(EXTRA_CURRENT_SEGMENT_INDEX);
		mCurrentEcgId = savedInstanceState.getLong(EXTRA_CURRENT_ECG_ID);
		mSegments = (SegmentObject[]) savedInstanceState.getSerializable(EXTRA_SEGMENTS);
		mCurrentSegmentId = savedInstanceState.getLong("EXTRA_SEGMENT_ID");
        mPrintWithQRSChannel = savedInstanceState.getBoolean(EXTRA_PRINT_WITH_QRS, false);
	}

	/** {@inheritDoc} */
	@Override public void onBackPressed() {
		// When a save prompt is shown the back press is consumed; the prompt's answer finishes the
		// activity instead.
		if(!checkIfSettingsWereModified(mSegments[mSegmentIndex], true)) {
			super.onBackPressed();
		}
	}

	/** {@inheritDoc} */
	@Override public void createDynamicSettingsFromPreferences(SharedPreferences sharedPreferences) {
		mDynamicSettings = new DynamicSettings(sharedPreferences, 2);
	}

	/** {@inheritDoc} */
	@Override public void createQrsChannelSettingsFromPreferences(SharedPreferences sharedPreferences) {
		// Uses false so loading the defaults from preferences does not write them straight back.
		setQrsChannelSettings(new QRSChannelSettings(this, sharedPreferences,
                2), false);
	}

	/** {@inheritDoc} */
	@Override protected Bundle saveBundle(Bundle outState, boolean isGettingClosed) {
		outState = super.saveBundle(outState, isGettingClosed);

		outState.putBoolean(EXTRA_SETTINGS_MODIFIED, mSettingsHaveBeenModified);
		outState.putInt(EXTRA_CURRENT_SEGMENT_INDEX, mSegmentIndex);
		outState.putLong(EXTRA_CURRENT_ECG_ID, mCurrentEcgId);
		outState.putSerializable("EXTRA_SEGMENT_ID", mCurrentSegmentId);
		outState.putBoolean(EXTRA_PRINT_WITH_QRS, mPrintWithQRSChannel);

		// emptyPackets runs on the live segments, so after a non-closing save every segment in
		// memory has had emptyPackets called too; the array is only stored when the activity is
		// not closing.
		if(!isGettingClosed){
			int max = mSegments.length;
			for(int j = 0; j < max; j++) {
				mSegments[j].emptyPackets();
			}
			outState.putSerializable(EXTRA_SEGMENTS, mSegments);
		}

		return outState;
	}

	/**
	 * Builds one SegmentObject per row for this ECG and sets mSegmentIndex to the row whose _id
	 * equals mCurrentSegmentId; if none matches, the index keeps its previous value.
	 */
	protected void setupSegments(long ecgId) {
		final String[] SEGMENTS_PROJECTION = new String[] {
			    "ecg_id",
			    "_id",
			    "ecg_date",
			    "user_id"
			    };

		String selectionClause = "ecg_id= ?";
		String[] args = { ecgId + "" };
		Cursor c = getApplicationContext().getContentResolver()
				.query(DataProvider.SegmentsColumns.CONTENT_URI,
						SEGMENTS_PROJECTION, selectionClause, args, null);

		mSegmentsLength = c.getCount();
		mSegments = new SegmentObject[mSegmentsLength];
		c.moveToFirst();

		// The patient is taken from the first row's user_id only.
		mCurrentPatient = new PatientObject(Uri.withAppendedPath(DataProvider.UsersColumns.CONTENT_URI,
                c.getString(c.getColumnIndex("user_id"))),
                getApplicationContext());

		for(int j = 0; j < mSegmentsLength; j++) {
			long segmentId = c.getLong(c.getColumnIndex("_id"));
			mSegments[j] = new SegmentObject(this, segmentId);
			if(mCurrentSegmentId == segmentId && mSegmentIndex >= -1) {
				mSegmentIndex = j;
			}
			c.moveToNext();
		}
	}

	/**
	 * @param dialogNegativeButton If true, finish the activity once the user
	 * answers the dialog.
	 * @return True if there are some changes to be saved, false if there are not
	 * changes to be saved
	 */
	protected boolean checkIfSettingsWereModified(final SegmentObject segment, final boolean dialogNegativeButton) {
		// The flag is cleared as soon as the dialog is shown, so one change prompts once; the
		// answer is handled later in the listeners, and the true return only tells callers that a
		// prompt is up.
		if(mSettingsHaveBeenModified) {
			AlertDialog dialog = new AlertDialog.Builder(this)
								.setTitle(getString(R.string.save_segment_preview))
								.setMessage(getString(R.string.save_segment_preview_text))
								.setCancelable(false)
								.setNegativeButton(getString(android.R.string.no),
										new DialogInterface.OnClickListener() {
									// No finishes the activity when leaving it, otherwise calls
									// reset on the segment that was current when the prompt was
									// raised.
									public void onClick(DialogInterface dialog, int id) {
										if(dialogNegativeButton) {
											finish();
										}
										else{
											segment.reset();
										}
									}
								})
								.setPositiveButton(getString(android.R.string.yes),
										new DialogInterface.OnClickListener() {
									// Yes writes the segment with update, then finishes only when
									// leaving the activity.
									public void onClick(DialogInterface dialog, int id) {
										try {
											segment.update(getApplicationContext());
										} catch (IOException e) {
											//Unable to update segment
										}
										if(dialogNegativeButton) {
											finish();
										}
									}
								}).create();

			dialog.show();
			mSettingsHaveBeenModified = false;

			return true;
		}

		return false;
	}

	/**
	 * Makes mSegments[segmentIndex] current and feeds its samples, rate, QRS settings, date and
	 * filters into the shared graph state; the counter label and button visibility are derived
	 * from the index.
	 */
	private void setupCurrentSegmentAndButtons(int segmentIndex, boolean startProgressBar) {
		mCurrentSegment = mSegments[segmentIndex];

		// Segments are loaded on first display only.
		if(!mCurrentSegment.isLoaded()) {
			mCurrentSegment.load();
		}

		// counter runs from mSegments.length at index 0 down to 1 at the last index; with 4
		// segments, index 3 gives 1/4, Next visible and Prev hidden.
		int counter = mSegments.length - segmentIndex;

		float[][] packets = mCurrentSegment.getPackets();
		if(packets != null) {
			// appendForOffline writes from slot 0, so the rest of a longer segment seen before
			// would stay behind this one.
			mDataHandler.clearAllData();
			mDataHandler.appendForOffline(packets);
		}

		mDataHandler.setSamplingFrequency(mCurrentSegment.getSamplingFrequency());

		// setQrsChannelSettings is called with false, so navigating segments does not rewrite the
		// offline default QRS preferences.
		mQrsChannelSettings.QRSChannel = ECGPacket
				.getChannelConstantFromNumber(mCurrentSegment.getQrsChannel());
		mQrsChannelSettings.QRSThreshold = mCurrentSegment.getThreshold();
		setQrsChannelSettings(mQrsChannelSettings, false);

		mTextViewSegments.setText(counter + "/" + mSegments.length);
		mButtonNext.setVisibility(counter < mSegments.length ? View.VISIBLE : View.INVISIBLE);
		mButtonPrev.setVisibility(counter > 1 ? View.VISIBLE : View.INVISIBLE);
		SimpleDateFormat sf = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss");
		mFixedGraph.updateSegmentDate(sf.format(mCurrentSegment.getRegDate()));

		// A segment without stored filters keeps whatever filters were active before.
		if(mCurrentSegment.getFilterSettings() != null) {
			setFiltersSettings(mCurrentSegment.getFilterSettings(), true);
		}

		// Drops the previous segment's packet set; resumeEcg runs only when navigating, as init
		// continues with super.init instead.
		mCurrentPackets = null;

		if(startProgressBar) {
			resumeEcg();
		}
	}

	/**
	 * Created on the UI thread in onActivityResult, so its messages run there and may touch
	 * dialogs and toasts; it also renders and sends the printout.
	 */
	private class BluetoothPrinterHandler extends Handler {
		private ECGPrinterCanvas mECGCanvas;
		private ECGPrinterCanvas mQRSCanvas;

		@Override public void handleMessage(Message msg) {
			// Any message ends the connecting dialog, whatever state it reports.
			if(mDialog != null){
				mDialog.dismiss();
			}

			if(mBluetoothService != null) {
				String bt_state = mBluetoothService.getState() + "";
			}

			// Printer connection state changes
			if(msg.what == 1){
				if(msg.arg1 == 6){
					print();
				}
				else if(msg.arg1 == 5){
					Toast.makeText(OfflineECGGraphPreviewActivity.this,
							getResources().getString(R.string.device_not_connected),
							Toast.LENGTH_SHORT).show();

					disconnectBTService();
				}
				else if(msg.arg1 == 4) {
					disconnectBTService();
				}
			}
		}

		/**
		 * Nulling the field makes the next print request go through the device picker again.
		 */
		private void disconnectBTService(){
			if(mBluetoothService != null) {
				mBluetoothService.disconnect();
				mBluetoothService = null;
			}
		}

		/**
		 * Canvases must exist before getPatientDataBitmap, which reads mECGCanvas's scale. The
		 * patient panel sits at x 0 and the ECG strip right after it: with channels 1000 px wide,
		 * getECGBitmap returns 1020 px and the image is 600 + 1020 = 1620 by 576 before rotation.
		 */
		public void print(){
			Bitmap patientDataBitmap;
			Bitmap ECGBitmap;

			createPrinterCanvases();
			patientDataBitmap = getPatientDataBitmap();
			ECGBitmap = getECGBitmap();

			int printerWidth = ECGBitmap.getWidth() + patientDataBitmap.getWidth();
			Bitmap toPrint = Bitmap.createBitmap(printerWidth, PAPER_HEIGHT,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(toPrint);

			//Draw first patient data, then ECG-QRS
			canvas.drawBitmap(patientDataBitmap, 0, 0, null);
			canvas.drawBitmap(ECGBitmap, patientDataBitmap.getWidth(), 0,null);

			printBitmap(toPrint);
		}

		private void createPrinterCanvases() {
			// With the QRS strip the twelve channels get 432 px and the QRS canvas 144 px, adding
			// up to PAPER_HEIGHT 576; without it the channels take the full 576.
			int channelsHeight = mPrintWithQRSChannel ? 432 : PAPER_HEIGHT;

			if(mPrintWithQRSChannel) {
                mQRSCanvas = new ECGPrinterCanvas(OfflineECGGraphPreviewActivity.this,
                        new ECGPacket.Channels[]{mQrsChannelSettings.QRSChannel}, 1,
                        144, 2400,
                        1);

                // Both canvases read mCurrentPackets from the same start offset,
                // mTouchListener.mGraphsStart.
                mQRSCanvas.appendDataFromPackets(mCurrentPackets, mTouchListener.mGraphsStart);
            }

			// Lays out the channels of the twelve-in-columns view in ECG_COLUMNS columns.
			mECGCanvas = new ECGPrinterCanvas(OfflineECGGraphPreviewActivity.this,
                    ECGGraphicsConfig.getChannelsPerPage(ECGGraphicsConfig.VisualizationModes.VIEW_TWELVE_IN_COLUMNS, 0),
					ECG_COLUMNS,
					channelsHeight, 2400, 5);

			mECGCanvas.appendDataFromPackets(mCurrentPackets, mTouchListener.mGraphsStart);
		}

		/**
		 * Creates a bitmap, PAPER_HEIGHT px high, with the ECG and the QRS channel
		 * (optional) in their respective positions.
		 */
		private Bitmap getECGBitmap() {
			final Bitmap QRSChannel = mPrintWithQRSChannel ? mQRSCanvas.getGraphBitmap() : null;
			final Bitmap ECGChannels = mECGCanvas.getGraphBitmap();

			// The bitmap is PAPER_PADDING wider than the channels and filled white, so any area
			// the strips do not cover prints blank.
			Bitmap ECGAndQRSBitmap = Bitmap.createBitmap(ECGChannels.getWidth() + PAPER_PADDING,
					PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ECGAndQRSBitmap);
			canvas.drawARGB(255, 255, 255, 255);
			//Draw first the ECG channels, and then the QRS channel right underneath it
			canvas.drawBitmap(ECGChannels, 0, 0, null);

			if(mPrintWithQRSChannel) {
                // Placed at the channels bitmap's actual height, so it sits directly under them.
                canvas.drawBitmap(QRSChannel, 0, ECGChannels.getHeight(), null);
            }

			return ECGAndQRSBitmap;
		}

		/**
		 * Creates a bitmap with the patient's data labels, one per line.
		 */
		private Bitmap getPatientDataBitmap() {
			Bitmap toPrint = Bitmap.createBitmap(ECG_CHANNEL_WIDTH_PX, PAPER_HEIGHT,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(toPrint);
			float lineHeight, linePos;
			// Iir50Checked selects the 50 Hz label; otherwise the 60 Hz one is printed.
			String filterString = mCurrentSegment.getFilterSettings().Iir50Checked ? getString(
					R.string.pref_filters_iir_50hz) :
					getString(R.string.pref_filters_iir_60hz);
			String patientSex;
			// Sex code 0 prints female; any other value prints male.
			if (mCurrentPatient.getSex() == 0) {
                patientSex = getString(R.string.string_array_female);
            } else {
                patientSex = getString(R.string.string_array_male);
            }
			// The last label turns the ECG canvas scale into paper speed and gain: scale × 1000 /
			// MILLISECONDS_PER_MILLIMETER gives mm/s and scale / MILLIVOLTS_PER_MILLIMETER gives
			// mm/mV.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			SimpleDateFormat birthdateFormat = new SimpleDateFormat("dd/MM/yyyy");

			//Date and other metadata labels
			String[] patientLabels = {
					getString(R.string.study_date) + " " +
                            dateFormat.format(mCurrentSegment.getRegDate()),
					getString(R.string.full_name) + " " + mCurrentPatient.getCompleteName(),
					getString(R.string.document_number) + " " + mCurrentPatient.getDocumentNumber(),
					getString(R.string.birth_date) + " " +
                            birthdateFormat.format(mCurrentPatient.getBirthDate().getTime()),
					getString(R.string.sex) + " " + patientSex,
					getString(R.string.pdf_age) + " " + mCurrentPatient.getAge(),
					getString(R.string.pdf_filters) + " " + filterString,
					(mECGCanvas.getScale() * 1000.0F / ECGGraphicsConfig.MILLISECONDS_PER_MILLIMETER) + " mm/s - " +
                            (mECGCanvas.getScale() * 1.0F / ECGGraphicsConfig.MILLIVOLTS_PER_MILLIMETER) + " mm/mV"
			};

			Paint p = new Paint();
			p.setColor(ECGGraphicsConfig.COLOR_BLACK);
			p.setTextAlign(Paint.Align.LEFT);
			p.setTextSize(ECGGraphicsConfig.FONT_BIG);
			lineHeight = p.getFontSpacing();
			// linePos starts at one line height and is increased before each draw, so the first
			// baseline is at two line heights; with 30 px spacing the eight labels sit at 60, 90
			// and so on up to 270.
			linePos = lineHeight;

			canvas.drawARGB(255, 255, 255, 255);

			for(String label : patientLabels) {
				canvas.drawText(label, PAPER_PADDING, linePos += lineHeight, p);
			}

			return toPrint;
		}

		private void printBitmap(Bitmap toPrint) {
			Matrix matrix = new Matrix();
			// Rotating by 90 degrees swaps width and height, so the 576 px height becomes the
			// width of the bitmap sent to the printer and the long ECG runs along the paper.
			matrix.postRotate(90);
			Bitmap rotatedBitmap = Bitmap.createBitmap(toPrint, 0, 0,
					toPrint.getWidth(), toPrint.getHeight(), matrix, false);

			mBluetoothService.printImage(rotatedBitmap);
		}
	}
}
