/*
 * Lists stored ECG segments, newest first, optionally narrowed to one ECG whose id arrives in the
 * ECG_IDENTIFIER extra, and opens a tapped segment in the offline graph preview. setFilter and
 * deleteItem both query the segments provider with the ecg_id filter held in mFilter and hand the
 * resulting cursor to SegmentAdapter, which draws each row's date, time, name and age. Deleting
 * starts from a long-press context menu and needs two confirmations. The adapter's cursor is
 * released in onDestroy.
 */
package com.cydadex.electrosmart.views;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.graphics.OfflineECGGraphPreviewActivity;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SegmentsListFragment extends FragmentActivity

    implements AdapterView.OnItemClickListener {
        private static final int START_OFFLINE_ECG = 1;

        /**
         * Columns read by the adapter and by the filter header; besides each segment's own fields,
         * the provider must supply the patient's name and birth date.
         */
        public static final String[] SEGMENTS_PROJECTION = new String[]{
            "_id",
            "birth_date",
            "created_segment",
            "ecg_id",
            "first_name",
            "last_name",
            "points_path",
            "user_id",
            "sample_frequency",
            "threshold",
        };

        public static final String ECG_IDENTIFIER = "ECG_IDENTIFIER";

        protected CursorAdapter mItemsAdapter;

        /**
         * Kept so onContextItemSelected can tell its own entry from any other menu item; it is
         * replaced each time a context menu is built.
         */
        protected MenuItem mDeleteMenuItem = null;

        /**
         * ECG id used to narrow the list; 0 means every segment.
         */
        protected long mFilter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set locale for this screen
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        Miscellaneous.setLocale(new Locale(pm.getString(getString(R.string.app_language), "ES")), getApplicationContext());

        setContentView(R.layout.activity_segment_list);

        setTitle(R.string.segments_list_title);

        // The adapter starts with no cursor, so the list stays empty until setFilter or deleteItem
        // supplies one.
        mItemsAdapter = new SegmentAdapter(this, null, 0);

        // Set up a list view to display the segments.
        ListView listView = (ListView) findViewById(R.id.segment_list);

        listView.setAdapter(mItemsAdapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        // If we pass an ECG Id to Filter.
        long ecg_id = getIntent().getLongExtra(ECG_IDENTIFIER, -1);

        // Without the extra, the default of -1 skips setFilter and the list starts empty; an id of
        // 0 does call setFilter, which then lists every segment and hides the filter header.
        if (ecg_id >= 0) {
            setFilter(ecg_id);
        }
    }

    @Override
    protected void onDestroy() {
        // The list's cursor is closed with the screen.
        mItemsAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {

            mDeleteMenuItem = menu.add(getString(R.string.action_delete));
            super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = false;

        if (item.equals(mDeleteMenuItem)) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // menuInfo.id is the row id that the CursorAdapter reads from the segment's _id
            // column, and it is the value passed to deleteItem.
            final long id = menuInfo.id;

            final String msgTextFirst = getString(R.string.confirm_item_deletion_register_first);
            final String msgTextSecond = getString(R.string.confirm_item_deletion_register_second);

            final Context context = this;

            // The first dialog's yes answer only opens a second dialog; deleteItem runs only when
            // that second dialog is confirmed, and a no in either dialog keeps the row.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getString(R.string.confirm_item_deletion_title))
            .setMessage(msgTextFirst)
            .setPositiveButton(getString(android.R.string.no), null)
            .setNegativeButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_item_deletion_title)
                        .setMessage(msgTextSecond)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItem(id);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                    }
                }).create();

                alertDialog.show();

                returnValue = true;
            } else {
                returnValue = super.onContextItemSelected(item);
            }
            return returnValue;
        }

        /**
         * Removes one segment by its row id, then rebuilds the list with the current filter.
         */
        public void deleteItem(long id) {
            getApplicationContext()
            .getContentResolver()
            .delete(
                ContentUris.withAppendedId(
                    DataProvider.SegmentsColumns.CONTENT_URI,
                    id),
                null,
                null
            );

            // Requeries with ecg_id = mFilter (every segment when mFilter is 0, as setFilter does),
            // newest first, and puts the new cursor into the adapter, which closes the old one. The
            // header text is left unchanged.
            Cursor c = getApplicationContext()
            .getContentResolver()
            .query(
                DataProvider.SegmentsColumns.CONTENT_URI,

                SegmentsListFragment.SEGMENTS_PROJECTION,

                mFilter != 0 ? "ecg_id = ?" : null,

                mFilter != 0 ? new String[]{String.valueOf(mFilter)} : null,

                "_id DESC"
            );

            mItemsAdapter.changeCursor(c);
        }

        /**
         * Runs the filtered query, shows the result in the list and fills the header above it from
         * the same cursor.
         */
        private void setFilter(long filter) {
            mFilter = filter;

            String[] where_args = null;
            String where_clause = null;

            // If we have a filter, we pass it to the query.
            if (mFilter != 0) {
                where_args = new String[] {String.valueOf(mFilter)};
                where_clause = "ecg_id = ?";
            }

            Cursor cursor = getApplicationContext().getContentResolver().query(
                    DataProvider.SegmentsColumns.CONTENT_URI,
                    SEGMENTS_PROJECTION,
                    where_clause,
                    where_args,
                    "_id DESC"
                );

            // swapCursor returns the previous cursor without closing it, unlike changeCursor in
            // deleteItem; setFilter is called only from onCreate, where the previous cursor is the
            // null set there.
            mItemsAdapter.swapCursor(cursor);

            LinearLayout ll = (LinearLayout) findViewById((R.id.filter));
            TextView tv = (TextView) findViewById((R.id.textViewFilter));

            if (mFilter != 0) {
                ll.setVisibility(View.VISIBLE);

                // If we come here, it means that we have some results.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    SimpleDateFormat sdfDMY = new SimpleDateFormat("dd MMMM yyyy");

                    long createdSegment = cursor.getLong(cursor.getColumnIndex("created_segment"));

                    tv.setText(
                        getString(R.string.segments_filtered_text)
                        + " "
                        + sdfDMY.format(createdSegment)
                        + " - "
                        + cursor.getString(cursor
                        .getColumnIndex("last_name"))
                        + ", "
                        + cursor.getString(cursor
                        .getColumnIndex("first_name"))
                    );
                } else {

                    // When the ECG has no segments, the name comes from the ECG row instead,
                    // looked up by the same id held in where_args.
                    String[] ECG_PROJECTION = new String[]{
                        "first_name",
                        "last_name",
                    };

                    Cursor cUser = getApplicationContext().getContentResolver().query(
                            DataProvider.EcgsColumns.CONTENT_URI,
                            ECG_PROJECTION,
                            "_id = ?",
                            where_args,
                            null
                        );

                    cUser.moveToFirst();
                    tv.setText(
                        getString(R.string.no_results_filtered_text)
                        + " "
                        + cUser.getString(cUser.getColumnIndex("last_name"))
                        + ", "
                        + cUser.getString(cUser.getColumnIndex("first_name"))
                    );

                    cUser.close();
                }
            } else {
                // INVISIBLE rather than GONE keeps the header's space reserved in the layout.
                ll.setVisibility(View.INVISIBLE);
            }

            mItemsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final String[] PROJECTION = new String[] {
                    "_id",
                    "user_id",
                    "ecg_id",
            };

            String clause = "_id= ?";
            String[] where_args = {String.valueOf(id)};

            Cursor segments = v.getContext().getContentResolver().query(
                    DataProvider.SegmentsColumns.CONTENT_URI,
                    PROJECTION,
                    clause,
                    where_args,
                    null
                );

            segments.moveToFirst();

             // The preview receives the clicked row id as "EXTRA_SEGMENT_ID" and this screen's
             // current locale as "EXTRA_APP_LOCALE".
             Intent i = new Intent(
                    this,
                    OfflineECGGraphPreviewActivity.class
            );

            i.putExtra(
                    "EXTRA_APP_LOCALE",
                    getResources().getConfiguration().locale
            );

            i.putExtra(
                    "EXTRA_SEGMENT_ID",
                    id
            );

            startActivity(i);

            segments.close();
    }


    /**
    * This is the Adapter that is going to handle the Rows of Data.
     */
    public static class SegmentAdapter extends CursorAdapter {

        public SegmentAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated with attachToRoot false because the ListView attaches it itself.
            return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.segment_list_item, parent, false);
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            TextView dateItem = (TextView) convertView.findViewById(R.id.date);

            // "hh" together with "a" gives a 12-hour clock with a marker, so a segment made at
            // 14:05:09 shows its day on the first line and "02:05:09 PM" on the second (the marker
            // text depends on the locale).
            SimpleDateFormat sdfDMY = new SimpleDateFormat("dd MMMM yyyy");

            SimpleDateFormat sdfHMS = new SimpleDateFormat("hh:mm:ss a");

            long createdSegment = cursor.getLong(
                    cursor.getColumnIndex("created_segment")
            );

            // We need to format the date.
            String date = sdfDMY.format(createdSegment);
            String time = sdfHMS.format(createdSegment);

            dateItem.setText(date + "\n" + time);

            TextView nameItem = (TextView) convertView.findViewById(R.id.user_name);
            nameItem.setText(
                cursor.getString(cursor.getColumnIndex("last_name"))
                + ", "
                + cursor.getString(cursor.getColumnIndex("first_name"))
            );

            // birth_date is read as text and parsed as epoch milliseconds; a non-numeric value
            // throws NumberFormatException while the row is being bound.
            long birthDate = Long.parseLong(
                cursor.getString(cursor.getColumnIndex("birth_date"))
            );

            // Age is the value Miscellaneous.getYearsDiff returns for the birth date and the
            // current time; the label shows it followed by a space.
            int age = Miscellaneous.getYearsDiff(birthDate, System.currentTimeMillis());

            TextView ageItem = (TextView) convertView.findViewById(R.id.age);
            ageItem.setText(age + " ");
        }
    }
}
