/*
 * A NestedScrollView whose scrolling can be switched off at runtime. While scrollable is false,
 * onInterceptTouchEvent never claims a gesture, so children keep it, and onTouchEvent refuses
 * ACTION_DOWN, so the view takes no part in that gesture. setScrollable logs each change through
 * AppUtils.
 */
package com.alvolor.boilerplate.widgets.scrollview;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvolor.boilerplate.util.AppUtils;

public class ScrollViewForPhotoView extends NestedScrollView {

    /**
     * Starts true, so the view acts as a plain NestedScrollView until setScrollable(false) is
     * called.
     */
    private boolean scrollable = true;

    public ScrollViewForPhotoView(Context context) {
        super(context);
    }

    public ScrollViewForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setScrollable(boolean scrollable) {
        if(scrollable){
            logEvent("enableScrollViewScrolling");
        }
        else{
            logEvent("disableScrollViewScrolling");
        }
        this.scrollable = scrollable;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (scrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return scrollable; // scrollable is always false at this point
            // Moves and ups still go to the superclass, which matters while scrolling is enabled.
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean b = false;
        // When disabled, the superclass is never asked, so the result stays false and children
        // keep every touch.
        if (scrollable) {
            try {
                b = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Tags the entry with this class's simple name.
     */
    public static void logEvent(String s) {
        AppUtils.logEvent(ScrollViewForPhotoView.class.getSimpleName(), s);
    }

}
