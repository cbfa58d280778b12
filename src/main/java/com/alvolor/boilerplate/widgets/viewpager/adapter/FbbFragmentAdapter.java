package com.alvolor.boilerplate.widgets.viewpager.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.widgets.viewpager.FbbViewPager;

/**
 * The Class FbbFragmentAdapter.
 */
public abstract class FbbFragmentAdapter extends FragmentPagerAdapter {

    /** The pager. */
    FbbViewPager pager;

    protected BaseSupportFragment[] fragments = null;

    /**
     * Instantiates a new fbb fragment adapter.
     *
     * @param m
     *            the fragment manager
     */
    public FbbFragmentAdapter(FragmentManager m) {
        super(m);
    }

    /**
     * On page selected.
     *
     * @param position
     *            the position
     */
    public void onPageSelected(int position) {
        // A page with no stored fragment is skipped.
        BaseSupportFragment h = getFragment(position);
        if (h != null)
            h.onPageSelected();
    }

    /**
     * On page shown.
     *
     * @param position
     *            the position
     */
    public void onPageShown(int position) {
        BaseSupportFragment h = getFragment(position);
        if (h != null)
            h.onStartLoading();
    }

    /**
     * On page stopped.
     *
     * @param position
     *            the position
     */
    public void onPageStopped(int position) {
        BaseSupportFragment h = getFragment(position);
        if (h != null)
            h.onResumeHook();
    }

    /**
     * On page left.
     *
     * @param position
     *            the position
     */
    public void onPageLeft(int position) {
        BaseSupportFragment h = getFragment(position);
        if (h != null)
            h.onPauseHook();
    }

    /**
     * Sets the pager.
     *
     * @param pager
     *            the new pager
     */
    public void setPager(FbbViewPager pager) {
        this.pager = pager;
    }

    /**
     * Returns null for any position outside the array, so the page callbacks above accept any
     * index. The array is created on first use, from either this method or setFragment, and keeps
     * that first size for the life of the adapter.
     */
    public BaseSupportFragment getFragment(int position) {

        if (fragments == null)
            fragments = new BaseSupportFragment[getCount()];
        if (position >= fragments.length || position < 0)
            return null;

        return fragments[position];
    }

    /**
     * There is no bounds check here, unlike getFragment: a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setFragment(int position, BaseSupportFragment fragment) {

        if (fragments == null)
            fragments = new BaseSupportFragment[getCount()];
        fragments[position] = fragment;
    }

}
