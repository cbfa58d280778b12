/*
 * A ViewPager whose swiping can be blocked, and which reports page changes to a
 * FbbFragmentAdapter. setAdapter gives that adapter a reference to the pager and registers a
 * listener. On each selection, the listener tells the adapter which page was shown, selected,
 * stopped and left. While swipeable is false, onInterceptTouchEvent never claims a gesture.
 */
package com.alvolor.boilerplate.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvolor.boilerplate.widgets.viewpager.adapter.FbbFragmentAdapter;

public class FbbViewPager extends ViewPager {
    private boolean swipeable = true;

    public FbbViewPager(Context context) {
        super(context);
        init();

    }

    public FbbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Empty hook that both constructors call after the superclass is set up.
     */
    public void init(){

    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Each call with a FbbFragmentAdapter registers one more listener.
        if(adapter instanceof FbbFragmentAdapter) {
            ((FbbFragmentAdapter)adapter).setPager(this);
            addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Held per listener. It records the last selected position so the page being left
                // can be reported.
                int lastPosition =  -1;
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Checks the current adapter again, because the pager's adapter may have been
                    // replaced since this listener was added.
                    if(FbbViewPager.this.getAdapter() instanceof FbbFragmentAdapter) {
                        FbbFragmentAdapter adapter = ((FbbFragmentAdapter)FbbViewPager.this.getAdapter());
                        // Neighbours are passed without bounds checks, so position 0 yields
                        // onPageShown(-1), and the last page yields a position past the end.
                        // Example: moving from page 0 to 2 calls shown(1), selected(2),
                        // stopped(3), then left(0).
                        adapter.onPageShown(position-1);
                        adapter.onPageSelected(position);
                        adapter.onPageStopped(position+1);
                        // lastPosition starts at -1, so the first selection leaves no page.
                        if((lastPosition != -1) && (position != lastPosition)) {
                            adapter.onPageLeft(lastPosition);
                        }
                        lastPosition = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean b = false;
        // When false, the superclass is skipped and b stays false, so child views keep the
        // gesture.
        if (swipeable) {
            try {
                b = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }


}
