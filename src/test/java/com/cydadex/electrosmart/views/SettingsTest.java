/*
 * Checks the settings screen opened from the main activity through AppStart.openSettings: a
 * language change that restarts the app, device values a Bluetooth connection stores, and the
 * version summary with the OK button. The language test follows the restart by hand, handing the
 * settings result to the main activity and building a new main activity from the intent held by
 * the alarm it schedules. The device test fakes the device picker's answer, then idles the main
 * looper until the connection's toast arrives.
 */
package com.cydadex.electrosmart.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.EcgApplication;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shows page 0 and idles so the title is the users page's; the expected titles are Spanish
     * before the change and English after.
     */
    private static String usersTitle(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        return activity.getTitle().toString();
    }

    /** No list load outlives the test. */
    @After
    public void settle() {
        AppStart.settle();
    }

    @Test
    public void aLanguageChangeRestartsTheAppInTheOtherLanguage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Pacientes", usersTitle(main));

        // openSettings puts the intent it started settings with into this array, which
        // receiveResult needs below.
        Intent[] started = new Intent[1];
        SettingsActivity settings = AppStart.openSettings(main, started);
        ((ListPreference) settings.findPreference("app_language")).setValue("EN");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.language_changed_title), shadowOf(dialog).getTitle());
        // The neutral button closes the language dialog, after which settings is expected to be
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());

        // The result is handed back by hand; on it the main activity finishes and schedules an
        // alarm.
        shadowOf(main).receiveResult(started[0], shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's pending intent holds the launch intent the relaunched activity is built
        // from.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();

        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals("Patients", usersTitle(relaunched));
    }

    @Test
    public void theDeviceValuesStoredByAConnectionShowInSettings() throws Exception {
        AppStart.Host host = AppStart.setUpHost(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity before = AppStart.openSettings(main, new Intent[1]);
        // Before any connection the firmware summary is unset.
        assertNull(before.findPreference("firmware_version").getSummary());

        shadowOf(main).clickMenuItem(R.id.action_list_bluetooth_devices);
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Fakes the device picker's answer with the address and name of the device the host set
        // up.
        Intent picked = new Intent().putExtra("external_device_address", AppStart.ECG_DEVICE_ADDRESS)
                .putExtra("external_device_name", AppStart.ECG_DEVICE_NAME);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
        // The connection finishes off the main thread, so the loop idles the main looper every 5
        // ms until a toast appears or 5 seconds pass; on a timeout the assertion below fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(main.getString(R.string.device_connected_ok), ShadowToast.getTextOfLatestToast());

        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);
        // The summaries are expected to show the values the connection stored.
        assertEquals("12", settings.findPreference("firmware_version").getSummary());
        assertEquals("1", settings.findPreference("uid").getSummary());
        assertEquals("87", settings.findPreference("battery_level").getSummary());
        assertEquals("190", settings.findPreference("rssi").getSummary());
        // Stopping the device and killing the connection keeps them from running into later tests.
        host.ecgDevice.stop();
        ((EcgApplication) main.getApplication()).getService().killConnection();
    }

    @Test
    public void settingsShowsTheVersionAndOkCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = AppStart.openSettings(main, new Intent[1]);

        assertEquals("1.0", settings.findPreference("app_version").getSummary());
        settings.findViewById(R.id.settingsButtonOk).performClick();
        // The OK button finishes the settings screen.
        assertTrue(settings.isFinishing());
    }
}
