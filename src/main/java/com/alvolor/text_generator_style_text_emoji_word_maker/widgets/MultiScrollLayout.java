/*
 * A FrameLayout that keeps references to an HScroll and a VScroll supplied through setters, and
 * turns on nested scrolling for the VScroll when it is set. Each of its four constructors passes
 * straight through to FrameLayout.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MultiScrollLayout extends FrameLayout {

    public MultiScrollLayout(Context context) {
        super(context);
    }

    public MultiScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop on, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiScrollLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private HScroll hScrollView;

    private VScroll vScrollView;

    public void setHScrollView(HScroll hScrollView) {
        this.hScrollView = hScrollView;
    }

    public void setVScrollView(VScroll vScrollView) {
        this.vScrollView = vScrollView;
        // Nested scrolling is turned on every time a VScroll is set, so the view passed in always
        // ends up able to take part in nested scrolling.
        vScrollView.setNestedScrollingEnabled(true);
    }

}
