package com.cydadex.electrosmart.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The link to the ECG device, bound by the application and MainActivity. Only its members are
 * here yet: the link itself comes with its own issue, and until then no device connects.
 */
public class BluetoothConnectionService extends Service {

    private final LocalBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The device operations, called on the binder itself.
     */
    public class LocalBinder extends Binder {

        public void Connect(String address) {
        }

        public void Disconnect() {
        }

        public void killConnection() {
        }

        public boolean isConnected() {
            return false;
        }

        public void getAllVariables() {
        }

        public void getCoreVariables() {
        }

        public void stopDataTransfer() {
        }

        public void startDataTransfer() {
        }
    }
}
