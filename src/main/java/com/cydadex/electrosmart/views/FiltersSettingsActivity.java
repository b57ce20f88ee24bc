/*
 * Lets the user pick one of two IIR options and two seek bar values, hp and lp, and hands them
 * back to the calling activity as a result. onCreate localizes the screen with the Locale passed
 * in the extras and fills the controls from the passed FiltersSettings. The listeners then write
 * every change straight into that same object and set mFiltersModified. When OK is pressed, the
 * object is returned only if that flag was set.
 */
package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.util.Locale;

/**
 * This class extends a basic Activity and implements
 * the logic to set the filter configuration.
 *
 */
public class FiltersSettingsActivity extends Activity implements View.OnClickListener{

	public final static String EXTRA_FILTERS_SETTINGS = "EXTRA_FILTERS_SETTINGS";
	public final static String EXTRA_APP_LOCALE = "EXTRA_APP_LOCALE";
	/**
	 * Set by either listener on any change, even one later undone, and read only when OK is
	 * pressed.
	 */
	private boolean mFiltersModified;
	
	/**
	 * Holds the values that are returned. It comes from the extras, or is a default instance when
	 * the activity is started without extras.
	 */
	private FiltersSettings mFiltersSettings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_filters_settings);
		
		mFiltersModified = false;
		
		final SeekBar seekHp = (SeekBar) findViewById(R.id.seek_hp);
		final SeekBar seekLp = (SeekBar) findViewById(R.id.seek_lp);
		
		// Set up radio buttons and seek bar
		final Bundle extras = getIntent().getExtras();

		// When extras are present, they must hold both EXTRA_APP_LOCALE and
		// EXTRA_FILTERS_SETTINGS, because both are used without a null check.
		if(extras != null){
			Miscellaneous.setLocale((Locale)extras.get(EXTRA_APP_LOCALE), this.getApplicationContext());
			this.setTitle(R.string.pref_filters_screen_title);
			
			final TextView txtIir = ((TextView) this.findViewById(R.id.textView));
			txtIir.setText(R.string.pref_filters_settings_iir_title);
			
			final TextView txtHp = ((TextView) this.findViewById(R.id.textView2));
			txtHp.setText(R.string.pref_filters_hp_title);
			
			final TextView txtLp = ((TextView) this.findViewById(R.id.textView3));
			txtLp.setText(R.string.pref_filters_lp_title);
			
			((RadioButton) this.findViewById(R.id.radio_iir_50)).setChecked(true);
			
			mFiltersSettings = (FiltersSettings) extras.getSerializable(EXTRA_FILTERS_SETTINGS);

			if(mFiltersSettings.Iir50Checked){
				((RadioButton) findViewById(R.id.radio_iir_50)).setChecked(true);
			}else{
				((RadioButton) findViewById(R.id.radio_iir_60)).setChecked(true);
			}
			
			seekHp.setProgress(mFiltersSettings.HpValue);
			seekLp.setProgress(mFiltersSettings.LpValue);
		}else{
			mFiltersSettings = new FiltersSettings();
		}
		
		((RadioGroup) findViewById(R.id.radio_iir_group)).setOnCheckedChangeListener(mRadioGroupListener);

		// The listeners are attached only after the initial radio and progress values are set, so
		// filling the controls does not mark the settings as modified.
		seekHp.setOnSeekBarChangeListener(mSeekBarListener);
		seekLp.setOnSeekBarChangeListener(mSeekBarListener);
		
		// Set up dialog buttons
		((Button) findViewById(R.id.filter_dialog_cancel)).setOnClickListener(this);
		((Button) findViewById(R.id.filter_dialog_ok)).setOnClickListener(this);
	}
	
	/**
	 * Updates the IIR filter selection and marks the settings as modified.
	 */
	private final RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	// Both flags come from the same checked id, so one of the two radios leaves exactly
        	// one flag true.
        	mFiltersSettings.Iir50Checked = checkedId == R.id.radio_iir_50;
        	mFiltersSettings.Iir60Checked = checkedId == R.id.radio_iir_60;
        	mFiltersModified = true;
        }
    };
	
 	private final SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
 		public void onStopTrackingTouch(SeekBar seekBar) { }
 		public void onStartTrackingTouch(SeekBar seekBar) { }
 		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
 			// Every bar other than seek_hp is treated as the lp bar; only these two bars use this
 			// listener.
 			if(seekBar.getId() == R.id.seek_hp){
 				mFiltersSettings.HpValue = progress;
 	 		}else{
 	 			mFiltersSettings.LpValue = progress;
 			}
 			mFiltersModified = true;
 		}
 	};
    
	public void onClick(View v) {
		final Intent intent = new Intent();
		switch(v.getId()){
			case R.id.filter_dialog_cancel:
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			case R.id.filter_dialog_ok:
				// If OK is pressed with nothing touched, the result is RESULT_CANCELED, so the
				// caller handles it the same way as Cancel.
				if(mFiltersModified){
					intent.putExtra(EXTRA_FILTERS_SETTINGS, mFiltersSettings);
					setResult(RESULT_OK, intent);
				}else{
					setResult(RESULT_CANCELED, intent);
				}
				finish();
				break;
		}
	}
}
