/*
 * Shows a full-screen preview of the listener's result texts, laid out in rows of words over a
 * chosen background, and lets the user pick a GIF animation to share or download. setupViews runs
 * the steps in a fixed order: it finds the text container and text manager, builds the animation
 * list and controls from that container, wires the buttons, then paints the background and fills
 * in the words. The timing radio group decides which animations appear as tabs. Tapping a tab
 * stops the running animation and plays the new one. The dialog always ends through
 * Listener.sendResult, which gets null when the user leaves without choosing.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.animations.GifAnimation;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.HindiTextChecker;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;

public class GifAnimationDialog extends BaseFragment {

    View shareButton, downloadButton;
    LinearLayout textContainer;
    TabLayout tabLayout;
    /**
     * Built once from textContainer in setupControls. Tab tags are positions in this full list,
     * not in the filtered tab list.
     */
    ArrayList<GifAnimation> animations;
    EmojiTextManager helper;
    /**
     * Set to true or false only by the container's property-animator callbacks, so it is true only
     * while a preview is running; it decides whether a previous animation needs stop().
     */
    boolean animating = false;
    /**
     * Null until a tab is tapped, and reset to null whenever the tabs are rebuilt; the share and
     * download buttons refuse to proceed while it is null.
     */
    GifAnimation selectedAnimation;
    RadioGroup timingGroup;

    /**
     * Supplies the texts, background type and custom color, and receives the result; it is
     * assigned only in newInstance, and the no-argument constructor leaves it null.
     */
    Listener listener;

    public static GifAnimationDialog newInstance(Listener listener) {
        GifAnimationDialog fragment = new GifAnimationDialog();
        fragment.listener = listener;

        return fragment;
    }

    public GifAnimationDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back so that leaving by the back key also reports a null result before
        // dismissing, like the on-screen back button.
        Dialog dialog = new Dialog(getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                dismissWithoutSelection();
            }
        };
        // requestFeature has to come before the dialog gets content, which is why it is done here
        // at creation and not in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView assigns rootView, which every setup step reads through findViewById, so it
        // must run before setupViews.
        View v = createView(inflater, container);
        setupViews();
        return v;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_show_available_gif_animations, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog is started, so the full-screen size is
            // applied here rather than in onCreateDialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void setupViews() {
        // loadData must come before setupControls, because GifAnimation.createAnimations needs
        // textContainer; onPreInit has no such dependency.
        loadData();
        setupControls();
        onPreInit();
        applyBackground(listener.getBackgroundType(), listener.getCustomColor());
        showResultTexts(listener.getResultTexts());

        // The preview is drawn at half size.
        textContainer.setScaleX(0.5f);
        textContainer.setScaleY(0.5f);

        // After 600 ms, once layout has given the container a width, the enclosing scroll view is
        // moved to a third of that width; for example, a width of 900 px scrolls to 300. A failed
        // cast or missing parent is only logged.
        textContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ((HorizontalScrollView) textContainer.getParent()).setScrollX(textContainer.getWidth() / 3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 600L);
    }

    @Override
    protected void loadData() {
        textContainer = (LinearLayout) rootView.findViewById(R.id.llEmojiTextResultContainer);

        // The manager supplies the bottom padding used for each row in showResultTexts.
        helper = EmojiTextManager.getInstance(getActivity());
    }

    @Override
    protected void onPreInit() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithoutSelection();
            }
        });

        shareButton = rootView.findViewById(R.id.llShareUsingSelectedAnimationButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAnimation == null) {
                    AppUtils.showShortToast(getActivity(), "Please choose an animation");
                } else {
                    // true shares the GIF. The download button below passes false.
                    finishWithSelection(true);
                }
            }
        });

        downloadButton = rootView.findViewById(R.id.llDownloadUsingSelectedAnimationButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAnimation == null) {
                    AppUtils.showShortToast(getActivity(), "Please choose an animation");
                } else {
                    finishWithSelection(false);
                }
            }
        });
    }

    protected void setupControls() {

        tabLayout = (TabLayout) rootView.findViewById(R.id.tlAvailableGifAnimations);
        // Animations are bound to textContainer when they are created, so the views they move are
        // the ones later filled by showResultTexts.
        animations = GifAnimation.createAnimations(textContainer);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                logMessage("onTabSelected : " + tab.getTag());
                // The tag holds the animation's position in the full list. It is stored as an int
                // and is unboxed here through the Integer cast.
                playAnimation(animations.get((Integer) tab.getTag()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                logMessage("onTabReselected : " + tab.getTag());
                // Tapping the current tab again replays its animation from the start.
                playAnimation(animations.get((Integer) tab.getTag()));
            }
        });
        timingGroup = (RadioGroup) rootView.findViewById(R.id.rgTimingTypes);
        timingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id that matches no case leaves the tabs unchanged.
                switch (checkedId) {
                    case R.id.radioWordBased:
                        populateTabs(GifAnimation.Granularity.WORD_BASED);
                        break;
                    case R.id.radioOverallBased:
                        populateTabs(GifAnimation.Granularity.OVERALL_BASED);
                        break;
                    case R.id.radioLetterBased:
                        populateTabs(GifAnimation.Granularity.LETTER_BASED);
                        break;

                }
            }
        });
        // Starts with word-based tabs. The radio group's checked button is not set here.
        populateTabs(GifAnimation.Granularity.WORD_BASED);
    }

    /**
     * Rebuilds the tabs for one granularity. j advances for every animation, matching or not, so a
     * tab's tag is its animation's position in the full list. For example, with [A word, B letter,
     * C word] and WORD_BASED, the tabs are A tagged 0 and C tagged 2.
     */
    private void populateTabs(GifAnimation.Granularity timingType) {
        tabLayout.removeAllTabs();
        // Switching granularity stops a running animation and clears the choice, so share and
        // download ask for a new pick until a tab of the new set is chosen.
        if (animating && selectedAnimation != null) {
            selectedAnimation.stop();
            animating = false;
        }
        selectedAnimation = null;
        int j = 0;
        for (int i = 0; i < animations.size(); i++) {
            GifAnimation animation = animations.get(i);
            if (animation.getTimingType() != timingType) {
                j++;
                continue;
            } else {
                TabLayout.Tab tab = tabLayout.newTab().setText(animation.getName());
                // the tag keeps the animation's index in the full list
                tab.setTag(j++);
                // Passing false adds the tab without selecting it, so no animation plays until the
                // user taps one.
                tabLayout.addTab(tab, false);
            }
        }
    }

    /**
     * Stops the previous animation only if it is still marked as running, then starts the new one.
     * It runs a view animation on the container that lasts as long as the GifAnimation, so the
     * animator callbacks track when the preview ends.
     */
    private void playAnimation(GifAnimation animation) {
        if (animating && selectedAnimation != null) {
            selectedAnimation.stop();
            animating = false;
        }
        selectedAnimation = animation;
        long duration = selectedAnimation.getDuration();
        selectedAnimation.start();
        // Setting alpha just below 1 gives the alpha animation a real change to make over the full
        // duration, so its start and end callbacks fire and keep animating in step.
        textContainer.setAlpha(0.99f);
        textContainer
                .animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        logMessage("onAnimationStart");
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        logMessage("onAnimationEnd");
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Maps the listener's background type onto the container and its parent. 0 is black, 1 is
     * white, 2 is a tiled transparency pattern on both, 3 is a tiled chat image on the container
     * only, 4 is a fixed color on both, 5 is the custom color, and 6 is a tiled black bitmap on
     * the parent only. Any other value leaves both backgrounds unchanged. customColor is used only
     * for type 5.
     */
    protected void applyBackground(int backgroundIndex, int customColor) {
        logMessage("setCurBack : " + customColor + " || " + backgroundIndex + " : ");
        switch (backgroundIndex) {
            case 0: {
                // The drawable is cleared before the color is set, so an earlier bitmap background
                // cannot remain.
                textContainer.setBackgroundDrawable(null);
                textContainer.setBackgroundColor(Color.BLACK);

                ((View) textContainer.getParent()).setBackgroundDrawable(null);
                ((View) textContainer.getParent()).setBackgroundColor(Color.BLACK);
            }
            break;
            case 2: {
                textContainer.setBackgroundDrawable(null);
                textContainer.setBackgroundColor(Color.TRANSPARENT);
                // The same drawable object is set on both the container and its parent.
                BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_transparent);
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                textContainer.setBackground(bd);

                ((View) textContainer.getParent()).setBackgroundDrawable(null);
                ((View) textContainer.getParent()).setBackgroundColor(Color.TRANSPARENT);

                ((View) textContainer.getParent()).setBackground(bd);
            }
            break;
            case 3: {
                BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_chat);
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                textContainer.setBackgroundDrawable(bd);
            }
            break;
            case 1: {
                textContainer.setBackgroundDrawable(null);
                textContainer.setBackgroundColor(Color.WHITE);

                ((View) textContainer.getParent()).setBackgroundDrawable(null);
                ((View) textContainer.getParent()).setBackgroundColor(Color.WHITE);
            }
            break;
            case 4: {
                textContainer.setBackgroundDrawable(null);
                textContainer.setBackgroundColor(Color.parseColor("#dcf8c6"));

                ((View) textContainer.getParent()).setBackgroundDrawable(null);
                ((View) textContainer.getParent()).setBackgroundColor(Color.parseColor("#dcf8c6"));
            }
            break;
            case 5: {
                // The custom color is used only for this type.
                applyCustomColor(customColor);
            }
            break;
            case 6: {
                BitmapDrawable bd = new BitmapDrawable(getResources(), FileIconLoader.loadResourceBitmap(getActivity(), R.drawable.bg_black_tile));
                bd.setTileModeX(Shader.TileMode.REPEAT);
                bd.setTileModeY(Shader.TileMode.REPEAT);
                bd.setGravity(Gravity.CENTER);
                ((View) textContainer.getParent()).setBackground(bd);
            }
            break;
        }
    }

    /**
     * Clears any drawable, then applies the same color to the container and to the scroll view
     * around it.
     */
    protected void applyCustomColor(int color) {
        logMessage("Setting custom color : " + color);
        textContainer.setBackgroundDrawable(null);
        textContainer.setBackgroundColor(color);

        ((View) textContainer.getParent()).setBackgroundDrawable(null);
        ((View) textContainer.getParent()).setBackgroundColor(color);
    }

    /**
     * Builds one horizontal row per line. Null entries are skipped, and each newline marker starts
     * a new row. index counts only real words, so the input ["Hi", marker, "there"] gives two rows
     * holding words tagged 0 and 1. Words get 10 dp of right spacing unless the listener's text
     * contains Hindi characters, in which case they get none.
     */
    protected void showResultTexts(String[] resultTexts) {
        boolean hadHindiUnicodeLetters = HindiTextChecker.containsHindi(listener.getText());

        logMessage("hadHindiUnicodeLetters : " + hadHindiUnicodeLetters);

        int index = -1;
        textContainer.removeAllViews();

        LayoutInflater inf = getActivity().getLayoutInflater();
        LinearLayout lastContainer = (LinearLayout) inf.inflate(R.layout.partial_hsv_horizontal_word, null, false);
        // Every row, including the first one created before the loop, gets the same bottom padding
        // from the text manager.
        lastContainer.setPadding(lastContainer.getPaddingLeft(), lastContainer.getPaddingTop(), lastContainer.getPaddingRight(), helper.getPaddingPerWordLayout());
        textContainer.addView(lastContainer);

        for (String t : resultTexts) {

            EmojiEditText wordText;

            if (t == null) {
                logMessage("Skipping null of a resultText. should be bypassed item");
                continue;
            }

            // if we have more newlines
            if ((t.equalsIgnoreCase(EmojiTextManager.newlineMarker))) {
                lastContainer = (LinearLayout) inf.inflate(R.layout.partial_hsv_horizontal_word, null, false);
                lastContainer.setPadding(lastContainer.getPaddingLeft(), lastContainer.getPaddingTop(), lastContainer.getPaddingRight(), helper.getPaddingPerWordLayout());
                textContainer.addView(lastContainer);
                continue;
            }

            index++;
            wordText = createResultText(index, t);
            if (hadHindiUnicodeLetters) {
                wordText.setPadding(0, 0, AppUtils.dpToPx(getActivity(), 0), 0);
            } else {
                wordText.setPadding(0, 0, AppUtils.dpToPx(getActivity(), 10), 0);
            }
            lastContainer.addView(wordText);
            // addView without explicit params gives the child LinearLayout default params, which
            // makes the cast valid; both dimensions are then set to wrap the word.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wordText.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            wordText.setLayoutParams(lp);
        }

        // add in each row, a label
        for (int j = 0; j < textContainer.getChildCount(); j++) {
            lastContainer = (LinearLayout) textContainer.getChildAt(j);
            EmojiEditText wordText = createResultText(-1, " HL ");
            // A transparent label takes up space in each row but can't be seen.
            wordText.setTextColor(Color.TRANSPARENT);
            lastContainer.addView(wordText);
        }

    }

    /**
     * Each word is a disabled EmojiEditText with no background, so it renders emoji but cannot be
     * edited. The tag carries the word's position, or -1 for the hidden labels.
     */
    private EmojiEditText createResultText(int index, String t) {
        EmojiEditText wordText;
        wordText = new EmojiEditText(getActivity());
        wordText.setTag(index);
        wordText.setTextSize(18f);
        wordText.setText(t);
        wordText.setEnabled(false);
        wordText.setBackgroundColor(Color.TRANSPARENT);
        return wordText;
    }

    /**
     * Reports the chosen animation and whether it should be shared or downloaded, then closes the
     * dialog.
     */
    private void finishWithSelection(boolean flowIsShare) {

        listener.sendResult(selectedAnimation, flowIsShare);
        dismiss();
    }

    /**
     * The null animation with false tells the listener nothing was chosen.
     */
    private void dismissWithoutSelection() {
        listener.sendResult(null, false);
        dismiss();
    }

    /**
     * Implemented by the caller that opens the dialog. It supplies the display inputs and receives
     * the single result.
     */
    public interface Listener {
        /**
         * The value is read by applyBackground, which handles 0 to 6.
         */
        int getBackgroundType();

        /**
         * Receives null with flowIsShare false when the dialog is left without a choice.
         */
        void sendResult(GifAnimation animation, boolean flowIsShare);

        int getCustomColor();

        /**
         * Used only to check for Hindi characters, which decides the spacing between words.
         */
        String getText();

        /**
         * Words in display order. Null entries are skipped, and EmojiTextManager.newlineMarker
         * entries start a new row.
         */
        String[] getResultTexts();
    }
}
