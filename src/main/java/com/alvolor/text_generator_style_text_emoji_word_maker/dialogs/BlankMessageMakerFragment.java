/*
 * Builds a message made only of non-breaking spaces, with a user-chosen count and either a
 * vertical or a horizontal layout. The user can copy it, share it through a bottom sheet of share
 * targets, or hand it back to the host through a callback. setupViews wires the two spinners and
 * then the buttons in onPreInit. Each button calls getTextToShare, which reads the spinners at
 * click time, and converts the HTML result with Html.fromHtml before acting on it. The host passed
 * to newInstance decides, through TextReplacer, whether the replace button or the direct share
 * button is shown.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class BlankMessageMakerFragment extends BaseSupportFragment {

    Spinner orientationSpinner;
    Spinner repetitionsSpinner;

    FancyButton copyButton;
    FancyButton shareButton;
    FancyButton shareWhatsAppButton;
    FancyButton replaceButton;

    /**
     * Layout choice read by getTextToShare; true matches the spinner's first item until its
     * listener reports a selection.
     */
    boolean isVertical = true;

    /**
     * Host callback, set only by newInstance; onPreInit and the replace click dereference it, so
     * the fragment needs to be created through newInstance.
     */
    TextReplacer callback;

    public static BlankMessageMakerFragment newInstance(TextReplacer callback) {
        BlankMessageMakerFragment fragment = new BlankMessageMakerFragment();
        fragment.callback = callback;
        return fragment;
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
        rootView = inflater.inflate(R.layout.fragment_blank_message_maker, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        loadData();
        setupSpinners();
        onPreInit();
    }

    @Override
    protected void loadData() {

    }

    protected void setupSpinners() {
        repetitionsSpinner = (Spinner) rootView.findViewById(R.id.spNumberOfRepetitionsOfBlankCharacter);
        // Starts at the second entry; whichever entry is chosen must be text that Integer.parseInt
        // accepts by the time a button is pressed.
        repetitionsSpinner.setSelection(1);

        orientationSpinner = (Spinner) rootView.findViewById(R.id.spBlankMessageMakerOrientation);
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means vertical; any other position means horizontal.
                if (position == 0) {
                    isVertical = true;
                } else {
                    isVertical = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    @Override
    protected void onPreInit() {

        copyButton = (FancyButton) rootView.findViewById(R.id.copyEmojiTextResultButton);
        copyButton.setClickable(true);
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyToClipboard(Html.fromHtml(getTextToShare()));
            }
        });

        shareButton = (FancyButton) rootView.findViewById(R.id.shareEmojiTextResultButton);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShareMenu(Html.fromHtml(getTextToShare()));
            }
        });


        shareWhatsAppButton = (FancyButton) rootView.findViewById(R.id.shareEmojiTextResultOnWhatsAppButton);
        shareWhatsAppButton.setClickable(true);
        shareWhatsAppButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareToWhatsApp(Html.fromHtml(getTextToShare()));
            }
        });

        replaceButton = (FancyButton) rootView.findViewById(R.id.replaceTextOnIncomingAppButton);
        replaceButton.setClickable(true);
        replaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the converted text, not the raw HTML, so the host receives real line
                // breaks.
                callback.replaceText(Html.fromHtml(getTextToShare()));
            }
        });

        // Exactly one of the replace and direct share buttons is visible, chosen once here from
        // the host.
        if (callback.isReplaceAvailable()) {
            replaceButton.setVisibility(View.VISIBLE);
            shareWhatsAppButton.setVisibility(View.GONE);
        } else {
            replaceButton.setVisibility(View.GONE);
            shareWhatsAppButton.setVisibility(View.VISIBLE);
        }

    }



    /**
     * Builds the HTML source of the blank message from the current spinner values. Example: three
     * repetitions laid out vertically give the non-breaking space three times joined by ' <br/>',
     * which Html.fromHtml renders as three lines; laid out horizontally, the three spaces sit on
     * one line. With zero repetitions the result is empty.
     */
    public String getTextToShare() {

        int numberOfRepetitions = Integer.parseInt(repetitionsSpinner.getSelectedItem().toString());
        logMessage("getActualTextToShare : " + numberOfRepetitions);

        List<String> textParts = new ArrayList<>();

        for (int count = 0; count < numberOfRepetitions; count++) {
            // A non-breaking space survives Html.fromHtml, which collapses runs of ordinary
            // whitespace.
            textParts.add("\u00a0");
        }

        logMessage("isVertical (" + numberOfRepetitions + ") : " + isVertical);
        String textToShare;


        textToShare = isVertical ? TextUtils.join(" <br/>", textParts) : TextUtils.join("", textParts);

        return textToShare;
    }

    /**
     * Copies the plain string of the spanned text, so spans are dropped but the spaces and line
     * breaks stay.
     */
    public void copyToClipboard(Spanned spannedTextToShare) {
        AppUtils.copyToClipboard(getActivity(), spannedTextToShare.toString());
        AppUtils.showShortToast(getActivity(), "Blank text copied to clipboard");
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
     * Returns false, reporting the back press as not handled here.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }


    /**
     * Implemented by the host: isReplaceAvailable picks which button onPreInit shows, and
     * replaceText receives the finished blank text.
     */
    public interface TextReplacer {

        public void replaceText(CharSequence styledTextToShare);

        public boolean isReplaceAvailable();
    }

    /**
     * Shares the plain string through AppUtils.shareText with 'Share' as its title.
     */
    public void shareToWhatsApp(final Spanned styledTextToShare) {
        AppUtils.shareText(getActivity(), styledTextToShare.toString(), "Share", true, true);
    }

    public void showShareMenu(final Spanned styledTextToShare) {


        BottomSheet sheet = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // Empty text is not shared. The menu item id maps back to a share target,
                        // and unknown ids are ignored; custom targets receive the text through
                        // shareLink and others through shareText. Returning true marks the click
                        // as handled.
                        if (!TextUtils.isEmpty(styledTextToShare)) {
                            final ShareHelper.ShareTarget target = ShareHelper.findTargetById(item.getItemId());
                            if (target != null) {
                                if (!target.custom)
                                    target.shareText(getActivity(), styledTextToShare.toString(), true);
                                else
                                    target.shareLink(getActivity(), styledTextToShare.toString(), true);
                            }
                        }
                        return true;
                    }
                }).title("Share Blank Text").build();

        // fill the empty menu with the available share targets
        Menu menu = sheet.getMenu();
        // The sheet starts from an empty menu resource and ShareHelper fills it, so the item ids
        // seen by the listener are ones that findTargetById can resolve.
        ShareHelper.addTargetsToMenu(getActivity(), menu);
        sheet.show();

    }
}
