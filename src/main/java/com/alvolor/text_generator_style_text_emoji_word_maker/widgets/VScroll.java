/*
 * A NestedScrollView with only the three standard constructors, each passing straight to the
 * superclass; MultiScrollLayout turns on nested scrolling for it when it is set there.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.widgets;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class VScroll extends NestedScrollView {

    public VScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScroll(Context context) {
        super(context);
    }

}
