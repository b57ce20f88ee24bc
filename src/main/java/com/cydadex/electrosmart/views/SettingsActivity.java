/*
 * Builds the settings screen from R.xml.pref_general, fills preference summaries from stored
 * values, and provides buttons that close the screen, export the database, or import a backup over
 * it. Import runs as a chain: onClick (confirming first if data exists) calls importIntent, the
 * file browser returns through onActivityResult, and ImportDbTask checks the file, clears the
 * content tables with removeDataBase and imports through DataProvider. Export runs in
 * ExportDbTask. Both tasks keep their progress dialog on the activity instance and dismiss it in
 * onPostExecute. A change to the language preference offers to close the screen with a restart
 * flag in the result.
 */
package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.spazedog.lib.taskmanager.Task;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Acts as its own button click listener and shared-preference listener; the listener is registered
 * in onCreate and removed in onDestroy.
 */
public class SettingsActivity extends PreferenceActivity implements
        View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Intent extra holding the Locale that onCreate applies to the application context when the
     * screen opens.
     */
    public static final String EXTRA_APP_LOCALE = "EXTRA_APP_LOCALE";
    /**
     * Result extra set to true when the user picks restart after a language change, so the caller
     * can restart the app.
     */
    public static final String EXTRA_RESTART_APP = "EXTRA_RESTART_APP";
    /**
     * Request code for the file picker started by importIntent, so onActivityResult routes the
     * picked file here.
     */
    private static final int REQUEST_CODE_PICK_DB_TO_IMPORT = 0;
    /**
     * Set to this activity in onCreate; used for the language dialog and as the context
     * ExportDbTask passes to exportDB.
     */
    Context mContext;
    public AlertDialog mAlertDialogConfirmLocation;
    private ProgressDialog mProgressDialogExport;
    private ProgressDialog mProgressDialogImport;
    public ProgressDialog mProgressDialogTelecardiology;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the import request code is handled; any other code falls through to default and
        // nothing happens.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_DB_TO_IMPORT: {
                // A cancelled picker returns another result code, so no task starts. The picked
                // path is read from the file browser's own return extra.
                if (resultCode == RESULT_OK) {
                    new ImportDbTask(this, data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet")).execute();
                }
                break;
            }
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Preferences are added before the custom layout is set, and every findPreference call
        // below needs them to be loaded first.
        this.addPreferencesFromResource(R.xml.pref_general);
        this.setContentView(R.layout.activity_settings);
        Bundle extras = this.getIntent().getExtras();
        // Without extras the locale and title are left as they are; with extras the title is set
        // again after the locale changes so it uses the new language.
        if (extras != null) {
            /* restore default app locale */
            Miscellaneous.setLocale((Locale) extras.get(EXTRA_APP_LOCALE), this.getApplicationContext());
            this.setTitle(R.string.title_activity_settings);
        }

        Button buttonOk = (Button) findViewById(R.id.settingsButtonOk);
        buttonOk.setOnClickListener(this);
        Button buttonExport = (Button) findViewById(R.id.settingsButtonExport);
        buttonExport.setOnClickListener(this);
        Button buttonImport = (Button) findViewById(R.id.settingsButtonImport);
        buttonImport.setOnClickListener(this);

        // Registered on the default preferences, which are the same ones the XML preferences write
        // to, so edits made on this screen reach onSharedPreferenceChanged.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        ListPreference appLanguageListPreference = (ListPreference) findPreference("app_language");
        // Shows the label for the stored language rather than the raw value; later changes update
        // it in onSharedPreferenceChanged.
        appLanguageListPreference.setSummary(appLanguageListPreference.getEntry());
        EditTextPreference appVersionPreference = (EditTextPreference) findPreference("app_version");
        try {
            // If the package lookup fails, the exception is swallowed and the version preference
            // keeps the summary from the XML.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionPreference.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        EditTextPreference firmwareVersionPreference = (EditTextPreference) findPreference("firmware_version");
        // Each of these summaries copies the text stored under its key when the screen opens.
        // onSharedPreferenceChanged refreshes only ListPreference summaries, so these do not
        // change while the screen stays open.
        firmwareVersionPreference.setSummary(firmwareVersionPreference.getText());
        EditTextPreference hardwareVersionPreference = (EditTextPreference) findPreference("hardware_version");
        hardwareVersionPreference.setSummary(hardwareVersionPreference.getText());
        EditTextPreference programmingDatePreference = (EditTextPreference) findPreference("programming_date");
        programmingDatePreference.setSummary(programmingDatePreference.getText());
        EditTextPreference productionDatePreference = (EditTextPreference) findPreference("production_date");
        productionDatePreference.setSummary(productionDatePreference.getText());
        EditTextPreference calibrationDatePreference = (EditTextPreference) findPreference("calibration_date");
        calibrationDatePreference.setSummary(calibrationDatePreference.getText());
        EditTextPreference uidPreference = (EditTextPreference) findPreference("uid");
        uidPreference.setSummary(uidPreference.getText());
        EditTextPreference batteryTempPreference = (EditTextPreference) findPreference("battery_temp");
        batteryTempPreference.setSummary(batteryTempPreference.getText());
        EditTextPreference processorTempPreference = (EditTextPreference) findPreference("processor_temp");
        processorTempPreference.setSummary(processorTempPreference.getText());
        EditTextPreference frontendTempPreference = (EditTextPreference) findPreference("frontend_temp");
        frontendTempPreference.setSummary(frontendTempPreference.getText());
        EditTextPreference batteryLevelPreference = (EditTextPreference) findPreference("battery_level");
        batteryLevelPreference.setSummary(batteryLevelPreference.getText());
        EditTextPreference batteryVoltagePreference = (EditTextPreference) findPreference("battery_voltage");
        batteryVoltagePreference.setSummary(batteryVoltagePreference.getText());
        EditTextPreference batteryCurrentPreference = (EditTextPreference) findPreference("battery_current");
        batteryCurrentPreference.setSummary(batteryCurrentPreference.getText());
        EditTextPreference availableMemoryPreference = (EditTextPreference) findPreference("available_memory");
        availableMemoryPreference.setSummary(availableMemoryPreference.getText());
        EditTextPreference rssiPreference = (EditTextPreference) findPreference("rssi");
        rssiPreference.setSummary(rssiPreference.getText());

    }

    /**
     * The default preferences object holds the listener, so unregistering here stops callbacks
     * after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The listener registered in onCreate goes with this instance.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsButtonOk:
                this.finish();
                break;
            case R.id.settingsButtonExport:
                new ExportDbTask(this).execute();
                break;
            case R.id.settingsButtonImport:
                // An empty database goes straight to the file picker. Otherwise the user must
                // confirm with the yes button, because the import replaces the current rows; no
                // leaves the data alone.
                if (DataProvider.isDataBaseEmpty(this)) {
                    importIntent();
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.remove_db_title)
                            .setMessage(R.string.remove_db_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    importIntent();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Clears the five content tables through the provider. It is run only from ImportDbTask,
     * once the file is found to be a backup, before it is imported.
     */
    private void removeDataBase() {
        this.getContentResolver().delete(DataProvider.DocumentTypeColumns.CONTENT_URI, null, null);
        this.getContentResolver().delete(DataProvider.FiltersColumns.CONTENT_URI, null, null);
        this.getContentResolver().delete(DataProvider.SegmentsColumns.CONTENT_URI, null, null);
        this.getContentResolver().delete(DataProvider.EcgsColumns.CONTENT_URI, null, null);
        this.getContentResolver().delete(DataProvider.UsersColumns.CONTENT_URI, null, null);
    }

    private void importIntent() {
        // Opens the bundled FileBrowserActivity explicitly by class, with the browser's
        // select-file action and its extras for the extension filter and the starting folder.
        Intent fileExploreIntent = new Intent(
                "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
                null,
                this,
                FileBrowserActivity.class
        );
        fileExploreIntent.putExtra(
                "ua.com.vassiliev.androidfilebrowser.filterExtension",
                "DB"
        );
        // Browsing starts in the public Downloads folder on external storage.
        fileExploreIntent.putExtra(
                "ua.com.vassiliev.androidfilebrowser.directoryPath",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
        );
        // The result arrives in onActivityResult with this request code.
        startActivityForResult(
                fileExploreIntent,
                REQUEST_CODE_PICK_DB_TO_IMPORT
        );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen give null and are ignored.
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference.getKey().equals("app_language")) {
                // The dialog is only built and shown if the activity is not finishing, since a
                // dialog cannot be attached to an activity that is closing.
                if (!this.isFinishing()) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle(this.getString(R.string.language_changed_title))
                            .setMessage(this.getString(R.string.language_changed_content))
                            .setNeutralButton(
                                    R.string.button_restart_now,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface,
                                                            final int i) {
                                            // Returns RESULT_OK with EXTRA_RESTART_APP set to
                                            // true, then closes. The OK button below does nothing
                                            // beyond closing the dialog, so the user stays on this
                                            // screen.
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra(EXTRA_RESTART_APP, true);
                                            setResult(RESULT_OK,returnIntent);
                                            finish();
                                        }
                                    }
                            )
                            .setPositiveButton(
                                    R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialogInterface,
                                                            final int i) {
                                        }
                                    }
                            )
                            .create();
                    dialog.show();
                }

            }
            // Runs for every ListPreference, app_language included, so the summary shows the
            // chosen entry's label, not its stored value.
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
        }
    }

    /**
     * Imports the picked backup file off the UI thread. The activity it reports to comes from
     * getActivityObject, not from the outer instance.
     */
    private class ImportDbTask extends Task<Long, Void, Boolean> {

        /**
         * Absolute path returned by the file browser; set once in the constructor.
         */
        private String mFilePath;

        public ImportDbTask(Activity activity, String filePath) {
            super(activity, "ImportDbTaskActivity");
            mFilePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onUIReady() {
            // The dialog is created once per activity instance and reused on later imports; show
            // runs on every import. Touches outside it do not cancel it.
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            if (activity.mProgressDialogImport == null) {
                activity.mProgressDialogImport = new ProgressDialog(activity);
                activity.mProgressDialogImport.setMessage(activity.getString(R.string.msg_loading));
                activity.mProgressDialogImport.setCanceledOnTouchOutside(false);
                activity.mProgressDialogImport.setIndeterminate(true);
            }
            activity.mProgressDialogImport.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // Existing rows are deleted before importDB runs, so the database holds only the
            // imported file's contents. A file that is not a backup (no zip archive, or one
            // without the Users table) fails here, before the user's rows are deleted.
            try (ZipFile backup = new ZipFile(mFilePath)) {
                if (backup.getEntry("Users.json") == null) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            // From here on, the old data is gone even if importDB then returns false.
            removeDataBase();
            // The result from importDB is passed straight to onPostExecute.
            return DataProvider.importDB(getApplicationContext(), mFilePath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            // One toast for success or failure, then the progress dialog shown in onUIReady is
            // dismissed.
            if (result) {
                Toast.makeText(activity, activity.getString(R.string.db_import_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.db_import_fail), Toast.LENGTH_LONG).show();
            }
            activity.mProgressDialogImport.dismiss();
        }
    }

    /**
     * Writes the database out in the background. The String result is what exportDB returns, and
     * it is shown to the user on success.
     */
    private class ExportDbTask extends Task<Long, Void, String> {


        public ExportDbTask(Activity activity) {
            super(activity, "ExportDbTaskActivity");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onUIReady() {
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            // Same lazy setup as the import dialog: created once per activity, shown on each
            // export.
            if (activity.mProgressDialogExport == null) {
                activity.mProgressDialogExport = new ProgressDialog(activity);
                activity.mProgressDialogExport.setMessage(activity.getString(R.string.msg_loading));
                activity.mProgressDialogExport.setCanceledOnTouchOutside(false);
                activity.mProgressDialogExport.setIndeterminate(true);
            }
            activity.mProgressDialogExport.show();
        }

        @Override
        protected String doInBackground(Long... params) {
            // Uses the outer activity's mContext, not getActivityObject.
            return DataProvider.exportDB(mContext);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SettingsActivity activity = (SettingsActivity) getActivityObject();
            // In the success branch, the string returned by exportDB follows the success text in
            // the toast; otherwise the export failure message is shown.
            if (result != "") {
                Toast.makeText(activity, activity.getString(R.string.db_export_success) + " " + result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_LONG).show();
            }
            // Closes the dialog shown in onUIReady whichever message was shown.
            activity.mProgressDialogExport.dismiss();
        }
    }
}
