package com.alvolor.text_generator_style_text_emoji_word_maker.animations;

import android.widget.LinearLayout;

/**
 * An animation that moves the whole word at once rather than word by word or letter by letter.
 */
public abstract class OverallBasedAnimation extends GifAnimation {

    public OverallBasedAnimation(LinearLayout container, String name) {
        super(container, name, Granularity.OVERALL_BASED);
    }
}
