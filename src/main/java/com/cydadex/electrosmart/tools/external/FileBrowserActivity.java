package com.cydadex.electrosmart.tools.external;

import android.app.Activity;

/**
 * The file and folder picker. Only the names of its actions and extras are here yet; the picker
 * comes with its own issue.
 */
public class FileBrowserActivity extends Activity {

    public static final String SELECT_FILE_ACTION =
            "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION";
    public static final String SELECT_DIRECTORY_ACTION =
            "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION";

    /**
     * In: the folder to start in, and the extension of the files to list.
     */
    public static final String EXTRA_DIRECTORY_PATH =
            "ua.com.vassiliev.androidfilebrowser.directoryPath";
    public static final String EXTRA_FILTER_EXTENSION =
            "ua.com.vassiliev.androidfilebrowser.filterExtension";

    /**
     * Out, with RESULT_OK: the picked file or folder.
     */
    public static final String EXTRA_FILE_PATH_RETURN =
            "ua.com.vassiliev.androidfilebrowser.filePathRet";
    public static final String EXTRA_DIRECTORY_PATH_RETURN =
            "ua.com.vassiliev.androidfilebrowser.directoryPathRet";
}
