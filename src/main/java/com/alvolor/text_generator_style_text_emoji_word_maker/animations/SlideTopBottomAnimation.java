/*
 * Fades each editable box in a grid of rows into view while sliding it vertically to its resting
 * place, alternating the starting side from box to box; reset puts every such box back to full
 * opacity with no offset. The container must hold LinearLayout rows whose children are all
 * EmojiEditText, because both loops cast without checking. Both methods skip boxes whose text
 * contains HL, and skipped boxes do not count toward the alternation.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.animations;

import android.widget.LinearLayout;

import com.vanniktech.emoji.EmojiEditText;

public class SlideTopBottomAnimation extends OverallBasedAnimation {

    public SlideTopBottomAnimation(LinearLayout container) {
        super(container, "Slide From Top & Bottom");
    }

    @Override
    public void start() {
        // Counts only the animated boxes, across all rows, so the alternation runs through the
        // grid as one sequence instead of restarting in each row.
        int totalIndex = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) container.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                EmojiEditText box = (EmojiEditText) row.getChildAt(j);

                if(box.getText().toString().contains("HL")) {
                    // boxes marked with HL are not animated
                    continue;
                }

                box.setAlpha(0.0f);
                // Even positions start 150 px below and odd positions 150 px above, so the first,
                // third and fifth animated boxes rise while the second and fourth drop.
                if(totalIndex % 2 == 0) {
                    box.setTranslationY(150);
                } else {
                    box.setTranslationY(-150);
                }

                // Every box starts at once and runs for the same length, which is getTotalTime()
                // minus the base class's getDuration().
                box.animate().setInterpolator(createInterpolator())
                        .alpha(1).translationY(0)
                        .setDuration(getTotalTime() - getDuration());

                totalIndex++;
            }
        }
    }

    @Override
    public void reset() {
        for (int i = 0; i < container.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) container.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                EmojiEditText box = (EmojiEditText) row.getChildAt(j);

                if(box.getText().toString().contains("HL")) {
                    // boxes marked with HL are not animated
                    continue;
                }

                // Both the view animation and the property animator are stopped before the values
                // are forced back, so a running fade cannot overwrite them afterwards.
                box.clearAnimation();
                box.animate().cancel();
                box.setAlpha(1);
                box.setTranslationX(0);
                box.setTranslationY(0);
            }
        }
    }

    @Override
    public long getTotalTime() {
        return 6000;
    }
}
