/*
 * Robolectric tests of the main screen: the pager's opening page and the title that follows each
 * page, the exit confirmation that back brings up, and a Bluetooth device pick that arrives before
 * the service's bindings do. Each test builds its own MainActivity, and the @After hook waits for
 * list loads before the next test starts.
 */
package com.cydadex.electrosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** No list load outlives the test. */
    @After
    public void settle() {
        // Runs the main looper until the loader pool has no active or queued load, seen idle twice
        // in a row, or until 1000 rounds have passed.
        AppStart.settle();
    }

    @Test
    public void opensOnTheEcgListAndPageZeroIsTheUsersList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // The screen opens on page 1, the ECG list, and the title follows the page shown.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.ecgs_list_title), activity.getTitle());

        pager.setCurrentItem(0);
        // Idling the main looper lets the page-change handling run before the title is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.users_list_title), activity.getTitle());
    }

    @Test
    public void backAsksToExitAndYesFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back does not finish the screen; it only shows the exit dialog, and the screen finishes
        // after the positive button is clicked.
        activity.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_title), shadowOf(dialog).getTitle());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDevicePickedBeforeTheServiceIsBoundShowsTheConnectingDialog() {
        // as when the process ended while the picker was in front: the new screen gets the pick
        // as it starts, before the service's bindings (its own, the application's) arrive
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        shadowOf(activity).clickMenuItem(R.id.action_list_bluetooth_devices);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Intent picked = new Intent().putExtra("external_device_address", AppStart.ECG_DEVICE_ADDRESS)
                .putExtra("external_device_name", AppStart.ECG_DEVICE_NAME);
        // Delivers the picked device to the activity as the picker's result for the intent it
        // started.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connecting_with_device_title), shadowOf(dialog).getTitle());
        assertTrue(dialog.isShowing());
        // The negative button dismisses the connecting dialog once the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
