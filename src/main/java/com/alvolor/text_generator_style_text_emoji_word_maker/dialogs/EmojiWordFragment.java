/*
 * Builds an "emoji word": EmojiTextManager.layoutText turns a base text and a set of emojis into
 * rows of emoji strings under a chosen strategy, and showResults displays them as read-only
 * EmojiEditText views, either stacked in one vertical container or grouped into per-line rows of a
 * horizontal container. The orientation, background, font size, strategy and zoom controls change
 * fields and re-render through updateResults, while suppressUpdates quiets their listeners when
 * applyConfig restores a saved JSON configuration. buildConfigJson and applyConfig carry the
 * configuration to and from shared preferences, saved works and uploaded templates. The result can
 * leave as a captured bitmap, plain text, or a gif: a timed capture loop draws the horizontal
 * container on worker threads and hands the frames to EmojiTextManager.saveGif.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.ads.AdConfig;
import com.alvolor.text_generator_style_text_emoji_word_maker.animations.GifAnimation;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CustomFontLanguage;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.HindiTextChecker;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.Category;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.HScroll;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.MultiScrollLayout;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.RecentColorsPicker;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.VScroll;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiRange;
import com.vanniktech.emoji.EmojiUtils;
import com.vanniktech.emoji.one.EmojiOneProvider;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are assigned only in the init methods, so any method that touches a view assumes
 * onCreateView has run. The lifecycle order is onCreateView, then onPageSelected from the host,
 * which loads the ad and the saved configuration. The host also calls onActivityStopped, which
 * persists the current word.
 */
public class EmojiWordFragment extends BaseSupportFragment {

    /**
     * Preference key under which saveConfigToPrefs stores the buildConfigJson output and
     * loadSavedConfig reads it back. It is static, so every instance of this fragment shares the
     * same saved word.
     */
    private static String lastConfigKey = "LAST_USED_EMOJI_WORD_CONFIGURATION";
    Spinner shadingSpinner;
    Spinner scalingSpinner;
    CheckBox repeatCheckBox;
    Spinner strategySpinner;
    View regenerateButton;
    View verticalScrollParent;
    public HScroll hScroll;
    public VScroll vScroll;
    MultiScrollLayout multiScrollLayout;
    LinearLayout verticalResultContainer;
    LinearLayout horizontalResultContainer;
    View zoomInButton;
    View zoomOutButton;
    /**
     * Scale factor that applyZoom puts on the horizontal results. It starts at 0.8 in
     * initResultContainers, moves in steps of 0.1 between the 0.4 and 1.0 limits of zoomOut and
     * zoomIn, and is forced to 1.0 while a bitmap or gif is captured.
     */
    float zoom;

    String[] resultTexts;// last generated result texts, used for the gif animations
    FancyButton shareButton;
    FancyButton replaceButton;
    FancyButton downloadButton;
    FancyButton viewWorksButton;
    FancyButton templateButton;
    GifAnimationDialog gifChooser;
    ArrayAdapter<Category> categoryAdapter;

    /**
     * True from the moment an ad request is sent until it fails, so loadAd does not send a new
     * request on every page selection. A failure clears it, so the next selection tries again.
     */
    boolean adRequested;
    LinearLayout adContainer;
    GoogleProgressBar adProgress;
    AdView adView;
    TextView adErrorText;
    View adPanel;

    FbbAppCompatActivity activity;

    GifAnimation gifAnimation;
    /**
     * Remembers which flow started the current gif, so that saveGifFile, running later and
     * possibly off the main thread, knows whether to announce the saved path before opening the
     * share sheet.
     */
    boolean shareFlow;
    /**
     * True while the gif timer runs. It is written on the main thread by onAnimationEnd and read
     * by the capture loop on a worker thread, which is why it is volatile.
     */
    volatile boolean animating;
    /**
     * Set by the first saveGifFile call to start encoding, and used to turn away every later call
     * for the same gif. renderFrames clears it for each new recording.
     */
    volatile boolean gifFinished;
    /**
     * Number of frames the capture loop has started for the current gif. The frame threads compare
     * it with frameDoneCount under the fragment lock to find the last frame.
     */
    int frameCounter;
    /**
     * Number of frames whose drawing has finished. It also picks the storage of a frame, in memory
     * or in a temporary file, and drives the 30 and 60 percent progress steps.
     */
    int frameDoneCount;
    /**
     * Frames of the current gif in capture order. A new list is made in renderFrames, each frame
     * thread appends to it under the fragment lock, and saveGifFile passes it to the encoder.
     */
    ArrayList<GifFrame> frames;

    /**
     * Preference flag set once the text tutorial has been hidden, so that showConfigTutorial shows
     * it only until the user has seen it once.
     */
    String tutorialShownKey = "IS_TYPE_TEXT_TO_GENERATE_EMOJI_WORD_TUTORIAL_SHOWN_ALREADY_2";

    ShowcaseView showcaseView;
    private View backButton;
    private ShowcaseView textTutorial;


    /**
     * The EmojiTextManager singleton, set in loadData. It lays out the text and saves images and
     * gifs. It also draws the watermark and supplies the frame scale, the frame memory limit and
     * the row padding.
     */
    EmojiTextManager renderer;
    FrameLayout categoryContainer;
    TextView headerName;

    /**
     * Assigned only in newInstance. onPreInit calls isReplaceAvailable on it while the view is
     * created, so it must be set before onCreateView.
     */
    HostCallback callback;

    /**
     * Text last passed to updateResults, where an empty value becomes "Hi\nUser". applyConfig also
     * sets it directly from the JSON. This field, not the input box, feeds buildConfigJson, the
     * emoji-only re-renders, saved file names and the gif chooser.
     */
    String baseText;
    EditText baseTextInput;
    View recentHistoryButton;

    Spinner orientationSpinner;
    TextView fontSizeLabel;
    View increaseFontButton;
    View decreaseFontButton;
    com.vanniktech.emoji.EmojiEditText emojiInput;
    View clearBaseTextButton;
    View recentEmojiButton;
    EmojiPopup emojiPopup;

    /**
     * False for the horizontal row layout and true for the single vertical column. showResults
     * shows only the matching container, and showGifAnimation flips it for a moment to lay out
     * vertical words as rows.
     */
    protected boolean verticalOrientation;
    Spinner backgroundSpinner;
    View changeColorButton;
    View customImageSettingsButton;

    View customSettingsPanel;
    View applyImageButton;
    View saveImageButton;
    View changeImageButton;
    /**
     * Debounces typing. Every change cancels the pending render, and afterTextChanged posts a new
     * one for 500 ms later, so the word is rebuilt only after a half-second pause. For example,
     * typing "abc" quickly leaves a single render. The posted runnable reads the input box again,
     * so it always sees the latest text.
     */
    private final TextWatcher baseTextWatcher = new TextWatcher() {

        // Bound to the thread that creates the fragment, which is the main thread, so the delayed
        // render touches views on the thread that owns them.
        final Handler handler = new Handler();
        Runnable runnable;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cancelling here, before afterTextChanged posts again, keeps at most one render
            // pending. Because this runs even while updates are suppressed, applyConfig's setText
            // also drops any render that typing had queued.
            handler.removeCallbacks(runnable);
        }

        @Override
        public void afterTextChanged(final Editable editable) {

            // While applyConfig is restoring a configuration, no render is posted; applyConfig
            // renders once itself after its delay.
            if (!suppressUpdates) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        updateResults(baseTextInput.getText().toString());
                    }
                };
                // Half a second of quiet typing before the layout runs again.
                handler.postDelayed(runnable, 500);
            }
        }
    };

    /**
     * Chosen single background colour. Color.TRANSPARENT, the value in every mode but 5, means
     * none, and buildConfigJson then leaves out the colour key.
     */
    int customColor;
    /**
     * Position in the shading spinner: 0 to 2 lay a black veil over the custom image, 3 to 5 a
     * white one, each with alpha 200, 160 or 90 out of 255. 6 leaves the image untouched.
     */
    int imageShading;
    /**
     * Position in the scaling spinner: 0 keeps the image size (tiled or centred), 2 resizes it to
     * the container, 3 resizes and then crops it from the top-left to the container.
     */
    int imageScaling;
    /**
     * Used only with scaling 0, where true tiles the image in both directions and false shows one
     * centred copy.
     */
    boolean imageRepeat;
    /**
     * Path of the custom background image. setCurrentBackground clears it for every mode, so it
     * holds a value only while mode 6 shows an image, and buildConfigJson writes the image keys
     * only then.
     */
    String customImagePath;

    /**
     * Text size in scaled pixels for every result view. setFontSize keeps it between 10 and 50, in
     * steps of 5 from the buttons.
     */
    int fontSize;

    /**
     * One of the entries of strategies. It is passed to layoutText as is and saved under
     * "strategy" in the configuration.
     */
    String strategy;
    /**
     * Internal strategy names, indexed by the strategy spinner position. They must stay in the
     * same order as the display labels built in initStrategySpinner.
     */
    String[] strategies;

    /**
     * Lets loadSavedConfig restore the saved word at most once for each fragment instance, however
     * often the page is selected.
     */
    boolean configLoaded;
    /**
     * applyConfig sets it and clears it one second later, after its own render. While it is set,
     * the spinner and text listeners only record their values and do not re-render, so the restore
     * does not render once per control.
     */
    public boolean suppressUpdates;
    public boolean interstitialSuppressed;


    /**
     * Defaults for a new fragment: no custom colour or image, shading 0, scaling 0 with tiling,
     * font size 18 and the first strategy. All gif bookkeeping starts cleared.
     */
    public EmojiWordFragment() {
        customColor = Color.TRANSPARENT;
        imageShading = 0;
        imageScaling = 0;
        imageRepeat = true;
        customImagePath = null;

        fontSize = 18;
        strategy = "oneEmojiPerLetter";
        strategies = new String[]{"oneEmojiPerLetter", "oneEmojiPerWord", "allEmojiPerLetter", "random"};

        configLoaded = false;
        suppressUpdates = false;
        animating = false;
        gifFinished = false;
        frameCounter = 0;
        frameDoneCount = 0;
    }

    /**
     * The only place callback is assigned, so hosts should create the fragment through this method
     * rather than the bare constructor.
     */
    public static EmojiWordFragment newInstance(HostCallback callback) {
        EmojiWordFragment fragment = new EmojiWordFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The emoji provider must be installed before any EmojiEditText or EmojiPopup is created,
        // and both are created by the inflation and init calls that follow.
        EmojiManager.install(new EmojiOneProvider());
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_emoji_words_maker, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // loadData comes first so that renderer is set before initAllViews attaches listeners that
        // can render. onPreInit comes last because its buttons rely on the containers and spinners
        // set up before it.
        loadData();
        initAllViews();
        onPreInit();
    }

    /**
     * Offers the template texts from TrendingWorkManager in a list dialog. The chosen text is
     * inserted at the cursor and the word is rendered at once.
     */
    public void showInsertTextDialog() {
        final String[] templates = TrendingWorkManager.getInstance(getActivity()).getBaseTextTemplates();
        new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle("Choose Text To Insert")
                .setItems(templates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logMessage("Clicked " + i);
                        String text = templates[i];
                        try {
                            // An Editable throws IndexOutOfBoundsException on a position of -1,
                            // which getSelectionStart returns when the field has no cursor, so the
                            // catch then appends the text after a space.
                            baseTextInput.getText().insert(baseTextInput.getSelectionStart(), text);
                        } catch (Exception e) {
                            baseTextInput.append(" " + text);
                        }
                        // Renders at once instead of waiting for the debounce. The edit above has
                        // also posted the watcher's delayed render, which runs half a second
                        // later.
                        updateResults(baseTextInput.getText().toString());
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Stores the current configuration unless the input box is empty. An emptied box therefore
     * keeps the last real word in preferences, and loadSavedConfig can bring it back.
     */
    public void saveConfigToPrefs() {
        String baseText = baseTextInput.getText().toString();
        // Reads the input box rather than baseText, because baseText is never empty after a
        // render: it falls back to "Hi\nUser".
        if (TextUtils.isEmpty(baseText)) {
            logMessage("skipping saving current config to shared prefs");
        } else {
            AppUtils.setStringPref(getActivity(), lastConfigKey, buildConfigJson().toString());
            logMessage("saveCurrentConfigurationToSharedPrefs done");
        }
    }

    /**
     * Renders text with the current emoji input and strategy. Null or empty text becomes
     * "Hi\nUser", and an empty emoji box falls back to a default pair. If parsing still yields no
     * emojis, a single heart is used, so layoutText always gets at least one emoji.
     */
    public void updateResults(String text) {
        baseText = text;
        // TextUtils.isEmpty treats null as empty, so the clear button can pass null.
        if (TextUtils.isEmpty(baseText)) baseText = "Hi\nUser";
        String emojiText = emojiInput.getText().toString();
        if (TextUtils.isEmpty(emojiText)) {
            emojiText = "❤\uD83D\uDC99";
        }
        List emojis = EmojiTextManager.parseEmojis(emojiText);// parse emojis
        logMessage("emojis : " + TextUtils.join(",", emojis));
        // Fallback for emoji text that the parser does not recognise at all, for example plain
        // letters typed into the emoji box.
        if (emojis.size() == 0) {
            emojis = EmojiTextManager.parseEmojis("❤");
            logMessage("Emoji Parser Issue. Zero Emojis are available after parsing : " + emojiText);
        }
        logMessage("Strategy : " + strategy);
        // This local shadows the field of the same name; showResults stores the new array into the
        // field for the gif chooser.
        String[] resultTexts = renderer.layoutText(baseText, emojis, strategy);//do layout
        showResults(resultTexts);// show them on views
    }

    public void copyText(String text) {
        AppUtils.copyToClipboard(getActivity(), text);
        AppUtils.showShortToast(getActivity(), "Emoji Word copied to clipboard");
    }

    /**
     * Empty text shares nothing; custom targets go through shareLink.
     */
    public void showShareTextMenu(final String text) {
        // Bottom sheet whose items ShareHelper fills from its share targets. The id of a tapped
        // item is mapped back to its target, and ordinary targets get the text through shareText
        // while custom ones use shareLink.
        com.cocosw.bottomsheet.BottomSheet bs = new com.cocosw.bottomsheet.BottomSheet.Builder(
                getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // Nothing is shared for empty text, though the sheet still closes normally because
                // the handler returns true.
                if (!TextUtils.isEmpty(text)) {
                    ShareHelper.ShareTarget target = ShareHelper.findTargetById(item.getItemId());
                    if (target != null) {
                        if (!target.custom) {
                            target.shareText(getActivity(), text, true);
                        } else {
                            target.shareLink(getActivity(), text, true);
                        }
                    }
                }
                return true;
            }
        }).title("Share Emoji Word As Text (Vertical Only) ").build();
        final Menu menu = bs.getMenu();
        ShareHelper.addTargetsToMenu(getActivity(), menu, true);
        bs.show();
    }

    /**
     * Saves the captured bitmap to a file first and then offers share targets for that file.
     * Ordinary targets receive it through sendImage and custom ones through shareImage, each with
     * the app's share message.
     */
    public void showShareImageMenu(final Bitmap bitmap) {
        // Background modes 2 (transparent) and 5 (single colour) ask saveImage for its vertical
        // preference.
        boolean preferVertical = backgroundSpinner.getSelectedItemPosition() == 2 ||
                backgroundSpinner.getSelectedItemPosition() == 5;
        // Done once, before the sheet opens, so every target shares the same file. If saveImage
        // returns null, the menu items do nothing.
        final File imageFile = EmojiTextManager.getInstance(getActivity()).saveImage(baseText, bitmap, preferVertical, false, buildConfigJson());
        com.cocosw.bottomsheet.BottomSheet bs = new com.cocosw.bottomsheet.BottomSheet.Builder(
                getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                if (imageFile != null) {
                    ShareHelper.ShareTarget target = ShareHelper.findTargetById(item.getItemId());
                    if (target != null) {
                        if (!target.custom) {
                            target.sendImage(getActivity(), imageFile.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
                        } else {
                            target.shareImage(getActivity(), imageFile.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
                        }
                    }
                }
                return true;
            }
        }).title("Share Emoji Word As Image").build();
        final Menu menu = bs.getMenu();
        ShareHelper.addTargetsToMenu(getActivity(), menu);
        bs.show();
    }

    /**
     * Same target handling as the image sheet, but for a gif file that saveGifFile has already
     * written, so nothing is saved here.
     */
    public void showShareGifMenu(final File file) {
        com.cocosw.bottomsheet.BottomSheet bs = new com.cocosw.bottomsheet.BottomSheet.Builder(
                getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                if (file != null) {
                    ShareHelper.ShareTarget target = ShareHelper.findTargetById(item.getItemId());
                    if (target != null) {
                        if (!target.custom) {
                            target.sendImage(getActivity(), file.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
                        } else {
                            target.shareImage(getActivity(), file.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
                        }
                    }
                }
                return true;
            }
        }).title("Share Emoji Word As Gif").build();
        final Menu menu = bs.getMenu();
        ShareHelper.addTargetsToMenu(getActivity(), menu);
        bs.show();
    }

    @Override
    protected void loadData() {
        // renderer must be set before any render, since updateResults and showResults use it.
        renderer = EmojiTextManager.getInstance(getActivity());
        headerName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        categoryContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
    }

    /**
     * Wires the base text box: the debounced watcher renders as the user types, the clear button
     * empties it, and the history button opens the template picker.
     */
    protected void initBaseTextInput() {
        baseTextInput = (EditText) rootView.findViewById(R.id.etBaseTextContent);
        clearBaseTextButton = rootView.findViewById(R.id.imgClearBaseTextContentButton);
        recentHistoryButton = rootView.findViewById(R.id.imgShowRecentBaseTextContentHistoryButton);

        baseTextInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        if (CustomFontLanguage.getEnabledLanguages(getActivity()).size() != 0) {
        }
        // Attached here, so text that loadSavedConfig puts in the box while updates are not
        // suppressed is rendered through the debounce like typing.
        baseTextInput.addTextChangedListener(baseTextWatcher);

        clearBaseTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box fires the watcher too, but updateResults(null) below shows the
                // "Hi\nUser" default at once rather than after the delay.
                baseTextInput.setText("");
                updateResults(null);
            }
        });
        recentHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsertTextDialog();
            }
        });
    }

    /**
     * Ties an EmojiPopup to the emoji box: gaining focus opens the popup, losing focus closes it,
     * and a tap on the already focused box reopens it. Every edit of the emojis re-renders at
     * once, without a debounce.
     */
    protected void initEmojiInput() {
        emojiInput = (EmojiEditText) rootView.findViewById(R.id.emojiEditText);
        recentEmojiButton = rootView.findViewById(R.id.imgShowRecentEmojiCombinationsButton);
        // Built from the fragment's root view so that the popup can place itself within that
        // hierarchy; the dismiss and shown listeners only log.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiPopupDismissListener(new com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                logMessage("onEmojiPopupDismiss");
            }
        }).setOnEmojiPopupShownListener(new com.vanniktech.emoji.listeners.OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                logMessage("onEmojiPopupShown");
            }
        }).setOnEmojiClickListener(new com.vanniktech.emoji.listeners.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView emojiImageView, com.vanniktech.emoji.emoji.Emoji emoji) {
            }
        }).build(emojiInput);
        // toggle is called only when the popup is not showing, so here it always opens the popup
        // and never closes it.
        emojiInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                logMessage("onFocus : " + hasFocus);
                if (hasFocus) {
                    if (!emojiPopup.isShowing()) {
                        emojiPopup.toggle();
                    }
                } else {
                    if (emojiPopup.isShowing()) {
                        emojiPopup.dismiss();
                    }
                }
            }
        });
        // A tap on a box that already has focus produces no focus change, so this reopens a popup
        // that was dismissed while the box kept focus.
        emojiInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiInput.hasFocus() && !emojiPopup.isShowing()) {
                    emojiPopup.toggle();
                }
            }
        });
        emojiInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Renders with the stored baseText rather than the text box, so text still waiting
                // in the base-text debounce is not used here.
                if (!suppressUpdates) {
                    updateResults(baseText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Closes the emoji popup before hiding the soft keyboard. It is called from spinner listeners,
     * and any exception from either step is ignored so that a selection always goes through.
     */
    protected void hideKeyboard() {
        try {
            if (emojiPopup.isShowing()) emojiPopup.toggle();
            AppUtils.hideKeyboard(getActivity(), emojiInput);
        } catch (Exception e) {
        }
    }

    protected void initOrientationSpinner() {
        //horizontal, vertical
        orientationSpinner = (Spinner) rootView.findViewById(R.id.spEmojiWordResultOrientation);
        // Position 0 is horizontal and every other position vertical. The label resizing in the
        // try makes the selected item's text 10dp and is skipped when the first child is missing
        // or not a TextView.
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                } catch (Exception e) {
                }
                // While a configuration is restored, applyConfig calls onOrientationChanged itself
                // with the restored position.
                if (!suppressUpdates) {
                    onOrientationChanged(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Sets verticalOrientation from the spinner position and renders again unless updates are
     * suppressed. applyConfig relies on it to set the flag even while suppressed.
     */
    protected void onOrientationChanged(int position) {
        if (position == 0) {
            verticalOrientation = false;
        } else {
            verticalOrientation = true;
        }
        if (verticalOrientation) {
        }
        if (!suppressUpdates) {
            updateResults(baseText);
        }
    }

    protected void initBackgroundSpinner() {

        changeColorButton = rootView.findViewById(R.id.imgChooseCustomBackgroundColorAgain);
        customImageSettingsButton = rootView.findViewById(R.id.imgViewCustomBackgroundImageSettings);
        backgroundSpinner = (Spinner) rootView.findViewById(R.id.spEmojiWordResultBackground);
        // Modes by position: 0 black, 1 white, 2 transparent, 3 tiled chat pattern, 4 a fixed
        // light green, 5 a chosen colour, 6 a custom image. The spinner tag keeps the position for
        // the colour button, buildConfigJson and the watermark.
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    hideKeyboard();
                } catch (Exception e) {
                }
                // Recorded even while suppressed, so buildConfigJson and captureResultBitmap see
                // the restored mode.
                backgroundSpinner.setTag(position);
                if (!suppressUpdates) {
                    // Passes no colour and no image, so picking mode 5 or 6 by hand always opens
                    // the colour or image picker.
                    setCurrentBackground(position, Color.TRANSPARENT, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Re-enters mode 5 without a colour, which opens the colour picker again.
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set by the selection listener above, so this assumes a selection has
                // already been reported.
                int pos = (int) backgroundSpinner.getTag();
                setCurrentBackground(pos, Color.TRANSPARENT, null);
            }
        });
        customImageSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomImageSettings();
            }
        });
    }

    /**
     * Applies background mode position to both result containers. Mode 5 uses color when it is not
     * transparent and mode 6 uses imagePath when it is not empty; otherwise the matching picker
     * opens. The custom colour and image are cleared first, so buildConfigJson records only what
     * the new mode sets.
     */
    protected void setCurrentBackground(int position, int color, String imagePath) {
        customColor = Color.TRANSPARENT;
        customImagePath = null;
        logMessage("setCurBack : " + color + " || " + position + " : " + suppressUpdates);
        // Only mode 2 puts a drawable on the outer scroll layout, so every mode first removes it.
        multiScrollLayout.setBackground(null);
        changeColorButton.setVisibility(View.GONE);
        customImageSettingsButton.setVisibility(View.GONE);
        // Each fixed-colour mode removes any drawable before setting its colour, so an earlier
        // pattern or image does not stay behind.
        switch (position) {
            case 0:
                verticalResultContainer.setBackgroundDrawable(null);
                horizontalResultContainer.setBackgroundDrawable(null);
                verticalResultContainer.setBackgroundColor(Color.BLACK);
                horizontalResultContainer.setBackgroundColor(Color.BLACK);
                break;
            case 1:
                verticalResultContainer.setBackgroundDrawable(null);
                horizontalResultContainer.setBackgroundDrawable(null);
                verticalResultContainer.setBackgroundColor(Color.WHITE);
                horizontalResultContainer.setBackgroundColor(Color.WHITE);
                break;
            case 2: {//transparent
                verticalResultContainer.setBackgroundDrawable(null);
                horizontalResultContainer.setBackgroundDrawable(null);
                verticalResultContainer.setBackgroundColor(Color.TRANSPARENT);
                horizontalResultContainer.setBackgroundColor(Color.TRANSPARENT);

                // The containers are transparent in this mode, so this tiled drawable on the outer
                // layout shows through behind the emojis.
                BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_transparent);
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                multiScrollLayout.setBackground(bg);
            }
            break;
            case 3: {
                // Mode 3 sets one tiled drawable on both containers, so it replaces any colour or
                // earlier image without clearing them first.
                verticalResultContainer.setBackgroundColor(Color.TRANSPARENT);
                horizontalResultContainer.setBackgroundColor(Color.TRANSPARENT);

                BitmapDrawable bgChat = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_chat);
                bgChat.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                verticalResultContainer.setBackgroundDrawable(bgChat);
                horizontalResultContainer.setBackgroundDrawable(bgChat);
            }
            break;
            case 4:
                verticalResultContainer.setBackgroundDrawable(null);
                horizontalResultContainer.setBackgroundDrawable(null);
                // A fixed light green, parsed from its hex form.
                verticalResultContainer.setBackgroundColor(Color.parseColor("#dcf8c6"));
                horizontalResultContainer.setBackgroundColor(Color.parseColor("#dcf8c6"));
                break;
            case 5://single color
                changeColorButton.setVisibility(View.VISIBLE);
                // Transparent means no color was passed (the picker gives only opaque colors, white
                // among them), so the user is asked to pick one.
                if (color == Color.TRANSPARENT) {
                    // With no colour given, the containers keep their previous background until
                    // the picker returns a colour.
                    showColorPicker();
                } else {
                    // A colour passed by applyConfig is applied directly, without opening the
                    // picker.
                    customColor = color;
                    setCustomColor(color);
                }
                break;
            case 6://custom image
                // The settings button is shown for mode 6 only, and is hidden again at the top of
                // this method for every other mode.
                customImageSettingsButton.setVisibility(View.VISIBLE);
                // Without a path the image picker opens; cancelling it with no earlier image sets
                // the spinner back to black (see showImagePicker).
                if (TextUtils.isEmpty(imagePath)) {
                    showImagePicker();
                } else {
                    customImagePath = imagePath;
                    setCustomImage(customImagePath);
                }
                break;
        }
    }

    /**
     * Puts a plain colour on both containers and remembers it in customColor so that
     * buildConfigJson saves it.
     */
    protected void setCustomColor(int color) {
        logMessage("Setting custom color : " + color);
        verticalResultContainer.setBackgroundDrawable(null);
        horizontalResultContainer.setBackgroundDrawable(null);
        verticalResultContainer.setBackgroundColor(color);
        horizontalResultContainer.setBackgroundColor(color);
        customColor = color;
    }

    /**
     * Opens the colour dialog with recently used colours. Cancelling leaves the background and
     * customColor as they are, so a mode 5 without a chosen colour saves no colour.
     */
    protected void showColorPicker() {
        logMessage("showColorPickerDialogForBackground : " + customColor);
        RecentColorsPicker colorPickerDialog = new RecentColorsPicker(getActivity(), 0, false, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                logMessage("on new color selected : " + color);
                if (color != -13724488) {
                    // An accepted colour goes to the top of the recent list and is then applied;
                    // setCustomColor stores it in customColor.
                    RecentColorsPicker.addRecentColor(color);
                    setCustomColor(color);
                }
            }
        });
        colorPickerDialog.show();
    }

    /**
     * The panel's views are looked up and wired on first use only. Each time it opens, its
     * controls are filled from the current fields, so a panel closed without saving shows the
     * stored values again.
     */
    protected void showCustomImageSettings() {
        if (customSettingsPanel == null) initCustomImageSettings();
        // Spinner positions equal the stored integers, so shading and scaling must match the order
        // of the spinner items.
        shadingSpinner.setSelection(imageShading);
        scalingSpinner.setSelection(imageScaling);
        repeatCheckBox.setChecked(imageRepeat);
        customSettingsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when the panel existed and was visible and has now been hidden.
     * handleBackPress passes that on, so the back key is consumed only to close the panel.
     */
    protected boolean hideCustomImageSettings() {
        boolean done = false;
        if (customSettingsPanel != null && customSettingsPanel.getVisibility() != View.GONE) {
            customSettingsPanel.setVisibility(View.GONE);
            done = true;
        }
        return done;
    }

    /**
     * Copies the panel's controls into the image fields and rebuilds the background from
     * customImagePath, which must already be set.
     */
    protected void saveImageSettings() {
        imageShading = shadingSpinner.getSelectedItemPosition();
        imageScaling = scalingSpinner.getSelectedItemPosition();
        imageRepeat = repeatCheckBox.isChecked();
        // Crop mode 3 sizes the image from the container's current width and height. The old image
        // is therefore removed first and the reload runs in a later main-thread message rather
        // than at once.
        if (imageScaling == 3) {
            verticalResultContainer.setBackgroundDrawable(null);
            horizontalResultContainer.setBackgroundDrawable(null);
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setCustomImage(customImagePath);
                }
            });
        } else {
            setCustomImage(customImagePath);
        }
    }

    /**
     * Finds the panel and its controls once. Save applies the settings and closes the panel, apply
     * only applies them, and change opens the image picker.
     */
    protected void initCustomImageSettings() {
        customSettingsPanel = rootView.findViewById(R.id.llCustomBackgroundImageSettings);
        // A clickable panel takes the touches that land on it, so they do not reach the result
        // views underneath.
        customSettingsPanel.setClickable(true);
        shadingSpinner = (Spinner) customSettingsPanel.findViewById(R.id.spCustomBackgroundImageShading);
        scalingSpinner = (Spinner) customSettingsPanel.findViewById(R.id.spCustomBackgroundImageScaling);
        repeatCheckBox = (CheckBox) customSettingsPanel.findViewById(R.id.chkCustomBackgroundImageRepeat);
        saveImageButton = rootView.findViewById(R.id.tvCustomBackgroundImageSaveButton);
        // Save applies and closes, while apply at the bottom leaves the panel open for further
        // tries.
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImageSettings();
                hideCustomImageSettings();
            }
        });
        changeImageButton = rootView.findViewById(R.id.tvCustomBackgroundImageChangeButton);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
        applyImageButton = rootView.findViewById(R.id.tvCustomBackgroundImageApplyButton);
        applyImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImageSettings();
            }
        });
    }

    /**
     * Loads customImagePath sized for the horizontal container, then resizes it for scaling 2 and
     * 3 and crops it for 3. The path must be set, because new File(null) throws
     * NullPointerException. Scaling 0 and 1 return the image as loaded.
     */
    protected Bitmap buildBackgroundBitmap() {
        //load the image sized for the result container
        ImageSize screenSize = new ImageSize(horizontalResultContainer.getWidth(), horizontalResultContainer.getHeight());
        logMessage("Size of Layout : " + screenSize);
        // The container's current width and height are the target size, so it should already be
        // laid out.
        Bitmap basicBitmap = FileIconLoader.loadIcon(getActivity(), new File(customImagePath), true, screenSize);
        if (imageScaling == 2 || imageScaling == 3) {
            Bitmap resizedBitmap = FileIconLoader.resizeToPreferredSize(basicBitmap, screenSize);
            // The unscaled image is recycled as soon as the resized copy exists, freeing its
            // pixels early.
            basicBitmap.recycle();
            basicBitmap = null;
            logMessage("Size of resizedBitmap (" + imageScaling + ") : " + ImageSize.fromBitmap(resizedBitmap));
            if (imageScaling == 3) {//crop to the container size
                Bitmap croppedBitmap = null;
                // Crops keep the top-left part. For example, with a 1080x600 container and a
                // resized 1080x1400 image, only the height is larger, so the second branch keeps a
                // 1080x600 region from the top.
                if (resizedBitmap.getWidth() > horizontalResultContainer.getWidth() && resizedBitmap.getHeight() > horizontalResultContainer.getHeight()) {
                    croppedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, horizontalResultContainer.getWidth(), horizontalResultContainer.getHeight());
                } else if (resizedBitmap.getHeight() > horizontalResultContainer.getHeight()) {
                    croppedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), horizontalResultContainer.getHeight());
                } else if (resizedBitmap.getWidth() > horizontalResultContainer.getWidth()) {
                    croppedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, horizontalResultContainer.getWidth(), resizedBitmap.getHeight());
                }
                logMessage("resizedBitmap1  : " + croppedBitmap);
                if (croppedBitmap != null) {
                    resizedBitmap.recycle();
                    resizedBitmap = null;
                    basicBitmap = croppedBitmap;
                    logMessage("Size of resizedBitmap after crop : " + ImageSize.fromBitmap(croppedBitmap));
                } else {
                    // When the resized image fits in both directions, nothing is cropped and it is
                    // used whole.
                    basicBitmap = resizedBitmap;
                }
            } else {
                basicBitmap = resizedBitmap;
                logMessage("No need to crop");
            }
        }
        return basicBitmap;
    }

    /**
     * Builds the background image, applies the chosen shading over it and sets it on the
     * horizontal container. The vertical container gets plain white instead. If no bitmap could be
     * built, both containers are left without a drawable.
     */
    protected void setCustomImage(String imagePath) {
        logMessage("Setting custom image : " + imagePath);
        customImagePath = imagePath;
        verticalResultContainer.setBackgroundDrawable(null);
        horizontalResultContainer.setBackgroundDrawable(null);
        Bitmap basicBitmap = buildBackgroundBitmap();
        if (basicBitmap != null) {

            // Only the horizontal layout carries the image; in vertical mode the word sits on
            // white.
            verticalResultContainer.setBackgroundColor(Color.WHITE);
            logMessage("Size of basicBitmap : " + ImageSize.fromBitmap(basicBitmap));

            if (imageShading != 6) {//6 = no shading
                Bitmap shaderBitmap = basicBitmap;
                int color = Color.TRANSPARENT;
                // Black overlays for 0 to 2 and white for 3 to 5, at alpha 200, 160 or 90. For
                // example, black at 200 over a white pixel leaves about 255 × 55 / 255 = 55, a
                // dark grey.
                switch (imageShading) {
                    case 0:
                        color = Color.argb(200, 0, 0, 0);
                        break;
                    case 1:
                        color = Color.argb(160, 0, 0, 0);
                        break;
                    case 2:
                        color = Color.argb(90, 0, 0, 0);
                        break;
                    case 3:
                        color = Color.argb(200, 255, 255, 255);
                        break;
                    case 4:
                        color = Color.argb(160, 255, 255, 255);
                        break;
                    case 5:
                        color = Color.argb(90, 255, 255, 255);
                        break;
                }
                // The shaded copy replaces the source, which is recycled right after. When no copy
                // could be made, tintBitmap returns the source itself, which is then kept.
                basicBitmap = tintBitmap(shaderBitmap, color);
                if (basicBitmap != shaderBitmap) {
                    shaderBitmap.recycle();
                }
                shaderBitmap = null;
            }
            // Created with the fragment's resources, so that the drawable is sized by the screen
            // density.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), basicBitmap);
            // Scaling 0 keeps the image size: tiled across the whole container when repeat is on,
            // otherwise one centred copy. Other modes keep the drawable's default gravity, which
            // fills the view bounds.
            if (imageScaling == 0) {
                if (imageRepeat) {
                    bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                }
                bitmapDrawable.setGravity(Gravity.CENTER);
            }
            if (imageScaling == 1) {
            }
            // Only the horizontal container receives the image, so horizontal captures and gif
            // frames include it.
            horizontalResultContainer.setBackground(bitmapDrawable);
            horizontalResultContainer.invalidate();
        }
    }

    /**
     * Opens a full-screen image chooser that cannot be dismissed by tapping outside. A chosen path
     * is applied at once.
     */
    protected void showImagePicker() {
        logMessage("showImagePickerDialogForBackground : " + customImagePath);
        SelectImageDialog dialog = SelectImageDialog.newInstance(new SelectImageDialog.SelectionListener() {
            @Override
            public void onImageSelected(String newImagePath) {
                logMessage("image selected : " + newImagePath);
                setCustomImage(newImagePath);
            }

            @Override
            public void onCancel() {
                logMessage("onImageCancelled");
                // Falls back to black only when no image was set before, so a failed first pick
                // does not leave mode 6 without an image. The selection then fires the spinner
                // listener.
                if (customImagePath == null) backgroundSpinner.setSelection(0);
            }
        });
        // Not cancelable, so the dialog ends only through its own choose or cancel actions.
        dialog.setCancelable(false);
        dialog.setStyle(0, R.style.Theme_FbbApp);
        dialog.show(getFragmentManager(), "fragment_select_image");
    }

    /**
     * Returns a mutable copy of bitmap with color painted over the whole of it. Because Paint
     * blends over the pixels, a translucent colour shades the image and does not replace it. On
     * any failure the input itself comes back, and setCustomImage checks for that before it
     * recycles the source.
     */
    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        try {
            Bitmap.Config cfg = bitmap.getConfig();
            // getConfig can return null for formats without a public config, so such images are
            // copied as ARGB_8888.
            if (cfg == null) cfg = Bitmap.Config.ARGB_8888;
            // The copy must be mutable, because the Canvas below draws into it.
            Bitmap tintedBitmap = bitmap.copy(cfg, true);
            Canvas canvas = new Canvas(tintedBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            // A rectangle covering the whole copy, filled with the paint's colour, which is the
            // shading veil.
            canvas.drawRect(new Rect(0, 0, tintedBitmap.getWidth(), tintedBitmap.getHeight()), paint);
            return tintedBitmap;
        } catch (Exception e) {
            logMessage("Exp drawing color on image : " + e);
            e.printStackTrace();
        }
        // The caller must compare the result with the input before recycling it, since both can be
        // the same object.
        return bitmap;
    }

    ///font size
    protected void initFontSizeControls() {
        // Font buttons step by 5, and setFontSize rejects sizes outside 10 to 50. From the default
        // 18, plus reaches 23, 28 and so on up to 48, the next step 53 being rejected; minus
        // reaches 13, and 8 is refused.
        fontSizeLabel = (TextView) rootView.findViewById(R.id.tvEmojiWordResultFontSize);
        increaseFontButton = rootView.findViewById(R.id.imgIncreaseFontSizeButton);
        decreaseFontButton = rootView.findViewById(R.id.imgDecreaseFontSizeButton);

        increaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(fontSize + 5);
            }
        });
        decreaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(fontSize - 5);
            }
        });
    }

    /**
     * Changes the text size of the result views that exist now, without a new layout. Only the
     * container for the current orientation is walked, since showResults applies fontSize to the
     * other one when it next builds it.
     */
    protected void setFontSize(int newSize) {
        LinearLayout layout = verticalResultContainer;
        if (!verticalOrientation) {
            layout = horizontalResultContainer;
        }
        // An out-of-range size returns before anything changes, so the label and the views keep
        // the old value.
        if (newSize < 10 || newSize > 50) {
            return;
        }
        fontSize = newSize;
        fontSizeLabel.setText("" + fontSize);
        // The casts follow the structure built by showResults: the vertical container holds
        // EmojiEditText views directly, and the horizontal one holds rows of them, the end-of-line
        // fillers included.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof LinearLayout) {
                // horizontal results are grouped in one layout per line
                LinearLayout wordContainer = (LinearLayout) child;
                for (int k = 0; k < wordContainer.getChildCount(); k++) {
                    ((EmojiEditText) wordContainer.getChildAt(k)).setTextSize(fontSize);
                }
            } else {
                ((EmojiEditText) child).setTextSize(fontSize);
            }
        }
    }

    /**
     * The display labels must keep the order of strategies, because a spinner position indexes
     * that array.
     */
    protected void initStrategySpinner() {
        strategySpinner = (Spinner) rootView.findViewById(R.id.spEmojiWordResultStrategy);
        regenerateButton = rootView.findViewById(R.id.imgRegenerateResultForRandomStrategy);
        String[] strategiesString = new String[]{"One Emoji Per Letter", "One Emoji Per Word", "All Emoji Per Letter", "Random"};
        ArrayAdapter<String> stAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, strategiesString);
        strategySpinner.setAdapter(stAdapter);
        // Starts the spinner on "All Emoji Per Letter", position 2.
        strategySpinner.setSelection(2);
        regenerateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateResults(baseText);
            }
        });
        strategySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    hideKeyboard();
                } catch (Exception ee) {
                }
                // The tag keeps the internal name even while suppressed; applyConfig then calls
                // setStrategy itself with the restored name.
                strategySpinner.setTag(strategies[position]);
                if (!suppressUpdates) {
                    // A hand selection renders at once with the stored baseText.
                    setStrategy(strategies[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Stores the new strategy, shows the regenerate button only for "random", and renders again
     * unless updates are suppressed.
     */
    protected void setStrategy(String newStrategy) {
        strategy = newStrategy;
        // The regenerate button is offered only for the random strategy.
        if ("random".equals(newStrategy)) {
            regenerateButton.setVisibility(View.VISIBLE);
        } else {
            regenerateButton.setVisibility(View.GONE);
        }
        if (!suppressUpdates) {
            updateResults(baseText);
        }
    }

    /**
     * Order matters: initResultContainers creates multiScrollLayout, which adjustResultHeight
     * resizes, and onPreInit later relies on all of these views.
     */
    protected void initAllViews() {
        initBaseTextInput();
        initEmojiInput();
        initOrientationSpinner();
        initFontSizeControls();
        initBackgroundSpinner();
        initStrategySpinner();
        initResultContainers();
        // Sizes the result area for the screen right away; onPageSelected runs it again when the
        // page is shown.
        adjustResultHeight();
        Button btnShowJson = (Button) rootView.findViewById(R.id.btnShareJson);
        btnShowJson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


    }

    /**
     * Runs at most once per fragment instance. Text passed in from MainActivity replaces the saved
     * base text. With nothing saved, the default texts are set (the passed-in text, if any, as the
     * base text), and the text watcher then renders them.
     */
    public void loadSavedConfig() {
        logMessage("loadConfigurationFromSharedPrefsIfAvailable");
        if (!configLoaded) {
            configLoaded = true;
            String json = AppUtils.getStringPref(getActivity(), lastConfigKey, null);
            logMessage("loadConfigurationFromSharedPrefsIfAvailable json : " + json);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // The cast throws when the host is not a MainActivity. The catch below then
                    // skips the restore while configLoaded stays true, so no later selection
                    // retries it.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null && !TextUtils.isEmpty(mainActivity.getInitialText())) {
                        jsonObject.put("baseText", mainActivity.getInitialText());
                    }
                    applyConfig(jsonObject, false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    logMessage("Error setting previous configuration from shared prefs");
                }
            } else {
                // Emojis are set first. With updates not suppressed, this renders at once with the
                // old baseText, and the base text set below is then rendered through the 500 ms
                // debounce.
                emojiInput.setText("\uD83D\uDC99❤");
                String incomingText = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).getInitialText() : null;
                // The same fallback text that updateResults uses for empty input.
                baseTextInput.setText(TextUtils.isEmpty(incomingText) ? "Hi\nUser" : incomingText);
            }
        }
    }

    /**
     * Loads a configuration into every control. Updates are suppressed while the controls are set,
     * and one render follows a second later, after which suppression ends. playAfter opens the gif
     * chooser half a second after that render, while isCopyFlow copies the finished rows instead.
     */
    public void applyConfig(JSONObject jsonObject, boolean playAfter, boolean isCopyFlow) {
        // Set before any control changes, so the listeners triggered below only record their
        // values.
        suppressUpdates = true;
        try {
            logMessage("Setting current configuration : " + jsonObject);
            // Sets the box and baseText together, so the delayed render uses exactly the stored
            // text. The watcher posts nothing here, because suppressUpdates is set.
            baseTextInput.setText(jsonObject.optString("baseText", ""));
            baseText = jsonObject.optString("baseText", "");
            // Emojis are saved as an array of objects with a "unicode" string each. Their strings
            // are joined back into the emoji box, and a missing or empty array gives the default
            // pair.
            JSONArray jsonArray = jsonObject.optJSONArray("emojis");
            String emojiText = "";
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject emojiJson = jsonArray.getJSONObject(i);
                    emojiText += emojiJson.optString("unicode", "");
                }
            }
            // An emoji box left empty would make updateResults use its own fallback, so the
            // default pair is set here explicitly.
            if (!TextUtils.isEmpty(emojiText)) {
                emojiInput.setText(emojiText);
            } else {
                emojiInput.setText("\uD83D\uDC99❤");
            }
            int currentBack = jsonObject.optInt("background", 0);
            // Missing "background" gives 0, which is black.
            backgroundSpinner.setSelection(currentBack);
            if (currentBack == 6) {
                String image = jsonObject.optString("customBackgroundImage");
                // When the saved image file no longer exists, no background is set at all, so the
                // containers keep whatever they showed before.
                if (new File(image).exists()) {
                    imageRepeat = jsonObject.optBoolean("customBackgroundImageRepeat", true);
                    imageScaling = jsonObject.optInt("customBackgroundImageScaling", 0);
                    imageShading = jsonObject.optInt("customBackgroundImageShading", 0);
                    try {
                        setCurrentBackground(currentBack, Color.TRANSPARENT, image);
                    } catch (Exception e) {
                        logMessage("Failed to set background mode image ");
                        e.printStackTrace();
                        setCurrentBackground(currentBack, Color.TRANSPARENT, null);
                    }
                }
            } else if (currentBack == 5) {
                try {
                    // The colour may be saved as an int or as a colour string; getInt throws for a
                    // string such as "#dcf8c6", which is then parsed with Color.parseColor. If the
                    // key is missing, getString throws too, the outer catch ends the restore, and
                    // orientation and strategy keep their current values.
                    setCurrentBackground(currentBack, jsonObject.getInt("customBackgroundColor"), null);
                } catch (Exception e) {
                    setCurrentBackground(currentBack, Color.parseColor(jsonObject.getString("customBackgroundColor")), null);
                }
            } else {
                setCurrentBackground(currentBack, Color.TRANSPARENT, null);
            }
            if (jsonObject.optBoolean("isVertical", false)) {
                orientationSpinner.setSelection(1);
            } else {
                orientationSpinner.setSelection(0);
            }
            // Called directly because the orientation listener does nothing while suppressed. It
            // sets verticalOrientation, but its render is skipped.
            onOrientationChanged(orientationSpinner.getSelectedItemPosition());
            strategySpinner.setSelection(Arrays.asList(strategies).indexOf(jsonObject.optString("strategy", "oneEmojiPerLetter")));
            // Sets the field, which the spinner listener would not do while suppressed, and
            // updates the regenerate button.
            setStrategy(jsonObject.optString("strategy", "oneEmojiPerLetter"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        logMessage("Setting current configuration done  ");
        // The one render for the whole restore runs a second after the controls change; lifting
        // suppressUpdates only after it keeps queued listener callbacks from rendering first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateResults(baseText);
                suppressUpdates = false;
            }
        }, 1000);
        // Waits 1.5 seconds, until after the delayed render, so that resultTexts holds the
        // restored word when the gif chooser asks for it.
        if (playAfter) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGifAnimations(true);
                }
            }, 1500);
        } else if (isCopyFlow) {
            // Also delayed past the render, so that collectResultText reads the restored rows
            // rather than the old ones.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The copied text is the result rows, followed by the share message.
                    String txt = ".  \n" + collectResultText(true) + "\n\n  ";
                    txt = txt + "\n" + ShareHelper.getShareMessage(getActivity());
                    copyText(txt);
                }
            }, 1500);
        }
    }

    /**
     * Describes the current word as JSON: text, orientation, strategy, emojis as "unicode"
     * strings, background mode, and the custom colour or image settings when present. applyConfig
     * reads the same keys, saveConfigToPrefs stores the result, saveImage and saveGif receive it,
     * and template uploads send it.
     */
    public JSONObject buildConfigJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("baseText", baseText);
            jsonObject.put("isVertical", verticalOrientation);
            jsonObject.put("strategy", strategy);
            jsonObject.put("isFromAndroidApp", true);
            jsonObject.put("_appVersionCode", 1013);
            // The emojis are parsed from the emoji box now, so the JSON follows the box even when
            // a render is still pending.
            List<EmojiRange> emojiRanges = EmojiUtils.emojis(emojiInput.getText().toString());// parse emojis
            JSONArray jsonArray = new JSONArray();
            for (EmojiRange range : emojiRanges) {
                com.vanniktech.emoji.emoji.Emoji emojiItem = range.emoji;
                JSONObject emojiJson = new JSONObject();
                try {
                    emojiJson.put("unicode", emojiItem.getUnicode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(emojiJson);
            }
            jsonObject.put("emojis", jsonArray);
            // Transparent means no custom color, so the key is written only while background mode 5
            // holds a picked color.
            if (customColor != Color.TRANSPARENT) {
                jsonObject.put("customBackgroundColor", customColor);
            }
            // The image keys are written only while mode 6 shows an image, since
            // setCurrentBackground clears customImagePath for every other mode.
            if (customImagePath != null) {
                jsonObject.put("customBackgroundImage", customImagePath);
                jsonObject.put("customBackgroundImageRepeat", imageRepeat);
                jsonObject.put("customBackgroundImageScaling", imageScaling);
                jsonObject.put("customBackgroundImageShading", imageShading);
            }
            // JSONObject.put with a null value removes the key, so before any background selection
            // has been reported "background" is absent, and applyConfig then reads it as 0.
            jsonObject.put("background", backgroundSpinner.getTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logMessage("Share json : " + jsonObject);
        return jsonObject;
    }

    /**
     * Finds both result containers and the scroll views around the horizontal one: vScroll
     * contains hScroll, which contains the row container. multiScrollLayout gets both scroll views
     * so it can scroll them together. Also wires the zoom buttons and forwards touches on the rows
     * to MainActivity.
     */
    protected void initResultContainers() {
        verticalResultContainer = (LinearLayout) rootView.findViewById(R.id.llEmojiTextResultContainer_VerticalOrientation);
        verticalScrollParent = (View) verticalResultContainer.getParent();
        multiScrollLayout = (MultiScrollLayout) rootView.findViewById(R.id.flEmojiTextResultOuterContainer_HorizontalOrientation);
        horizontalResultContainer = (LinearLayout) rootView.findViewById(R.id.llEmojiTextResultContainer_HorizontalOrientation);
        hScroll = (HScroll) horizontalResultContainer.getParent();// HorizontalScrollView
        vScroll = (VScroll) hScroll.getParent();
        // multiScrollLayout is told about both scroll views, so it can pan the rows in either
        // direction.
        multiScrollLayout.setHScrollView(hScroll);
        multiScrollLayout.setVScrollView(vScroll);

        zoomOutButton = rootView.findViewById(R.id.btnZoomMinus);
        zoomInButton = rootView.findViewById(R.id.btnZoomPlus);
        // Starts zoomed out, so that more of a wide word fits on screen.
        zoom = 0.8f;
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        // Every touch on the rows is passed to MainActivity.onTouchEvent and consumed. This
        // handler assumes the host is a MainActivity, or the cast throws.
        horizontalResultContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MainActivity) getActivity()).onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Full scale, used before a capture so that bitmaps and gif frames are drawn at 1:1.
     */
    protected void resetZoom() {
        logMessage("resetCurrentZoomValueToDefault : ");
        zoom = 1.0f;
        applyZoom();
    }

    /**
     * Scales each row and the container itself. Scales nest, so at zoom 0.8 a row appears at 0.8 ×
     * 0.8 = 0.64 of its size. Both scale about their own centres, since no pivot is set.
     */
    protected void applyZoom() {
        logMessage("Set zoom : " + zoom);
        for (int i = 0; i < horizontalResultContainer.getChildCount(); i++) {
            View child = horizontalResultContainer.getChildAt(i);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
        }
        // The container's own scale is also reset to 1 by resetZoom before captures, so frames are
        // not shrunk.
        horizontalResultContainer.setScaleX(zoom);
        horizontalResultContainer.setScaleY(zoom);
    }

    /**
     * Steps of 0.1, stopping once zoom reaches 1.0. The compound assignment adds in double and
     * narrows back to float.
     */
    protected void zoomIn() {
        if (zoom >= 1.0) return;
        zoom += 0.1;
        applyZoom();
    }

    /**
     * No step is taken once zoom is at or below 0.4.
     */
    protected void zoomOut() {
        if (zoom <= 0.4) return;
        zoom -= 0.1;
        applyZoom();
    }

    /**
     * Rebuilds both containers from resultTexts, showing only the one for the current orientation.
     * Null items are skipped, and newline markers start a new row in horizontal mode but are
     * dropped in vertical mode. Every other item becomes a read-only text. Each row then gets a
     * transparent filler, and the zoom is applied again because the new views start at scale 1.
     */
    protected void showResults(String[] resultTexts) {
        this.resultTexts = resultTexts;
        // Words with Hindi letters get no gap between words, other text a 10dp right gap; this
        // applies to horizontal rows only.
        boolean hadHindiUnicodeLetters = HindiTextChecker.containsHindi(baseText);
        logMessage("hadHindiUnicodeLetters : " + hadHindiUnicodeLetters);
        verticalResultContainer.removeAllViews();
        horizontalResultContainer.removeAllViews();
        if (verticalOrientation) {//hide horizontal
            hScroll.setVisibility(View.GONE);
            verticalScrollParent.setVisibility(View.VISIBLE);
        } else {//hide vertical
            hScroll.setVisibility(View.VISIBLE);
            verticalScrollParent.setVisibility(View.GONE);
        }

        // Index of each real word, used as its view tag, so null items and markers do not use up
        // numbers.
        int i = 0;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // A first row always exists, so even an empty result has one row with its filler. It is
        // built in vertical mode too, where it stays hidden.
        LinearLayout wordContainer = (LinearLayout) layoutInflater.inflate(R.layout.partial_hsv_horizontal_word, null, false);
        wordContainer.setPadding(wordContainer.getPaddingLeft(), wordContainer.getPaddingTop(), wordContainer.getPaddingRight(), renderer.getPaddingPerWordLayout());
        horizontalResultContainer.addView(wordContainer);
        EmojiEditText txt;

        for (String item : resultTexts) {
            // null entries are skipped without being counted.
            if (item == null) {
                logMessage("Skipping null of a resultText. should be bypassed item");
            } else if (item.equalsIgnoreCase(EmojiTextManager.newlineMarker)) {
                // In vertical mode the marker is ignored, and words simply keep stacking in the
                // single column.
                if (!verticalOrientation) {
                    wordContainer = (LinearLayout) layoutInflater.inflate(R.layout.partial_hsv_horizontal_word, null, false);
                    wordContainer.setPadding(wordContainer.getPaddingLeft(), wordContainer.getPaddingTop(), wordContainer.getPaddingRight(), renderer.getPaddingPerWordLayout());
                    horizontalResultContainer.addView(wordContainer);
                }
            } else {
                txt = createResultText(i, item);
                if (verticalOrientation) {
                    verticalResultContainer.addView(txt);
                } else {
                    // The gap is right padding on each text, so it also follows the last word
                    // before the filler.
                    if (hadHindiUnicodeLetters) {
                        txt.setPadding(0, 0, AppUtils.dpToPx(getActivity(), 0), 0);
                    } else {
                        txt.setPadding(0, 0, AppUtils.dpToPx(getActivity(), 10), 0);
                    }
                    wordContainer.addView(txt);
                }
                // After addView the text has the parent's LinearLayout params, so the cast holds;
                // both sizes are then set to wrap the text.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txt.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                txt.setLayoutParams(layoutParams);
                i++;
            }
        }

        //adding transparent dummies at the end of every line
        for (int j = 0; j < horizontalResultContainer.getChildCount(); j++) {
            wordContainer = (LinearLayout) horizontalResultContainer.getChildAt(j);
            txt = createResultText(-1, " HL ");
            txt.setTextColor(Color.TRANSPARENT);
            wordContainer.addView(txt);
        }
        applyZoom();
    }

    /**
     * Builds one result view: an EmojiEditText so emojis draw through the emoji library, disabled
     * so it cannot be edited, with a transparent background and the current font size. The tag is
     * the word index, or -1 for the fillers.
     */
    private EmojiEditText createResultText(int i, String item) {
        EmojiEditText txt;
        txt = new EmojiEditText(getActivity());
        txt.setTag(i);
        txt.setTextSize(fontSize);
        txt.setText(item);
        // Disabled, so it takes no focus or typing while still drawing its text and emojis.
        txt.setEnabled(false);
        txt.setBackgroundColor(Color.TRANSPARENT);
        return txt;
    }

    /**
     * Joins the texts of the shown rows, each wrapped in newlines. For example, "A" and "B"
     * give "\nA\n\nB\n". Any text containing "HL" is left out, which is how the row fillers are
     * excluded.
     */
    protected String collectResultText(boolean ing) {
        String copyText = "";
        LinearLayout llayout;
        EmojiEditText txt;
        // Vertical mode reads every child, since that container has no fillers.
        if (verticalOrientation) {
            for (int k = 0; k < verticalResultContainer.getChildCount(); k++) {
                txt = (EmojiEditText) verticalResultContainer.getChildAt(k);
                copyText = copyText + "\n" + txt.getText().toString() + "\n";
            }
            return copyText;
        }
        for (int j = 0; j < horizontalResultContainer.getChildCount(); j++) {
            llayout = (LinearLayout) horizontalResultContainer.getChildAt(j);
            for (int k = 0; k < llayout.getChildCount(); k++) {
                txt = (EmojiEditText) llayout.getChildAt(k);
                if (!txt.getText().toString().contains("HL")) {
                    copyText = copyText + "\n" + txt.getText().toString() + "\n";
                }
            }
        }
        return copyText;
    }


    /**
     * Hides the keyboard, sets the zoom to 1, then after 500 ms draws the visible container into
     * an ARGB_8888 bitmap of its own size. Unless the watermark is removed, the renderer adds it
     * for the current background mode. The earlier zoom comes back before the callback gets the
     * result.
     */
    public void captureResultBitmap(final FileIconLoader.Callback callback) {

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus; the NullPointerException is ignored
            // because there is then no keyboard to hide.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }

        // The zoom in use is saved so that it can be restored after the full-scale capture.
        final float currentZoom = zoom;
        resetZoom();
        Handler handler = new Handler();
        // The half-second wait lets the views redraw at scale 1 and the keyboard close before the
        // drawing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                LinearLayout wordContainer;
                EmojiEditText txt;
                if (verticalOrientation) {
                    for (int i = 0; i < verticalResultContainer.getChildCount(); i++) {
                        txt = (EmojiEditText) verticalResultContainer.getChildAt(i);
                        // Focus is cleared first, so that no focused view draws a cursor or
                        // highlight into the image.
                        if (txt.hasFocus()) txt.clearFocus();
                    }

                    // Bitmap.createBitmap throws IllegalArgumentException for a width or height of
                    // 0, so the container must have been laid out.
                    b = Bitmap.createBitmap(verticalResultContainer.getWidth(), verticalResultContainer.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    // Re-lays the container at its current size before drawing, so the bitmap
                    // holds its whole content.
                    verticalResultContainer.layout(0, 0, verticalResultContainer.getWidth(), verticalResultContainer.getHeight());
                    verticalResultContainer.draw(c);
                } else {
                    for (int i = 0; i < horizontalResultContainer.getChildCount(); i++) {
                        wordContainer = (LinearLayout) horizontalResultContainer.getChildAt(i);
                        for (int k = 0; k < wordContainer.getChildCount(); k++) {
                            txt = (EmojiEditText) wordContainer.getChildAt(k);
                            if (txt.hasFocus()) {
                                txt.clearFocus();
                            }
                        }
                    }

                    b = Bitmap.createBitmap(horizontalResultContainer.getWidth(), horizontalResultContainer.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas c = new Canvas(b);
                    horizontalResultContainer.layout(0, 0, horizontalResultContainer.getWidth(), horizontalResultContainer.getHeight());
                    horizontalResultContainer.draw(c);
                }
                UserRegistrationManager registrationManager = UserRegistrationManager.getInstance(getActivity());
                Bitmap result = b;
                // The background mode from the spinner tag is passed on to drawWatermark.
                if (!registrationManager.isWatermarkRemoved()) {
                    result = renderer.drawWatermark((int) backgroundSpinner.getTag(), b, false);
                }

                // Runs before the callback, so the screen is back at the user's zoom when the
                // share or save step starts.
                zoom = currentZoom;
                applyZoom();
                callback.onIconLoaded(result);
            }
        }, 500);
    }

    /**
     * Wires the back, share, download, my-works, replace and template buttons once, after the
     * views exist. The replace button shows only when the host supports replacing, and the
     * template button only for template admins.
     */
    @Override
    protected void onPreInit() {
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        shareButton = (FancyButton) rootView.findViewById(R.id.showShareEmojiTextResultPopupButton);
        shareButton.setClickable(true);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareMenu();
            }
        });
        downloadButton = (FancyButton) rootView.findViewById(R.id.downloadEmojiTextResultAsImageButton);
        downloadButton.setClickable(true);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadMenu();
            }
        });

        viewWorksButton = (FancyButton) rootView.findViewById(R.id.viewMyWorksButton);
        viewWorksButton.setClickable(true);

        viewWorksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the works dialog is open; its listener in showMyWorks enables it
                // again.
                viewWorksButton.setEnabled(false);
                showMyWorks();
            }
        });

        replaceButton = (FancyButton) rootView.findViewById(R.id.replaceTextOnIncomingAppButton);
        replaceButton.setClickable(true);

        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host receives the rows framed by a leading ".  " line and a trailing " . "
                // line.
                String txt = ".  \n" + collectResultText(true) + "\n\n . ";
                callback.replaceText(txt);
            }
        });
        // Checked only here, while the view is set up, so the button's visibility stays fixed for
        // this view.
        if (callback.isReplaceAvailable()) {
            replaceButton.setVisibility(View.VISIBLE);
        } else {
            replaceButton.setVisibility(View.GONE);
        }

        templateButton = (FancyButton) rootView.findViewById(R.id.shareEmojiTextResultAsTemplateButton);
        //only shown for template admins
        if (UserRegistrationManager.getInstance(getActivity()).isTemplateAdmin()) {
            templateButton.setVisibility(View.VISIBLE);
            templateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled during the delayed capture so that it cannot start twice; it is
                    // enabled again in either callback.
                    templateButton.setEnabled(false);
                    captureResultBitmap(new FileIconLoader.Callback() {
                        @Override
                        public void onNoIcon() {
                            logMessage("onFileIconLoadingError shareEmojiTextResultAsTemplateButton");
                            templateButton.setEnabled(true);
                        }

                        @Override
                        public void onIconLoaded(Bitmap bitmap) {
                            //ask for category
                            showUploadTemplateDialog(bitmap);
                            templateButton.setEnabled(true);
                        }
                    });

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens the saved-works dialog; its listener enables the button again and applies any chosen
     * configuration.
     */
    public void showMyWorks() {
        MyWorksDialog dialog = MyWorksDialog.newInstance(new MyWorksDialog.ConfigLoadListener() {
            @Override
            public void onConfigLoaded(JSONObject jsonObject) {
                logMessage("showViewMyWorksDialog Done : " + jsonObject);
                viewWorksButton.setEnabled(true);
                // A null configuration, when nothing was chosen, leaves the current word as it is.
                if (jsonObject != null) {
                    applyConfig(jsonObject, false, false);
                }
            }
        });
        dialog.show(getFragmentManager(), "fragment_view_my_works");
    }

    /**
     * Sheet with four ways out: an image (captured, then offered to share targets), a gif (through
     * the animation chooser), text through share targets, or text copied to the clipboard.
     */
    public void showShareMenu() {
        com.cocosw.bottomsheet.BottomSheet bs = new com.cocosw.bottomsheet.BottomSheet.Builder(
                getActivity()).sheet(R.menu.choose_emoji_word_share_type_menu).listener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                logMessage("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- ");

                switch (item.getItemId()) {
                    case R.id.menuItemShareAsImage: {
                        shareButton.setEnabled(false);
                        captureResultBitmap(new FileIconLoader.Callback() {
                            @Override
                            public void onNoIcon() {
                                logMessage("onFileIconLoadingError shareEmojiTextResultAsImageButton");
                                shareButton.setEnabled(true);
                            }

                            @Override
                            public void onIconLoaded(Bitmap bitmap) {
                                showShareImageMenu(bitmap);
                                shareButton.setEnabled(true);
                            }
                        });
                    }
                    break;
                    case R.id.menuItemShareAsGif: {
                        // Nothing is captured here; the gif chooser runs the rest, so the button
                        // stays enabled.
                        shareButton.setEnabled(true);
                        showGifAnimations(true);
                    }
                    break;
                    case R.id.menuItemShareAsText: {
                        // Shared and copied text both wrap the rows in dotted lines and add the
                        // share message at the end.
                        String txt = ".  \n" + collectResultText(true) + "\n\n  ";
                        txt = txt + "\n" + ShareHelper.getShareMessage(getActivity());
                        showShareTextMenu(txt);
                    }
                    break;
                    case R.id.menuItemCopyAsText: {
                        String txt = ".  \n" + collectResultText(true) + "\n\n  ";
                        txt = txt + "\n" + ShareHelper.getShareMessage(getActivity());
                        copyText(txt);
                    }
                    break;
                    default:
                        break;
                }
                return true;
            }
        }).title("Share Emoji Word").build();
        bs.show();
    }

    /**
     * Sheet with two download choices: save the captured image to the gallery and then offer it
     * for sharing, or record a gif through the chooser in the save flow.
     */
    public void showDownloadMenu() {
        com.cocosw.bottomsheet.BottomSheet bs = new com.cocosw.bottomsheet.BottomSheet.Builder(
                getActivity()).sheet(R.menu.choose_emoji_word_download_type_menu).listener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                logMessage("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- ");
                switch (item.getItemId()) {
                    case R.id.menuItemSaveAsImage: {
                        downloadButton.setEnabled(false);
                        captureResultBitmap(new FileIconLoader.Callback() {
                            @Override
                            public void onNoIcon() {
                                logMessage("onFileIconLoadingError downloadEmojiTextResultAsImageButton");
                                downloadButton.setEnabled(true);
                            }

                            @Override
                            public void onIconLoaded(Bitmap bitmap) {
                                // Same vertical preference as in showShareImageMenu: transparent
                                // or single-colour backgrounds.
                                boolean preferVertical = backgroundSpinner.getSelectedItemPosition() == 2 ||
                                        backgroundSpinner.getSelectedItemPosition() == 5;
                                final File imageFile = EmojiTextManager.getInstance(getActivity()).saveImage(baseText, bitmap, preferVertical, true, buildConfigJson());
                                // A null file means saving failed; the button is enabled again and
                                // no share sheet opens.
                                if (imageFile == null) {
                                    AppUtils.showShortToast(getActivity(), "Failed to save image");
                                    downloadButton.setEnabled(true);
                                    return;
                                }
                                // The media scan makes the new file show up in gallery apps.
                                AppUtils.scanMediaFiles(getActivity().getApplicationContext(), new String[]{imageFile.getAbsolutePath()});
                                AppUtils.showShortToast(getActivity(), "Saved image to gallery @ " + imageFile.getAbsolutePath());
                                downloadButton.setEnabled(true);
                                // After saving, the share sheet opens as well; it calls saveImage
                                // again with false as its fourth argument.
                                showShareImageMenu(bitmap);
                            }
                        });
                    }
                    break;
                    case R.id.menuItemSaveAsGif: {
                        downloadButton.setEnabled(true);
                        showGifAnimations(false);
                    }
                    break;

                    default:
                        break;
                }
                return true;
            }
        }).title("Download Emoji Word").build();
        bs.show();
    }

    /**
     * Opens the animation chooser unless one is already open. Its listener hands over live values
     * (background mode, custom colour, baseText and the current resultTexts), so the preview
     * matches the word on screen. The returned animation is rebuilt on the real container and
     * recorded.
     */
    public void showGifAnimations(final boolean flowIsShare) {
        // gifChooser is cleared in sendResult, so a second tap while the chooser is open does
        // nothing.
        if (gifChooser == null) {
            gifChooser = GifAnimationDialog.newInstance(new GifAnimationDialog.Listener() {

                @Override
                public int getBackgroundType() {
                    return backgroundSpinner.getSelectedItemPosition();
                }

                @Override
                public int getCustomColor() {
                    return customColor;
                }

                @Override
                public String getText() {
                    return baseText;
                }

                @Override
                public String[] getResultTexts() {
                    return resultTexts;
                }

                @Override
                public void sendResult(GifAnimation animation, boolean flowIsShare) {
                    logMessage("onShowAvailableGifAnimationsFragmentDone : " + animation + " : " + flowIsShare);
                    // Cleared first, so that the chooser can be opened again whatever happens
                    // below.
                    gifChooser = null;
                    if (animation != null) {
                        try {
                            // new instance of the chosen animation bound to the result container
                            Class<? extends GifAnimation> animationClass = animation.getClass();
                            // The chosen animation is rebuilt by reflection, so every GifAnimation
                            // subclass offered must have a public constructor taking a single
                            // LinearLayout. If it does not, the exception is only logged and no
                            // gif is produced.
                            Constructor<? extends GifAnimation> constructor = animationClass.getConstructor(LinearLayout.class);
                            animation = constructor.newInstance(horizontalResultContainer);
                            showGifAnimation(animation, flowIsShare);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            gifChooser.show(getFragmentManager(), "fragment_show_available_gif_animations");
        }
    }

    /**
     * Keeps the current word, so that it is restored when the tab is next shown.
     */
    public void onActivityStopped() {
        // null before onCreateView has run, when there is nothing to save.
        if (baseTextInput != null) {
            saveConfigToPrefs();
        }
    }

    /**
     * MainActivity shows an interstitial on a tab change while ads are not removed.
     */
    public boolean needsInterstitial() {
        return !UserRegistrationManager.getInstance(getActivity()).isInterstitialRemoved();
    }

    /**
     * Consumes the back key only to close the image settings panel; in every other case it returns
     * false.
     */
    @Override
    public boolean handleBackPress() {
        return hideCustomImageSettings();
    }

    /**
     * Asks for a category in a searchable spinner filled from TrendingWorkManager. OK uploads the
     * bitmap with the current configuration, and nothing is sent if no category is selected.
     */
    private void showUploadTemplateDialog(final Bitmap bitmap) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle("Choose Category");
        View dialogForm = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_upload_as_template,
                (ViewGroup) getView(), false);
        builder.setView(dialogForm);
        final SearchableSpinner categorySpinner = (SearchableSpinner) dialogForm.findViewById(R.id.sspCategories);
        final ArrayList<Category> categoryList = TrendingWorkManager.getInstance(getActivity()).getCategories();
        categorySpinner.setPositiveButton("OK");
        categoryAdapter = new ArrayAdapter<Category>(getActivity(), android.R.layout.simple_spinner_dropdown_item, categoryList) {
        };
        categorySpinner.setAdapter(categoryAdapter);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Read after dismiss; the dialog's views keep their state, so the selection is
                // still available.
                Object selectedItem = categorySpinner.getSelectedItem();
                if (selectedItem != null) {
                    uploadTemplate((Category) selectedItem, buildConfigJson(), bitmap);
                }
                logMessage("selectedItem : " + selectedItem);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Shows a progress dialog and sends a multipart request with the captured PNG, its size, the
     * caption, the chosen category id, the configuration JSON and the user's registration id. The
     * result, error and completion callbacks react only while this fragment is visible.
     */
    private void uploadTemplate(final Category category, final JSONObject jsonObject, final Bitmap bitmap) {
        final FbbAppCompatActivity parent = (FbbAppCompatActivity) getActivity();
        parent.showIndeterminateProgress("Uploading As Template", "Please Wait");
        FbbApi.startMultipartRequest(new FbbApi.MultipartObjectCallback() {

            @Override
            public FbbApi.ApiRequestType getRequestType() {
                FbbApi.ApiRequestType requestType = FbbApi.ApiRequestType.INSERT_TRENDING_WORK_AS_TEMPLATE;
                logMessage("getApiRequestEndPoint : " + requestType.toString());
                return requestType;
            }

            @Override
            public RequestBody getRequestBody() {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    // PNG is lossless, so the 90 quality hint has no effect; a failed compress
                    // leaves the stream empty and an empty file part is sent.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A width larger than the height sends "landscape"; square and tall images both
                // send "horizontal".
                String orientation = bitmap.getWidth() > bitmap.getHeight() ? "landscape" : "horizontal";
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("width", String.valueOf(bitmap.getWidth()))
                        .addFormDataPart("height", String.valueOf(bitmap.getHeight()))
                        .addFormDataPart("quality", "80")
                        .addFormDataPart("caption", baseText)
                        .addFormDataPart("captionLanguage", "ENGLISH")
                        .addFormDataPart("hashtags", "")
                        .addFormDataPart("setAsTrending", "1")
                        .addFormDataPart("orientation", orientation)
                        .addFormDataPart("category", String.valueOf(category.getId()))
                        .addFormDataPart("configuration", jsonObject.toString())
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getActivity()).getUserRowId()));

                // The image goes as the part named "file", with filename image.png and type
                // image/png.
                multipartBuilder.addFormDataPart("file", "image.png", RequestBody.create(MediaType.parse("image/png"), byteArrayOutputStream.toByteArray()));
                return multipartBuilder.build();
            }

            @Override
            public void onObjectResult(JSONObject json) {
                logMessage("doUploadAsTrendingWorkTemplate Done : " + json);
                // The toast appears only while the fragment is still visible.
                if (EmojiWordFragment.this.isVisible()) {
                    AppUtils.showShortToast(getActivity(), "Uploaded to server");
                }
            }

            @Override
            public void onError(String error) {
                logMessage("doUploadAsTrendingWorkTemplate onApiRequestError : " + error);
                if (EmojiWordFragment.this.isVisible()) {
                    AppUtils.showShortToast(getActivity(), "Failed to upload. " + error);
                }
            }

            @Override
            public void onComplete(String whichApiEndpoint) {
                logMessage("doUploadAsTrendingWorkTemplate onApiRequestAlways : " + whichApiEndpoint);
                if (EmojiWordFragment.this.isVisible()) {
                    parent.dismissProgress();
                }
            }
        });
    }

    /**
     * Fixes the height of the result area to the screen height minus 250dp when ads are removed,
     * or minus 300dp when the ad panel is shown. For example, on a 1920-pixel screen where 250dp
     * is 750 pixels and 300dp is 900, that is 1170 or 1020 pixels.
     */
    private void adjustResultHeight() {
        DisplayMetrics metrics = FbbApplication.getDisplayMetrics();
        // The same flag that decides interstitials also decides whether the ad panel takes space.
        if (UserRegistrationManager.getInstance(getActivity()).isInterstitialRemoved()) {
            int maxHeight = metrics.heightPixels - AppUtils.dpToPx(getActivity(), 250);
            logMessage(maxHeight + " == inner fragment max Height :   -- no ads ");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) multiScrollLayout.getLayoutParams();
            layoutParams.height = maxHeight;
            multiScrollLayout.setLayoutParams(layoutParams);
        } else {
            int maxHeight = metrics.heightPixels - AppUtils.dpToPx(getActivity(), 300);
            logMessage(maxHeight + " == inner fragment max Height :   -- with ads");
            logMessage(metrics.heightPixels + " ==  metrics.heightPixels  ");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) multiScrollLayout.getLayoutParams();
            layoutParams.height = maxHeight;
            multiScrollLayout.setLayoutParams(layoutParams);
        }


    }

    /**
     * Runs each time the host shows this page. It loads the banner if needed, resizes the result
     * area, restores the saved word half a second later when the base text box is still empty, and
     * may start the tutorial.
     */
    @Override
    public void onPageSelected() {
        logMessage("onSelected : Emoji Maker Fragment startLoadingAdmobAds if necessary");
        loadAd();
        adjustResultHeight();

        // Text already in the box is kept; the saved configuration is loaded only into an empty
        // box, and only once per instance (see configLoaded).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(baseTextInput.getText().toString())) {
                    loadSavedConfig();
                }
            }
        }, 500);
        // Shows the first tutorial only until it has been seen once, and never while one is
        // already open.
        showConfigTutorial();
    }

    /**
     * Hides the ad panel when ads are removed or there is no network. Otherwise it builds the
     * AdView once and sends a request unless one is pending or done. The panel waits slightly
     * faded and shifted 30 pixels until the ad loads, then slides into place.
     */
    private void loadAd() {
        if (!isActivityUnavailable()) {
            // The panel is hidden but not removed, so buying the removal takes effect at the next
            // page selection.
            if (UserRegistrationManager.getInstance(getActivity()).isInterstitialRemoved()) {
                rootView.findViewById(R.id.admobAdViewPanelForEmojiMakerFragment).setVisibility(View.GONE);
            } else {
                boolean hasNetWorkConnection = NetworkType.checkConnection(getActivity());
                if (!hasNetWorkConnection) {
                    rootView.findViewById(R.id.admobAdViewPanelForEmojiMakerFragment).setVisibility(View.GONE);
                } else if (!adRequested) {
                    // The AdView is created and added only once, and later requests reuse it.
                    if (adPanel == null) {
                        adPanel = rootView.findViewById(R.id.admobAdViewPanelForEmojiMakerFragment);
                        adContainer = (LinearLayout) adPanel.findViewById(R.id.adViewPanelAdContainer);
                        adProgress = (GoogleProgressBar) adPanel.findViewById(R.id.gpbAdView);
                        adErrorText = (TextView) adPanel.findViewById(R.id.tvAdViewErrorMessage);
                        adView = new AdView(getActivity());
                        adView.setAdSize(AdConfig.getAdSize());
                        adView.setAdUnitId(AdConfig.getAdUnitId());
                        adContainer.addView(adView);
                    }
                    adRequested = true;
                    // Starting state of the entrance animation run by onAdLoaded.
                    adPanel.setAlpha(0.9f);
                    adPanel.setTranslationX(30);
                    String testDeviceId = "A4DBE0C582E86F58E9DFE0711416E807";
                    final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                            .addTestDevice(testDeviceId)
                            .build();
                    adView.loadAd(adRequest);
                    adProgress.setVisibility(View.VISIBLE);
                    logMessage("admob loadAd");
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            logMessage("admob onAdLoaded");
                            adProgress.setVisibility(View.GONE);
                            adErrorText.setVisibility(View.GONE);
                            adPanel.animate().setDuration(300).alpha(1f).translationX(0);
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            logMessage("admob onAdFailedToLoad : " + i);
                            adProgress.setVisibility(View.GONE);
                            adErrorText.setVisibility(View.VISIBLE);
                            // Clearing the flag lets the next onPageSelected send a new request.
                            adRequested = false;
                        }
                    });
                }
            }
        }
    }


    /**
     * Plays the chosen animation on the horizontal result container and records frames while it
     * runs. The flow flag decides whether the finished gif goes to the share sheet or is also
     * reported as saved. A vertical word is first laid out in horizontal rows, as the chooser
     * previews it, and saveGifFile shows it vertical again.
     */
    private void showGifAnimation(final GifAnimation animation, final boolean flowIsShare) {
        // A hidden horizontal scroll view means the word is shown vertically. It is rebuilt as
        // rows once, and the method runs again after that layout, when the rows have real sizes.
        // That second call passes this check, because the rows are now visible.
        if (hScroll.getVisibility() == View.GONE) {
            verticalOrientation = false;
            showResults(resultTexts);
            verticalOrientation = true;
            // posted, so that the rows are laid out before their size is recorded
            hScroll.post(new Runnable() {
                @Override
                public void run() {
                    showGifAnimation(animation, flowIsShare);
                }
            });
            return;
        }
        // Stored in fields because saveGifFile runs later, possibly on a worker thread, and needs
        // both.
        shareFlow = flowIsShare;
        gifAnimation = animation;
        activity = (FbbAppCompatActivity) getActivity();
        resetZoom();
        long total = gifAnimation.getTotalTime();
        // A rough wait, in seconds, shown to the user: whole seconds of the animation × 1.25, plus
        // 10. For example, 8000 ms gives 8 × 1.25 + 10 = 20 seconds, and 41000 ms gives 61, which
        // is shown as one minute.
        int perItemTimeoutSeconds = (int) ((total / 1000) * 1.25 + 10);
        // Waits over a minute are shown as "up to 1 minute".
        if (perItemTimeoutSeconds > 60) {
            activity.showDeterminateProgress("Rendering Animation", "It may take up to 1 minute");
        } else {
            activity.showDeterminateProgress("Rendering Animation", "It may take up to " + perItemTimeoutSeconds + " seconds");
        }
        // The animation runs on the live container while the capture loop draws that container, so
        // each frame shows the animation's current state.
        gifAnimation.start();
        // Together with the animator below, this acts only as a timer of getTotalTime
        // milliseconds: moving alpha from 0.99 to 1 and translationX to 0 leaves the container
        // looking the same, while the listener marks when capture starts and ends.
        horizontalResultContainer.setAlpha(0.99f);
        ViewPropertyAnimator timer = horizontalResultContainer.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1f)
                .translationX(0);
        // The timer lasts exactly the animation's total time, so capture covers the whole
        // animation.
        timer.setDuration(total);
        timer.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // renderFrames sleeps in a loop, so it runs on its own thread, leaving the main
                // thread free to run the animation.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        renderFrames();
                    }
                });
                thread.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stops the capture loop. The last frame thread to finish sees this and starts the
                // save.
                animating = false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback save after getFullDuration milliseconds, in case no frame
                        // thread saw itself finish last; gifFinished keeps it from saving twice.
                        if (!gifFinished) {

                            saveGifFile(frames);
                        }
                    }
                }, gifAnimation.getFullDuration());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * One captured gif frame, held either as a bitmap in memory or as a temporary image file, with
     * the capture time in milliseconds. The encoder code loads file frames back through
     * loadBitmapFromFile.
     */
    public static class GifFrame {
        public Bitmap bitmap;
        /**
         * Capture time from AppUtils.getCurrentTimeMillis, taken when the frame is stored.
         */
        public long timestamp;
        public File file;

        public GifFrame(Bitmap bitmap, long timestamp) {
            this.bitmap = bitmap;
            this.timestamp = timestamp;
        }

        public GifFrame(File file, long timestamp) {
            this.file = file;
            this.timestamp = timestamp;
        }

        /**
         * Decodes a file frame into memory once and deletes the file afterwards, returning true
         * only when this call did the loading. A frame already in memory, or without a file,
         * returns false.
         */
        public boolean loadBitmapFromFile() {
            if (bitmap == null && file != null) {
                bitmap = FileIconLoader.decodeImageFile(file);
                AppUtils.logDebug("Loaded bitmap for : " + file.getName() + " :: " + bitmap);
                // The file is deleted even when decoding gave null, so a failed frame cannot be
                // loaded twice.
                file.delete();
                return true;
            }
            return false;
        }
    }

    /**
     * Encodes the frames into a gif file through renderer.saveGif and then shows the result on the
     * main thread. It can be called from a frame thread or from the main-thread fallback, so all
     * UI changes are posted with runOnUiThread. A failure closes the progress dialog with a toast.
     */
    private void saveGifFile(final ArrayList<GifFrame> frames) {
        File savedFile = null;
        // Set before encoding starts, so a second call (the delayed check in onAnimationEnd, or
        // another worker that saw the last frame finish) skips the save once this one has begun.
        synchronized (this) {
            if (gifFinished) {
                return;
            }
            gifFinished = true;
        }
        // A new native encoder for every gif, handed to saveGif along with the frames.
        GifEncoder encoder = new GifEncoder();
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateProgress("Saving Gif File", "Almost done", 75);
                    if (verticalOrientation) {
                        // In vertical mode the rows were built only for recording; with
                        // verticalOrientation back to true, showResults shows the vertical column
                        // again.
                        showResults(resultTexts);
                    }
                }
            });
            savedFile = renderer.saveGif(baseText, frames, encoder, !shareFlow, gifAnimation, buildConfigJson());
        } catch (final Exception | Error error) {
            error.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgress();
                    AppUtils.showShortToast(getActivity(), "Failed to generate gif : " + error.toString());
                }
            });
            return;
        }

        final File finalSavedFile = savedFile;
        // Both flows end on the share sheet. The download flow also shows the saved path first.
        // saveGif gives null when the file could not be written.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                // saveGif returns null when the file could not be written.
                if (finalSavedFile == null) {
                    AppUtils.showShortToast(getActivity(), "Failed to generate gif");
                } else if (shareFlow) {
                    showShareGifMenu(finalSavedFile);
                } else {
                    AppUtils.showShortToast(getActivity(), "Saved to gallery @ " + finalSavedFile.getAbsolutePath());
                    showShareGifMenu(finalSavedFile);
                }
            }
        });

    }

    /**
     * Runs on the thread started by onAnimationStart. It resets the gif state, fixes the frame
     * size once from the container, and then captures one frame every loadTimeout milliseconds on
     * a new thread until animating is cleared. For example, a 1000x500 container with scale 0.5
     * gives 500x250 frames.
     */
    private void renderFrames() {
        animating = true;
        gifFinished = false;
        frameCounter = 0;
        frameDoneCount = 0;
        final float scale;
        final int width, height;
        // Pause between frames in milliseconds, chosen by the animation.
        int mainThreadSleepTimeout = gifAnimation.loadTimeout(getActivity());
        // A new list for every gif, so frames from an earlier recording are never mixed in.
        frames = new ArrayList<>();
        horizontalResultContainer.setDrawingCacheEnabled(true);
        horizontalResultContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        // Width and height are read once, so a container that changes size mid-recording still
        // gives frames of the starting size.
        width = horizontalResultContainer.getWidth();
        height = horizontalResultContainer.getHeight();
        // Frames are drawn at this scale to keep the gif smaller; the renderer works it out from
        // the container size, the animation and the text.
        scale = renderer.getScaleFactor(width, height, gifAnimation, baseText);
        logMessage("mainThreadSleepTimeout : " + mainThreadSleepTimeout);
        // Number of frames kept in memory before the rest go to temporary files.
        final int counterThreshold = renderer.getThreadIndexLimit();
        // Capture loop. It takes one frame every loadTimeout milliseconds until onAnimationEnd
        // clears animating. Each frame is drawn on its own thread, so frameCounter counts frames
        // started and frameDoneCount counts frames finished. Both counters, the frame list and the
        // drawing are guarded by this fragment's lock, so the frame threads take turns.
        while (animating) {
            try {
                Thread.sleep(mainThreadSleepTimeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                // Once a frame thread may have seen the last frame finish, no frame is started.
                if (!animating) {
                    break;
                }
                // Counted under the lock, so a frame thread never sees it ahead of the animating
                // flag.
                frameCounter++;
            }
            // A thread for each frame keeps the sleep rhythm steady while drawing takes its time;
            // the fragment lock makes the frame threads take turns.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean lastFrame;
                    synchronized (EmojiWordFragment.this) {
                        // The int casts truncate: a width of 1001 at scale 0.5 gives a 500-pixel
                        // frame.
                        Bitmap frameBitmap = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
                        if (frameBitmap != null) {
                            Canvas canvas = new Canvas(frameBitmap);
                            horizontalResultContainer.layout(0, 0, width, height);
                            canvas.scale(scale, scale);
                            horizontalResultContainer.draw(canvas);
                        }
                        if (frameBitmap != null) {
                            // frames beyond the threshold are kept on disk instead of in memory
                            if (frameDoneCount > counterThreshold) {
                                // Text, frame index and a random number make the file names
                                // distinct.
                                File outFile = renderer.saveBitmapToTempCache(frameBitmap, baseText + "_" + frameDoneCount + "_" + AppUtils.randomInt(10, 50000));
                                frames.add(new GifFrame(outFile, AppUtils.getCurrentTimeMillis()));
                                frameBitmap.recycle();
                            } else {
                                frames.add(new GifFrame(frameBitmap, AppUtils.getCurrentTimeMillis()));
                            }
                        }
                        frameDoneCount++;
                        int percentDone = 0;
                        // Coarse progress: 30 after the 30th finished frame and 60 after the 60th;
                        // saveGifFile later sets 75.
                        if (frameDoneCount == 30) {
                            percentDone = 30;
                        }
                        if (frameDoneCount == 60) {
                            percentDone = 60;
                        }
                        if (percentDone > 0) {
                            final int progress = percentDone;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.updateProgress(null, null, progress);
                                }
                            });
                        }
                        logMessage(" done single thread : " + frameDoneCount + " / " + frameCounter);
                        // Read under the lock, so only the thread whose frame brings
                        // frameDoneCount level with frameCounter after animating was cleared takes
                        // the save path.
                        lastFrame = frameDoneCount == frameCounter && !animating;
                    }
                    if (lastFrame) {
                        try {
                            // Waits getDuration milliseconds before saving. saveGifFile's
                            // gifFinished check lets only the first caller encode.
                            Thread.sleep(gifAnimation.getDuration());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        saveGifFile(frames);
                    }
                }
            });
            thread.start();
        }
    }


    /**
     * Backed by the flag that the tutorial's hide callbacks store.
     */
    public boolean isConfigTutorialShown() {
        return AppUtils.getBooleanPref(getActivity(), tutorialShownKey, false);
    }

    /**
     * Points the first tutorial at the base text box once per install, and not while one is
     * showing. Hiding it marks it seen and chains to the share button tutorial.
     */
    private void showConfigTutorial() {
        // textTutorial is non-null while the tutorial is on screen, so repeated page selections do
        // not stack copies.
        if (!isConfigTutorialShown() && textTutorial == null) {
            if (baseTextInput != null) {
                com.github.amlcurran.showcaseview.targets.ViewTarget viewTarget = new com.github.amlcurran.showcaseview.targets.ViewTarget(baseTextInput);
                textTutorial = new ShowcaseView.Builder(getActivity())
                        .setTarget(viewTarget).hideOnTouchOutside()
                        .setContentTitle(getResources().getString(R.string.typeTextToGenerateEmojiWordTutorialTitle))
                        .setContentText(getResources().getString(R.string.typeTextToGenerateEmojiWordTutorialDescription))
                        .setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                logMessage("onShowcaseViewHide");
                                // Stored on hide too, so that the tutorial counts as seen even if
                                // the later callback does not come.
                                AppUtils.setBooleanPref(getActivity(), tutorialShownKey, true);
                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                AppUtils.setBooleanPref(getActivity(), tutorialShownKey, true);
                                logMessage("onShowcaseViewDidHide");
                                // Cleared so that the null check above works, then the second
                                // tutorial follows.
                                textTutorial = null;
                                showDownloadTutorial();
                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                logMessage("onShowcaseViewShow");
                            }

                            @Override
                            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                            }
                        }).build();

                // Dismiss button of 120x40dp at the bottom with 50dp margins, and the text placed
                // below the highlighted box.
                RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 120), AppUtils.dpToPx(getActivity(), 40));
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int margin = AppUtils.dpToPx(getActivity(), 50);
                lps.setMargins(margin, margin, margin, margin);
                textTutorial.setButtonPosition(lps);
                textTutorial.forceTextPosition(ShowcaseView.BELOW_SHOWCASE);

            }
        }
    }

    /**
     * Second tutorial, pointing at the share button, with its dismiss button centred and the text
     * above the highlight; it runs only when the button exists.
     */
    private void showDownloadTutorial() {
        if (shareButton != null) {
            com.github.amlcurran.showcaseview.targets.ViewTarget viewTarget = new com.github.amlcurran.showcaseview.targets.ViewTarget(shareButton);
            showcaseView = new ShowcaseView.Builder(getActivity())
                    .setTarget(viewTarget).hideOnTouchOutside()
                    .setContentTitle(getResources().getString(R.string.useShareOrDownloadButtonTutorialTitle))
                    .setContentText(getResources().getString(R.string.useShareOrDownloadButtonTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            logMessage("onShowcaseViewDidHide 2 ");
                            EmojiWordFragment.this.showcaseView = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            logMessage("onShowcaseViewShow 2");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    }).build();

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 120), AppUtils.dpToPx(getActivity(), 40));
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            int margin = AppUtils.dpToPx(getActivity(), 50);
            lps.setMargins(margin, margin, margin, margin);
            // Same 120x40dp button size as the first tutorial, but centred in the parent.
            showcaseView.setButtonPosition(lps);
            showcaseView.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);

        }
    }

    /**
     * Supplied by the host through newInstance. replaceText receives the collected result text
     * when replacing is available.
     */
    public interface HostCallback {
        /**
         * Asked once in onPreInit to show or hide the replace button.
         */
        boolean isReplaceAvailable();

        /**
         * Receives the result rows between a leading ".  " line and a trailing " . " line.
         */
        void replaceText(CharSequence text);
    }
}
