// Stand-in for BtService of the ZKC Bluetooth thermal printer library (com.zkc.helper.printer.bt),
// and for the QSPRINTER printer itself, which can't be had here. Connecting succeeds for a bonded
// device whose name starts with QSPRINTER; each printed image is kept as a PNG, numbered in order,
// in the app's external files dir, folder printed/.
package com.zkc.helper.printer.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class BtService {

    private static final String TAG = "BtService";
    private static final String PRINTER_NAME_PREFIX = "QSPRINTER";

    /** msg.what of a connection state change; msg.arg1 holds the new state. */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CLOSED = 4;
    private static final int STATE_FAILED = 5;
    private static final int STATE_CONNECTED = 6;

    private static final Object sPrintedLock = new Object();

    private final Context mContext;
    private final Handler mStateHandler;
    private volatile int mState = STATE_NONE;

    /**
     * State changes go to stateHandler. The printer sends no data back, so dataHandler gets
     * nothing.
     */
    public BtService(Context context, Handler stateHandler, Handler dataHandler) {
        mContext = context.getApplicationContext();
        mStateHandler = stateHandler;
    }

    /** Connects in the background and reports connected (6) or failed (5). */
    public synchronized void connect(final String address) {
        if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
            return;
        }
        mState = STATE_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isPrinter = isBondedPrinter(address);
                synchronized (BtService.this) {
                    // A disconnect() while connecting has already reported the end.
                    if (mState == STATE_CONNECTING) {
                        setState(isPrinter ? STATE_CONNECTED : STATE_FAILED);
                    }
                }
            }
        }, "BtService connect").start();
    }

    /** Closes the connection or the attempt, and reports closed (4). */
    public synchronized void disconnect() {
        if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
            setState(STATE_CLOSED);
        }
    }

    public int getState() {
        return mState;
    }

    /** Prints the image when connected: it is kept as printed/NNNN.png. */
    public void printImage(Bitmap image) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        File folder = new File(mContext.getExternalFilesDir(null), "printed");
        folder.mkdirs();
        synchronized (sPrintedLock) {
            int number = 1;
            File file;
            while ((file = new File(folder, String.format(Locale.US, "%04d.png", number))).exists()) {
                number++;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "printing failed", e);
            }
        }
    }

    private void setState(int state) {
        mState = state;
        mStateHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private static boolean isBondedPrinter(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (address.equalsIgnoreCase(device.getAddress()) && device.getName() != null
                        && device.getName().startsWith(PRINTER_NAME_PREFIX)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no Bluetooth permission", e);
        }
        return false;
    }
}
