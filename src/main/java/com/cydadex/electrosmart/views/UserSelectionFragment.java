/*
 * Reuses the users list while adding no items to its long-press menu, so rows can only be picked.
 */
package com.cydadex.electrosmart.views;

import android.view.ContextMenu;
import android.view.View;

public class UserSelectionFragment extends UsersListFragment {

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Do nothing
    }

}
