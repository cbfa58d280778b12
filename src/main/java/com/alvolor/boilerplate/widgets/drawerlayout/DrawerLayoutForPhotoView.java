/*
 * Extends DrawerLayout so that an IllegalArgumentException thrown while the base class decides
 * whether to intercept a touch is printed and swallowed instead of escaping.
 */
package com.alvolor.boilerplate.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DrawerLayoutForPhotoView extends DrawerLayout {

    public DrawerLayoutForPhotoView(Context context) {
        super(context);
    }

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Reached only after that exception; returning false leaves the event with the child
        // views.
        return false;
    }
}
