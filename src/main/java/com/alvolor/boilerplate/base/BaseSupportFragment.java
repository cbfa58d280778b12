/*
 * Abstract support Fragment base with the same create, setup and load contract as the dialog
 * variant, plus empty public hooks for loading, page selection, pause and resume that a host can
 * call. This class invokes none of these hooks itself. It also offers a back-press query that
 * subclasses can override to take the event.
 */
package com.alvolor.boilerplate.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.util.AppUtils;

public abstract class BaseSupportFragment extends Fragment {

    protected View rootView;
    protected int layoutResId = -1;


    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void setupViews();

    public void onStartLoading() {
    }

    public void onPageSelected() {
    }

    public void onPauseHook() {
    }

    public void onResumeHook() {
    }


    protected void onPreInit() {
    }

    protected abstract void loadData();

    protected void onPostInit() {
    }



    /**
     * True when the fragment is detached or its activity is finishing; checks both before UI work
     * touches a dying activity.
     */
    protected boolean isActivityUnavailable() {
        return getActivity() == null || getActivity().isFinishing();
    }



    /**
     * Returns true when the fragment handled the back press itself. Defaults to false.
     */
    public boolean handleBackPress() {
        return false;
    }


    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
