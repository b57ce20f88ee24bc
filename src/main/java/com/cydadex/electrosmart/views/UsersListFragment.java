/*
 * Lists users from the content provider, sorted by last and then first name, and filters them as
 * text is typed into the search box. A CursorLoader feeds the adapter until the first search.
 * After that, each keystroke's query result is swapped in and owned here, and every loader reload
 * reruns the search instead. Each row shows the name, the document type and number, the birth date
 * in the language's order, and an ECG count fetched by a separate query for that row. A long press
 * offers edit, which opens UserDetailsActivity with the user's URI, or delete behind two
 * confirmations; a tap passes the id to mCallbackHandler.onUserSelected.
 */
package com.cydadex.electrosmart.views;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UsersListFragment extends ItemListFragment implements
                LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {

    EditText editTextSearch;
    /**
     * The last search's cursor, shown in place of the loader's; this fragment closes it.
     */
    Cursor mSearchCursor;

    /**
     * Column set that UserDetailsActivity also uses to read the user being edited.
     */
    public static final String[] USERS_PROJECTION = new String[] {
        "_id",
        "first_name",
        "last_name",
        "document_type",
        "document_number",
        "birth_date",
        "created_user",
        "sex"
    };
    /**
     * Binds one user per cursor row; bindView also queries the ECG table, so each bind makes its
     * own provider call.
     */
    public static class UserAdapter extends CursorAdapter {

        public UserAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.user_list_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView nameItem = (TextView) view.findViewById(R.id.user_name);
            // Shown as "Last, First".
            nameItem.setText( cursor.getString( cursor.getColumnIndex("last_name") )
                    + ", " +
                    cursor.getString( cursor.getColumnIndex("first_name") ));

            TextView documentItem = (TextView) view.findViewById(R.id.document);

            // mContext is CursorAdapter's own context field.
            String documentType =
                    Miscellaneous.getDocumentType(
                            cursor.getInt(
                                    cursor.getColumnIndex("document_type")),
                                mContext
                                );

            documentItem.setText(documentType + " " +
                    cursor.getString( cursor.getColumnIndex("document_number")) );

            // birth_date is stored as text holding millis, so it is parsed before formatting.
            long birthDate = Long.parseLong( cursor.getString( cursor.getColumnIndex( "birth_date" )) );

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            SimpleDateFormat formatter;
            // Month comes first only when the app_language preference is "en", its default; other
            // languages get day first. Example: day 5 of month 3 reads 03/05/yyyy in English and
            // 05/03/yyyy otherwise.
            if( new Locale( preferences.getString( "app_language", "en" ) ).equals( Locale.ENGLISH ) )
                formatter = new SimpleDateFormat("MM/dd/yyyy");
            else
                formatter = new SimpleDateFormat("dd/MM/yyyy");

            TextView ageItem = (TextView) view.findViewById(R.id.age);
            ageItem.setText( formatter.format(birthDate).toString() );

            TextView ecgsCountItem = (TextView) view.findViewById(R.id.ecg_count);
            final String[] ECGS_PROJECTION = new String[] {
                    "_id" };
            String [] args = {cursor.getString( cursor.getColumnIndex( "_id" ))};
            String selectionClause = "user_id = ?";
            // Only the number of ECG rows for this user id is used.
            Cursor ecgsCursor = context.getContentResolver().query( DataProvider.EcgsColumns.CONTENT_URI,
                    ECGS_PROJECTION, selectionClause, args,
                    "last_name ASC, first_name ASC" );
            ecgsCountItem.setText( ecgsCursor.getCount() + " " );
            ecgsCursor.close();
        }
    }

    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Loader 0 runs the full user query, and its cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        // The adapter starts without a cursor and gets one from the first onLoadFinished.
        getListView().setAdapter( new UserAdapter( getActivity(), null, 0 ) );

        editTextSearch = (EditText) getView().findViewById( R.id.editTextSearch );
        editTextSearch.addTextChangedListener( this );
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.user_item, menu);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // With a cursor adapter, info.id is the row's _id.
        final long id = info.id;

        switch (item.getItemId()) {
            case R.id.action_modify:
                Intent intent = new Intent( getActivity(), UserDetailsActivity.class );

                // The data URI is what makes UserDetailsActivity open in edit mode.
                intent.setData( ContentUris.withAppendedId( DataProvider.UsersColumns.CONTENT_URI, id ) );
                startActivity(intent);

                break;
            case R.id.action_delete_user:
                final String finalMsgTextFirst = getString( R.string.confirm_item_deletion_patient_first);
                final String finalMsgTextSecond = getString( R.string.confirm_item_deletion_patient_second );
                // The button roles are swapped. The positive button is labelled "no" and only
                // closes the dialog. The negative one, labelled "yes", opens a second
                // confirmation, and only that dialog's "yes" deletes.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle( getString(R.string.confirm_item_deletion_title) )
                        .setMessage(finalMsgTextFirst)
                        .setPositiveButton( getString( android.R.string.no ), null)
                        .setNegativeButton( getString( android.R.string.yes ),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {

                                        new AlertDialog.Builder(getActivity())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(R.string.confirm_item_deletion_title)
                                                .setMessage(finalMsgTextSecond)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteItem(id);
                                                    }
                                                } )
                                                .setNegativeButton(android.R.string.no, null).show();
                                    }
                                } ).create();

                dialog.show();

                break;
        }
        return super.onContextItemSelected(item);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Passes the row's _id to the host; UserSelectionActivity returns it to its caller.
        mCallbackHandler.onUserSelected(id);
    }

    @Override
    public void setFilter(long filter) {}

    @Override
    public void deleteItem(long id) {
        final Uri deleteUri =
                ContentUris.withAppendedId( DataProvider.UsersColumns.CONTENT_URI, id );
        getActivity().getApplicationContext().getContentResolver().delete( deleteUri, null, null );
    }

    public Loader<Cursor> onCreateLoader( int i, Bundle bundle ) {
        return new CursorLoader( getActivity(),
                DataProvider.UsersColumns.CONTENT_URI,
                USERS_PROJECTION, null, null,
                "last_name ASC, first_name ASC");
    }

    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Once the user has searched, a reload (a user added or deleted) runs the search again, so
        // the list keeps matching the search text.
        if (mSearchCursor != null)
            afterTextChanged( editTextSearch.getText() );
        else
            ( (CursorAdapter) getListView().getAdapter() ).swapCursor( cursor );
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the loader's cursor from the adapter unless the activity is finishing.
        if (!getActivity().isFinishing())
            ( (CursorAdapter) getListView().getAdapter() ).swapCursor( null );
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // The same %text% pattern matches anywhere in the first name, last name or document
        // number; an empty search becomes %% and matches every row.
        String[] args = {
                "%" + editTextSearch.getText() + "%",
                "%" + editTextSearch.getText() + "%",
                "%" + editTextSearch.getText() + "%" };

        String selectionClause = "first_name LIKE ? OR last_name LIKE ? OR document_number LIKE ?";

        // The query runs on every keystroke, and the result replaces the loader's cursor in the
        // adapter. The previous search's cursor is closed; the loader closes its own.
        Cursor searchCursor = getActivity().getApplicationContext().getContentResolver().query( DataProvider.UsersColumns.CONTENT_URI,
                USERS_PROJECTION, selectionClause, args,
                "last_name ASC, first_name ASC" );

        ( (CursorAdapter) getListView().getAdapter() ).swapCursor(searchCursor);
        // The old search cursor is closed only after the swap, so the adapter never holds a closed
        // cursor.
        if (mSearchCursor != null)
            mSearchCursor.close();
        mSearchCursor = searchCursor;
    }
}
