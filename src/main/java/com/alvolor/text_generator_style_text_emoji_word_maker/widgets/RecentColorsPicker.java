/*
 * Extends a color picker dialog with a row of recently chosen colors and a live RGBA label for the
 * color being edited, and resizes the picker when the wide layout is used. The recent list is
 * static, so every dialog in the process shares it and it survives between openings;
 * addRecentColor keeps it ordered newest first and capped in size. show must run first, because
 * the extra views are found and attached through the dialog that the superclass builds there.
 * Tapping a swatch closes the dialog and passes that color to the listener's onOk.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaSquare;

public class RecentColorsPicker extends AmbilWarnaDialog {

    protected boolean useWideLayout;

    protected AmbilWarnaDialog.OnAmbilWarnaListener listener;

    /**
     * Shared by all instances; it is filled with four default colors the first time a dialog shows
     * while the list is empty.
     */
    private static ArrayList<Integer> recentColors = new ArrayList<>();

    public RecentColorsPicker(Activity activity, int color, boolean useWideLayout, AmbilWarnaDialog.OnAmbilWarnaListener listener) {
        super(activity, color, useWideLayout, listener);
        this.useWideLayout = useWideLayout;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();

        // Any failure while adding the recent row or resizing is logged and swallowed, so the
        // dialog stays on screen.
        try {
            Context context = super.getDialog().getContext();
            // adding recent colors
            addRecentColorsView();

            if (useWideLayout) {
                AmbilWarnaSquare square = (AmbilWarnaSquare) super.getDialog().findViewById(R.id.ambilwarna_viewSatBri);
                RelativeLayout.LayoutParams squareParams = (RelativeLayout.LayoutParams) square.getLayoutParams();
                // The square's width is the screen width minus 140 dp, clamped to 190–230 dp: a
                // 360 dp screen gives 220 dp, a 320 dp screen gives 180 dp, which is raised to
                // 190, and a 400 dp screen gives 260 dp, which is cut to 230.
                squareParams.width = FbbApplication.getDisplayMetrics().widthPixels - AppUtils.dpToPx(context, 140.0f);

                if (squareParams.width > AppUtils.dpToPx(context, 230.0f))
                    squareParams.width = AppUtils.dpToPx(context, 230.0f);
                else if (squareParams.width < AppUtils.dpToPx(context, 190.0f))
                    squareParams.width = AppUtils.dpToPx(context, 190.0f);
                square.setLayoutParams(squareParams);

                // The hue and alpha strips are each fixed at 30 dp, whatever the screen width.
                int hueWidth = AppUtils.dpToPx(context, 30.0f);
                View hue = super.getDialog().findViewById(R.id.ambilwarna_viewHue);
                RelativeLayout.LayoutParams hueParams = (RelativeLayout.LayoutParams) hue.getLayoutParams();
                hueParams.width = hueWidth;
                hue.setLayoutParams(hueParams);

                int alphaWidth = AppUtils.dpToPx(context, 30.0f);
                ImageView alpha = (ImageView) super.getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
                RelativeLayout.LayoutParams alphaParams = (RelativeLayout.LayoutParams) alpha.getLayoutParams();
                alphaParams.width = alphaWidth;
                alpha.setLayoutParams(alphaParams);
                // FIT_CENTER scales the checkered drawable to fit the narrowed alpha strip.
                alpha.setScaleType(ImageView.ScaleType.FIT_CENTER);

                alpha.setImageResource(R.drawable.bg_transparent);
                alpha.setBackgroundResource(R.drawable.bg_transparent);
            }

        } catch (Exception e) {
            AppUtils.logDebug("Error in AmbiWarna " + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one swatch per recent color inside an inflated layout and attaches that layout to the
     * picker's container, below the ambilwarna_state view.
     */
    public void addRecentColorsView() {
        // The defaults are seeded only when the list is empty; addRecentColor never empties it, so
        // the seed is applied at most once per process.
        if(recentColors.size() == 0) {
            recentColors.add(Color.BLACK);
            recentColors.add(0x80181F22);
            recentColors.add(0xFF0482C3);
            recentColors.add(0xFFC80B0B);
        }

        Context context = super.getDialog().getContext();
        // (1) the root container in which we will add our view
        RelativeLayout parent = (RelativeLayout) super.getDialog().findViewById(R.id.ambilwarna_viewContainer);

        // (2) layout params for the root container
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int verticalMargin = AppUtils.dpToPx(context, 10.0f);
        int oneMargin = AppUtils.dpToPx(context, 3.0f);
        parentParams.topMargin = verticalMargin;
        parentParams.bottomMargin = verticalMargin;
        parentParams.addRule(RelativeLayout.BELOW, R.id.ambilwarna_state);

        // (3) the inflated view
        View child = LayoutInflater.from(context).inflate(R.layout.partial_hsv_recently_selected_colors, null, false);

        LinearLayout ll = (LinearLayout) child.findViewById(R.id.llRecentlySelectedColors);

        // One listener serves every swatch and reads the color back from the view's tag, so each
        // swatch must carry its color as an Integer tag.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onOk is called, so the listener runs after the
                // dialog has closed.
                RecentColorsPicker.super.getDialog().dismiss();
                // call listener after this
                listener.onOk(RecentColorsPicker.this, ((Integer) v.getTag()).intValue());
            }
        };

        for (Integer c : recentColors) {
            View swatch = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            // Each swatch is 50 by 35 dp, with a 3 dp margin on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(context, 50.0f), AppUtils.dpToPx(context, 35.0f));
            params.setMargins(oneMargin, oneMargin, oneMargin, oneMargin);

            swatch.setLayoutParams(params);
            swatch.findViewById(R.id.vColor).setBackgroundColor(c);
            // The click listener reads the color from this tag, not from the swatch's background.
            swatch.setTag(c);

            swatch.setOnClickListener(onClickListener);

            ll.addView(swatch);
        }

        parent.addView(child, parentParams);
    }

    @Override
    protected void moveCursor() {
        super.moveCursor();
        updateColorLabel();
    }

    @Override
    protected void moveTarget() {
        super.moveTarget();
        updateColorLabel();
    }

    @Override
    protected void moveAlphaCursor() {
        super.moveAlphaCursor();
        updateColorLabel();
    }

    /**
     * Looked up on the first label refresh and cached for the rest of the dialog's life.
     */
    protected View newColorView = null;
    protected TextView selectedColorText = null;

    protected void updateColorLabel() {
        if (newColorView == null)
            newColorView = super.getDialog().findViewById(R.id.ambilwarna_newColor);

        if (selectedColorText == null)
            selectedColorText = (TextView) super.getDialog().findViewById(R.id.tvSelectedColor);

        // The read runs 50 ms later on this thread's looper; only a ColorDrawable background is
        // converted, and any other background leaves the label unchanged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(newColorView.getBackground() != null && newColorView.getBackground() instanceof ColorDrawable) {
                        String rgbaText = AppUtils.colorToRgbaString((ColorDrawable) newColorView.getBackground());
                        selectedColorText.setText(rgbaText);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Moves a color to the front, removing its earlier copy, then drops the last entry once the
     * list exceeds 15. For example, adding B to [A, B, C] gives [B, A, C], and adding a new color
     * to a full list of 15 gives 16 entries before the last one is removed.
     */
    public static void addRecentColor(int color) {
        if (recentColors.contains(color)) {
            recentColors.remove(recentColors.indexOf(color));
        }
        recentColors.add(0, color);

        // Removing one entry is enough, because each call adds exactly one.
        if (recentColors.size() > 15) {
            recentColors.remove(recentColors.size() - 1);
        }
    }
}
