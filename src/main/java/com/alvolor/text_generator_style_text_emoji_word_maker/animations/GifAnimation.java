package com.alvolor.text_generator_style_text_emoji_word_maker.animations;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.alvolor.boilerplate.util.AppUtils;

import java.util.ArrayList;

/**
 * An animation of the emoji word rows held by a result container. The GIF chooser previews it, and
 * EmojiWordFragment plays it again while recording frames. Every subclass has a public
 * (LinearLayout) constructor, because the chosen animation is rebuilt by reflection.
 */
public abstract class GifAnimation {

    public enum Granularity {
        WORD_BASED, OVERALL_BASED, LETTER_BASED
    }

    private static final String FRAME_TIMEOUT_KEY = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";

    protected LinearLayout container;
    private final String name;
    private final Granularity type;

    protected GifAnimation(LinearLayout container, String name, Granularity type) {
        this.container = container;
        this.name = name;
        this.type = type;
    }

    /**
     * Every animation offered in the chooser, bound to the given container.
     */
    public static ArrayList<GifAnimation> createAnimations(LinearLayout container) {
        ArrayList<GifAnimation> animations = new ArrayList<>();
        animations.add(new SlideTopBottomAnimation(container));
        return animations;
    }

    /**
     * Milliseconds between two recorded frames; the server may change it.
     */
    public int loadTimeout(Context context) {
        return AppUtils.getIntPref(context, FRAME_TIMEOUT_KEY, 40);
    }

    public static void saveTimeout(Context context, int timeout) {
        AppUtils.setIntPref(context, FRAME_TIMEOUT_KEY, timeout);
    }

    public String getName() {
        return name;
    }

    public Granularity getTimingType() {
        return type;
    }

    public abstract void start();

    public void stop() {
        reset();
    }

    /**
     * Puts every view back at rest.
     */
    public void reset() {
    }

    /**
     * Milliseconds the word stays at rest at the end of the animation.
     */
    public long getDuration() {
        return 1000;
    }

    /**
     * Milliseconds of the whole recorded animation.
     */
    public abstract long getTotalTime();

    /**
     * Milliseconds after the animation ends by which the GIF must have been saved.
     */
    public long getFullDuration() {
        return getTotalTime() + getDuration();
    }

    protected TimeInterpolator createInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
