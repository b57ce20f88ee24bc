/*
 * Lets the user pick the patient an ECG is saved under and type conclusions, then hands both back
 * to the caller as the activity result. The patient id comes from the starting intent, from a
 * picker or new-patient screen started for result, or from saved state, and each of these paths
 * goes through changeUser, which stores the id and refreshes the name label. Nothing is written to
 * the database here; the caller receives "user_id" and "conclusions" with RESULT_OK.
 */
package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.util.Locale;

public class SaveEcgActivity extends Activity {

    /**
     * Patient the ECG will be saved under; 0 means none chosen yet, and the value survives
     * recreation under the USER_ID key.
     */
    private long mUserId;
    private String USER_ID = "USER_ID";

    /**
     * Request code shared by the patient picker and the new-patient screen, so onActivityResult
     * treats both answers the same way.
     */
    public static final int USER_CHANGED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set locale for this screen
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        Miscellaneous.setLocale(new Locale(pm.getString(getString(R.string.app_language), "ES")), getApplicationContext());

        setContentView(R.layout.save_ecg);

        // First we see if we had an information about a User being passed.
        Bundle b = getIntent().getExtras();

        // The button listeners are attached only inside this block, so they are set up only when
        // the starting intent carries extras.
        if (b != null) {
            // A missing "user_id" reads as 0, the same as no patient.
            mUserId =  b.getLong("user_id",0);

            /**
             * If we have a user id passed with the bundle, then we hide the buttons to change or to
             * add a new patient.
             */

            if (mUserId != 0)
            {
                LinearLayout select_buttons = (LinearLayout) findViewById(R.id.select_patient_buttons);
                select_buttons.setVisibility(View.GONE);
            }

            Button saveEcg = (Button) findViewById(R.id.save);

            saveEcg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a patient: while mUserId is still 0, only a warning dialog is
                    // shown and the activity stays open.
                    if (mUserId !=0) {
                        // send selected patient id back
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("user_id", mUserId);  // patient no
                        returnIntent.putExtra("conclusions", ((EditText)findViewById(R.id.editTextConclusions)).getText().toString()); //ecgConclusions
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        /* show message that no user was selected */
                        new AlertDialog.Builder(SaveEcgActivity.this)
                                .setTitle(R.string.no_user_selected_title)
                                .setMessage(R.string.no_user_selected)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setNeutralButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });

            Button changeUser = (Button) findViewById(R.id.change);

            changeUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent changeUserIntent = new Intent(SaveEcgActivity.this, UserSelectionActivity.class);
                    startActivityForResult(changeUserIntent, SaveEcgActivity.USER_CHANGED);
                }
            });

            Button newUser = (Button) findViewById(R.id.newUser);

            newUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newUserIntent = new Intent(SaveEcgActivity.this, UserDetailsActivity.class);
                    startActivityForResult(newUserIntent, SaveEcgActivity.USER_CHANGED);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // Both child screens answer under USER_CHANGED; a cancelled result, no data or a "user_id"
        // of 0 leaves the current patient unchanged.
        switch(requestCode){
            case SaveEcgActivity.USER_CHANGED:{
                if ((data!=null) && (resultCode == RESULT_OK)){

                    long tempUserId = data.getLongExtra("user_id", 0);

                    if (tempUserId != 0) {
                        changeUser(tempUserId);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fills the name label from the id onCreate read; onCreate itself never sets the label.
        changeUser(mUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onRestoreInstanceState and onActivityResult before onResume, so this
        // refresh shows a restored id or the one just picked.
        changeUser(mUserId);
    }

    public void changeUser(long uid){
        this.mUserId = uid;

        // get username and display it
        TextView userName = (TextView)findViewById(R.id.user);
        // Ids of 0 or below skip the query and show " - ".
        if (this.mUserId > 0) {
            Uri uriResult = Uri.withAppendedPath(
                    DataProvider.UsersColumns.CONTENT_URI,
                    String.valueOf(this.mUserId)
            );
            Cursor c = getApplicationContext()
                    .getContentResolver()
                    .query(uriResult,
                            UsersListFragment.USERS_PROJECTION,
                            null,
                            null,
                            null
                    );

            // The name is shown as "last, first"; an id with no user row (a deleted patient) shows
            // " - ".
            if (c.moveToFirst()) {
                userName.setText(c.getString(c.getColumnIndex("last_name")) + ", "
                        + c.getString(c.getColumnIndex("first_name")));
            } else {
                userName.setText(" - ");
            }
            c.close();
        } else {
            userName.setText(" - ");
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(USER_ID, mUserId);
    }

    /**
     * Only the id is restored here; the name label is refilled afterwards by onResume.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mUserId = savedInstanceState.getLong(USER_ID);
    }
}
