/*
 * Shows a form to create a user or, when the launching intent carries a user URI, to edit that
 * user, reading and writing through the content provider. onCreate fills the document type spinner
 * from the document type table, loads the stored user in edit mode, and wires a save handler. That
 * handler checks the names, rejects a document number and type pair that another user already
 * holds, then inserts or updates and returns the user id to the caller. The text fields drop a
 * trailing character that is not a letter, digit or space. A warning appears for birth dates more
 * than a hundred years back. The spinner list is rebuilt when DocumentTypeActivity returns, and on
 * touch when new types exist.
 */
package com.cydadex.electrosmart.views;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.Boast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the text fields, the date picker, the cancel and add-type buttons
 * and spinner touches, so each callback either handles every source the same way or tells them
 * apart by view id.
 */
public class UserDetailsActivity extends FragmentActivity implements TextWatcher,
        DatePicker.OnDateChangedListener, View.OnClickListener, View.OnTouchListener {

    /**
     * True when the intent carried a data URI; it chooses update over insert on save and makes
     * onActivityResult reselect the stored type.
     */
    private boolean updating;
    /**
     * Request code for DocumentTypeActivity, matched in onActivityResult.
     */
    private static  final int NEW_DOCUMENT_TYPE = 0;
    /**
     * Content URI of the user being edited; null when creating a new user.
     */
    private Uri uri;
    private Spinner mDocumentType;
    private Context mContext;
    /**
     * Adapter behind mDocumentType; onTouch compares its count with the table's row count to
     * decide whether to rebuild it.
     */
    private ArrayAdapter<String> mSpinnerAdapter;
    /**
     * Toast wrapper used for invalid character messages.
     */
    private Boast mToast;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies the language stored under the app_language preference, defaulting to "ES",
        // before the layout is inflated.
        Miscellaneous.setLocale( new Locale( pm.getString(getString(R.string.app_language), "ES")), getApplicationContext() );
        setContentView(R.layout.activity_user_details);
        setTitle(R.string.new_user_title);

        mContext = this;
        mToast = new Boast(new Toast(this));

        final EditText firstName = (EditText) findViewById(R.id.editTextFirstName);
        // All three text fields share afterTextChanged, which removes a disallowed trailing
        // character.
        firstName.addTextChangedListener(this);

        final EditText lastName = (EditText) findViewById(R.id.editTextLastName);
        lastName.addTextChangedListener(this);

        final EditText documentNumber = (EditText) findViewById(R.id.editTextDocumentNumber);
        documentNumber.addTextChangedListener(this);

        final TextView warningText = (TextView) findViewById(R.id.textViewDateWarning);
        // Stays hidden until onDateChanged sees a date more than 100 years back.
        warningText.setVisibility(View.INVISIBLE);

        final DatePicker birthDate = (DatePicker) findViewById(R.id.datePickerBirthDate);
        // DatePicker months are zero-based, so month 6 here is the seventh month; passing this
        // registers onDateChanged.
        birthDate.init(2000, 6, 15, this);
        if (Build.VERSION.SDK_INT >= 11)
            birthDate.setMaxDate(System.currentTimeMillis());

        final Spinner sex = (Spinner) findViewById(R.id.sexSpinner);

        mDocumentType = (Spinner) findViewById(R.id.documentTypeSpinner);

        Cursor docTypeCursor = getContentResolver().query(
                DataProvider.DocumentTypeColumns.CONTENT_URI, new String[] {
                        "_id",
                        "type"
                }, null, null, null);

        List<String> spinnerArray = new ArrayList<>();
        String spinnerItem;
        // Spinner positions follow the cursor's row order, and the stored "unspecified" type is
        // shown as a localized label; on save, the shown label is turned back into an id with
        // Miscellaneous.getDocumentTypeId.
        while (docTypeCursor.moveToNext()) {
            spinnerItem = docTypeCursor.getString(docTypeCursor.getColumnIndex("type"));
            if( spinnerItem.equals("unspecified") )
                spinnerItem = getString(R.string.document_type_unspecified);
            spinnerArray.add ( spinnerItem );
        }
        docTypeCursor.close();

        mSpinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerAdapter.setNotifyOnChange(true);

        mDocumentType.setAdapter(mSpinnerAdapter);

        // Touches let the list pick up types added after it was built; see onTouch.
        mDocumentType.setOnTouchListener(this);

        // A one-element array lets the anonymous listener store the chosen label. It stays empty
        // until the spinner reports a selection with a non-null view.
        final String[] documentTypeSelected = {""};
        mDocumentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                if (selectedItemView != null) {
                    documentTypeSelected[0] = (String) ((TextView) selectedItemView).getText();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final Button buttonAddDocumentType = (Button) findViewById(R.id.buttonAddDocumentType);
        buttonAddDocumentType.setOnClickListener(this);

        final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        // A data URI means edit mode; the users list sends the users URI with the row id appended.
        uri = getIntent().getData();
        updating = uri != null;

        long userIdTmp = 0;
        if (updating) {
            setTitle(R.string.edit_user_title);

            // To select the stored type, its id is turned back into a label and that label is
            // found in spinnerArray.
            Cursor cursor = getApplicationContext().getContentResolver().query(uri, UsersListFragment.USERS_PROJECTION, null, null, null);
            cursor.moveToFirst();
            userIdTmp = cursor.getLong(cursor.getColumnIndex("_id"));
            firstName.setText(cursor.getString(cursor.getColumnIndex("first_name")));
            lastName.setText(cursor.getString(cursor.getColumnIndex("last_name")));

            String docTypeString = Miscellaneous.getDocumentType(cursor.getInt(cursor.getColumnIndex("document_type")), getApplicationContext());
            mDocumentType.setSelection( spinnerArray.indexOf( docTypeString) );
            documentNumber.setText(cursor.getString(cursor.getColumnIndex("document_number")));

            Calendar calendar = Calendar.getInstance();
            // birth_date holds epoch milliseconds; only the year, month and day reach the picker.
            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("birth_date")));
            birthDate.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // sex is stored as the spinner position, so it is parsed and used directly as an
            // index.
            sex.setSelection(Integer.parseInt(cursor.getString(cursor.getColumnIndex("sex"))));
            cursor.close();
        }
        // Final copy so the save listener can read the id.
        final long userId = userIdTmp;

        Button saveUser = (Button) findViewById(R.id.buttonSaveUser);
        saveUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean failSave = false;
                // Each empty name field gets its own error, and nothing is written if either is
                // empty.
                if (firstName.getText().toString().isEmpty()) {
                    firstName.setError(getString(R.string.first_name_error));
                    failSave = true;
                }

                if (lastName.getText().toString().isEmpty()) {
                    lastName.setError(getString(R.string.last_name_error));
                    failSave = true;
                }

                if( !failSave ) {
                    ContentValues values = new ContentValues();
                    values.put("first_name", firstName.getText().toString());
                    values.put("last_name", lastName.getText().toString());
                    // The stored value is the position, matching how onCreate restores it.
                    values.put("sex", sex.getSelectedItemPosition());
                    values.put("document_type", Miscellaneous.getDocumentTypeId(documentTypeSelected[0], getApplicationContext()));
                    values.put("document_number", documentNumber.getText().toString());

                    Calendar calendar = Calendar.getInstance();
                    // The Calendar starts at the current instant and set changes only year, month
                    // and day, so the stored millis carry the current time of day.
                    calendar.set( birthDate.getYear(), birthDate.getMonth(), birthDate.getDayOfMonth() );
                    values.put("birth_date", String.valueOf(calendar.getTimeInMillis()));

                    Uri returnUri = null;

                    // document_type is stored as its id, so the lookup must use the id too
                    String [] args = {documentNumber.getText().toString(),
                            String.valueOf(Miscellaneous.getDocumentTypeId(
                                    mDocumentType.getSelectedItem().toString(), getApplicationContext())) };
                    // Finds users that already hold this document number with this document type
                    // id.
                    String selectionClause = "document_number = ? AND document_type = ?";
                    String[] PROJECTION = {
                            "_id" };
                    Cursor userCursor = getApplicationContext().getContentResolver().query(
                            DataProvider.UsersColumns.CONTENT_URI, PROJECTION,
                            selectionClause, args, null );
                    // Positions on the first match so the update branch can read its _id.
                    if( userCursor.getCount() > 0 )
                        userCursor.moveToFirst();

                    if (updating) {
                        values.put("_id", userId);

                        // In edit mode a match is allowed only when it is this same user: two or
                        // more matches, or one match with another _id, is a conflict. Example:
                        // while editing user 5, a single match on row 5 updates, but a match on
                        // row 7 shows the error.
                        if( userCursor.getCount() > 1 )
                            userErrorDialog();
                        else if( userCursor.getCount() == 1 &&
                                userId != userCursor.getLong(userCursor.getColumnIndex("_id")) )
                            userErrorDialog();
                        else {
                            getContentResolver().update(uri, values, null, null);
                            Intent returnIntent = new Intent();
                            // The returned id is the last path segment of the edited URI.
                            returnIntent.putExtra("user_id", ContentUris.parseId(uri));
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    } else {
                        // A new user may not share the number and type with any existing row.
                        if( userCursor.getCount() > 0 )
                            userErrorDialog();
                        else {
                            returnUri = getContentResolver().insert(DataProvider.UsersColumns.CONTENT_URI, values);
                            firstName.setText("");
                            lastName.setText("");
                            documentNumber.setText("");
                            Intent returnIntent = new Intent();
                            // insert returns the new row's URI, and its last segment is the id
                            // handed back.
                            returnIntent.putExtra("user_id", ContentUris.parseId(returnUri));
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                    userCursor.close();
                }
            }
        });
    }

    /**
     * Shows the conflict alert; its OK button only dismisses it, and the form stays open for
     * correction.
     */
    private void userErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.insert_user_error)
                .setTitle(R.string.save_user_error)
                .setNeutralButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {  }
                } );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the last character is tested. If it is neither a space nor a letter or digit, it is
        // removed and a toast explains why. Example: typing "Ana-" leaves "Ana".
        int textLength = s.length();
        CharSequence text = s.toString();
        if (textLength > 0) {
            if ( !text.subSequence(textLength - 1, textLength).equals(" ")
                    && !text.subSequence(textLength - 1, textLength).toString()
                    .matches("[\\p{L}\\p{N}]*") ) {
                // Replacing the text fires this watcher again on the shortened text; that call
                // ends once the new last character passes.
                s.replace(0, textLength, text.subSequence(0, textLength - 1));

                mToast.cancel();
                mToast.makeText(getApplicationContext(),
                        getString(R.string.toast_invalid_char), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Compares the picked date with today shifted back 100 years. Example: a year 101 years
        // back shows the warning, and a year 50 years back hides it.
        Calendar pickerDate = Calendar.getInstance();
        pickerDate.set(year, monthOfYear, dayOfMonth );
        Calendar oldDate = Calendar.getInstance();
        oldDate.set(oldDate.get(Calendar.YEAR) - 100, oldDate.get(Calendar.MONTH), oldDate.get(Calendar.DAY_OF_MONTH) );
        TextView warningTextView = (TextView) findViewById(R.id.textViewDateWarning);
        // Calendar.compareTo returns 1 when oldDate is the later one, that is, when the picked
        // date lies further back than 100 years.
        if( oldDate.compareTo(pickerDate) == 1 ) {
            warningTextView.setVisibility(View.VISIBLE);
        } else {
            warningTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId() ) {
            case R.id.buttonCancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
            case R.id.buttonAddDocumentType:
                Intent intent = new Intent(this, DocumentTypeActivity.class);
                startActivityForResult(intent, NEW_DOCUMENT_TYPE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The list is rebuilt whatever resultCode is.
        switch( requestCode ) {
            case NEW_DOCUMENT_TYPE:

                Cursor docTypeCursor = getContentResolver().query(
                        DataProvider.DocumentTypeColumns.CONTENT_URI, new String[] {
                                "_id",
                                "type"
                        }, null, null, null);

                List<String> spinnerArray = new ArrayList<>();
                String spinnerItem;
                while (docTypeCursor.moveToNext()) {
                    spinnerItem = docTypeCursor.getString(docTypeCursor.getColumnIndex("type"));
                    if( spinnerItem.equals("unspecified") )
                        spinnerItem = getString(R.string.document_type_unspecified);
                    spinnerArray.add ( spinnerItem );
                }
                docTypeCursor.close();

                mSpinnerAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, spinnerArray);
                mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerAdapter.setNotifyOnChange(true);

                // In edit mode the stored type is looked up again and selected on the new adapter.
                mDocumentType.setAdapter(mSpinnerAdapter);

                if (updating) {
                    Cursor cursor = getApplicationContext().getContentResolver().query(uri, UsersListFragment.USERS_PROJECTION, null, null, null);
                    cursor.moveToFirst();
                    String docTypeString = Miscellaneous.getDocumentType(cursor.getInt(cursor.getColumnIndex("document_type")), getApplicationContext());
                    cursor.close();
                    mDocumentType.setSelection( spinnerArray.indexOf( docTypeString) );
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {

            Cursor docTypeCursor = getContentResolver().query(
                    DataProvider.DocumentTypeColumns.CONTENT_URI, new String[] {
                            "_id",
                            "type"
                    }, null, null, null);

            List<String> spinnerArray = new ArrayList<>();
            String spinnerItem;
            while (docTypeCursor.moveToNext()) {
                spinnerItem = docTypeCursor.getString(docTypeCursor.getColumnIndex("type"));
                if( spinnerItem.equals("unspecified") )
                    spinnerItem = getString(R.string.document_type_unspecified);
                spinnerArray.add ( spinnerItem );
            }

            docTypeCursor.close();
            // The adapter is rebuilt only when the table now holds more types than the adapter
            // shows.
            if( mSpinnerAdapter.getCount() < spinnerArray.size() ) {
                mSpinnerAdapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_spinner_item, spinnerArray);
                mSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mDocumentType.setAdapter(mSpinnerAdapter);
            }
        }
        // Returning false leaves the touch to the spinner, so it still opens its dropdown.
        return false;
    }
}
