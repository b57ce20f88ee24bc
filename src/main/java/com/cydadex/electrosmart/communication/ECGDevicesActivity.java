package com.cydadex.electrosmart.communication;

import android.app.Activity;

/**
 * The Bluetooth device picker. Only the names of its extras are here yet; the picker comes with
 * its own issue.
 */
public class ECGDevicesActivity extends Activity {

    /**
     * In: the name that the listed devices must match.
     */
    public static final String EXTRA_DEVICE_NAME_FILTER = "EXTRA_DEVICE_NAME_FILTER";

    /**
     * Out, with RESULT_OK: the picked device's address and name.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "external_device_address";
    public static final String EXTRA_DEVICE_NAME = "external_device_name";
}
