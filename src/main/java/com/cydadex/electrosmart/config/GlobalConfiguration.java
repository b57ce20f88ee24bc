package com.cydadex.electrosmart.config;

import android.os.Handler;

import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.graphics.OnECGActionPerformedListener;

/**
 * Objects shared by the screens and the Bluetooth service for the life of the process.
 */
public class GlobalConfiguration {

    private static GlobalConfiguration sInstance = null;

    /**
     * MainActivity's handler; message 0 starts an online study.
     */
    public Handler MainHandler = null;

    /**
     * The data handler that the device feeds; null until MainActivity makes it.
     */
    public ECGDataHandler ECGDataHandler = null;

    /**
     * Where the graph screens report their actions (saving a segment).
     */
    public OnECGActionPerformedListener CurrentECGActionListener = null;

    public static synchronized GlobalConfiguration getInstance() {
        if (sInstance == null)
            sInstance = new GlobalConfiguration();
        return sInstance;
    }
}
