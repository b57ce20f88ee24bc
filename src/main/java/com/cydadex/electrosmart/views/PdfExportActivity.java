package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGExport;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.PdfCreator;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.spazedog.lib.taskmanager.Task;

import java.io.File;
import java.util.Locale;

/**
 * Dialog-style screen for one ECG. The user edits the conclusions and operator fields and picks a
 * directory. The fields are then saved to the ECG row and a PDF is written there in the
 * background; the path comes back in the result Intent.
 */
public class PdfExportActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Matched in onActivityResult to recognise the directory picker's answer.
	 */
	private static final int REQUEST_CODE_PICK_DIR_TO_EXPORT = 1;

	public static final float ZOOM_X = 25;
	public static final float ZOOM_Y = 10;

	/**
	 * Result extra holding the full PDF path. It is set for both RESULT_OK and RESULT_CANCELED, so
	 * callers must check the result code.
	 */
	public static final String EXTRA_RESULT_FILE_DESTINATION = "EXTRA_RESULT_FILE_DESTINATION";

	private ProgressDialog mProgressDialogPdfExport;

	/**
	 * Intent extra carrying the ECG _id as a long. Without it nothing is queried and mEcgId stays
	 * -1.
	 */
	public static final String ECG_TO_EXPORT = "ECG_TO_EXPORT";

	// This is what is the Activity going to do when something changed in the screen
	// e.g. the screen orientation changes
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// See that we add to the Bundle all the instance values that need to be saved when the
		// activity is created again.
		outState.putSerializable(CURRENT_PATIENT, mCurrentPatient);
		// mEcgId is not saved here, because onCreate reads it from the Intent again on every
		// recreation.
		outState.putLong(CURRENT_ECG_DATE, mCurrentEcgDate);
	}

	// We need to restore some values used by the Activity if the Activity had to be recreated
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// See that we have to get the values from the Bundle and assign them to whatever
		// local variable we have
		mCurrentPatient = (PatientObject) savedInstanceState
				.getSerializable(CURRENT_PATIENT);
		mCurrentEcgDate = savedInstanceState.getLong(CURRENT_ECG_DATE);
	}

	private static final String CURRENT_PATIENT = "CURRENT_PATIENT";
	private static final String CURRENT_ECG_DATE = "CURRENT_ECG_DATE";

	/**
	 * -1 marks that no ECG id was passed.
	 */
	long mEcgId = -1;
	long mCurrentEcgDate;
	PatientObject mCurrentPatient;

	EditText mLicenseNumberEditText;
	EditText mOperatorEditText;
	EditText mConclusionsEditText;

	Spinner mRytmZoomSpinner;
	Spinner mRegisterZoomSpinner;
	RadioButton radioButton12x1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set locale for this screen
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
		// Applied before setContentView so the inflated layout uses the chosen language. "ES" is
		// used when the preference was never set.
		Miscellaneous.setLocale(new Locale(pm.getString(getString(R.string.app_language), "ES")), getApplicationContext());

		setContentView(R.layout.activity_pdf_export);

		Window w = getWindow(); // in Activity's onCreate() for instance
		// setFlags with the mask equal to the flag changes only that bit, so the second call keeps
		// NOT_TOUCH_MODAL. Touches outside pass to the windows behind and arrive here as
		// ACTION_OUTSIDE.
		w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		w.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		// Capture our button from layout
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		// Register the onClick listener with the implementation below
		buttonCancel.setOnClickListener(this);

		// Capture our button from layout
		Button buttonExport = (Button) findViewById(R.id.buttonExport);
		// Register the onClick listener with the implementation below
		buttonExport.setOnClickListener(this);


		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey(ECG_TO_EXPORT)) {
				mEcgId = extras.getLong(ECG_TO_EXPORT, -1);

				// Filtered by _id, so at most one row is expected and moveToFirst takes it.
				Cursor cursorEcgs = getApplicationContext().getContentResolver().query(DataProvider.EcgsColumns.CONTENT_URI, ECGS_PROJECTION, "_id= ?", new String[]{String.valueOf(mEcgId)}, null);

				// The views below are only looked up when the ECG row exists. onActivityResult and
				// PdfExportTask read them later.
				if (cursorEcgs.getCount() > 0) {
					cursorEcgs.moveToFirst();

					mCurrentEcgDate = cursorEcgs.getLong(cursorEcgs.getColumnIndex("ecg_date"));

					// Now we need to go through the Users to get the ones that we really want.

					mCurrentPatient = new PatientObject(Uri.withAppendedPath(
							DataProvider.UsersColumns.CONTENT_URI,
							cursorEcgs.getString(cursorEcgs
									.getColumnIndex("user_id"))), getApplicationContext());

					// We get the conclusions.
					mConclusionsEditText = (EditText) findViewById(R.id.conclusionsEditText);
					mConclusionsEditText.setText(cursorEcgs.getString(cursorEcgs
							.getColumnIndex("conclusions")));

					// We get the Operator name.
					mOperatorEditText = (EditText) findViewById(R.id.operatorEditText);
					mOperatorEditText.setText(cursorEcgs.getString(cursorEcgs
							.getColumnIndex("operator_name")));

					// We get the Operator license number.
					mLicenseNumberEditText = (EditText) findViewById(R.id.licenseNumberEditText);
					mLicenseNumberEditText.setText(cursorEcgs.getString(cursorEcgs
							.getColumnIndex("operator_license_number")));

					// We get the Spinners with the Scale for the Charts.
					mRytmZoomSpinner = (Spinner) findViewById(R.id.rhytmChannelZoomSpinner);

					mRegisterZoomSpinner = (Spinner) findViewById(R.id.registerZoomSpinner);

					// We get the choice for 1 X 12
					radioButton12x1 = (RadioButton) findViewById(R.id.radioButton12x1);
				}

				// Everything needed has already been copied into fields and views, so the cursor
				// can be closed here.
				cursorEcgs.close();
			}
		}
	}

	/**
	 * Method to get the current Scale for the Chart based on the Spinner selection.
	 */
	private float getScale(int position) {

		float returnValue = 1.00f;

		switch (position) {
			case 0: {
				returnValue = 0.25f;
				break;
			}
			case 1: {
				returnValue = 0.5f;
				break;
			}
			case 2: {
				returnValue = 1f;
				break;
			}
			case 3: {
				returnValue = 2f;
				break;
			}
			case 4: {
				returnValue = 4f;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Of these columns, only ecg_date, user_id, conclusions, operator_name and
	 * operator_license_number are read on this screen.
	 */
	private static final String[] ECGS_PROJECTION = new String[]{
			"_id",
			"ecg_date",
			"user_id",
			"first_name",
			"last_name",
			"document_type",
			"document_number",
			"birth_date",
			"created_user",
			"exported",
			"conclusions",
			"operator_license_number",
			"operator_name",};


	/**
	 * The class that is going to perform the task of producing the PDF.
	 */
	private class PdfExportTask extends Task<Long, Void, Boolean> {

		private String mFileDestination;

		public PdfExportTask(Activity activity, String fileDestination) {
			super(activity, "PdfExportTask");

			// Now we need to store this file in the selected location
			File file = new File(ECGExport.getExportedNameWithoutExtension(mEcgId, getApplicationContext()));

			// Built from the chosen directory plus only the last name segment of the export name,
			// e.g. "/dir" + "/" + "name" + ".pdf". File.getName drops any directory part.
			mFileDestination = fileDestination + "/" + file.getName() + ".pdf";
		}

		@Override
		protected void onUIReady() {
			PdfExportActivity activity = (PdfExportActivity) getActivityObject();

			Context context = (Context) getActivityObject();

			// The dialog is created once per activity instance and shown again each time the UI
			// becomes ready.
			if (activity.mProgressDialogPdfExport == null) {
				activity.mProgressDialogPdfExport = new ProgressDialog(context);
				activity.mProgressDialogPdfExport.setMessage(context.getString(R.string.exporting_pdf));

				// We cannot cancel this export.
				activity.mProgressDialogPdfExport.setCanceledOnTouchOutside(false);
				activity.mProgressDialogPdfExport.setIndeterminate(true);
			}
			activity.mProgressDialogPdfExport.show();
		}

		@Override
		protected Boolean doInBackground(Long... params) {

			// Pre-condition before doing this in the PDF generation.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			// We are now constructing the PDF based on the information that came through the Intent.
			PdfCreator myPdf = new PdfCreator(
					(Activity) getActivityObject(),
					mFileDestination,
					params[0],
					getScale(mRegisterZoomSpinner.getSelectedItemPosition()),
					getScale(mRytmZoomSpinner.getSelectedItemPosition()),
					radioButton12x1.isChecked()
			);

			return myPdf.ExportPdf(false);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// Let's create the intent to say that is finished.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();

			// We add to the Bundle the results to send the activity that did the Call to this activity.
			bundle.putString(PdfExportActivity.EXTRA_RESULT_FILE_DESTINATION, mFileDestination);

			intent.putExtras(bundle);

			// The result and finish go to the current screen, the one re-created after a rotation
			// included, not to the one that started the task.
			PdfExportActivity activity = (PdfExportActivity) getActivityObject();

			// The path is returned on both outcomes; only the result code tells success.
			if (success) {
				activity.setResult(RESULT_OK,
						intent);
			} else {
				activity.setResult(RESULT_CANCELED,
						intent);
			}

			// Dismissed before finish so no shown dialog stays attached to the finishing window.
			activity.mProgressDialogPdfExport.dismiss();

			activity.finish();
		}
	}


	/**
	 * This is the handler of any onClick event in our Activity.
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonCancel: {
				// Finishing without setResult returns RESULT_CANCELED with no data.
				finish();
				break;
			}
			case R.id.buttonExport: {

				Intent fileExploreIntent = new Intent(
						"ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
						null,
						this,
						FileBrowserActivity.class
				);
				// The browser opens in the public Downloads directory.
				fileExploreIntent.putExtra(
						"ua.com.vassiliev.androidfilebrowser.directoryPath",
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
				);

				fileExploreIntent.putExtra(
						"ua.com.vassiliev.androidfilebrowser.filterExtension",
						"EEVM"
				);

				startActivityForResult(
						fileExploreIntent,
						REQUEST_CODE_PICK_DIR_TO_EXPORT
				);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_PICK_DIR_TO_EXPORT: {
				// No data means the picker was left without a choice. Nothing is saved and the
				// screen stays open.
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras.containsKey("ua.com.vassiliev.androidfilebrowser.directoryPathRet")) {
						String directory = extras.getString("ua.com.vassiliev.androidfilebrowser.directoryPathRet");

						// Values to update
						ContentValues ecgValues = new ContentValues();
						ecgValues.put("conclusions", mConclusionsEditText.getText().toString());
						ecgValues.put("operator_license_number", mLicenseNumberEditText.getText().toString());
						ecgValues.put("operator_name", mOperatorEditText.getText().toString());

						// Saved before the export starts. The task hands PdfCreator only the ECG
						// id, not the edited text.
						getContentResolver().update(
								ContentUris.withAppendedId(
										DataProvider.EcgsColumns.CONTENT_URI, mEcgId),
								ecgValues,
								null,
								null
						);

						// ECG was updated, now do the Export to PDF
						PdfExportTask pdfExport = new PdfExportTask(this, directory);
						// Becomes params[0] in doInBackground.
						pdfExport.execute(mEcgId);
					}
				}
				break;
			}
		}
	}
}
