/*
 * Shows a full-screen dialog for editing how one emoji letter is laid out. Picking a language in
 * the first spinner fills the letter spinner with that language's letters, leaving out bypassed
 * ones. Picking a letter sets selectedWord, and refreshPreview then lays the letter out in the
 * main editor and lays out the letter joined with each bypassed suffix as rows of small result
 * editors. The toolbar buttons edit whichever editor was last clicked or focused. Apply stores the
 * encoded main text on the word in memory, while save also writes each first-row editor under its
 * bypassed key and exports the repository.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.EmojiWord;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView calls createView and setupViews itself, so rootView is assigned before any view
 * lookup runs.
 */
public class EmojiWordConfigDialog extends BaseFragment {

    /**
     * Set only by newInstance and called only from closeWithSave.
     */
    ConfigEditorListener listener;
    EmojiTextManager repository;
    Spinner languageSpinner;
    Spinner letterSpinner;
    ArrayAdapter<String> languageAdapter;
    ArrayAdapter<EmojiWord> letterAdapter;
    /**
     * The backing list of letterAdapter; refreshLetters changes it in place so the adapter sees
     * the new contents.
     */
    ArrayList<EmojiWord> letters;
    EmojiEditText currentLetterEditor;
    LinearLayout resultContainer;
    HorizontalScrollView resultScroll;
    LinearLayout bypassedContainer;
    HorizontalScrollView bypassedScroll;
    String[] resultTexts;
    /**
     * Stays null until the language spinner first reports a selection; refreshLetters and
     * refreshPreview both read it.
     */
    String selectedLanguage = null;
    /**
     * Applied to both X and Y scale of the main editor and of every result editor.
     */
    final float editorScale = 0.9f;
    /**
     * While null, getSelectedEditor falls back to currentLetterEditor, so the toolbar always has a
     * target.
     */
    EmojiEditText selectedEditor = null;
    /**
     * Stays null until a letter is selected; reload, save, reset and apply all dereference it, so
     * they need a selection first.
     */
    EmojiWord selectedWord = null;

    public static EmojiWordConfigDialog newInstance(ConfigEditorListener listener) {
        EmojiWordConfigDialog dialog = new EmojiWordConfigDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back so that a back press goes through closeWithSave, which records the
        // spinner positions and notifies the listener, instead of a plain cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                closeWithSave();
            }
        };
        // The window feature has to be requested before the dialog's content is set, which is why
        // it happens here rather than in onStart.
        dialog.getWindow().
                requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().

                setBackgroundDrawableResource(android.R.color.transparent);


        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_emoji_word_configuration_editor, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Resizing in onStart makes the window fill the screen rather than keep the default
            // dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void setupViews() {
        // loadData must run first because onPreLoad reads repository.getLanguages; refreshPreview
        // later uses the editor and containers that initEditor and initResultContainers look up.
        loadData();
        onPreInit();
        onPreLoad();
        initEditor();
        initResultContainers();

        // Restore the last edited language, then the letter once the letter list has been filled
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A value of -1 means no position was ever stored by closeWithSave; a stored 2,
                // for example, selects the third language, which in turn triggers
                // onLanguageSelected and refreshLetters.
                final int language = AppUtils.getIntPref(getActivity(), "LAST_EDITING_LANGUAGE", -1);
                if (language != -1) {
                    languageSpinner.setSelection(language);
                }

                final int letter = AppUtils.getIntPref(getActivity(), "LAST_EDITING_LETTER_1", -1);
                if (letter != -1) {
                    // The second delay gives the language selection time to refill the letter list
                    // before a letter position is applied.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A stale position is ignored, for example a stored 7 when the
                            // refreshed list holds only 5 letters.
                            if (letterSpinner.getAdapter().getCount() > letter) {
                                letterSpinner.setSelection(letter);
                            }
                        }
                    }, 500);
                }
            }
        }, 500);
    }

    @Override
    protected void loadData() {
        repository = EmojiTextManager.getInstance(getActivity());
    }

    @Override
    protected void onPreLoad() {

        languageSpinner = (Spinner) rootView.findViewById(R.id.spLanguage);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Reads the selected item from the spinner rather than indexing the list with
                // position.
                onLanguageSelected((String) languageSpinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


        ArrayList<String> languages = repository.getLanguages();
        languageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item, android.R.id.text1, languages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Padding is in pixels, applied to the closed spinner view only.
                v.setPadding(6, 6, 6, 6);
                return v;
            }
        };
        languageSpinner.setAdapter(languageAdapter);


        letterSpinner = (Spinner) rootView.findViewById(R.id.spLetter);

        letterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Looks the letter up again by its key through findLetter instead of keeping the
                // spinner item itself as selectedWord.
                setSelectedWord(repository.findLetter(((EmojiWord) letterSpinner.getSelectedItem()).getLetter()));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Starts empty; it is filled only when a language is selected.
        letters = new ArrayList<EmojiWord>();
        letterAdapter = new ArrayAdapter<EmojiWord>(getActivity(), R.layout.simple_spinner_dropdown_item, android.R.id.text1, letters) {


            // Both views replace the default text, which would come from EmojiWord.toString, with
            // getLetter().
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setText(letters.get(position).getLetter());
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setText(letters.get(position).getLetter());
                v.setPadding(6, 6, 6, 6);
                return v;
            }
        };
        letterSpinner.setAdapter(letterAdapter);
    }

    private void onLanguageSelected(String selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        logMessage("selectedLanguage " + this.selectedLanguage);
        refreshLetters();
    }

    private void refreshLetters() {
        letters.clear();
        List<EmojiWord> lettersForLanguage = repository.getLettersForLanguage(selectedLanguage);
        for (EmojiWord l : lettersForLanguage) {
            // Bypassed letters are kept out of the spinner; refreshPreview shows them instead as
            // suffix labels next to the selected letter.
            if (!l.isBypassed())
                letters.add(l);
        }

        letterAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreInit() {
        rootView.findViewById(R.id.llReloadEmojiLetterConfigurationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadConfiguration();
            }
        });

        rootView.findViewById(R.id.llSaveEmojiLetterConfigurationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save from the button passes true; the toast after the export is shown in either
                // case, because showToast only reaches the log line.
                saveConfiguration(true);
            }
        });
    }

    /**
     * Requires a selected word; it fetches the entry for the current key, asks it to reload its
     * config, then redraws the preview through setSelectedWord.
     */
    private void reloadConfiguration() {
        selectedWord = repository.findLetter(getWordKey());
        selectedWord.reloadConfig();
        setSelectedWord(selectedWord);
    }

    private void saveConfiguration(boolean showToast) {
        final String plainMainLetterText = encodeText(currentLetterEditor.getText().toString());

        final EmojiWord emojiWord = selectedWord;
        logMessage("emojiWord saved config to base json obj (" + showToast + ") : " + emojiWord);
        JSONObject bypassChildrenLetterData = new JSONObject();
        // The i-th editor of the first result row is paired with the i-th bypassed key of the
        // word's group. With keys ["a","b"] and a row of [ed0, ed1, placeholder], the map becomes
        // {"a": enc(ed0), "b": enc(ed1)}.
        ArrayList<String> bypassedLetters = repository.getBypassedLetters(emojiWord.getGroup());
        LinearLayout firstRow = (LinearLayout) resultContainer.getChildAt(0);
        // The last child is the transparent placeholder editor, so it is skipped
        for (int i = 0; i < firstRow.getChildCount() - 1; i++) {
            EmojiEditText eet = (EmojiEditText) firstRow.getChildAt(i);
            String et = encodeText(eet.getText().toString());
            try {
                // Only JSONException is caught here; if the row holds more editors than there are
                // keys, get(i) throws IndexOutOfBoundsException out of this method.
                bypassChildrenLetterData.put(bypassedLetters.get(i), et);
                logMessage("bypassedLetters (" + i + ") : " + bypassedLetters.get(i) + " => " + et + " --- " + eet.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        emojiWord.saveConfig(plainMainLetterText, bypassChildrenLetterData);

        try {
            // The word's config is already updated in memory by this point; a failed export is
            // only reported in a toast that shows the exception text.
            repository.exportConfiguration();
            AppUtils.showShortToast(getActivity(), "Saved to disk");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showShortToast(getActivity(), "Failed to save : " + e);
        }

        // Fetches the entry for the key again after the export, so selectedWord matches what the
        // repository now holds.
        selectedWord = repository.findLetter(getWordKey());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initEditor() {
        currentLetterEditor = (EmojiEditText) rootView.findViewById(R.id.eetCurrentLetter);
        // Keeps the soft keyboard hidden, so all editing goes through the toolbar buttons below.
        currentLetterEditor.setShowSoftInputOnFocus(false);
        // ORs in the underline flag so the paint flags already set are kept.
        currentLetterEditor.setPaintFlags(currentLetterEditor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        currentLetterEditor.setScaleX(editorScale);
        currentLetterEditor.setScaleY(editorScale);
        // Click and focus both record this editor as the toolbar target, because a click on an
        // already-focused view does not fire a focus change.
        currentLetterEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedEditor(currentLetterEditor);
            }
        });

        currentLetterEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) setSelectedEditor((EmojiEditText) v);
            }
        });

        rootView.findViewById(R.id.btnAddSpace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSpaces(1);
            }
        });

        rootView.findViewById(R.id.btnAddFiveSpaces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSpaces(5);
            }
        });

        rootView.findViewById(R.id.btnAddNewLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNewLine();
            }
        });

        rootView.findViewById(R.id.btnAddHairSpace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHairSpace();
            }
        });

        rootView.findViewById(R.id.btnAddEmoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertEmoji();
            }
        });

        rootView.findViewById(R.id.btnBackspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backspace();
            }
        });

        rootView.findViewById(R.id.btnDeleteAllToRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteToLineEnd();
            }
        });
        rootView.findViewById(R.id.btnMoveLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCursorLeft();
            }
        });
        rootView.findViewById(R.id.btnMoveRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveCursorRight();
            }
        });
        rootView.findViewById(R.id.btnResetChildConfiguration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the word's sub-letter configuration, then re-applies the main text so the
                // preview is drawn again without it.
                resetChildConfiguration();
                applyConfiguration();
            }
        });
        rootView.findViewById(R.id.btnApplyNewConfigurationToPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConfiguration();
            }
        });
    }

    private void moveCursorRight() {
        // getSelectionStart can return -1 when there is no cursor, so it is clamped to 0; the
        // target is capped at the text length, so with the cursor at 4 in "abcd" it stays at 4.
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        int target = Math.min(selStart + 1, getSelectedEditor().length());
        getSelectedEditor().setSelection(target, target);
    }

    private void moveCursorLeft() {
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        // Moving left from 0 stays at 0.
        int target = Math.max(selStart - 1, 0);
        getSelectedEditor().setSelection(target, target);
    }

    private void setSelectedEditor(EmojiEditText et) {
        this.selectedEditor = et;
    }

    private EmojiEditText getSelectedEditor() {
        // Every toolbar action reaches its editor through this fallback.
        return selectedEditor == null ? currentLetterEditor : selectedEditor;
    }

    private void insertNewLine() {
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        int selEnd = Math.max(getSelectedEditor().getSelectionEnd(), 0);
        String addStr = "\n";
        // Replacing the range from min to max overwrites a selection even when start is after end;
        // with a bare cursor, start equals end and the text is simply inserted.
        getSelectedEditor().getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), addStr, 0, addStr.length());
    }

    private void insertSpaces(int count) {
        // For count 5 this builds five spaces, which encodeText later turns into "_".
        String addStr = "";
        for (int i = 0; i < count; i++) {
            addStr += " ";
        }
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        int selEnd = Math.max(getSelectedEditor().getSelectionEnd(), 0);
        getSelectedEditor().getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), addStr, 0, addStr.length());
    }

    private void insertHairSpace() {
        // A hair space, which encodeText turns into ".".
        String addStr = "\u200A";
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        int selEnd = Math.max(getSelectedEditor().getSelectionEnd(), 0);
        getSelectedEditor().getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), addStr, 0, addStr.length());
    }

    private void insertEmoji() {
        // The heart character, which encodeText turns into "Z"; it is also the emoji
        // refreshPreview lays letters out with.
        String addStr = "\u2764";
        int selStart = Math.max(getSelectedEditor().getSelectionStart(), 0);
        int selEnd = Math.max(getSelectedEditor().getSelectionEnd(), 0);
        getSelectedEditor().getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), addStr, 0, addStr.length());
    }

    private void deleteToLineEnd() {
        int selIdx = Math.max(getSelectedEditor().getSelectionStart(), 0);
        // Searches for the next line break from the cursor; -1 means none, and the range then runs
        // to the end of the text.
        int lineBreakIdx = getSelectedEditor().getText().toString().indexOf("\n", selIdx);
        if (lineBreakIdx >= getSelectedEditor().getText().toString().length() || lineBreakIdx == -1)
            lineBreakIdx = getSelectedEditor().getText().toString().length();

        // Only the text up to the line break is removed, so the break itself stays. With
        // "abcd\nef" and the cursor at 2, "cd" is deleted and "ab\nef" remains.
        getSelectedEditor().getText().replace(Math.min(selIdx, lineBreakIdx), Math.max(selIdx, lineBreakIdx), "", 0, 0);
    }

    private void backspace() {
        getSelectedEditor().backspace();
    }

    // Encodes spaces, hair spaces, line breaks and the heart emoji into the compact configuration notation
    private String encodeText(String s) {
        String out = s;

        out = out.replace("\u200A", ".");
        // Longer runs are replaced first, so seven spaces become "_2"; replacing single spaces
        // first would give "1111111" instead. None of the codes contains a space, so later passes
        // leave earlier results alone.
        out = out.replace("     ", "_");
        out = out.replace("    ", "4");
        out = out.replace("   ", "3");
        out = out.replace("  ", "2");
        out = out.replace(" ", "1");
        out = out.replace("\n", "|");
        out = out.replace("\u2764", "Z");

        return out;
    }

    private void resetChildConfiguration() {
        selectedWord.clearSubLetters();
    }

    /**
     * Only updates the word's config in memory and redraws; nothing is exported. The returned
     * string is not used by the callers in this file.
     */
    private String applyConfiguration() {
        String currentMainLetterPlainText = encodeText(currentLetterEditor.getText().toString());
        logMessage("AllStr :: " + "  \n" + currentMainLetterPlainText);
        final EmojiWord emojiWord = selectedWord;
        logMessage("emojiWord : " + emojiWord);
        emojiWord.setConfig(currentMainLetterPlainText);
        refreshPreview();

        return currentMainLetterPlainText;

    }

    private void initResultContainers() {
        resultContainer = (LinearLayout) rootView.findViewById(R.id.llEmojiTextResultContainer);
        // The containers' parents are cast to HorizontalScrollView, so the layout must nest them
        // that way or the cast throws.
        resultScroll = (HorizontalScrollView) resultContainer.getParent();

        bypassedContainer = (LinearLayout) rootView.findViewById(R.id.llBypassedLettersContainer);
        bypassedScroll = (HorizontalScrollView) bypassedContainer.getParent();
    }

    private String getWordKey() {
        return selectedWord.getLetter();
    }

    private void setSelectedWord(EmojiWord selLetter) {
        this.selectedWord = selLetter;
        refreshPreview();
    }

    /**
     * Lays out the key with one heart per letter, putting rs[0] in the main editor. It then joins
     * the key with each bypassed suffix, so key "A" with ["b","c"] gives "AbAc", adds one
     * clickable label per pair tagged 0, 1, and so on, and lays out the joined string in editor
     * mode for the result rows.
     */
    private void refreshPreview() {
        logMessage("selectedLetter " + selectedWord);

        List<String> bypassedLetters = repository.getBypassedLetters(selectedLanguage);
        String[] rs = repository.layoutText(getWordKey(), EmojiTextManager.parseEmojis("\u2764"), "oneEmojiPerLetter");
        currentLetterEditor.setText(rs[0]);

        String subLetters = "";
        for (String ss : bypassedLetters) {
            String s = getWordKey() + ss;
            subLetters += s;
        }

        bypassedContainer.removeAllViews();
        int tag = 0;
        for (String bypassedKey : bypassedLetters) {
            TextView tv = new TextView(getActivity());
            tv.setPadding(20, 3, 20, 3);
            tv.setText(getWordKey() + bypassedKey);
            tv.setTextSize(14);
            tv.setTag(tag++);
            tv.setBackgroundColor(Color.WHITE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label's tag is used as a child index in the first result row, and the
                    // row is scrolled to that editor's left edge, which assumes all paired editors
                    // sit in that row.
                    int idx = (int) v.getTag();

                    LinearLayout sv = (LinearLayout) resultContainer.getChildAt(0);
                    int x = sv.getChildAt(idx).getLeft();
                    resultScroll.scrollTo(x, 0);
                }
            });

            bypassedContainer.addView(tv);
        }

        // Null entries in this result are skipped and newline markers start a new row; see
        // showResultTexts.
        rs = repository.layoutText(subLetters, EmojiTextManager.parseEmojis("\u2764"), "oneEmojiPerLetter_editor");

        showResultTexts(rs);

        logMessage("Sub Letters : " + subLetters + " | " + bypassedLetters.size());
        logMessage("Letter : " + selectedWord.getJson());
    }

    private void highlightBypassedLetter(int idx) {
        // Resets every label to black on white first, so only one label is highlighted at a time.
        for (int i = 0; i < bypassedContainer.getChildCount(); i++) {
            ((TextView) bypassedContainer.getChildAt(i)).setTextColor(Color.BLACK);
            bypassedContainer.getChildAt(i).setBackgroundColor(Color.WHITE);
        }

        // The placeholder editors at the row ends have tag -1 and match no label.
        if (idx >= 0) {
            ((TextView) bypassedContainer.getChildAt(idx)).setTextColor(getResources().getColor(R.color.white));
            bypassedContainer.getChildAt(idx).setBackgroundColor(getResources().getColor(R.color.primary_darkest));
        }
    }

    /**
     * Builds one horizontal row per newline marker. eetIndex counts only real entries, so editor
     * tags run 0..n-1 across all rows and line up with the label indices set in refreshPreview.
     */
    protected void showResultTexts(String[] texts) {
        this.resultTexts = texts;
        resultContainer.removeAllViews();


        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.partial_hsv_horizontal_word, null, false);
        row.setPadding(10, 10, 10, 10);
        resultContainer.addView(row);


        int eetIndex = 0;
        for (String s : texts) {
            if (s == null) {
                logMessage("Skipping null of a resultText. should be bypassed item");
                continue;
            } else if (s.equalsIgnoreCase(EmojiTextManager.newlineMarker)) {
                row = (LinearLayout) inflater.inflate(R.layout.partial_hsv_horizontal_word, null, false);
                row.setPadding(10, 10, 10, 10);
                resultContainer.addView(row);

                continue;
            }

            EmojiEditText eet = createResultEditor(eetIndex, s);
            // Right padding is converted from 10dp to pixels.
            eet.setPadding(0, 0, AppUtils.dpToPx(getActivity(), 10.0f), 0);
            row.addView(eet);
            // The layout params exist only after addView into the LinearLayout row, which is why
            // they are changed after adding.
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) eet.getLayoutParams();
            par.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            par.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            eet.setLayoutParams(par);
            logMessage("Added eet @ " + eetIndex);
            eetIndex++;
        }


        // Each row ends with an invisible placeholder editor
        for (int i = 0; i < resultContainer.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) resultContainer.getChildAt(i);
            // Tag -1 links the placeholder to no label, and transparent text keeps " HL "
            // invisible; saveConfiguration skips it by stopping one child short.
            EmojiEditText eet = createResultEditor(-1, " HL ");
            eet.setTextColor(Color.TRANSPARENT);
            layout.addView(eet);
        }


        logMessage("children count : " + resultContainer.getChildCount());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private EmojiEditText createResultEditor(int index, String txt) {
        EmojiEditText eet = new EmojiEditText(getActivity());
        // The tag is the index that the focus listener passes to highlightBypassedLetter.
        eet.setTag(index);
        eet.setTextSize(18);
        eet.setText(txt);
        eet.setEnabled(true);
        eet.setBackgroundColor(Color.WHITE);
        eet.setScaleX(editorScale);
        eet.setScaleY(editorScale);
        eet.setShowSoftInputOnFocus(false);
        // Copies the main editor's flags, so initEditor must have run before any result editor is
        // created.
        eet.setPaintFlags(currentLetterEditor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        eet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedEditor((EmojiEditText) v);
            }
        });

        eet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setSelectedEditor((EmojiEditText) v);
                    int currentLetterId = (int) v.getTag();
                    highlightBypassedLetter(currentLetterId);
                }
            }
        });
        return eet;
    }

    /**
     * Called once the user leaves the dialog with back.
     */
    public interface ConfigEditorListener {
        void onEditingFinished();
    }

    /**
     * Stores only the two spinner positions that setupViews restores later, not the editor
     * contents, then notifies the listener and dismisses.
     */
    private void closeWithSave() {
        AppUtils.setIntPref(getActivity(), "LAST_EDITING_LANGUAGE", languageSpinner.getSelectedItemPosition());
        AppUtils.setIntPref(getActivity(), "LAST_EDITING_LETTER_1", letterSpinner.getSelectedItemPosition());
        listener.onEditingFinished();
        dismiss();
    }

}
