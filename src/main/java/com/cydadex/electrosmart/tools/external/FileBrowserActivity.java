package com.cydadex.electrosmart.tools.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The file and folder picker. It lists the folders of the current folder and its files with the
 * asked extension, compared ignoring case. A tap on a folder opens it and Up goes to the parent.
 * In file mode a tap on a file returns it; in folder mode the select button returns the current
 * folder. Back cancels.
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

    private boolean mSelectDirectory;
    private String mFilterExtension;
    private File mDirectory;
    private final ArrayList<File> mEntries = new ArrayList<File>();
    private ArrayAdapter<String> mAdapter;
    private TextView mCurrentDirectoryTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ua_com_vassiliev_filebrowser_layout);

        Intent intent = getIntent();
        mSelectDirectory = SELECT_DIRECTORY_ACTION.equals(intent.getAction());
        mFilterExtension = intent.getStringExtra(EXTRA_FILTER_EXTENSION);
        String path = intent.getStringExtra(EXTRA_DIRECTORY_PATH);
        File directory = path != null ? new File(path) : Environment.getExternalStorageDirectory();
        if (!directory.isDirectory())
            directory = Environment.getExternalStorageDirectory();

        mCurrentDirectoryTextView = (TextView) findViewById(R.id.currentDirectoryTextView);

        Button upButton = (Button) findViewById(R.id.upDirectoryButton);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parent = mDirectory.getParentFile();
                if (parent != null)
                    showDirectory(parent);
            }
        });

        Button selectButton = (Button) findViewById(R.id.selectCurrentDirectoryButton);
        selectButton.setVisibility(mSelectDirectory ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPath(EXTRA_DIRECTORY_PATH_RETURN, mDirectory);
            }
        });

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView fileListView = (ListView) findViewById(R.id.fileListView);
        fileListView.setAdapter(mAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mEntries.get(position);
                if (file.isDirectory())
                    showDirectory(file);
                else if (!mSelectDirectory)
                    returnPath(EXTRA_FILE_PATH_RETURN, file);
            }
        });

        showDirectory(directory);
    }

    /**
     * Lists the folder: its folders first, then its files with the asked extension, each group
     * sorted by name. Folders show with a trailing "/".
     */
    private void showDirectory(File directory) {
        mDirectory = directory;
        mCurrentDirectoryTextView.setText(getString(R.string.current_directory_search_file) + " "
                + directory.getAbsolutePath());
        File[] files = directory.listFiles();
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        mEntries.clear();
        for (File file : files) {
            if (file.isDirectory())
                mEntries.add(file);
        }
        for (File file : files) {
            if (file.isFile() && (mFilterExtension == null || mFilterExtension
                    .equalsIgnoreCase(Miscellaneous.getFileExtension(file.getName()))))
                mEntries.add(file);
        }
        mAdapter.clear();
        for (File file : mEntries)
            mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
    }

    private void returnPath(String extra, File file) {
        Intent result = new Intent();
        result.putExtra(extra, file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
