/*
 * Hosts the app's main screen: a two-page pager holding a users list and an ECG list, plus the
 * menu actions that connect to an ECG device, record, save and import ECG studies. The activity
 * binds to BluetoothConnectionService and listens for its local connect and fail broadcasts, which
 * drive the menu state. Starting a recording runs StartOnlineEcgTask, which requests device core
 * variables and waits for coreVariablesUpdated to open a ConditionVariable. It then checks the
 * battery and launches the online graph activity. Segments come back through saveSegment into
 * mEcgObject, and SaveEcgTask persists that object when the graph activity returns. Selection
 * callbacks from the list fragments set mCurrentPatient and the pager's user filter, and a static
 * flag shared with the pager adapter says whether the ECG page is filtered.
 */
package com.cydadex.electrosmart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.cydadex.electrosmart.communication.BluetoothConnectionService;
import com.cydadex.electrosmart.communication.ECGDevicesActivity;
import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.data.ECGDataListener;
import com.cydadex.electrosmart.data.ECGDevice;
import com.cydadex.electrosmart.data.ECGImport;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.ECGPacket;
import com.cydadex.electrosmart.data.ECGPacketGroup;
import com.cydadex.electrosmart.data.PatientObject;
import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.data.filters.FiltersSettings;
import com.cydadex.electrosmart.graphics.OnECGActionPerformedListener;
import com.cydadex.electrosmart.graphics.OnlineECGGraphActivity;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.cydadex.electrosmart.views.ECGsListFragment;
import com.cydadex.electrosmart.views.ItemListFragment;
import com.cydadex.electrosmart.views.OnItemListInteractionListener;
import com.cydadex.electrosmart.views.SegmentsListFragment;
import com.cydadex.electrosmart.views.SettingsActivity;
import com.cydadex.electrosmart.views.UserDetailsActivity;
import com.cydadex.electrosmart.views.UsersListFragment;
import com.spazedog.lib.taskmanager.Task;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registered in GlobalConfiguration as the ECG action listener and as the ECGDataHandler's data
 * listener, so segment saves and device-variable updates from other components land here.
 */
public class MainActivity extends FragmentActivity implements
        OnItemListInteractionListener,
		OnECGActionPerformedListener,
        ViewPager.OnPageChangeListener,
        ECGDataListener
{
    /**
     * Keys for the instance-state Bundle; onSaveInstanceState and onRestoreInstanceState must use
     * the same key for each field.
     */
    private static final String START_ECG_ONLINE_STATE = "START_ECG_ONLINE_STATE";
    private static final String IS_ECG_FILTERED = "IS_ECG_FILTERED";
    private static final String CURRENT_PATIENT = "CURRENT_PATIENT";
	private static final String ECG_OBJECT = "ECG_OBJECT";
    private static final String CORE_VARIABLES_UPDATED = "CORE_VARIABLES_UPDATED";
    /**
     * Static, so it is shared with AppSectionsPagerAdapter.setIdFilter, which sets it to true.
     * Page 0 resets it to false, and page 1 reads it to decide whether the ECG list is filtered by
     * the adapter's user id.
     */
    private static boolean mIsEcgFiltered = false;

    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String DEVICE_NAME = "DEVICE_NAME";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
     * must stay distinct.
     */
    public static final int RESTART_APP = 6;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int START_ONLINE_ECG = 2;
    private static final int START_OFFLINE_ECG = 3;
    private static final int SAVE_ECG = 4;
    private static final int REQUEST_CODE_PICK_FILE_TO_IMPORT = 5;

    private ViewPager mViewPager;
    /**
     * Patient chosen from the users list or for a new ECG. It is sent as EXTRA_PATIENT to the
     * recording screen and picks the user whose ECGs are shown after a save; null means no patient
     * is selected.
     */
    private PatientObject mCurrentPatient = null;
	/**
	 * Study being recorded or updated. It is created in runOnlineEcgActivity or
	 * onEcgSelectedForUpdate, gains segments through saveSegment, and is set back to null by
	 * SaveEcgTask after saving.
	 */
	private ECGObject mEcgObject = null;

    /**
     * Non-null only when onCreate applied a stored language that differed from the current one;
     * onConfigurationChanged reapplies it and the settings screen receives it.
     */
    private Locale mLocale = null;

    /**
     * Filled in through the onAttached callback; onPageSelected and SaveEcgTask call it to set or
     * clear the user filter.
     */
    private ECGsListFragment mEcgsListFragment;

    /**
     * Binder delivered asynchronously by mConnection and reset to null when the service
     * disconnects, so every use is guarded or falls back to the application's service.
     */
    private BluetoothConnectionService.LocalBinder mService;

    /**
     * Set to true by the CONNECTION_CONNECTED broadcast and to false on failure or disconnect. It
     * controls whether the start item is enabled and whether the device item connects or
     * disconnects.
     */
    private boolean mStartEcgOnlineState = false;
	/**
	 * Progress dialogs are created by the tasks below on the activity instance returned by
	 * getActivityObject, not on the enclosing instance.
	 */
	private ProgressDialog mProgressDialogImportEcg;
	private ProgressDialog mProgressDialogSaveEcg;
	public ProgressDialog mProgressDialogStartOnlineEcg;
	public ProgressDialog mProgressDialogExportViaTelecardiology;
    /**
     * The non-cancelable "connecting" dialog, kept so the broadcast receiver can dismiss it once
     * the connection succeeds or fails.
     */
    private AlertDialog mCurrentShowingDialog = null;

    /**
     * Starts closed. coreVariablesUpdated opens it, StartOnlineEcgTask blocks on it for up to 5 s,
     * and the task closes it again after a successful start.
     */
    private ConditionVariable mCoreVariablesUpdated = new ConditionVariable(false);

    private LocalBroadcastManager mLocalBroadcastManager = null;
    private BroadcastReceiver mLocalReceiver = null;

    /**
     * Address and name returned by ECGDevicesActivity; both are saved across recreation, and the
     * name appears in the connecting dialog.
     */
    private String mDeviceAddress = "";
    private String mDeviceName = "";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ECG object is stored as a Parcelable and the patient as a Serializable, so both
        // types must stay parcelable or serializable for recreation to work.
        outState.putBoolean(START_ECG_ONLINE_STATE, mStartEcgOnlineState);
        outState.putBoolean(IS_ECG_FILTERED, mIsEcgFiltered);
        outState.putParcelable(ECG_OBJECT, mEcgObject);
        outState.putSerializable(CURRENT_PATIENT, mCurrentPatient);
        outState.putString(DEVICE_ADDRESS, mDeviceAddress);
        outState.putString(DEVICE_NAME, mDeviceName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mStartEcgOnlineState = savedInstanceState.getBoolean(START_ECG_ONLINE_STATE);
        // Restoring overwrites the static flag, which all instances share.
        mIsEcgFiltered = savedInstanceState.getBoolean(IS_ECG_FILTERED);
        mEcgObject = savedInstanceState.getParcelable(ECG_OBJECT);
        mCurrentPatient = (PatientObject) savedInstanceState.getSerializable(CURRENT_PATIENT);
        mDeviceAddress = savedInstanceState.getString(DEVICE_ADDRESS);
        mDeviceName = savedInstanceState.getString(DEVICE_NAME);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Runs before the language check further down, so on first launch the default language is
        // already stored and applied.
        configureSharedPreferences();
		setContentView(R.layout.activity_main);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With two pages and an offscreen limit of 1, both list fragments stay alive. The pager
        // opens on the ECG list (page 1).
        mViewPager.setAdapter(new AppSectionsPagerAdapter(getSupportFragmentManager()));
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(1);
        // The listener is attached after setCurrentItem, so onPageSelected does not run during
        // setup, before onAttached has set mEcgsListFragment.
        mViewPager.setOnPageChangeListener(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // On connect it dismisses the connecting dialog, enables recording, refreshes the menu and
        // requests all device variables. On failure it dismisses the dialog and disables
        // recording.
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // This receiver and localFilter must list exactly the same actions, or broadcasts
                // are either not delivered or not handled.
                if (action.equals(BluetoothConnectionService.CONNECTION_CONNECTED)) {
                    if (mCurrentShowingDialog != null && mCurrentShowingDialog.isShowing()) {
                        mCurrentShowingDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.device_connected_ok), Toast.LENGTH_LONG).show();
                    mStartEcgOnlineState = true;
                    supportInvalidateOptionsMenu();
                    updateDeviceData();
                } else if (action.equals(BluetoothConnectionService.CONNECTION_FAILED)) {
                    if (mCurrentShowingDialog != null && mCurrentShowingDialog.isShowing()) {
                        mCurrentShowingDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.device_connected_fail), Toast.LENGTH_LONG).show();
                    mStartEcgOnlineState = false;
                    supportInvalidateOptionsMenu();
                }
            }
        };
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(BluetoothConnectionService.CONNECTION_CONNECTED);
        localFilter.addAction(BluetoothConnectionService.CONNECTION_FAILED);
        mLocalBroadcastManager.registerReceiver(mLocalReceiver, localFilter);

		GlobalConfiguration globalConfiguration = GlobalConfiguration.getInstance();
		
		// A Handler created here, on the UI thread, runs on the main looper. Message 0 starts an
		// online ECG, and any other message is ignored.
		globalConfiguration.MainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what) {
	            case 0:
	            	startOnlineEcg();
	                break;
	        }
			}
        };
        
        // The data handler lives in the global singleton and outlives this activity, so a
        // recreated activity reuses it and only redirects its listener to itself.
        if (globalConfiguration.ECGDataHandler == null)
        	globalConfiguration.ECGDataHandler = new ECGDataHandler(10000, this);
        else
        	globalConfiguration.ECGDataHandler.setDataListener(this);
        
        setTitle(getString(R.string.ecgs_list_title));

        globalConfiguration.CurrentECGActionListener = this;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config =  getBaseContext().getResources().getConfiguration();
        String lang = settings.getString("app_language", "");
        // The override applies only when a language is stored and differs from the current
        // configuration. For example, a stored "en" with a current "es" sets mLocale and the
        // default locale, while an empty value leaves mLocale null.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            mLocale = new Locale(lang);
            Locale.setDefault(mLocale);
            config.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        Intent intent = new Intent(this, BluetoothConnectionService.class);
        // BIND_AUTO_CREATE creates the service if needed. mService is set later in
        // onServiceConnected, so it can still be null right after onCreate.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

    @Override
    protected void onDestroy() {
        // Releases the binding and the receiver registered in onCreate, in the same pairing.
        unbindService (mConnection);
        mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }

    /**
     * Writes defaults only for keys that are missing, so values the user chose survive. On a first
     * run the language is set to "ES" and applied at once.
     */
    private void configureSharedPreferences() {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = pm.edit();

        if (!pm.contains(getString(R.string.app_language))) {
            editor.putString(getString(R.string.app_language), "ES");
            Miscellaneous.setLocale(new Locale("ES"), this);
        }

        if (!pm.contains(getString(R.string.telecardiology_location))) {
            editor.putString(getString(R.string.telecardiology_location), "");
        }

        if (!pm.contains(getString(R.string.telecardiology_address))) {
            editor.putString(getString(R.string.telecardiology_address), "");
        }

        editor.apply();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

        MenuItem startECGMenuItem = menu.findItem(R.id.action_start_online_ecg);
        MenuItem ecgDevicesMenuItem = menu.findItem(R.id.action_list_bluetooth_devices);
        // When connected, the start item is enabled and the device item shows its disconnect icon;
        // otherwise the start item is disabled and the device item shows the device-list icon.
        // onPrepareOptionsMenu repeats the same mapping.
        if (mStartEcgOnlineState && startECGMenuItem != null) {
            startECGMenuItem.setEnabled(true);
            startECGMenuItem.setIcon(R.drawable.nuevo_estudio_b);
            ecgDevicesMenuItem.setIcon(R.drawable.desconectar_b);
        } else {
            startECGMenuItem.setEnabled(false);
            startECGMenuItem.setIcon(R.drawable.nuevo_estudio);
            ecgDevicesMenuItem.setIcon(R.drawable.dispositivos_ecg_b);
        }
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem startECGMenuItem = menu.findItem(R.id.action_start_online_ecg);
        MenuItem ecgDevicesMenuItem = menu.findItem(R.id.action_list_bluetooth_devices);
        if (startECGMenuItem != null && mStartEcgOnlineState) {
            startECGMenuItem.setEnabled(true);
            startECGMenuItem.setIcon(R.drawable.nuevo_estudio_b);
            ecgDevicesMenuItem.setIcon(R.drawable.desconectar_b);
        } else {
            startECGMenuItem.setEnabled(false);
            startECGMenuItem.setIcon(R.drawable.nuevo_estudio);
            ecgDevicesMenuItem.setIcon(R.drawable.dispositivos_ecg_b);
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Without this, a configuration change such as rotation would bring back the system
        // language in place of the override.
        if (mLocale != null) {
            newConfig.locale = mLocale;
            Locale.setDefault(mLocale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the stored language on every resume, since the settings screen may have
        // changed it.
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        Miscellaneous.setLocale(new Locale(pm.getString(getString(R.string.app_language),
                "ES")), getApplicationContext());

        if (mViewPager.getCurrentItem() == 1) {
            setTitle(getString(R.string.ecgs_list_title));
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items. It becomes false only when the device has no Bluetooth
		// adapter.
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.action_import_ecg:
                // Opens the bundled file browser restricted to "EEVM" files, starting in the
                // public Downloads folder. The chosen path comes back under
                // REQUEST_CODE_PICK_FILE_TO_IMPORT.
                Intent fileExploreIntent = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
                        null,
                        this,
                        FileBrowserActivity.class);
                fileExploreIntent.putExtra("ua.com.vassiliev.androidfilebrowser.filterExtension", "EEVM");
                fileExploreIntent.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath",
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                startActivityForResult(
                        fileExploreIntent,
                        REQUEST_CODE_PICK_FILE_TO_IMPORT);
				break;
			case R.id.action_list_bluetooth_devices:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    // The same menu item toggles: when connected it disconnects, and otherwise it
                    // opens the device picker filtered to names matching "ELECTROSMART".
                    if (mStartEcgOnlineState) { //disconnect
                        mStartEcgOnlineState = false;

                        if (mService != null) {
                            mService.Disconnect();
                        }
                        this.supportInvalidateOptionsMenu();
                    } else { //connect
                        Intent intent = new Intent(this, ECGDevicesActivity.class);
                        intent.putExtra(ECGDevicesActivity.EXTRA_DEVICE_NAME_FILTER,"ELECTROSMART");
                        startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
                    }
                } else {
                    result = false;
                }
				break;
			case R.id.action_start_online_ecg:
                // Recording is not launched directly; the task first fetches core variables and
                // launches only if they arrive in time.
                StartOnlineEcgTask startOnlineEcgTask = new StartOnlineEcgTask(this);
                startOnlineEcgTask.execute(new Long[0]);
				break;
			case R.id.action_new_user:
				Intent intent = new Intent(this, UserDetailsActivity.class);
				startActivity(intent);
                // Switches to the users page so the list holding the new user is in view after the
                // details screen closes.
                mViewPager.setCurrentItem(0);
				break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                settingsIntent.putExtra("EXTRA_APP_LOCALE", mLocale);
                // Launched for a result so a returned EXTRA_RESTART_APP flag can restart the app
                // through the RESTART_APP case below.
                startActivityForResult(settingsIntent, RESTART_APP);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				mDeviceAddress = data.getExtras().getString(ECGDevicesActivity.EXTRA_DEVICE_ADDRESS);
                mDeviceName = data.getExtras().getString(ECGDevicesActivity.EXTRA_DEVICE_NAME);

                // The connection outcome arrives as a broadcast handled in onCreate's receiver.
                // Cancel only kills the connection attempt, and the dialog can't be dismissed any
                // other way.
                mCurrentShowingDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.connecting_with_device_title))
                        .setMessage(getString(R.string.connecting_with_device_content) + " " + mDeviceName)
                        .setCancelable(false)
                        .setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (mService != null) {
                                            mService.killConnection();
                                        }
                                    }
                                }
                        ).create();

                mCurrentShowingDialog.show();

                // If the binding has not delivered yet, the application's service is used.
                // killConnection runs before Connect so that any earlier link is dropped first.
                if (mService == null) {
                    mService = ((EcgApplication)this.getApplication()).getService();
                }
                if (mService != null) {
                    mService.killConnection();
                    mService.Connect(mDeviceAddress);
                }


			}
			break;
		case START_ONLINE_ECG:
            // Data transfer stops whether the recording was accepted or cancelled.
            if (mService == null) {
                ((EcgApplication) this.getApplication()).getService().stopDataTransfer();
            } else {
                mService.stopDataTransfer();
            }

            if (resultCode == Activity.RESULT_OK) {
				// An ECG that already has an id is saved directly. A new one needs a nonzero
				// user_id from the result; with user_id 0 nothing is saved and the segments stay
				// in mEcgObject.
				if(mEcgObject.getEcgId() > 0){
					SaveEcgTask saveEcgTask = new SaveEcgTask(this);
					saveEcgTask.execute();
				}
				else{
					long userId = data.getLongExtra("user_id", 0);
					String conclusions = data.getStringExtra("conclusions");
					
					if(userId != 0){
						GlobalConfiguration configuration = GlobalConfiguration.getInstance();
						// Selecting a user other than the current patient switches the pager
						// filter and the patient before the ECG is tagged and saved.
						if((mCurrentPatient != null && userId != mCurrentPatient.getId()) || configuration == null)
							onUserSelected(userId);
						
						mEcgObject.setUser(userId);
						mEcgObject.setConclusions(conclusions);
						
						SaveEcgTask saveEcgTask = new SaveEcgTask(this);
						saveEcgTask.execute();
					}				
				}
			}else{
				// Cancelling discards the recorded segments but keeps the object, including any
				// ECG id set for an update.
				mEcgObject.mSegmentObjects.clear();
			}
            GlobalConfiguration globalConfiguration = GlobalConfiguration.getInstance();
            if (globalConfiguration.ECGDataHandler != null) {
                // Points the shared data handler back at this activity.
                globalConfiguration.ECGDataHandler.setDataListener(this);
            }
			break;
		case SAVE_ECG:
			// Follows the same user and conclusions path as a new online ECG. Cancelling replaces
			// the study with an empty ECGObject.
			if (resultCode == Activity.RESULT_OK) {
				long userId = data.getLongExtra("user_id", 0);
				String conclusions = data.getStringExtra("conclusions");
				if(userId != 0){
					GlobalConfiguration configuration = GlobalConfiguration.getInstance();
					if((mCurrentPatient != null && userId != mCurrentPatient.getId()) || configuration == null)
						onUserSelected(userId);
					
					mEcgObject.setUser(userId);
					mEcgObject.setConclusions(conclusions);
					
					SaveEcgTask saveEcgTask = new SaveEcgTask(this);
					saveEcgTask.execute();
				}
			}else{
				mEcgObject = new ECGObject();
			}
			break;
		case REQUEST_CODE_PICK_FILE_TO_IMPORT:
			if(resultCode==RESULT_OK){
				String filePath = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
				ImportEcgTask importEcgTask = new ImportEcgTask(filePath, this);
				importEcgTask.execute();
			}
			break;
        case RESTART_APP:
            // Restarts only when the settings screen returned EXTRA_RESTART_APP set to true, using
            // a 50 ms alarm delay.
            if (data != null) {
                if (data.getExtras() != null) {
                    boolean restartApp = data.getExtras().getBoolean(
                            "EXTRA_RESTART_APP",
                            false
                    );
                    if (restartApp) {
                        restart(getApplicationContext(), 50);
                    }
                }
            }
            break;
		}
	}

    @Override
    public void onBackPressed() {
        // Reapplies the stored language so the exit dialog uses it. Yes kills an open device
        // connection before finishing, and No just closes the dialog.
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);

        Miscellaneous.setLocale(new Locale(pm.getString(getString(R.string.app_language), "ES")),
                getApplicationContext());
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mService != null && mService.isConnected()) {
                            mService.killConnection();
                        }
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Launches recording only when the service reports a connection and the battery status, parsed
     * as an integer, is above 2. For example, "3" launches the screen, while "2" shows a red
     * warning toast.
     */
    private void startOnlineEcg() {
		// Starts a new or restarts an existing Activity
		GlobalConfiguration globalConfiguration = GlobalConfiguration.getInstance();
		if (mService != null && mService.isConnected()) {
			if (globalConfiguration.ECGDataHandler == null)
				globalConfiguration.ECGDataHandler = new ECGDataHandler(10000, this);

			if(Integer.parseInt(globalConfiguration.ECGDataHandler.getBatteryStatus()) > 2)									
				runOnlineEcgActivity();
			else
	        {
				Toast t = Toast.makeText(this, getString(R.string.battery_under_2), Toast.LENGTH_LONG);
				TextView v = (TextView) t.getView().findViewById(android.R.id.message);
				v.setTextColor(Color.RED);
				t.show();
	        }
				
		} else {
            Toast.makeText(getApplicationContext(), getString(R.string.device_not_connected), Toast.LENGTH_LONG).show();
            // The menu is refreshed so the start item shows as disabled when the device turns out
            // not to be connected.
            this.supportInvalidateOptionsMenu();
        }
	}

    private void updateDeviceData() {
        if (mService != null && mService.isConnected()) {
            mService.getAllVariables();
        }
    }

	private void runOnlineEcgActivity()
	{
        Bundle bundle = new Bundle();
		// Clears buffered samples so the new session starts with no data from an earlier one.
		GlobalConfiguration.getInstance().ECGDataHandler.clearAllData();
		Intent intent = new Intent(getApplicationContext(), OnlineECGGraphActivity.class);
		intent.putExtra("EXTRA_APP_LOCALE", this.getResources().getConfiguration().locale);
		// A missing study gets a new ECGObject with no EXTRA_ECG_ID. An existing one passes its id
		// so the graph activity knows it is updating that ECG.
		if(mEcgObject == null)
			 mEcgObject = new ECGObject();
		else
			intent.putExtra("EXTRA_ECG_ID", mEcgObject.getEcgId());
		
		// When no patient is selected but an existing ECG is being updated, the patient is found
		// in two steps: the ECG row's user_id first, then the user row, which is turned into a
		// PatientObject.
		if(mCurrentPatient == null && mEcgObject.getEcgId() > 0){
			String selectionArgs[] = {String.valueOf(mEcgObject.getEcgId())};
			String selectionClause = "_id = ?";
        	Cursor cursor = this.getContentResolver().query(
        			DataProvider.EcgsColumns.CONTENT_URI, 
        			ECGsListFragment.ECGS_PROJECTION , 
        			selectionClause, 
        			selectionArgs, 
        			null // Default sort order
        			);
        	// The lookup is by primary key, so it expects exactly one row.
        	cursor.moveToFirst();
        	
        	String userSelectionArgs[] = {String.valueOf(cursor.getLong(cursor.getColumnIndex("user_id")))};
        	cursor.close();
			selectionClause = "_id = ?";
        	cursor = this.getContentResolver().query(
        			DataProvider.UsersColumns.CONTENT_URI, 
        			UsersListFragment.USERS_PROJECTION , 
        			selectionClause, 
        			userSelectionArgs, 
        			null // Default sort order
        			);
        	PatientObject patientObject = new PatientObject(cursor);
        	cursor.close();
        	bundle.putSerializable("EXTRA_PATIENT", patientObject);
		}
		else
			bundle.putSerializable("EXTRA_PATIENT", mCurrentPatient);
		intent.putExtras(bundle);			
		startActivityForResult(intent, START_ONLINE_ECG);
	}


	/**
	 * Supplies the two pager pages, users at position 0 and ECGs at position 1, and keeps the user
	 * id used to filter the ECG page. The id is -1 until setIdFilter runs.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		private long mUserId = -1;

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ItemListFragment fragment = null;
			switch (position) {
				case 0:
					fragment = new UsersListFragment();
					break;
				case 1:
					fragment = new ECGsListFragment();
					break;
			}
			// Only positions 0 and 1 are requested because getCount returns 2.
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

        public void setIdFilter(long id){
            mUserId = id;
            // Setting a filter also marks the ECG page as filtered through MainActivity's static
            // flag, which onPageSelected checks.
            MainActivity.mIsEcgFiltered = true;
        }

        public long getFilter(){
            return mUserId;
        }

	}

	@Override
	public void clearEcgFilter() {
		mCurrentPatient = null;
	}

	@Override
	public void onAttached(Fragment fragment) {
		// Fragments report themselves when attached, and only the ECG list is kept, for the filter
		// calls.
		if(fragment instanceof ECGsListFragment)
			mEcgsListFragment = (ECGsListFragment) fragment;
	}
	
	@Override
	public void onSelectedUserChange(long id) {
		// A non-negative id loads the patient from the users content URI with that id appended; a
		// negative id clears the selection.
		if (id >= 0)
			mCurrentPatient = new PatientObject(ContentUris.withAppendedId(
					DataProvider.UsersColumns.CONTENT_URI, id), getApplicationContext());		
		else 
			mCurrentPatient = null;
	}	
	
	@Override
	public void onSelectedEcgChange(long ecgId) {
		if(ecgId > 0){
			String selectionArgs[] = {String.valueOf(ecgId)};
			String selectionClause = "_id = ?";
        	Cursor cursor = this.getContentResolver().query(
        			DataProvider.EcgsColumns.CONTENT_URI, 
        			ECGsListFragment.ECGS_PROJECTION , 
        			selectionClause, 
        			selectionArgs, 
        			null // Default sort order
        			);
        	cursor.moveToFirst();	
        	cursor.close();
		}
	}

	@Override
	public void onUserSelected(long id) {
		// Negative ids are ignored. Otherwise the filter and patient are set and the pager moves
		// to page 1. onPageSelected applies the filter only if the page actually changes, which is
		// why SaveEcgTask also sets it directly.
		if (id >= 0) {
            ((AppSectionsPagerAdapter)mViewPager.getAdapter()).setIdFilter(id);
            onSelectedUserChange(id);
            mViewPager.setCurrentItem(1);
        }
	}
	
	@Override
	public void onEcgSelected(long id) {
		// Negative ids are ignored. A valid id is passed as ECG_IDENTIFIER to the segments screen,
		// which opens with a slide animation.
		if (id < 0) return;
			
		Intent intent = new Intent(getApplicationContext(),
				SegmentsListFragment.class);
		intent.putExtra("ECG_IDENTIFIER", id);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}
	
	@Override
	public void onEcgSelectedForUpdate(long id) {
		// A fresh object that carries only the existing id. runOnlineEcgActivity then passes that
		// id, and new segments are added to that ECG when it is saved.
		mEcgObject = new ECGObject();
		mEcgObject.setEcgId(id);
	}
	
	@Override
	public void onSelectedUserForNewEcg(long userId) {
		mCurrentPatient = new PatientObject(ContentUris.withAppendedId(
                DataProvider.UsersColumns.CONTENT_URI, userId), getApplicationContext());
	}
	
	@Override
	public boolean saveSegment(float[][] packetsBuffer,
			FiltersSettings filters, QRSInfo[] qrsPositions,
			QRSChannelSettings qrsChannelSettings) {
		SegmentObject segmentObject = new SegmentObject(packetsBuffer);
		segmentObject.setQrsList(qrsPositions);
		segmentObject.setFilterSettings(filters);
		segmentObject.setRegDate(new Date(System.currentTimeMillis()));
		segmentObject.setQrsChannel(ECGPacket.getChannelNumberFromConstant(qrsChannelSettings.QRSChannel));
		segmentObject.setThreshold(qrsChannelSettings.QRSThreshold);
		return mEcgObject.addSegment(segmentObject);
	}

	public void restart(Context context, int delay) {
        // A delay of 0 is raised to 1 ms, so the alarm time is always later than the current time.
        if (delay == 0) {
            delay = 1;
        }
        Intent restartIntent = context.getApplicationContext()
                .getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK together with CLEAR_TASK makes the relaunch start a fresh task once the alarm
        // fires, after this activity has finished.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                restartIntent, 0);
        AlarmManager manager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);
        finish();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // Page 0 resets the static flag and shows all ECGs. Page 1 applies the adapter's user id
        // when the flag is set and clears the filter otherwise.
        switch (i) {
            case 0:
                setTitle(getString(R.string.users_list_title));
                mIsEcgFiltered = false;
                mEcgsListFragment.clearFilter();
                break;
            case 1:
                setTitle(getString(R.string.ecgs_list_title));
                AppSectionsPagerAdapter appSectionsPagerAdapter = (AppSectionsPagerAdapter)
                        mViewPager.getAdapter();
                if (mIsEcgFiltered) {
                    mEcgsListFragment.setFilter(appSectionsPagerAdapter.getFilter());
                } else {
                    mEcgsListFragment.clearFilter();
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void dataBufferFull(ECGPacketGroup buffer) {

    }

    @Override
    public void prodVariablesUpdated(ECGDevice ecgDevice) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()
        );
        SharedPreferences.Editor editor = pm.edit();
        editor.putString("firmware_version",
                ecgDevice.FirmwareVersion
        );
        editor.putString("hardware_version",
                ecgDevice.HardwareVersion
        );
        editor.putString("programming_date",
                ecgDevice.ProgrammingDate
        );
        editor.putString("production_date",
                ecgDevice.ProductionDate
        );
        editor.putString("calibration_date",
                ecgDevice.CalibrationDate
        );
        editor.putString("uid",
                ecgDevice.UID
        );
        editor.apply();
    }

    @Override
    public void coreVariablesUpdated(ECGDevice ecgDevice) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()
        );
        SharedPreferences.Editor editor = pm.edit();
        editor.putString("battery_temp",
                ecgDevice.BatteryTemp
        );
        editor.putString("processor_temp",
                ecgDevice.ProcessorTemp
        );
        editor.putString("frontend_temp",
                ecgDevice.FrontendTemp
        );
        editor.putString("battery_level",
                ecgDevice.BatteryLevel
        );
        editor.putString("battery_voltage",
                ecgDevice.BatteryVoltage
        );
        editor.putString("battery_current",
                ecgDevice.BatteryCurrent
        );
        editor.putString("available_memory",
                ecgDevice.AvailableMemory
        );
        editor.putString("rssi",
                ecgDevice.RSSI
        );
        editor.apply();
        mCoreVariablesUpdated.open();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (BluetoothConnectionService.LocalBinder)service;
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Saves mEcgObject in the background behind a progress dialog. Afterwards it shows the owner's
     * ECG list and sets mEcgObject to null.
     */
    private class SaveEcgTask extends
			Task<Void, Void, Boolean> {
		public SaveEcgTask(Activity activity) {
			super(activity, "SaveEcgTaskFragment");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onUIReady() {
			MainActivity activity = (MainActivity)getActivityObject();
            Context context = (Context)getActivityObject();
            activity.mProgressDialogSaveEcg = new ProgressDialog(context);
            activity.mProgressDialogSaveEcg.setMessage(context.getString(R.string.msg_saving));
            activity.mProgressDialogSaveEcg.setCanceledOnTouchOutside(false);
            activity.mProgressDialogSaveEcg.setIndeterminate(true);
            activity.mProgressDialogSaveEcg.show();
        }

		@Override
		protected Boolean doInBackground(Void... params) {
			// mEcgObject is cleared after saving (in onPostExecute, once its user is selected), so
			// the next online study creates a new ECGObject in runOnlineEcgActivity.
			return mEcgObject.save(MainActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The current patient takes priority; without one, the list shows the ECGs of the user
			// stored on the saved object.
			if (mCurrentPatient != null) {
                onUserSelected(mCurrentPatient.getId());
            } else if(mEcgObject != null){
				onUserSelected(mEcgObject.getUserId());
			}
			mEcgObject = null;

			Activity activity = (Activity) getActivityObject();
			if(result){
				Toast.makeText(activity, activity.getString(R.string.save_ecg_success),
						Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(activity, activity.getString(R.string.save_ecg_fail),
						Toast.LENGTH_LONG).show();
			}
			((MainActivity) activity).mProgressDialogSaveEcg.dismiss();
			
			AppSectionsPagerAdapter appSectionsPagerAdapter = (AppSectionsPagerAdapter) mViewPager.getAdapter();
			// Set directly because onUserSelected's page switch does not fire onPageSelected when
			// page 1 is already showing.
			mEcgsListFragment.setFilter(appSectionsPagerAdapter.getFilter());
		}
	}
	
	/**
	 * Imports a file in the background. Import returning null or an empty list, or throwing
	 * FileNotFoundException, counts as failure; a one-item list succeeds only if that item is
	 * "true"; a longer list succeeds and carries user details.
	 */
	private class ImportEcgTask extends
			Task<Long, Void, Boolean> {
		
		private String mPath;
		private ArrayList<String> mUserInfo;
		
		public ImportEcgTask(String pathFile, Activity activity) {
			super(activity, "ImportEcgTaskActivity");
			mPath = pathFile;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onUIReady() {
			MainActivity activity = (MainActivity)getActivityObject();
            // The dialog is built once per activity and reused on later imports.
            if(activity.mProgressDialogImportEcg == null)
            {
            	activity.mProgressDialogImportEcg = new ProgressDialog(activity);
	            activity.mProgressDialogImportEcg.setMessage(activity.getString(R.string.msg_loading));
	            activity.mProgressDialogImportEcg.setCanceledOnTouchOutside(false);
	            activity.mProgressDialogImportEcg.setIndeterminate(true);
            }
            
            activity.mProgressDialogImportEcg.show();
        }
		
		@Override
		protected Boolean doInBackground(Long... params) {

			try {
				mUserInfo = new ECGImport().Import(mPath, (Context)getActivityObject());
				if(mUserInfo == null){
					return false;
				}else if(mUserInfo.size() > 1){
					return true;
				}else if(mUserInfo.size() == 1){
					return mUserInfo.get(0).equals("true");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			final Activity activity = (Activity) getActivityObject();	
			if(result){						

				String message = "";
				// By position, items 0–3 hold first name, last name, sex and a birth date in
				// milliseconds for the first block; items 4–7 hold the same fields, with the date
				// as dd/MM/yyyy text, for the second block; item 8 is the user row id used by OK.
				if(mUserInfo != null && mUserInfo.size() > 1){
					
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					
					message += activity.getString(R.string.import_user_info_update) + "\n";					
					message += activity.getString(R.string.full_name) + " " + mUserInfo.get(1) + ", " + mUserInfo.get(0) + "\n";
					message += activity.getString(R.string.sex) + " " + 
							(mUserInfo.get(2).equals("0") ? activity.getString(R.string.string_array_female) : activity.getString(R.string.string_array_male)) + "\n";					
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(Long.parseLong(mUserInfo.get(3)));
					message += activity.getString(R.string.birth_date) + " " + c.getTime() + "\n";
					message += activity.getString(R.string.original_user_info) + "\n";
					message += activity.getString(R.string.full_name) + " " + mUserInfo.get(5) + ", " + mUserInfo.get(4) + "\n";
					message += activity.getString(R.string.sex) + " " + 
							(mUserInfo.get(6).equals("0") ? activity.getString(R.string.string_array_female) : activity.getString(R.string.string_array_male)) + "\n";					
					try {
						// If the dd/MM/yyyy date does not parse, the birth-date line is left out
						// and the dialog still shows.
						message += activity.getString(R.string.birth_date) + " " + sdf.parse(mUserInfo.get(7)).toString() + "\n";
					} catch (ParseException e) {
						e.printStackTrace();
					}					
					
					AlertDialog ad = new AlertDialog.Builder(activity)					
							.setTitle(activity.getString(R.string.update_user_info))
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(
									activity.getString(android.R.string.ok),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {

											// OK overwrites the stored user row with the values
											// from the file, but for a birth date that does not
											// parse. Cancel keeps the stored data, while the ECG
											// itself is already imported either way.
											ContentValues values = new ContentValues();
											values.put("first_name", mUserInfo
													.get(4));
											values.put("last_name", mUserInfo
													.get(5));
											values.put("sex", mUserInfo
													.get(6));
											SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
											Date birthday = null;
											try {
												birthday = sdf.parse(mUserInfo
												.get(7));
											} catch (ParseException e) {
												e.printStackTrace();
											}
											if (birthday != null)
												values.put("birth_date", String.valueOf(birthday.getTime()));
											
											getContentResolver().update(ContentUris.withAppendedId(
													DataProvider.UsersColumns.CONTENT_URI, 
													Long.parseLong(mUserInfo.get(8))), 
													values, 
													null, 
													null
											);
										}
									}).setNegativeButton(
									activity.getString(android.R.string.cancel),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {

										}
									}).create();
					
					ad.show();
				}								
				// The success toast shows even while the user-update dialog waits for an answer.
				Toast.makeText(getApplicationContext(),
						activity.getString(R.string.import_success) + " " + mPath,
						Toast.LENGTH_LONG).show();
				
			}else {
				Toast.makeText(getApplicationContext(),
						activity.getString(R.string.import_fail),
						Toast.LENGTH_LONG).show();
			}

			((MainActivity)activity).mProgressDialogImportEcg.dismiss();
		}
	}

    /**
     * Requests core variables in the background and waits for coreVariablesUpdated, so recording
     * starts only with fresh device data.
     */
    private class StartOnlineEcgTask extends
            Task<Long, Void, Boolean> {
        public StartOnlineEcgTask(Activity activity) {
            super(activity, "StartOnlineEcgTaskFragment");
        }

        @Override
        protected void onUIReady() {
            MainActivity activity = (MainActivity)getActivityObject();
            Context context = (Context)getActivityObject();
            if(activity.mProgressDialogStartOnlineEcg == null)
            {
                activity.mProgressDialogStartOnlineEcg = new ProgressDialog(context);
                activity.mProgressDialogStartOnlineEcg.setMessage(
                        context.getString(R.string.starting_ecg_online)
                );
                activity.mProgressDialogStartOnlineEcg.setCanceledOnTouchOutside(false);
                activity.mProgressDialogStartOnlineEcg.setIndeterminate(true);
            }
            activity.mProgressDialogStartOnlineEcg.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            mService.getCoreVariables();
            // Returns true when the variable opens within 5000 ms and false on timeout.
            return mCoreVariablesUpdated.block(5000);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                startOnlineEcg();
                // Closing after a successful start makes the next start wait for a new update.
                mCoreVariablesUpdated.close();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.no_device_information_toast),
                        Toast.LENGTH_LONG).show();
                // On timeout the device is disconnected; the menu updates later, when the
                // disconnect is reported.
                if (mService != null) mService.Disconnect();
            }

            MainActivity activity = (MainActivity) getActivityObject();
            activity.mProgressDialogStartOnlineEcg.dismiss();
        }
    }
}
