package com.cydadex.electrosmart;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cydadex.electrosmart.communication.BluetoothConnectionService;

/**
 * Binds the Bluetooth service for its whole life, which keeps the service, and the link to the
 * device, alive while the screens come and go.
 */
public class EcgApplication extends Application {

    private BluetoothConnectionService.LocalBinder mService = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = (BluetoothConnectionService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, BluetoothConnectionService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        unbindService(mConnection);
        super.onTerminate();
    }

    /**
     * The service's binder, null until the binding is delivered.
     */
    public BluetoothConnectionService.LocalBinder getService() {
        return mService;
    }
}
