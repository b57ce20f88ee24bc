package com.cydadex.electrosmart;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.host.EcgDeviceStandIn;
import com.cydadex.electrosmart.host.TelecardiologyServerStandIn;
import com.cydadex.electrosmart.views.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app in Robolectric as Android starts it, from the
 * manifest's launcher activity, on a host set up by setUpHost (the ECG device paired), prints
 * what its screen shows and writes target/app-start.png.
 * Its name keeps it out of the plain test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        setUpHost(application);
        Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Activity activity = controller.setup().get();
        settle();

        System.out.println("== " + launch.getComponent().getClassName() + ": " + activity.getTitle());
        printLists(activity.getWindow().getDecorView());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("menu: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
        screenshot(activity, new File("target/app-start.png"));
    }

    // ---- Host set-up: what the phone around the app gives it. Later stand-ins plug in here. ----

    /** The stand-ins that setUpHost plugged in. */
    public static class Host {
        public EcgDeviceStandIn ecgDevice;
        public TelecardiologyServerStandIn telecardiologyServer;
    }

    public static final String ECG_DEVICE_NAME = "ELECTROSMART-0001";
    public static final String ECG_DEVICE_ADDRESS = "00:80:25:00:00:01";
    public static final String PRINTER_NAME = "QSPRINTER-0001";
    public static final String PRINTER_ADDRESS = "00:80:25:00:00:10";
    public static final String TELECARDIOLOGY_LOCATION = "CLINICA0000001";

    /**
     * Sets up the host as a phone would be (services bind for real: see pom.xml): it grants
     * BLUETOOTH_CONNECT, and has the ECG device ELECTROSMART-0001 paired, switched on and in reach,
     * and the thermal printer QSPRINTER-0001 paired beside it (the printer library's stand-in keeps
     * what it prints in the app's external files dir, printed/).
     * The telecardiology server runs on this machine (studies it receives go to
     * target/telecardiology-server/), knows the location TELECARDIOLOGY_LOCATION, and the
     * telecardiology_url setting points at it.
     */
    public static Host setUpHost(Application application) throws IOException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Host host = new Host();
        BluetoothSocket socket = pair(ECG_DEVICE_NAME, ECG_DEVICE_ADDRESS);
        host.ecgDevice = new EcgDeviceStandIn(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder()).start();
        pair(PRINTER_NAME, PRINTER_ADDRESS);
        File received = new File("target/telecardiology-server");
        FileUtils.deleteQuietly(received);
        host.telecardiologyServer = new TelecardiologyServerStandIn(received).start();
        host.telecardiologyServer.addLocation(TELECARDIOLOGY_LOCATION, "Hospital Central",
                "Av. Siempre Viva 742", "central");
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString(
                application.getString(R.string.telecardiology_url),
                host.telecardiologyServer.getBaseUrl()).apply();
        return host;
    }

    /**
     * Bonds a device and returns the RFCOMM socket that the app will get to it, whose far end
     * the device's stand-in plugs into (Robolectric hands out one socket for all devices).
     */
    public static BluetoothSocket pair(String name, String address) throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Opens Settings from the main screen's menu, as a user does. */
    public static SettingsActivity openSettings(MainActivity main, Intent[] started) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        started[0] = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, started[0]).setup().get();
    }

    /**
     * The app's lists load on the support library's loader threads: runs the main thread until no
     * load is running or waiting. No load may outlive its test, or it may reach the database of
     * the next one.
     */
    public static void settle() {
        try {
            ThreadPoolExecutor loads = (ThreadPoolExecutor) Class.forName(
                    "android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
            // With its threads started, a load waits in the queue, not in a thread still starting;
            // two quiet looks in a row cover the instant between a thread's taking it and running it.
            loads.prestartAllCoreThreads();
            for (int i = 0, quiet = 0; i < 1000 && quiet < 2; i++) {
                ShadowLooper.idleMainLooper();
                boolean idle = loads.getActiveCount() == 0 && loads.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
                quiet = idle ? quiet + 1 : 0;
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown list whose rows hold the view rowViewId. */
    public static ListView shownList(View view, int rowViewId) {
        if (view instanceof ListView && ((ListView) view).getChildCount() > 0
                && ((ListView) view).getChildAt(0).findViewById(rowViewId) != null)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i), rowViewId);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Prints the rows of each list that is shown, one line a row. */
    static void printLists(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("list: " + list.getCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("  " + texts(list.getChildAt(i)).trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printLists(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        String result = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result += texts(((ViewGroup) view).getChildAt(i));
        return result;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
