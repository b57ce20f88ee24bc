/*
 * Lets the user pick a new date for an ECG and hands it back to the caller. onCreate presets the
 * picker from the "ecg_time" extra and keeps the "ecg_id" extra. OK returns the chosen date and
 * that id in a RESULT_OK intent, while Cancel finishes without setting a result.
 */
package com.cydadex.electrosmart.customDialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerDialogActivity extends Activity implements View.OnClickListener {

	Button mButtonOk, mButtonCancel;
	DatePicker mDatePicker;
	long mEcgId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The language comes from the default shared preferences, with "ES" as the default, and is
        // applied before the layout is inflated.
        Miscellaneous.setLocale(new Locale(sharedPref.getString(getString(R.string.app_language), "ES")),
                getApplicationContext());
		setContentView(R.layout.date_picker_activity);
		setTitle(R.string.modify_date_dialog_title);
		mButtonOk = (Button)findViewById(R.id.buttonOk);
		mButtonOk.setOnClickListener(this);
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);
		mButtonCancel.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		//set the extras
		mEcgId = extras.getLong("ecg_id");
		Calendar c = Calendar.getInstance();
		// "ecg_time" is in epoch milliseconds, and Calendar splits it into fields in the default
		// time zone. Calendar's zero-based month is the form DatePicker.updateDate expects.
		c.setTime(new Date( extras.getLong("ecg_time")));
		//init the date picker with the ECG date
		mDatePicker = (DatePicker)findViewById(R.id.datePicker);
		mDatePicker.updateDate(c.get(Calendar.YEAR),
                               c.get(Calendar.MONTH),
                               c.get(Calendar.DAY_OF_MONTH));
		// Dates after the current day cannot be picked.
		mDatePicker.setMaxDate(System.currentTimeMillis());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonOk:
				// Date counts the year from 1900 and the month from zero, so 5 March 2021 becomes
				// (121, 2, 5) at local midnight. DATE_PICKER_TIME carries that instant in
				// milliseconds.
				Date date = new Date(mDatePicker.getYear() - 1900,
									 mDatePicker.getMonth(),
									 mDatePicker.getDayOfMonth());
				Intent datePickerIntent = new Intent();
				datePickerIntent.putExtra("DATE_PICKER_TIME", date.getTime());
				datePickerIntent.putExtra("ECG_ID", mEcgId);
				setResult(RESULT_OK, datePickerIntent);
				finish();
				break;
            case R.id.buttonCancel:
				finish();
				break;
		}
	}
}
