/*
 * Edits the QRS detection channel, the QRS threshold and a zoom level index, then returns only
 * what changed to the caller. The locale comes from the app_language preference. The settings
 * object and the zoom index come from the intent extras. The threshold is stored in mV and shown
 * on a seek bar, where each step adds QRS_THRESHOLD_STEP to QRS_THRESHOLD_BASE. A label in mV
 * follows the bar as it moves. OK compares the chosen values with the received ones and puts only
 * the changed ones into the result intent.
 */
package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class FixedGraphConfigurationActivity extends Activity implements	View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private int mQrsZoomLevel;
	private QRSChannelSettings mQrsChannelSettings;
	
	// Views
	private TextView mThresholdTextView;
	private Spinner mScaleSpinner;
	private Spinner mChannelSpinner;
	private SeekBar mThresholdSeekBar;

	/**
	 * The threshold for progress 0. With the step below, a progress of 8 gives 0.5 mV.
	 */
	private static final float QRS_THRESHOLD_BASE = 0.1f;
	private static final float QRS_THRESHOLD_STEP = 0.05f;
	
	public final static String EXTRA_QRS_SETTINGS = "EXTRA_QRS_SETTINGS";
	public final static String EXTRA_ZOOM_LEVEL = "EXTRA_ZOOM_LEVEL";
	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Miscellaneous.setLocale(new Locale(mSharedPreferences.getString(getString(R.string.app_language), "ES")), this.getApplicationContext());
		setContentView(R.layout.activity_fixed_graph_configuration);
		setTitle(R.string.fixed_graph_screen_title);
		String[] spinnerArray = getResources().getStringArray(R.array.pref_scales_default_scales_fixed_graph_titles);
		
		mThresholdSeekBar = (SeekBar) findViewById(R.id.thresholdSeekBar);

		// Set up spinners and seek bar
		final Bundle extras = getIntent().getExtras();
		// The spinners are only set up inside this branch, and onClick reads them. The caller must
		// therefore supply both extras.
		if(extras != null){
			mQrsChannelSettings = (QRSChannelSettings) extras.getSerializable(EXTRA_QRS_SETTINGS);
			mQrsZoomLevel = extras.getInt(EXTRA_ZOOM_LEVEL);

			final ArrayAdapter<String> scaleSpinnerAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, spinnerArray);
			scaleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			scaleSpinnerAdapter.setNotifyOnChange(true);
			mScaleSpinner = (Spinner)this.findViewById(R.id.scaleSpinner);
			mScaleSpinner.setAdapter(scaleSpinnerAdapter);
			// The zoom level is used directly as the position in the scale titles array.
			mScaleSpinner.setSelection(mQrsZoomLevel);
			
			spinnerArray = getResources().getStringArray(R.array.pref_rhythm_channel_items_titles);
			final ArrayAdapter<String> channelSpinnerAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, spinnerArray);
			channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channelSpinnerAdapter.setNotifyOnChange(true);
			mChannelSpinner = (Spinner)this.findViewById(R.id.channelSpinner);
			mChannelSpinner.setAdapter(channelSpinnerAdapter);
			// The spinner position is the channel number that ECGPacket maps from the stored
			// channel constant. onClick maps it back with getChannelConstantFromNumber.
			mChannelSpinner.setSelection(ECGPacket.getChannelNumberFromConstant(mQrsChannelSettings.QRSChannel));
			// This inverts getThresholdValueFromProgress. Math.ceil moves a value between
			// steps up to the next step: 0.32 gives 4.4, rounded up to 5, which is 0.35 mV. The
			// quotient is rounded to three decimals first, so the float error of an exact step
			// (0.3 gives 4.0000005) keeps its step.
			mThresholdSeekBar.setProgress((int)Math.ceil(round(
					(mQrsChannelSettings.QRSThreshold - QRS_THRESHOLD_BASE) / QRS_THRESHOLD_STEP, 3)));
		}

		// Set up dialog buttons
		Button button = (Button) findViewById(R.id.filter_dialog_cancel);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.filter_dialog_ok);
		button.setOnClickListener(this);
		
		// The progress is set before the listener is attached, and the label is filled by hand
		// below. If the listener were attached earlier, setProgress would call onProgressChanged
		// while mThresholdTextView is still null.
		mThresholdSeekBar.setOnSeekBarChangeListener(this);
		mThresholdTextView = (TextView) findViewById(R.id.thresholdTextView);
		mThresholdTextView.setText(getThresholdValueFromProgress(mThresholdSeekBar.getProgress()) + "mV");
	}
	
	/**
	 * Threshold in mV for a seek bar progress. For example, 3 gives 0.05 * 3 + 0.1 = 0.25.
	 */
	public float getThresholdValueFromProgress(int progress){
		// Rounding to two decimals removes the float error of step times progress plus base, so
		// the label and the stored value show the step's exact value.
		return round(
				(QRS_THRESHOLD_STEP * progress + QRS_THRESHOLD_BASE), 2);
	}
	
	/**
	 * The float is widened to its exact binary value, rounded half up to the given number of
	 * decimals, and narrowed back to a float.
	 */
	private static float round(float d, int decimal) {
		BigDecimal bd = new BigDecimal(d);
		return bd.setScale(decimal, RoundingMode.HALF_UP).floatValue();
	}

	public void onClick(View v) {
		boolean anythingModifiedInQrs = false;
		switch(v.getId()){
			case R.id.filter_dialog_cancel:
				// Cancel returns no intent, so the caller gets no extras.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
				break;
			case R.id.filter_dialog_ok:
				final ECGPacket.Channels newQrsChannel = ECGPacket.getChannelConstantFromNumber(mChannelSpinner.getSelectedItemPosition());
				final float newQrsThreshold = getThresholdValueFromProgress(mThresholdSeekBar.getProgress());
				// The received settings object is changed in place and returned only when the
				// channel or the rounded threshold differs from what was passed in.
				if(newQrsChannel != mQrsChannelSettings.QRSChannel
						|| newQrsThreshold != mQrsChannelSettings.QRSThreshold){
					anythingModifiedInQrs = true;
				}
				final Intent intent = new Intent();
				if(anythingModifiedInQrs){
					mQrsChannelSettings.QRSChannel = newQrsChannel;
					mQrsChannelSettings.QRSThreshold = newQrsThreshold;
					intent.putExtra(EXTRA_QRS_SETTINGS, mQrsChannelSettings);
				}
				// The zoom extra is added only when the scale position changed. RESULT_OK is sent
				// even when neither extra is set, so the caller has to check which extras are
				// present.
				final int newQrsZoomLevel = mScaleSpinner.getSelectedItemPosition();
				if(newQrsZoomLevel != mQrsZoomLevel){
					intent.putExtra(EXTRA_ZOOM_LEVEL, mScaleSpinner.getSelectedItemPosition());
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
		}
	}

	/**
	 * OnSeekBarChangeListener Interface
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar.getId() == R.id.thresholdSeekBar){
			// This reads the bar's current progress, which equals the progress argument for this
			// bar.
			mThresholdTextView.setText(getThresholdValueFromProgress(mThresholdSeekBar.getProgress()) + "mV");
		}
	}

	/**
	 * OnSeekBarChangeListener Interface
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * OnSeekBarChangeListener Interface
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
