package com.alvolor.text_generator_style_text_emoji_word_maker.animations;

import android.widget.LinearLayout;

import com.vanniktech.emoji.EmojiEditText;

/**
 * Fades each box in while sliding it vertically to its resting place. Boxes whose text contains
 * "HL" are left untouched, both here and in reset().
 */
public class SlideTopBottomAnimation extends OverallBasedAnimation {

    public SlideTopBottomAnimation(LinearLayout container) {
        super(container, "Slide From Top & Bottom");
    }

    @Override
    public void start() {
        // Counts only the boxes that are animated, across all rows. The up/down alternation
        // therefore carries over row boundaries and is not shifted by skipped boxes.
        int totalIndex = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Assumes every child of the container is a LinearLayout holding only EmojiEditText
            // views. Any other child type throws ClassCastException.
            LinearLayout ll = (LinearLayout) container.getChildAt(i);
            for (int j = 0; j < ll.getChildCount(); j++) {
                EmojiEditText t = (EmojiEditText) ll.getChildAt(j);

                if(t.getText().toString().contains("HL")) {
                    // boxes marked with HL are not animated
                    continue;
                }

                t.setAlpha(0.0f);
                // Even positions start 150 px below and odd positions 150 px above.
                if(totalIndex % 2 == 0) {
                    t.setTranslationY(150);
                } else {
                    t.setTranslationY(-150);
                }

                // The run time is getTotalTime() minus getDuration(). For example, if
                // getDuration() returned 1000, each box would animate for 5000 ms.
                t.animate().setInterpolator(createInterpolator())
                        .alpha(1).translationY(0)
                        .setDuration(getTotalTime() - getDuration());

                totalIndex++;
            }
        }
    }

    @Override
    public void reset() {
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) container.getChildAt(i);
            for (int j = 0; j < ll.getChildCount(); j++) {
                EmojiEditText t = (EmojiEditText) ll.getChildAt(j);

                if(t.getText().toString().contains("HL")) {
                    // boxes marked with HL are not animated
                    continue;
                }

                // Stops both the view animation and the property animator, then forces the final
                // state, so a reset mid-run leaves boxes fully visible at rest. X is zeroed too,
                // although start() only moves Y.
                t.clearAnimation();
                t.animate().cancel();
                t.setAlpha(1);
                t.setTranslationX(0);
                t.setTranslationY(0);
            }
        }
    }

    @Override
    public long getTotalTime() {
        // Milliseconds.
        return 6000;
    }
}
