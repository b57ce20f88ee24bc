/*
 * Edits the conclusions text of one ECG row through the app's content provider. onCreate reads the
 * row id from the "_id" extra, queries that row's conclusions column and prefills the text field.
 * OK writes the field back to the same row and finishes, and Cancel only finishes. The window lets
 * touches outside it reach whatever is behind, while onTouchEvent swallows the outside event it
 * still receives.
 */
package com.cydadex.electrosmart.customDialogs;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.util.Locale;

public class EditConclusionsDialog extends Activity implements View.OnClickListener {

	private long mId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Miscellaneous.setLocale(new Locale(sharedPref.getString(getString(R.string.app_language), "ES")),
                getApplicationContext());
        setContentView(R.layout.dialog_edit_conclusions);
		setTitle("     " + getString(R.string.edit_conclusions_title) + "     ");
		// FLAG_NOT_TOUCH_MODAL passes touches outside the window on to the windows behind it.
		// FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event here for each of them.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		// The launching intent must carry the row id as a long under "_id"; the query and the
		// later update both use it.
		mId = getIntent().getExtras().getLong("_id");

		Cursor ecgConclusionCursor = getApplicationContext().getContentResolver().query(
			DataProvider.EcgsColumns.CONTENT_URI,
			new String[] { "conclusions" },
			"_id = ?",
			new String[] { String.valueOf(mId) },
			null
		);
		// A matching row must exist, because the conclusions are read from the first result row
		// below.
		ecgConclusionCursor.moveToFirst();
		Button bOk  = (Button)findViewById(R.id.buttonOk);
		bOk.setOnClickListener(this);
		Button bCancel = (Button)findViewById(R.id.buttonCancel);
		bCancel.setOnClickListener(this);
		EditText editTextConclusion = (EditText)findViewById(R.id.editTextConclusion);
		// The projection holds only this column, which is found by name. The cursor is closed once
		// its value has been copied into the field.
		editTextConclusion.setText(ecgConclusionCursor.getString(ecgConclusionCursor.getColumnIndex("conclusions")));
		ecgConclusionCursor.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		 // Consume touches outside the activity bounds
		if(MotionEvent.ACTION_OUTSIDE == event.getAction()){
			// Returning true before calling super keeps the default handling from seeing the
			// event. That handling can finish a dialog-styled activity on an outside touch.
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonOk:
			ContentValues values = new ContentValues();
			// The row is addressed by the id appended to the URI, with no selection. An empty
			// field is stored as an empty string.
			Uri uri = ContentUris.withAppendedId(DataProvider.EcgsColumns.CONTENT_URI, mId);
			EditText editTextConclusion = (EditText)findViewById(R.id.editTextConclusion);
			values.put("conclusions", editTextConclusion.getText().toString());
			this.getContentResolver().update(uri , values, null, null);
			this.finish();
			break;

		case R.id.buttonCancel:
			this.finish();
			break;
		}
	}
}
