package com.cydadex.electrosmart.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydadex.electrosmart.R;

/**
 * Base of the users and ECG lists: a list under a search box and a filter bar, whose rows open a
 * context menu. The host activity gets the fragment's callbacks.
 */
public abstract class ItemListFragment extends ListFragment implements TextWatcher {

    /**
     * The host activity; null while the fragment is detached.
     */
    protected OnItemListInteractionListener mCallbackHandler = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbackHandler = (OnItemListInteractionListener) activity;
        mCallbackHandler.onAttached(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbackHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
        view.findViewById(R.id.clearFilters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });
    }

    /**
     * Shows only the items of this id; -1 shows all.
     */
    public abstract void setFilter(long filter);

    public abstract void deleteItem(long id);

    public void clearFilter() {
        setFilter(-1);
    }
}
