/*
 * Builds a preview of a user's text repeated a chosen number of times, and lets the result be
 * copied, shared, sent through a chosen share target or handed back to the caller. Every input
 * change (base text, repetition count, orientation spinner) funnels into updateResult, which
 * stores the text and count in fields and redraws a length-capped preview. The copy and share
 * actions instead call buildResultText, which rebuilds the output from those same fields using the
 * full stored count. The views must be bound in setupViews before any updateResult call, and the
 * fragment must be made through create so the listener is set.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Fragment for the repeated-text tool; the page-selection and back-press hooks come from
 * BaseSupportFragment.
 */
public class RepeatedTextFragment extends BaseSupportFragment {

    FancyButton copyButton;
    FancyButton shareButton;
    FancyButton replaceButton;
    FancyButton shareWhatsAppButton;
    Spinner orientationSpinner;
    EditText baseTextInput;
    EditText resultInput;
    AutoCompleteTextView repetitionsInput;
    View clearButton;

    /**
     * Last count read from the repetitions field, or 10 when it could not be parsed;
     * buildResultText uses it as is.
     */
    int repetitions;
    /**
     * Chosen by the orientation spinner: true joins copies with newlines, false concatenates them
     * directly.
     */
    boolean multiLine = true;
    /**
     * Current base text; null and empty input are both replaced with the placeholder message, so
     * it is never empty after the first updateResult.
     */
    String text;

    /**
     * Receives replaceText and is queried in onPreInit, so it must be non-null before the views
     * are set up.
     */
    TextResultListener listener;

    public static RepeatedTextFragment create(TextResultListener listener) {
        RepeatedTextFragment fragment = new RepeatedTextFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_repeated_text_maker, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // The order matters: updateResult reads repetitionsInput and resultInput, so the inputs
        // must be bound before the initial preview is drawn.
        loadData();

        setupTextInputs();

        onPreInit();

        updateResult("Generated text will appear here");
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Seeds the field from the activity's initial text only if the user has not typed anything
        // yet, so existing input is never overwritten.
        if (TextUtils.isEmpty(baseTextInput.getText())) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && !TextUtils.isEmpty(activity.getInitialText())) {
                // setText also fires the base text watcher, which already calls updateResult with
                // the same string.
                baseTextInput.setText(activity.getInitialText());
                updateResult(activity.getInitialText());
            }
        }
    }

    public void updateResult(String text) {
        this.text = text;

        if (TextUtils.isEmpty(this.text)) {
            this.text = "Generated text will appear here";
        }

        // Fallback when the field is empty or not a valid integer, for example "" or "abc".
        int reps = 10;

        try {
            reps = Integer.parseInt(repetitionsInput.getText().toString());
        } catch (Exception e) {}

        // the stored count stays uncapped; only the preview below is limited
        repetitions = reps;

        // The preview cap depends on text length, e.g. "hi" (2 chars) allows 200 lines or 500
        // inline copies, while a 15-character text allows 100 either way; asking for 1000 copies
        // of "hi" shows 200 lines.
        int max;
        if (this.text.length() < 10) {
            max  = (multiLine ? 200 : 500);
        } else {
            max  = 100;
        }

        if (reps >= max) {
            reps = max;
        }

        ArrayList<String> repeatedStrings = new ArrayList<>();
        // A zero or negative count skips the loop and leaves the preview empty.
        for (int i = 0; i < reps; i++) {
            repeatedStrings.add(this.text);
        }

        if (multiLine) {
            resultInput.setText(TextUtils.join("\n", repeatedStrings));
        } else {
            resultInput.setText(TextUtils.join("", repeatedStrings));
        }
    }

    @Override
    protected void loadData() {
    }

    protected void setupTextInputs() {
        // The clear button empties the field, which routes through the watcher, and then resets to
        // the placeholder through updateResult(null).
        baseTextInput = (EditText)rootView.findViewById(R.id.etBaseTextContent);
        clearButton = rootView.findViewById(R.id.imgClearButton);

        baseTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateResult(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseTextInput.setText("");
                updateResult(null);
            }
        });

        // The dropdown offers the preset counts from the resource array; typing any other number
        // is still accepted and parsed in updateResult.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_dropdown_item_1line, getActivity().getResources().getStringArray(R.array.arrNumberOfRepetitions));
        repetitionsInput = (AutoCompleteTextView)rootView.findViewById(R.id.actvNumberOfRepetitions);
        repetitionsInput.setAdapter(adapter);
        // A threshold of 0 lets the suggestions show without typing any characters first.
        repetitionsInput.setThreshold(0);

        repetitionsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is re-read inside updateResult, so this passes the stored text rather
                // than the changed characters.
                updateResult(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        resultInput = (EditText)rootView.findViewById(R.id.etRepeatedTextResult);

        orientationSpinner = (Spinner)rootView.findViewById(R.id.spRepeatedTextMakerOrientation);

        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 selects one copy per line; any other position joins copies with no
                // separator.
                if (position == 0) {
                    multiLine = true;
                } else {
                    multiLine = false;
                }
                updateResult(text);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onPreInit() {
        copyButton = (FancyButton)rootView.findViewById(R.id.copyEmojiTextResultButton);
        copyButton.setClickable(true);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(buildResultText());
            }
        });

        shareButton = (FancyButton)rootView.findViewById(R.id.shareEmojiTextResultButton);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareMenu(buildResultText());
            }
        });

        shareWhatsAppButton = (FancyButton)rootView.findViewById(R.id.shareEmojiTextResultOnWhatsAppButton);
        shareWhatsAppButton.setClickable(true);

        shareWhatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText(buildResultText());
            }
        });

        replaceButton = (FancyButton)rootView.findViewById(R.id.replaceTextOnIncomingAppButton);
        replaceButton.setClickable(true);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the full, uncapped result back to the caller instead of sharing it.
                listener.replaceText(buildResultText());
            }
        });

        // Only one of the replace and WhatsApp buttons is shown, depending on whether the caller
        // supports replacing text.
        if (listener.isReplaceAvailable()) {
            replaceButton.setVisibility(View.VISIBLE);
            shareWhatsAppButton.setVisibility(View.GONE);
        } else {
            replaceButton.setVisibility(View.GONE);
            shareWhatsAppButton.setVisibility(View.VISIBLE);
        }
    }

    public void copyText(String text) {
        AppUtils.copyToClipboard(getActivity(), text);
        AppUtils.showShortToast(getActivity(), "Text copied to clipboard");
    }

    public void shareText(String text) {
        AppUtils.shareText(getActivity(), text, "Share", true, true);
    }
    
    /**
     * Rebuilds the output from the stored text, stored count and orientation; unlike the preview,
     * it applies no length cap, so the output grows with whatever count was entered.
     */
    public String buildResultText() {
        ArrayList<String> repeatedStrings = new ArrayList<>();
        for (int i = 0; i < repetitions; i++) {
            repeatedStrings.add(this.text);
        }

        if (multiLine) {
          return TextUtils.join("\n", repeatedStrings);
        } else {
            return TextUtils.join("", repeatedStrings);
        }
    }

    public void showShareMenu(final String text) {

        // The sheet starts from an empty menu, and the share targets are added to it afterwards by
        // ShareHelper.
        BottomSheet shareMenu = new BottomSheet.Builder(getActivity())
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The lookup by menu item id returns a target, or null for unknown ids,
                        // which are ignored; custom targets receive the text through shareLink and
                        // others through shareText.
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
                        // Returns true in every case, so the click counts as handled even when
                        // nothing was shared.
                        return true;
                    }
                })
                .title("Share Repeated Text")
                .build();

        Menu menu = shareMenu.getMenu();
        ShareHelper.addTargetsToMenu(getActivity(), menu);

        shareMenu.show();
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

    @Override
    public boolean handleBackPress() {
        return false;
    }

    /**
     * Implemented by the caller: isReplaceAvailable decides which button appears, and replaceText
     * receives the finished result.
     */
    public interface TextResultListener {
        void replaceText(CharSequence text);
        boolean isReplaceAvailable();
    }
}
