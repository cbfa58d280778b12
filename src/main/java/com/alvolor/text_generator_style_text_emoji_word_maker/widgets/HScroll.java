package com.alvolor.text_generator_style_text_emoji_word_maker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller of the emoji word result, nested inside a VScroll.
 */
public class HScroll extends HorizontalScrollView {

    public HScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScroll(Context context) {
        super(context);
    }

}
