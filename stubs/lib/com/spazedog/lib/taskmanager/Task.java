// Stand-in for com.spazedog.lib.taskmanager.Task, a library that no registry serves, written from this project's callers.
package com.spazedog.lib.taskmanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A background job tied to the screen that starts it. android.os.AsyncTask runs it; a retained,
 * view-less fragment added under the tag follows the host activity, so getActivityObject() and
 * getFragmentObject() give the current host after the activity is re-created, and onUIReady()
 * runs again for it. Callbacks that fall while no activity is attached wait for the next one.
 */
public abstract class Task<Params, Progress, Result> {

    private final String mTag;
    private volatile Activity mActivity;
    private Fragment mFragment;
    private final String mFragmentTag;
    private final int mFragmentId;

    private final Worker mWorker = new Worker();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<Runnable>();
    private Holder mHolder = null;

    public Task(Activity activity, String tag) {
        this(activity, null, tag);
    }

    public Task(FragmentActivity activity, String tag) {
        this(activity, null, tag);
    }

    public Task(Fragment fragment, String tag) {
        this(fragment.getActivity(), fragment, tag);
    }

    private Task(Activity activity, Fragment fragment, String tag) {
        mActivity = activity;
        mFragment = fragment;
        mFragmentTag = fragment == null ? null : fragment.getTag();
        mFragmentId = fragment == null ? 0 : fragment.getId();
        mTag = tag;
    }

    /**
     * On the UI thread, before onPreExecute, and again each time the host is re-created.
     */
    protected void onUIReady() {
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Starts the job; call it on the UI thread.
     */
    @SafeVarargs
    public final void execute(Params... params) {
        mHolder = new Holder();
        mHolder.mTask = this;
        FragmentManager manager = mActivity.getFragmentManager();
        manager.beginTransaction().add(mHolder, mTag).commitAllowingStateLoss();
        manager.executePendingTransactions();
        onUIReady();
        mWorker.execute(params);
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        mWorker.publish(values);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return mWorker.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return mWorker.isCancelled();
    }

    /**
     * The current host activity; null while it is being re-created.
     */
    public Object getActivityObject() {
        return mActivity;
    }

    /**
     * The current instance of the fragment given to the constructor; null for an activity task.
     */
    public Object getFragmentObject() {
        Activity activity = mActivity;
        if (mFragment != null && mFragment.getActivity() != activity
                && activity instanceof FragmentActivity) {
            android.support.v4.app.FragmentManager manager =
                    ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment current = mFragmentTag != null ? manager.findFragmentByTag(mFragmentTag)
                    : manager.findFragmentById(mFragmentId);
            if (current != null)
                mFragment = current;
        }
        return mFragment;
    }

    private void whenAttached(Runnable callback) {
        if (mActivity != null)
            callback.run();
        else
            mWaiting.add(callback);
    }

    private void finish(final Runnable callback) {
        whenAttached(new Runnable() {
            @Override
            public void run() {
                callback.run();
                Activity activity = mActivity;
                if (activity != null && mHolder != null) {
                    activity.getFragmentManager().beginTransaction().remove(mHolder)
                            .commitAllowingStateLoss();
                    mHolder.mTask = null;
                }
            }
        });
    }

    private void attach(Activity activity) {
        if (activity == mActivity)
            return;
        mActivity = activity;
        // Runs once the new host has finished its own creation, its fragments included.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null)
                    return;
                onUIReady();
                List<Runnable> waiting = new ArrayList<Runnable>(mWaiting);
                mWaiting.clear();
                for (Runnable callback : waiting)
                    callback.run();
            }
        });
    }

    private void detach() {
        mActivity = null;
    }

    private class Worker extends AsyncTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            Task.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return Task.this.doInBackground(params);
        }

        void publish(Progress[] values) {
            publishProgress(values);
        }

        @Override
        protected void onProgressUpdate(final Progress... values) {
            whenAttached(new Runnable() {
                @Override
                public void run() {
                    Task.this.onProgressUpdate(values);
                }
            });
        }

        @Override
        protected void onPostExecute(final Result result) {
            finish(new Runnable() {
                @Override
                public void run() {
                    Task.this.onPostExecute(result);
                }
            });
        }

        @Override
        protected void onCancelled(Result result) {
            finish(new Runnable() {
                @Override
                public void run() {
                    Task.this.onCancelled();
                }
            });
        }
    }

    /**
     * Follows the host activity through re-creation.
     */
    public static class Holder extends android.app.Fragment {

        private Task<?, ?, ?> mTask = null;

        public Holder() {
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (mTask != null)
                mTask.attach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            if (mTask != null)
                mTask.detach();
        }
    }
}
