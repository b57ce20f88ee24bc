/*
 * Reports the state of external storage: writable only when it is mounted, and readable when it is
 * mounted either read-write or read-only.
 */
package com.cydadex.electrosmart.tools.sd;

import android.os.Environment;

public class FileManager {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
