package com.cydadex.electrosmart.views;

import android.support.v4.app.Fragment;

/**
 * Callbacks through which list fragments communicate user and ECG
 * selections to the activity that hosts them.
 */
public interface OnItemListInteractionListener {
	public void onAttached(Fragment fragment);
	
	/**
	 * Every callback below except clearEcgFilter passes a single long id as its only argument.
	 */
	public void onUserSelected(long id);
	
	public void clearEcgFilter();
	public void onSelectedUserChange(long id);
	public void onSelectedUserForNewEcg(long id);
	public void onSelectedEcgChange(long id);
	public void onEcgSelected(long id);
	public void onEcgSelectedForUpdate(long id);
}
