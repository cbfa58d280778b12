/*
 * Abstract DialogFragment base that declares view-creation, view-setup and data-loading steps each
 * subclass must supply, plus optional empty pre/post hooks. Nothing in this class calls any of
 * them, so the caller decides their order.
 */
package com.alvolor.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.util.AppUtils;

public abstract class BaseFragment extends DialogFragment {

    protected View rootView;
    /**
     * -1 means no layout resource has been chosen, and nothing in this class reads it.
     */
    protected int layoutResId = -1;


    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void setupViews();


    protected void onPreInit() {
    }

    protected abstract void loadData();


    protected void onPostInit() {
    }


    protected void onPreLoad() {
    }

    protected void onPostLoad() {
    }


    /**
     * True when the fragment is detached from its activity or that activity is finishing, so
     * callers can skip UI work.
     */
    protected boolean isActivityUnavailable() {
        return getActivity() == null || getActivity().isFinishing();
    }


    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
