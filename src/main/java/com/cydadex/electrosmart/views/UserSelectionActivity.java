/*
 * Shows a UserSelectionFragment as the whole screen and returns the tapped user's id to the caller
 * under "user_id" with RESULT_OK, then finishes. Among the list callbacks it implements, only
 * onUserSelected has a body.
 */
package com.cydadex.electrosmart.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class UserSelectionActivity extends FragmentActivity implements OnItemListInteractionListener {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding another would stack a second list.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            UserSelectionFragment fragment = new UserSelectionFragment();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onSelectedUserChange(long id) {

    }

    @Override
    public void onSelectedEcgChange(long id) {

    }

    @Override
    public void onUserSelected(long id) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("user_id", id);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onEcgSelected(long id) {

    }

    @Override
    public void onEcgSelectedForUpdate(long id) {

    }

    @Override
    public void onSelectedUserForNewEcg(long userId) {

    }

    @Override
    public void clearEcgFilter() {

    }

    @Override
    public void onAttached(Fragment fragment) {

    }
}
