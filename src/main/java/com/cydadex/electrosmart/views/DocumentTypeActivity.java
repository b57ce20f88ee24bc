package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;
import com.cydadex.electrosmart.tools.external.Boast;

import java.util.Locale;

public class DocumentTypeActivity extends Activity implements View.OnClickListener,
		TextWatcher,AdapterView.OnItemClickListener{

	// Models
	private long mDocumentTypeId = -1;	
	private static final String DOCUMENT_TYPE_ID = "DOCUMENT_TYPE_ID";
	
	// Projections
	private String[] PROJECTION = new String[]{"_id","type"};
	
	// Views
	private EditText mEditTextDocumentType;
	private ListView mListView;
	private Button mButtonEdit,mButtonSave,mButtonDelete;
	
	// Adapter
	private SimpleCursorAdapter mItemsAdapter;
	
	// Toast
	private Boast mToast;

	// For screen rotations
	private static final String LIST_VIEW_POSITION = "LIST_VIEW_POSITION";
	private static final String B_EDIT = "B_EDIT";
	private static final String B_DELETE = "B_DELETE";
	private static final String B_SAVE = "B_SAVE";
	
	// Editing state
	private boolean mIsEditing = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(DOCUMENT_TYPE_ID, mDocumentTypeId);
		outState.putInt(LIST_VIEW_POSITION, mListView.getSelectedItemPosition());
		// The keys are paired crosswise: B_EDIT holds the delete button state and B_DELETE the
		// edit button state. onRestoreInstanceState reads them the same way, so any change must be
		// made in both methods.
		outState.putBoolean(B_EDIT, mButtonDelete.isEnabled());
		outState.putBoolean(B_DELETE, mButtonEdit.isEnabled());
		outState.putBoolean(B_SAVE, mButtonSave.isEnabled());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The id is always written in onSaveInstanceState, so the getLong default of 0 is not
		// reached from that path.
		mDocumentTypeId = savedInstanceState.getLong(DOCUMENT_TYPE_ID);
		mListView.setSelection(savedInstanceState.getInt(LIST_VIEW_POSITION, -1));
		mButtonDelete.setEnabled(savedInstanceState.getBoolean(B_EDIT));
		mButtonEdit.setEnabled(savedInstanceState.getBoolean(B_DELETE));
		mButtonSave.setEnabled(savedInstanceState.getBoolean(B_SAVE));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
		// The language preference falls back to "ES" when unset. onCreate applies the locale the
		// same way.
		final Locale locale = new Locale(pm.getString(getString(R.string.app_language), "ES"));
		Miscellaneous.setLocale(locale, this.getApplicationContext());
		setTitle(R.string.document_type_abm);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
		final Locale locale = new Locale(pm.getString(getString(R.string.app_language), "ES"));
		Miscellaneous.setLocale(locale, this.getApplicationContext());
		setContentView(R.layout.activity_document_type);
		setTitle(R.string.document_type_abm);
		
		mToast = new Boast(new Toast(this));
		// SimpleCursorAdapter needs an "_id" column, which is why PROJECTION includes it. The
		// cursor's row ids then become the ids passed to onItemClick.
		final Cursor c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, null, null, null);
		mItemsAdapter = new SimpleCursorAdapter(this.getApplicationContext(), R.layout.simple_list_item_single_choice_custom,
				c, new String[]{"type"}, new int[]{android.R.id.text1}, 0);
		mListView = (ListView) findViewById(R.id.documentTypeList);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
		mListView.setAdapter(mItemsAdapter);
		mListView.setOnItemClickListener(this);
		
		mButtonEdit = (Button) findViewById(R.id.buttonEdit);
		mButtonEdit.setOnClickListener(this);
		
		final Button buttonNew = (Button) findViewById(R.id.buttonNew);
		buttonNew.setOnClickListener(this);
		
		mButtonDelete = (Button) findViewById(R.id.buttonDelete);
		mButtonDelete.setOnClickListener(this);
		
		mButtonSave = (Button) findViewById(R.id.buttonSave);
		mButtonSave.setOnClickListener(this);
		
		final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		mEditTextDocumentType = (EditText) findViewById(R.id.editTextDocumentType);
		// The text field stays read-only until New or Edit is pressed.
		mEditTextDocumentType.setEnabled(false);
		mEditTextDocumentType.addTextChangedListener(this);
	}

	/**
	 * Implementation of the OnClickListener Interface
	 */
	@Override
	public void onClick(View v) {
		Cursor c;
		switch(v.getId()){
		/**
		 * Creates a New Document Type - Click Function for pressing over button.
		 */
		case R.id.buttonNew:
			mEditTextDocumentType.setEnabled(true);
			mEditTextDocumentType.setText("");
			mEditTextDocumentType.requestFocus();
			final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditTextDocumentType, InputMethodManager.SHOW_IMPLICIT);
			mListView.clearChoices();
			// An id of -1 marks "no stored row". Save uses it to pick insert over update, and
			// Delete ignores it.
			mDocumentTypeId = -1; // For new documents
			mButtonDelete.setEnabled(false);
			mButtonEdit.setEnabled(false);
			mIsEditing = false;
			mButtonSave.setEnabled(true);
			break;
		/**
		 * Edits a Document Type - Click Function for pressing over button.
		 */
		case R.id.buttonEdit:
			mEditTextDocumentType.setEnabled(true);
			// Edit is enabled only after onItemClick has set mDocumentTypeId, so this query is
			// expected to return that row.
			c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, "_id = ?", new String[]{String.valueOf(mDocumentTypeId)}, null);
			c.moveToFirst();
			mEditTextDocumentType.setText(c.getString(c.getColumnIndex("type")));
			c.close();
			mIsEditing = true;
			mButtonSave.setEnabled(true);
			break;
		/**
		 * Deletes a Document Type - Click Function for pressing over button.
		 */
		case R.id.buttonDelete:
			if(mDocumentTypeId != -1){
				// Checks if any user has this document type
				c = this.getContentResolver().query(DataProvider.UsersColumns.CONTENT_URI, new String[]{"_id"}, "document_type = ?", 
						new String[]{String.valueOf(mDocumentTypeId)}, null);
				// A type is deleted only when no user row references it in document_type.
				// Otherwise a toast is shown and nothing changes.
				if(c.getCount() == 0){
					c.close();
					// Deletes
					this.getContentResolver().delete(ContentUris.withAppendedId(DataProvider.DocumentTypeColumns.CONTENT_URI, mDocumentTypeId), null, null);
					// The list is re-queried and rebound so the deleted row disappears; the adapter
					// closes the old cursor.
					c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, null, null, null);
					mItemsAdapter.changeCursor(c);
					mListView.setAdapter(mItemsAdapter);
					mEditTextDocumentType.setText("");
					mEditTextDocumentType.setEnabled(false);
					mButtonDelete.setEnabled(false);
					mIsEditing = false;
					mButtonEdit.setEnabled(false);
					mButtonSave.setEnabled(false);
				}else{
					c.close();
					mToast.makeText(this.getApplicationContext(), getString(R.string.toast_document_type_delete_not_possible), Toast.LENGTH_LONG).show();
				}
			}
			break;
		/**
		 * Saves a Document Type - Click Function for pressing over button.
		 */
		case R.id.buttonSave:
			final String valueFromEditText = mEditTextDocumentType.getText().toString();
			// Unique non-empty text -> Editing or adding new one
			c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, 
					"type = ?", new String[]{valueFromEditText}, null);
			// The text must not be empty, and no row may hold it but, when editing, the edited
			// type's own row (its name saved unchanged).
			if(valueFromEditText.length() > 0 && (c.getCount() == 0 || mIsEditing && c.moveToFirst()
					&& c.getLong(c.getColumnIndex("_id")) == mDocumentTypeId)){
				c.close();
				if(mDocumentTypeId != -1){//Edits
					c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, "_id = ?", new String[]{String.valueOf(mDocumentTypeId)}, null);
					// If the row was deleted since it was selected, nothing is updated and the
					// form keeps its current state.
					if(c.getCount() > 0){// Still exists -> Can edit
						final ContentValues cv = new ContentValues();
						cv.put("_id", mDocumentTypeId);
						cv.put("type", valueFromEditText);
						this.getContentResolver().update(ContentUris.withAppendedId(DataProvider.DocumentTypeColumns.CONTENT_URI, mDocumentTypeId), cv, null, null);
						mEditTextDocumentType.setEnabled(false);
						mEditTextDocumentType.setText("");
						mButtonSave.setEnabled(false);
						mIsEditing = false;
						mButtonEdit.setEnabled(false);
						mButtonDelete.setEnabled(false);
					}
					c.close();
				}else{// Addition
					c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, "_id = ?", new String[]{String.valueOf(mDocumentTypeId)}, null);
					if(c.getCount() == 0){
						final ContentValues cv = new ContentValues();
						cv.put("type", valueFromEditText);
						this.getContentResolver().insert(DataProvider.DocumentTypeColumns.CONTENT_URI, cv);
						mEditTextDocumentType.setEnabled(false);
						mEditTextDocumentType.setText("");
						mButtonSave.setEnabled(false);
						mButtonEdit.setEnabled(false);
						mButtonDelete.setEnabled(false);
					}else{
						mToast.makeText(this.getApplicationContext(), getString(R.string.toast_document_type_exist), Toast.LENGTH_LONG).show();
					}
					c.close();
				}
			}else{// If it is not unique or empty
				// Empty text with no matching row reaches here and produces no message.
				if(c.getCount() > 0){
					mToast.makeText(this.getApplicationContext(), getString(R.string.toast_document_type_exist), Toast.LENGTH_LONG).show();
				}
				c.close();
			}
			// The list is refreshed after every Save press, whether or not anything was written;
			// the adapter closes the old cursor.
			c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, null, null, null);
			mItemsAdapter.changeCursor(c);
			mListView.setAdapter(mItemsAdapter);
			break;
		/**
		 * Cancels editing-type of a Document Type - Click Function for
		 * pressing over button. Just closes the activity!
		 */
		case R.id.buttonCancel:
			// Cancel closes the screen and discards any unsaved text.
			finish();
			break;
		}
	}

	/**
	 * Implementation of the TextWatcher Interface
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	/**
	 * Implementation of the TextWatcher Interface
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/**
	 * Implementation of the TextWatcher Interface - Function to filter allowed
	 * characters - Allow only Alphanumeric characters to be entered.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		final int textLength = s.length();
    	final CharSequence text = s.toString();
    	// Every character is checked, so a symbol typed in the middle of the text, or pasted with
    	// it, is dropped too. For example, "a#b" becomes "ab".
    	if(textLength > 0){
    		// Letters and digits of any script pass, accented letters included, and spaces between
    		// words.
    		if(!text.toString().matches("[\\p{L}\\p{N} ]*")){
    			// Replacing the text inside afterTextChanged calls this method again, which then
    			// finds the text valid.
    			s.replace(0, textLength, text.toString().replaceAll("[^\\p{L}\\p{N} ]", ""));
    			// Cancelling first keeps repeated invalid keystrokes from queueing toasts.
    			mToast.cancel();
    			mToast.makeText(this.getApplicationContext(), getString(R.string.toast_invalid_char), Toast.LENGTH_SHORT).show();
    		}
    	}
	}

	/**
	 * Implementation of the OnItemClickListener Interface - Interaction with List View
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the "_id" of the clicked row, supplied by the cursor adapter.
		mDocumentTypeId = id;
		Cursor c = this.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI, PROJECTION, "_id = ?", new String[]{String.valueOf(id)}, null);
		c.moveToFirst();
		// A selected type is shown read-only. Edit unlocks it, and Save stays off until then.
		mEditTextDocumentType.setEnabled(false);
		mEditTextDocumentType.setText(c.getString(c.getColumnIndex("type")));
		c.close();
		mButtonDelete.setEnabled(true);
		mButtonEdit.setEnabled(true);
		mButtonSave.setEnabled(false);
	}
}
