/*
 * Lists stored ECG recordings from the content provider in a searchable list, optionally limited
 * to one user, and runs the per-ECG actions offered by a long-press context menu. A CursorLoader
 * rebuilds its query from the search box text and mFilter each time loader 0 restarts, and
 * EcgAdapter turns each returned row into a list item. Menu actions either change the provider
 * directly, open other activities whose results come back through onActivityResult keyed by the
 * request codes, or start background tasks. ExportEcgTask writes an ECG file to a chosen folder
 * and offers to email it, while JSONSendEevmTask packs the ECG file and a zipped PDF into JSON and
 * posts it to the telecardiology server set in preferences, making up to three attempts.
 */
package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydadex.electrosmart.EcgApplication;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.communication.BluetoothConnectionService;
import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.customDialogs.DatePickerDialogActivity;
import com.cydadex.electrosmart.customDialogs.EditConclusionsDialog;
import com.cydadex.electrosmart.data.ECGExport;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.PdfCreator;
import com.cydadex.electrosmart.tools.external.FileBrowserActivity;
import com.cydadex.electrosmart.tools.external.ZipManager;
import com.spazedog.lib.taskmanager.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation goes to the host through mCallbackHandler, inherited from ItemListFragment; the
 * displayed rows depend on mFilter plus the search box, and setFilter and every edit of the search
 * text end in a restart of loader 0.
 */
public class ECGsListFragment extends ItemListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The three request codes route results in onActivityResult; each must stay distinct from the
     * others.
     */
    public static final int REQUEST_CODE_PICK_DIR_TO_EXPORT = 101;
    public static final int DIALOG_DATE_RESULT = 100;
    public static final int CREATE_PDF_RESULT = 102;

    /**
     * A value of -1 means no user filter; a value of zero or more is a user _id that
     * onCreateLoader adds to the query.
     */
    protected long mFilter = -1;
    private static final String FILTER = "FILTER";
    public static final String ECG_ID = "ECG_ID";

    /**
     * Owned by the fragment so that ExportEcgTask creates the dialog once and reuses it on later
     * exports.
     */
    private ProgressDialog mProgressDialog = null;
    BluetoothConnectionService.LocalBinder mService;

    /**
     * Holds the ECG chosen for export while the folder picker is open, because the picker's result
     * is only read for the directory path.
     */
    protected long mEcgId = -1;
    /**
     * Static so that the cancel listener built in JSONSendEevmTask.onUIReady can reach the running
     * task; onCancelled sets it back to null.
     */
    private static JSONSendEevmTask mJsonSendTask = null;

    public static final String DATE_PICKER_TIME = "DATE_PICKER_TIME";

    /**
     * Column list for single-row lookups by _id in the context menu and in JSONSendEevmTask; the
     * trailing numbers give each column's index. It has no segment_count, so cursors built from it
     * must not be handed to EcgAdapter, which reads that column.
     */
    public static final String[] ECGS_PROJECTION = new String[] {
        "_id",  //0
        "ecg_date",  //1
        "user_id", //2
        "first_name", //3
        "last_name", //4
        "document_type", //5
        "document_number", //6
        "birth_date", //7
        "created_user", //8
        "exported", //9
        "conclusions" //10
    };

    /**
     * Its text is read on every onCreateLoader call, so it has to be assigned before the first
     * initLoader.
     */
    EditText editTextSearch;

    /**
     * Both values go into the bundle so that a recreated fragment keeps its user filter and the
     * ECG still waiting for an export folder; onActivityCreated reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current users filter
        outState.putLong(FILTER, mFilter);
        outState.putLong(ECG_ID, mEcgId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is set before the loader starts because onCreateLoader and onLoadFinished
        // cast getListAdapter() to CursorAdapter.
        setListAdapter(new EcgAdapter(getActivity(), null, 0));

        editTextSearch = (EditText)getView().findViewById(R.id.editTextSearch);
        // This fragment is the TextWatcher, so afterTextChanged reruns the query on every edit.
        editTextSearch.addTextChangedListener(this);

        // Restoring happens before initLoader so that the first query already uses the saved
        // filter; a missing key falls back to -1, meaning no filter.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getLong(FILTER, -1);
            mEcgId = savedInstanceState.getLong(ECG_ID, -1);
        }
        // Loader 0 is the only loader; setFilter and applyFilter restart it under the same id.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.ecg_item, menu);
    }

    @Override
    public boolean	onContextItemSelected(MenuItem item) { 

        // info.id is the row id CursorAdapter reports, which is the _id column of the pressed row;
        // every case below acts on it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long id = info.id;

        switch (item.getItemId()) {
            case R.id.action_export_segment:

                // The picker's result carries only a directory path, so onActivityResult takes the
                // ECG id from this field.
                mEcgId = id;

                // Opens FileBrowserActivity in directory-selection mode, starting in the public
                // Downloads folder with an extension filter extra; the chosen path comes back
                // under REQUEST_CODE_PICK_DIR_TO_EXPORT.
                Intent intent = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
                        null, getActivity(), FileBrowserActivity.class);

                intent.putExtra("ua.com.vassiliev.androidfilebrowser.filterExtension", "EEVM");
                intent.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath",
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

                startActivityForResult(intent, REQUEST_CODE_PICK_DIR_TO_EXPORT);

                break;

            case R.id.action_delete_ecg: {

                final String msgTextFirst = getString(R.string.confirm_item_deletion_ecg_first);
                final String msgTextSecond = getString(R.string.confirm_item_deletion_ecg_second);

                // Deletion takes two confirmations. In the first dialog the positive button is
                // labelled "no" and only closes it, while the negative button labelled "yes" opens
                // the second dialog, whose "yes" alone calls deleteItem.
                AlertDialog deleteDialog =
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(getString(R.string.confirm_item_deletion_title))
                                .setMessage(msgTextFirst)
                                .setPositiveButton(getString(android.R.string.no), null)
                                .setNegativeButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        new AlertDialog.Builder(getActivity())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(R.string.confirm_item_deletion_title)
                                                .setMessage(msgTextSecond)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteItem(id);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, null)
                                                .show();
                                    }
                                })
                                .create();
                deleteDialog.show();

                break;
            }

            case R.id.edit_conclusions:

                // EditConclusionsDialog receives the row id under "_id"; no result is expected, so
                // it is started with startActivity.
                Intent editOrAddConclusionsDialogIntent = new Intent(getActivity(),
                        EditConclusionsDialog.class);
                editOrAddConclusionsDialogIntent.putExtra("_id", id);
                startActivity(editOrAddConclusionsDialogIntent);
                break;

            case R.id.ecg_change_date: {

                // Reads the current ecg_date so the picker can open at it; moveToFirst assumes the
                // row still exists, as the id comes from a row shown in the list.
                Cursor ecgCursor = getActivity().getApplicationContext().
                        getContentResolver().
                        query(DataProvider.EcgsColumns.CONTENT_URI,
                        ECGS_PROJECTION,
                                "_id = ?",
                                new String[] {String.valueOf(id)},
                                null);
                ecgCursor.moveToFirst();

                long ecgTime = ecgCursor.getLong(ecgCursor.getColumnIndex("ecg_date"));

                Intent i = new Intent(getActivity(), DatePickerDialogActivity.class);
                i.putExtra("ecg_time", ecgTime);
                i.putExtra("ecg_id", id);
                // The picked time returns through onActivityResult under DIALOG_DATE_RESULT, where
                // the row to update is read from the returned intent's ECG_ID extra, not from
                // mEcgId.
                startActivityForResult(i, DIALOG_DATE_RESULT);

                ecgCursor.close();

                break;
            }

            case R.id.ecg_send_telecardiology:

                // Sending needs a non-empty telecardiology location in the default preferences. A
                // missing key and an empty value show the same alert, and the break leaves the
                // switch without starting the task.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (!prefs.contains(getString(R.string.telecardiology_location))) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.confirm_export_ecg_title))
                            .setMessage(getString(R.string.telecardiology_dialog_message_error))
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    alertDialog.show();
                    break;
                } else {
                    String idLocation = prefs.getString(getString(R.string.telecardiology_location), "");
                    if (idLocation.equals("")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getString(R.string.confirm_export_ecg_title))
                                .setMessage(getString(R.string.telecardiology_dialog_message_error))
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                        break;
                    }
                }

                // Kept in the static mJsonSendTask so that the progress dialog's cancel listener
                // can stop it; the Task base receives the activity and the tag
                // "TelecardiologySendEcg".
                mJsonSendTask = new JSONSendEevmTask(getActivity(), "TelecardiologySendEcg", id, getActivity());
                mJsonSendTask.execute();
                break;

            case R.id.action_create_pdf:

                // PdfExportActivity gets the row id as ECG_TO_EXPORT; its result, carrying the
                // written file path, is handled under CREATE_PDF_RESULT.
                Intent pdfIntent = new Intent(getActivity().getApplicationContext(),
                                       PdfExportActivity.class);
                pdfIntent.putExtra("ECG_TO_EXPORT", id);
                startActivityForResult(pdfIntent, CREATE_PDF_RESULT);
                break;

            case R.id.action_add_segments: {

                Cursor ecgCursor = getActivity().getApplicationContext().
                        getContentResolver().
                        query(DataProvider.EcgsColumns.CONTENT_URI,
                                ECGS_PROJECTION,
                                "_id = ?",
                                new String[] {String.valueOf(id)},
                                null);
                ecgCursor.moveToFirst();

                long ecgDate = ecgCursor.getLong(ecgCursor.getColumnIndex("ecg_date"));
                // 86400000 ms is 24 hours, so segments are added to the existing ECG only within a
                // day of its recorded date. Example: ECG at 10:00 and now 09:00 next day gives a
                // limit of 10:00, which is after now, so the update path runs; at 11:00 the
                // new-ECG branches run instead.
                Date updateLimit = new Date(ecgDate + 86400000);
                Date now = new Date(System.currentTimeMillis());
                // The service is fetched from the application on each use; a null value is handled
                // like a disconnected device below.
                mService = ((EcgApplication) getActivity().getApplication()).getService();

                if (updateLimit.after(now)) {

                    // Hands the id to the host for an update, then posts an empty message with
                    // what = 0 to GlobalConfiguration's MainHandler.
                    mCallbackHandler.onEcgSelectedForUpdate(id);
                    GlobalConfiguration.getInstance().MainHandler.obtainMessage(0).
                            sendToTarget();

                } else if (mService == null || !mService.isConnected()) {

                    // Outside the 24-hour window a new ECG is needed, and that needs a connected
                    // device, so without one only a toast appears.
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.add_segment_not_possible),
                            Toast.LENGTH_LONG).
                            show();
                } else {

                    // Read the user before the cursor is closed below.
                    final long userId = ecgCursor.getLong(ecgCursor.getColumnIndex("user_id"));

                    // Offers to record a new ECG for the same user; "yes" passes userId to the
                    // host and posts the same message 0 as the update path.
                    AlertDialog newEcgDialog =
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getString(R.string.start_online_ecg))
                                    .setMessage(getString(R.string.text_dialog_new_ecg_from_ECGList))
                                    .setNegativeButton(getString(android.R.string.no), null)
                                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mCallbackHandler.onSelectedUserForNewEcg(userId);
                                            GlobalConfiguration.getInstance().MainHandler.obtainMessage(0).
                                                    sendToTarget();
                                        }
                                    })
                                    .create();
                    newEcgDialog.show();
                }

                // Closed after every branch; the dialog's listener runs later and so uses the
                // copied userId rather than the cursor.
                ecgCursor.close();
                break;
            }

            default:
                break;
        }
        // The superclass decides the returned flag for every item, including those handled above.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap opens the ECG through the host callback, using the row's _id.
        super.onListItemClick(l, v, position, id);
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbackHandler.onEcgSelected(id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The filter banner is hidden and the adapter emptied while the new query runs;
        // onLoadFinished shows the banner again when a user filter is set.
        RelativeLayout rlFilter = (RelativeLayout) getView().findViewById(R.id.filter);
        rlFilter.setVisibility(View.INVISIBLE);

        ((CursorAdapter) getListAdapter()).swapCursor(null);

        String selection;
        String[] selectionArgs;

        // With a user filter the search is limited to that user. The search text is bound as a
        // LIKE argument wrapped in %, so typing "ann" gives "%ann%", which matches anywhere in
        // first name, last name or document number; an empty box gives "%%", which matches any
        // non-null value. The parentheses make user_id apply to all three ORs, since AND binds
        // tighter than OR.
        if(mFilter >=0) {

            selection = "(first_name LIKE ? OR " +
                    "last_name LIKE ? OR " +
                    "document_number LIKE ? " +
                    ") AND user_id = ? ";
            selectionArgs = new String[]{"%"+editTextSearch.getText()+"%", "%"+editTextSearch.getText()+"%",
                    "%"+editTextSearch.getText()+"%", String.valueOf(mFilter)};
        }
        else {
            selection = "first_name LIKE ? OR " +
                        "last_name LIKE ? OR " +
                        "document_number" +
                        " LIKE ?";

            selectionArgs = new String[]{"%"+editTextSearch.getText()+"%", "%"+editTextSearch.getText()+"%",
                    "%"+editTextSearch.getText()+"%"};
        }

        // This local list shadows the static ECGS_PROJECTION and adds segment_count at index 11,
        // the column EcgAdapter needs for its segment count.
        final String[] ECGS_PROJECTION = new String[] {
                "_id",  //0
                "ecg_date",  //1
                "user_id", //2
                "first_name", //3
                "last_name", //4
                "document_type", //5
                "document_number", //6
                "birth_date", //7
                "created_user", //8
                "exported", //9
                "conclusions", //10
                "segment_count" //11
        };
        // Newest ECGs come first.
        final String SORT_ORDER = "ecg_date DESC";

        return new CursorLoader(getActivity(),
                DataProvider.EcgsColumns.CONTENT_URI,
                ECGS_PROJECTION,
                selection,
                selectionArgs,
                SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        RelativeLayout rlFilter = (RelativeLayout) getView().findViewById(R.id.filter);

        // Only exactly -1 hides the banner here; a user filter shows which user the list is
        // limited to.
        if(mFilter != -1) {

            TextView tvFilter = (TextView) getView().findViewById(R.id.textViewFilter);
            String text;

            rlFilter.setVisibility(View.VISIBLE);


            // All rows share the filtered user_id, so the first row supplies the user's name;
            // moving the cursor here does not disturb the adapter, which positions it for each row
            // itself.
            if(data.getCount()!=0){

                data.moveToFirst();
                text = getString(R.string.ecgs_filtered_text) + ' '
                        + data.getString(data.getColumnIndex("last_name")) + ", "
                        + data.getString(data.getColumnIndex("first_name"));
            }else{

                // With no matching ECGs the name comes from the users table by _id = mFilter;
                // moveToFirst assumes that user exists.
                String[] selectionArgs = {String.valueOf(mFilter)};

                Cursor usersCursor = getActivity().getContentResolver().
                        query(DataProvider.UsersColumns.CONTENT_URI,
                                UsersListFragment.USERS_PROJECTION,
                                "_id = ?",
                                selectionArgs,
                                null);

                usersCursor.moveToFirst();
                text = getString(R.string.no_results_filtered_text) + ' '
                        + usersCursor.getString(usersCursor.getColumnIndex("last_name")) + ", "
                        + usersCursor.getString(usersCursor.getColumnIndex("first_name"));
                usersCursor.close();
            }

            tvFilter.setText(text);
        }else{

            rlFilter.setVisibility(View.INVISIBLE);
        }

        ((CursorAdapter) getListAdapter()).swapCursor(data);
    }

    /**
     * Drops the adapter's cursor so the list no longer reads from a cursor the loader is
     * releasing.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    /**
     * Static adapter that binds rows of the loader's cursor into ecg_list_item views; that cursor
     * must contain segment_count, exported, birth_date and the name columns.
     */
    public static class EcgAdapter extends CursorAdapter {

        Context mContext;

        public EcgAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mContext = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.ecg_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Day, full month name and year, in the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");

            TextView dateItem = (TextView)view.findViewById(R.id.date);

            long ecgDate = cursor.getLong(cursor.getColumnIndex("ecg_date"));
            // Years from the ECG until now; subtracted from the patient's current age below.
            int ageEcg = Miscellaneous.getYearsDiff(ecgDate, System.currentTimeMillis());

            dateItem.setText(df.format(cursor.getLong(cursor.getColumnIndex("ecg_date"))));

            TextView nameItem = (TextView)view.findViewById(R.id.UserName);
            nameItem.setText(cursor.getString(cursor.getColumnIndex("last_name")) + ", " +
                    cursor.getString(cursor.getColumnIndex("first_name")));

            // birth_date is read as a string and parsed as epoch milliseconds, so a non-numeric
            // value throws NumberFormatException while the row is bound.
            long birthDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("birth_date")));
            int age = Miscellaneous.getYearsDiff(birthDate, System.currentTimeMillis());

            TextView ageItem = (TextView)view.findViewById(R.id.Age);
            // The age shown is the age at recording: years since birth minus years since the ECG.
            // If getYearsDiff returns 40 and 3, the text is "37 ".
            ageItem.setText((age-ageEcg) + " ");

            TextView exportedItem = (TextView)view.findViewById(R.id.Exported);
            // Recycled views can keep the red colour of a failed row, so black is set before the
            // switch.
            exportedItem.setTextColor(Color.BLACK);
            int exported = Integer.parseInt(cursor.getString(cursor.getColumnIndex("exported")));

            // 0 means not exported, 1 exported and 2 failed, the value JSONSendEevmTask writes
            // when a send fails; any other value leaves the text as it was.
            switch(exported){

                case 0:

                    exportedItem.setText(R.string.ecg_not_exported_text);
                    break;

                case 1:

                    exportedItem.setText(R.string.ecg_exported_text);
                    break;

                case 2:

                    exportedItem.setTextColor(Color.RED);
                    exportedItem.setText(R.string.ecg_export_failed);
                    break;

                default:
                    break;
            }

            TextView segmentsCountItem = (TextView)view.findViewById(R.id.SegmentsCount);
            // segment_count exists only in onCreateLoader's projection.
            int ecgSegmentCount = cursor.getInt(cursor.getColumnIndex("segment_count"));
            segmentsCountItem.setText(ecgSegmentCount + " ");
        }
    }

    /**
     * Acts only when the value changes. Both branches restart loader 0 so the next query uses the
     * new user id; with no activity, nothing restarts and mFilter is read by the next
     * onCreateLoader call.
     */
    @Override
    public void setFilter(long filter) {

        if (mFilter != filter) {
            mFilter = filter;

            if(isAdded() || isResumed()){
                applyFilter();
            }
            else if (getActivity() != null) {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    private void applyFilter(){
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The id is part of the URI, so no selection is passed.
     */
    @Override
    public void deleteItem(long id) {

        getActivity().getApplicationContext().getContentResolver().
                delete(ContentUris.withAppendedId(DataProvider.EcgsColumns.CONTENT_URI, id),
                        null,
                        null);
    }

    /**
     * The host is told first, then the superclass clears its own filter state.
     */
    @Override
    public void clearFilter(){

        if (mCallbackHandler != null) {
            mCallbackHandler.clearEcgFilter();
        }

        super.clearFilter();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every edit reruns the query with the new text; the other two TextWatcher methods do nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {

        applyFilter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case DIALOG_DATE_RESULT:

                if(data != null) {

                    Bundle bun = data.getExtras();

                    // The update runs only when both extras are present, so the 0 defaults below
                    // never reach the provider.
                    if (bun.containsKey(DATE_PICKER_TIME) &&
                            bun.containsKey(ECG_ID)) {

                        ContentValues v = new ContentValues();
                        v.put("ecg_date", data.getLongExtra(DATE_PICKER_TIME, 0));
                        // Appending the id as a path segment addresses the single ECG row, the
                        // same form ContentUris.withAppendedId gives in deleteItem.
                        getActivity().getContentResolver().
                                update(Uri.withAppendedPath(DataProvider.EcgsColumns.CONTENT_URI,
                                                            String.valueOf(data.getLongExtra(ECG_ID, 0))),
                                                            v,
                                                            null,
                                                            null);
                    }
                }
                break;

            case REQUEST_CODE_PICK_DIR_TO_EXPORT:

                if(data != null) {

                    Bundle b = data.getExtras();

                    // ExportEcgTask gets the ECG id and the directory as strings, in that order,
                    // matching params[0] and params[1] in doInBackground.
                    if (b.containsKey("ua.com.vassiliev.androidfilebrowser.directoryPathRet")) {

                        String path = b.getString("ua.com.vassiliev.androidfilebrowser.directoryPathRet");

                        ExportEcgTask exportTask = new ExportEcgTask(this);
                        exportTask.execute(String.valueOf(mEcgId), path);
                    }
                }
                break;

            case CREATE_PDF_RESULT:

                if(data != null) {

                    // Only RESULT_OK offers the email; any other code shows a failure toast, and
                    // null data shows nothing.
                    if(resultCode == Activity.RESULT_OK) {

                        String ERROR_FILE_DESTINATION = "";

                        Bundle b = data.getExtras();
                        final String fileDest = b.getString("EXTRA_RESULT_FILE_DESTINATION");
                        final String fileDestination = (fileDest == null) ? ERROR_FILE_DESTINATION : fileDest;

                        AlertDialog myAskForEmailAttachment =
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(android.R.drawable.ic_dialog_email)
                                        .setTitle(getString(R.string.pdf_export_successful))
                                        .setMessage(R.string.pdf_export_send_email)
                                        .setNegativeButton(getString(R.string.button_no), null)
                                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                Uri URI = Uri.parse("file://" + fileDestination);
                                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                emailIntent.setType("plain/text");
                                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, URI);
                                                startActivity(Intent.createChooser(emailIntent, getString(R.string.creating_email)));
                                            }
                                        })
                                        .create();
                        myAskForEmailAttachment.show();

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.pdf_export_failed), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turns the current rotation into a fixed orientation constant so the export can lock the
     * screen. The size check infers the natural orientation: a phone at ROTATION_90 with width
     * greater than height is natural portrait and gets LANDSCAPE, while a device at ROTATION_0
     * with width greater than height fails the first test and gets LANDSCAPE from the else branch.
     */
    private static int getScreenOrientation(Activity activity) {

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Inner class so it can reach the fragment's activity and strings; params are the ECG id as a
     * decimal string and the destination folder.
     */
    private class ExportEcgTask extends Task<String, Void, Boolean> {

        private long mId;
        private String mPath;

        public ExportEcgTask(Fragment fragment){
            super(fragment, "ExportEcgTaskFragment");
        }

        @Override
        protected void onUIReady() {

            // The orientation is locked to the current one so a rotation does not recreate the
            // activity while the non-cancelable dialog is up; onPostExecute releases the lock.
            ECGsListFragment fragment = ((ECGsListFragment) getFragmentObject());

            Activity a = (Activity) getActivityObject();

            a.setRequestedOrientation(getScreenOrientation(a));

            Context c = (Context) getActivityObject();

            if (fragment.mProgressDialog == null) {
                fragment.mProgressDialog = new ProgressDialog(c);
                fragment.mProgressDialog.setMessage(c.getString(R.string.msg_exporting));

                fragment.mProgressDialog.setCanceledOnTouchOutside(false);
                fragment.mProgressDialog.setCancelable(false);
                fragment.mProgressDialog.setIndeterminate(true);
            }

            fragment.mProgressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // params[0] must be a decimal id, otherwise Long.parseLong throws; the values are kept
            // in fields for onPostExecute.
            mId = Long.parseLong(params[0]);
            mPath = params[1];

            // The result is ECGExport.Export's success flag, which picks the dialog or the failure
            // toast in onPostExecute.
            return ECGExport.Export(mPath, mId, ECGsListFragment.this.getActivity());
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            Activity a = (Activity) getActivityObject();

            if (result) {

                // Only the file name of the exported name is used, joined to the chosen folder: an
                // exported name ending in "/f" and a folder "d" give "d/f".
                File pathFile = new File(ECGExport.getExportedName(mId, a));

                final String path = mPath + "/" + pathFile.getName();

                AlertDialog myAskForEmailAttachment =
                        new AlertDialog.Builder(ECGsListFragment.this.getActivity())
                                .setIcon(android.R.drawable.ic_dialog_email)
                                .setTitle(getString(R.string.ecg_export_send_email_title))
                                .setMessage(R.string.ecg_export_send_email)
                                .setNegativeButton(getString(R.string.button_no), null)
                                .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        Uri URI = Uri.parse("file://" + path);
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                        emailIntent.setType("plain/text");
                                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, URI);
                                        startActivity(Intent.createChooser(emailIntent, getString(R.string.creating_email)));

                                    }
                                })
                                .create();
                myAskForEmailAttachment.show();
            } else {
                Toast.makeText(a, a.getString(R.string.export_fail), Toast.LENGTH_LONG).show();
            }

            // The sensor-driven orientation is restored and the dialog dismissed after both
            // success and failure.
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            ((ECGsListFragment) getFragmentObject()).mProgressDialog.dismiss();
        }
    }

    /**
     * Static task holding the Activity directly rather than a fragment; progress values are
     * zero-based indexes of failed attempts, and the result is one of the code strings below.
     */
    public static class JSONSendEevmTask extends Task<Long, Integer, String> {

        /**
         * These strings only tag outcomes passed from doInBackground to onPostExecute's switch,
         * where each is turned into a localized message.
         */
        private final String ERROR_CODE_OK = "ERROR_CODE_OK";
        private final String ERROR_CODE_INVALID_KEY = "ERROR_CODE_INVALID_KEY";
        private final String ERROR_CODE_STATUS_NO_OK = "ERROR_CODE_STATUS_ERROR_NO_OK";
        private final String ERROR_CODE_NO_INTERNET_CONNECTION = "ERROR_CODE_NO_INTERNET_CONNECTION";
        private final String ERROR_CODE_ID_LOCATION_NOT_DEFINED = "ERROR_CODE_ID_LOCATION_NOT_DEFINED";
        private final String ERROR_CODE_NO_OK = "ERROR_CODE_NO_OK";
        private final String ERROR_UNKNOWN = "ERROR_UNKNOWN";
        private final String ERROR_CREATING_REQUEST = "ERROR_CREATING_REQUEST";
        private final String ERROR_BAD_RESPONSE = "ERROR_BAD_RESPONSE";
        private final String ERROR_CONNECTION_ISSUES = "ERROR_CONNECTION_ISSUES";
        /**
         * Total attempts, the first included.
         */
        private final int SEND_ATTEMPTS_LIMIT = 3;

        private long mId;
        /**
         * idLocation, description and mServerUrl are filled in onUIReady; mJsonErrorMsg holds the
         * server's message after a refusal.
         */
        private String idLocation;
        private String mServerUrl;
        private Activity mActivity;
        private String description;
        private String mJsonErrorMsg;
        private String mEcgName;

        public JSONSendEevmTask(FragmentActivity fa, String tag, long id, Activity a) {
            super(fa, tag);
            mId = id;
            mActivity = a;
        }

        @Override
        protected String doInBackground(Long... params) {

            String error = ERROR_UNKNOWN;
            // The JSON, the EEVM export and the PDF are built once and reused by every attempt.
            // The loop stops at the first ERROR_CODE_OK or after SEND_ATTEMPTS_LIMIT attempts, and
            // it returns the code of the last attempt.
            JSONObject json = prepareEcgJson();

            if (json == null) {
                return ERROR_CREATING_REQUEST;
            }

            // Example: fail, fail, succeed publishes 0 and 1 and returns ERROR_CODE_OK; three
            // failures publish 0 and 1 only, since the last attempt publishes nothing, and return
            // the third failure's code.
            for (int counter = 0; counter < SEND_ATTEMPTS_LIMIT; counter++) {
                error = sendECGToTelecardiology(json);
                if (error.equals(ERROR_CODE_OK)) break;
                if (counter < SEND_ATTEMPTS_LIMIT - 1) publishProgress(counter);
            }

            return error;
        }

        /**
         * Builds the request body once: the EEVM export and the zipped PDF, both Base64-encoded,
         * plus patient and study fields read from the ECG row.
         */
        private JSONObject prepareEcgJson() {

            JSONObject jsonObjectEcg = null;

            Cursor ecgCursor = mActivity.
                    getApplicationContext().
                    getContentResolver().
                    query(DataProvider.EcgsColumns.CONTENT_URI,
                            ECGS_PROJECTION,
                            "_id = ?",
                            new String[]{String.valueOf(mId)},
                            null);

            try {

                ecgCursor.moveToFirst();

                // The export goes to the app's external files folder; if no file results,
                // readFileToByteArray below throws IOException and the method returns null.
                ECGExport.Export(mActivity.getExternalFilesDir(null).getAbsolutePath(), mId, mActivity);

                // Read the exported EEVM file.
                File copiedFile = new File(ECGExport.getExportedName(mId, mActivity));
                // Create the JSON object with the file.
                String encodedString = Base64.encodeToString(FileUtils.readFileToByteArray(copiedFile), 0);
                // Base64 flag 0 is DEFAULT, which inserts line breaks; JSONObject escapes them in
                // the serialized text.
                jsonObjectEcg = new JSONObject();
                jsonObjectEcg.put("fileName", copiedFile.getName());
                jsonObjectEcg.put("data", encodedString);

                // The local copy is removed once its bytes are in the JSON.
                copiedFile.delete();

                // Create the PDF file.
                File pdfNameWithoutExtension = new File(ECGExport.
                        getExportedNameWithoutExtension(mId, mActivity));

                // The PDF is written to the public Downloads folder under the export's base name
                // with ".pdf".
                String exportPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                        File.separator +
                        pdfNameWithoutExtension.getName() +
                        ".pdf";

                PdfCreator myPdf = new PdfCreator(mActivity, exportPath,
                        mId, 1.0f, 0.5f, true);
                myPdf.ExportPdf(true);


                // Zipping PDF
                ArrayList<String> filesPdfNames = new ArrayList<String>();
                filesPdfNames.add(exportPath);

                // The zip takes the same base name with ".zip"; its Base64 bytes go in "data2",
                // and "pdfFileName" holds the base name, which sendECGToTelecardiology later turns
                // into a link.
                String zipPdfFileName = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                        File.separator +
                        pdfNameWithoutExtension.getName() +
                        ".zip";

                ZipManager zipPdfFileManager = new ZipManager(zipPdfFileName, filesPdfNames);
                zipPdfFileManager.zip();

                File containerPdfFile = new File(zipPdfFileName);
                byte[] bytePdfZipData = FileUtils.readFileToByteArray(containerPdfFile);
                String stringPdfZipData = Base64.encodeToString(bytePdfZipData, 0);
                jsonObjectEcg.put("pdfFileName", pdfNameWithoutExtension.getName());
                jsonObjectEcg.put("data2", stringPdfZipData);
                //End of PDF zipping.

                //Delete the PDF file
                File pdfToDelete = new File(exportPath);
                // Both temporary files are deleted after encoding; this is reached only when
                // nothing above threw.
                pdfToDelete.delete();
                containerPdfFile.delete();

                String pa_nombre = ecgCursor.getString(ecgCursor.
                        getColumnIndex("first_name"));

                // The pattern puts doubled slashes between year, month and day; it is used for the
                // name fallback and for es_fecha_estudio.
                SimpleDateFormat df = new SimpleDateFormat("yyyy//MM//dd");
                // An empty first name is replaced by the formatted ECG date, so pa_nombre is never
                // sent empty.
                pa_nombre = (pa_nombre.equals("")) ? df.format(ecgCursor.getLong(ecgCursor.
                                getColumnIndex("ecg_date"))) : pa_nombre;

                jsonObjectEcg.put("pa_nombre", pa_nombre);
                String pa_apellido = ecgCursor.getString(ecgCursor.getColumnIndex("last_name"));
                pa_apellido = (pa_apellido.equals("")) ? "" : pa_apellido;
                jsonObjectEcg.put("pa_apellido", pa_apellido);
                jsonObjectEcg.put("pa_ingresado_desde_pc", false);
                jsonObjectEcg.put("es_fecha_estudio", df.
                        format(ecgCursor.getLong(ecgCursor.getColumnIndex("ecg_date"))));
                jsonObjectEcg.put("es_estado", 0);
                jsonObjectEcg.put("fk_tipo_estudio", 3);

            } catch (IOException | JSONException e) {

                // Any IO or JSON failure returns null, which doInBackground turns into
                // ERROR_CREATING_REQUEST without any send attempt; the finally block still closes
                // the cursor.
                return null;
            } finally {

                ecgCursor.close();
            }

            return jsonObjectEcg;
        }

        /**
         * One attempt makes two requests: a GET that looks up the location and its folder, then a
         * POST of the study. Each exit returns one code string.
         */
        private String sendECGToTelecardiology(JSONObject jsonToPost) {

            // Checked first so no request is made offline or without a location id.
            if (!Miscellaneous.isInternetAvailable(mActivity.getApplicationContext())) {
                return ERROR_CODE_NO_INTERNET_CONNECTION;
            } else if (idLocation.equals("")) {
                return ERROR_CODE_ID_LOCATION_NOT_DEFINED;
            }

            // The MD5 of the location id is sent as the key query parameter on both requests.
            String md5Key = Miscellaneous.getMd5Encryption(idLocation);
            HttpURLConnection readConnection = null;
            HttpURLConnection writeConnection = null;

            try {

                // Each attempt works on its own copy: the lookup below consumes the file-name keys.
                jsonToPost = new JSONObject(jsonToPost.toString());

                // mServerUrl has its trailing slashes stripped in onUIReady, so "/api" joins with
                // a single slash.
                URL readUrl = new URL(mServerUrl + "/api/lugares_estudio/" + idLocation + "/?key=" + md5Key);

                readConnection = (HttpURLConnection) readUrl.openConnection();
                readConnection.connect();

                // Any status other than 200 from the lookup ends the attempt.
                if (readConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_CODE_STATUS_NO_OK;
                }

                // The body is read line by line and joined without line breaks before JSON
                // parsing.
                BufferedReader readBuffer = new BufferedReader(new InputStreamReader(readConnection.getInputStream()));
                String line;
                String jsonResponse = "";
                while ((line = readBuffer.readLine()) != null) {
                    jsonResponse += line;
                }

                JSONObject jsonObjResponse = new JSONObject(jsonResponse);
                String nroErrorResponse = jsonObjResponse.getString("errorCode");

                // Any errorCode other than "0" is reported as an invalid key.
                if (!nroErrorResponse.equals("0")) {
                    return ERROR_CODE_INVALID_KEY;
                }

                // Change information with the destination path.
                String destinationPath = jsonObjResponse.getJSONArray("result").getJSONObject(0).getString("LE_CARPETA_FTP");
                // The first entry of "result" gives the folder and pk_lugar_estudio; a missing
                // array, entry or key throws JSONException, which ends as ERROR_BAD_RESPONSE.
                jsonToPost.put("fk_lugar_estudio", jsonObjResponse.getJSONArray("result").getJSONObject(0).getString("pk_lugar_estudio"));
                String fileAux = jsonToPost.getString("pdfFileName");
                jsonToPost.remove("pdfFileName");
                // The file-name keys are swapped for link fields. An empty folder gives
                // "carpetaFTP/" plus the name; folder "x" and PDF base name "p" give "x/ESTUDIOS
                // ECG/p".
                jsonToPost.put("es_link_imagen", destinationPath.equals("") ? "carpetaFTP/" + fileAux
                        : destinationPath + "/ESTUDIOS ECG/" + fileAux);
                fileAux = jsonToPost.getString("fileName");
                jsonToPost.remove("fileName");
                jsonToPost.put("es_link_ftp_estudio", destinationPath.equals("") ? "carpetaFTP/" + fileAux
                        : destinationPath + "/ESTUDIOS ECG/" + fileAux);

                // Now that we have the access data to the server, let's put the specific study.
                if (!Miscellaneous.isInternetAvailable(mActivity.getApplicationContext())) {
                    // Connectivity is checked again before the POST.
                    return ERROR_CODE_NO_INTERNET_CONNECTION;
                }

                URL writeUrl = new URL(mServerUrl + "/api/decode/?key=" + md5Key);

                writeConnection = (HttpURLConnection) writeUrl.openConnection();

                // setDoOutput must come before getOutputStream; writing the body opens the
                // connection, so the later connect() has no further effect.
                writeConnection.setDoOutput(true);
                writeConnection.setRequestProperty("Content-type", "application/json");
                writeConnection.setRequestProperty("Accept", "application/json");
                writeConnection.setRequestMethod("POST");

                OutputStreamWriter writeBuffer = new OutputStreamWriter(writeConnection.getOutputStream());
                writeBuffer.write(jsonToPost.toString());
                writeBuffer.flush();
                writeBuffer.close();

                writeConnection.connect();

                // For a 4xx or 5xx status getInputStream throws IOException, so such replies end
                // as ERROR_CONNECTION_ISSUES rather than reaching the status check below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(writeConnection.getInputStream(), "utf-8"));
                jsonResponse = "";
                while ((line = reader.readLine()) != null) {
                    jsonResponse += line;
                }

                // Only status 200 is parsed; other success codes give ERROR_CODE_STATUS_NO_OK.
                if (writeConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    JSONObject jsonObjPostResponse = new JSONObject(jsonResponse);
                    nroErrorResponse = jsonObjPostResponse.getString("errorCode");

                    if (!nroErrorResponse.equals("0")) {
                        // The server's resultInfo is kept so onPostExecute shows it verbatim.
                        mJsonErrorMsg = jsonObjPostResponse.getString("resultInfo");
                        return ERROR_CODE_NO_OK;
                    } else {
                        return ERROR_CODE_OK;
                    }
                } else {
                    return ERROR_CODE_STATUS_NO_OK;
                }

            } catch (IOException e) {

                // IOException covers both requests, including MalformedURLException from a bad
                // server URL setting.
                return ERROR_CONNECTION_ISSUES;
            } catch (JSONException e1) {

                // Raised by unparsable replies or missing keys in either reply.
                return ERROR_BAD_RESPONSE;
            } finally {

                // Both connections are released on every return path, including the early ones.
                if (readConnection != null) {
                    readConnection.disconnect();
                }
                if (writeConnection != null) {
                    writeConnection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is the zero-based index of the failed attempt, shown one-based: the toasts
            // read 1 and then 2.
            if (values[0] < SEND_ATTEMPTS_LIMIT) {
                int attempt = values[0] + 1;
                Toast.makeText(mActivity, mActivity.getString(R.string.telecardiology_intent_number) + " " + attempt, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onUIReady() {

            // Reads the settings that sendECGToTelecardiology depends on, idLocation and
            // mServerUrl, and shows the progress dialog; nothing happens if the task is already
            // cancelled.
            if (!isCancelled()) {

                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(mActivity);

                idLocation = pm.getString(mActivity.getString(R.string.telecardiology_location), "");
                description = pm.getString(mActivity.getString(R.string.telecardiology_description), "");
                // The server's URL set in Settings, without its trailing slash: "/api/..." follows.
                mServerUrl = pm.getString(mActivity.getString(R.string.telecardiology_url),
                        mActivity.getString(R.string.telecardiology_default_url)).replaceAll("/+$", "");
                // The exported file name is used only in the dialog text.
                mEcgName = new File(ECGExport.getExportedName(mId, mActivity)).getName();

                // The cast requires the host to be MainActivity; the dialog lives in its field so
                // that onPostExecute can dismiss it.
                final MainActivity activity = (MainActivity) getActivityObject();
                activity.mProgressDialogExportViaTelecardiology = new ProgressDialog(activity);
                String progressDialogMsg = mActivity.getString(R.string.telecardiology_send_ecg_to) +
                        "\n" +
                        mEcgName +
                        "\n" +
                        mActivity.getString(R.string.telecardiology_description_label) + " " + description +
                        "\n\n" +
                        mActivity.getString(R.string.please_wait);

                activity.mProgressDialogExportViaTelecardiology.setMessage(progressDialogMsg);

                // Touches outside do not cancel the dialog, but the back key still can, since
                // cancelable is left at its default.
                activity.mProgressDialogExportViaTelecardiology.setCanceledOnTouchOutside(false);
                activity.mProgressDialogExportViaTelecardiology.setIndeterminate(true);

                activity.mProgressDialogExportViaTelecardiology.show();
                // Cancelling the dialog cancels the task through the static mJsonSendTask and
                // closes the dialog.
                activity.mProgressDialogExportViaTelecardiology.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        mJsonSendTask.cancel(true);
                        activity.mProgressDialogExportViaTelecardiology.dismiss();
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {

            // Clears the static reference so a cancelled task is not kept.
            mJsonSendTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity activity = (MainActivity) getActivityObject();
            // The dialog is closed first, for success and for every error code.
            activity.mProgressDialogExportViaTelecardiology.dismiss();
            String errorMessage = "";

            if (result.equals(ERROR_CODE_OK)) {

                Toast.makeText(mActivity, mActivity.getString(R.string.error_code_ok_toast), Toast.LENGTH_LONG).show();
            } else {

                // Each code maps to a localized string; ERROR_CODE_NO_OK shows the server's own
                // message, and an unknown code leaves the message empty.
                switch (result) {

                    case ERROR_CODE_STATUS_NO_OK:

                        errorMessage = mActivity.getString(R.string.error_code_status_not_ok_toast);
                        break;

                    case ERROR_CODE_INVALID_KEY:

                        errorMessage = mActivity.getString(R.string.error_code_invalid_key_toast);
                        break;

                    case ERROR_CODE_NO_OK:

                        errorMessage = mJsonErrorMsg;
                        break;

                    case ERROR_BAD_RESPONSE:

                        errorMessage = mActivity.getString(R.string.error_code_bad_response_toast);
                        break;

                    case ERROR_CONNECTION_ISSUES:

                        errorMessage = mActivity.getString(R.string.error_code_connection_issues_toast);
                        break;

                    case ERROR_CREATING_REQUEST:

                        errorMessage = mActivity.getString(R.string.error_code_creating_request_toast);
                        break;

                    case ERROR_CODE_ID_LOCATION_NOT_DEFINED:

                        errorMessage = mActivity.getString(R.string.error_code_id_location_not_defined_toast);
                        break;

                    case ERROR_CODE_NO_INTERNET_CONNECTION:

                        errorMessage = mActivity.getString(R.string.error_code_no_internet_connection_toast);
                        break;

                    case ERROR_UNKNOWN:

                        errorMessage = mActivity.getString(R.string.error_code_unknown_toast);
                        break;

                    default:
                        break;
                }

                Log.d("Telecardiology", errorMessage);
                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();

                // Update ECG status to export failed.
                ContentValues v = new ContentValues();
                // Marks the ECG as failed, value 2, which EcgAdapter shows in red; on success the
                // exported column is left as it was.
                v.put("exported", "2");
                mActivity.getContentResolver().
                        update(Uri.withAppendedPath(DataProvider.EcgsColumns.CONTENT_URI,
                                String.valueOf(mId)),
                                v,
                                null,
                                null);
            }
        }
    }
}
