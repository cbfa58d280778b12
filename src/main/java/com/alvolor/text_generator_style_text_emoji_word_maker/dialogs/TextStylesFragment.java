/*
 * Shows a one-column list of text styles, each previewing the user's text run through a
 * CharacterMap, and hands the styled result to copy, share, share-to-app or replace actions.
 * onCreateView inflates the layout and runs setupViews, which binds the views and builds the
 * adapter over an empty styles list; the list is filled from TextStyleManager the first time
 * onPageSelected finds it empty. currentText is the shared state: typing, clearing and page
 * selection all set it through updateDisplayText, and every action styles whatever value it holds
 * when tapped.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.TextStyleAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.CharacterMap;
import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

public class TextStylesFragment extends BaseSupportFragment {

    LinearLayout categoryContainer;
    FbbRecyclerView recyclerView;
    TextStyleAdapter adapter;
    GridLayoutManager layoutManager;
    TextView headerName;
    private View backButton;
    EditText textInput;
    View clearButton;

    ArrayList<CharacterMap> styles;
    TextStyleManager styleManager;

    String currentText;

    public interface TextStylesListener {
        void replaceText(CharSequence text);

        boolean isReplaceAvailable();
    }

    /**
     * The listener goes straight into a field; the replace callbacks in setupRecyclerView call it
     * without a null check, so a caller must supply one.
     */
    public static TextStylesFragment newInstance(TextStylesListener listener) {
        TextStylesFragment fragment = new TextStylesFragment();
        fragment.listener = listener;
        return fragment;
    }

    TextStylesListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_view_text_styles_list, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // Order matters: loadData sets styleManager, setupInput binds the EditText, and
        // setupRecyclerView creates the adapter that updateDisplayText needs, so the initial
        // preview call comes last.
        loadData();
        setupInput();
        onPreInit();
        setupRecyclerView();
        updateDisplayText("hello");
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        if (TextUtils.isEmpty(textInput.getText())) {               // on first time, fill current text
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && !TextUtils.isEmpty(mainActivity.getInitialText())) {
                textInput.setText(mainActivity.getInitialText());
                updateDisplayText(mainActivity.getInitialText());
            }
        }

        // Styles are loaded only while the list is empty, so selecting the page again does not add
        // duplicates; they go into the same list object the adapter was built with.
        if (styles.size() == 0) {
            styles.addAll(styleManager.getTextStyles());
            adapter.clearError();
        }
    }

    /**
     * Stores the text every action will style and pushes it to the adapter, which then rebinds
     * every row; null or "" falls back to "HELLO", so clearing the field still shows a sample.
     */
    public void updateDisplayText(String value) {
        currentText = value;
        if (TextUtils.isEmpty(currentText)) {
            currentText = "HELLO";
        }
        adapter.setPreviewText(currentText);
        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        // Must stay the list passed to the adapter below; onPageSelected fills this instance later
        // instead of replacing it.
        styles = new ArrayList<CharacterMap>();

        recyclerView = (FbbRecyclerView) rootView.findViewById(R.id.rvTextStyles);

        recyclerView.setHasFixedSize(true);
        // A span count of 1 puts each style on its own full-width row.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        int cacheSize = 100;

        // Each callback styles currentText at the moment of the tap, so a share or copy always
        // matches the latest input; onPreview and onRetry do nothing here.
        adapter = new TextStyleAdapter(getActivity(), styles, recyclerView, cacheSize
                , new TextStyleAdapter.StyleListener() {
            @Override
            public void onPreview(CharacterMap styleItem) {

            }

            @Override
            public void onShare(CharacterMap styleItem) {
                showShareMenu(styleItem.styleText(currentText));
            }

            @Override
            public void onCopy(CharacterMap styleItem) {
                copyToClipboard(styleItem.styleText(currentText));
            }

            @Override
            public void onShareWhatsApp(CharacterMap styleItem) {
                shareText(styleItem.styleText(currentText));
            }

            @Override
            public void onReplaceText(CharacterMap characterMap) {
                // The styled text goes back through the listener given to newInstance.
                listener.replaceText(characterMap.styleText(currentText));
            }

            @Override
            public boolean isReplaceEnabled() {
                return listener.isReplaceAvailable();
            }

            @Override
            public void onRetry() {
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.clearError();

    }

    /**
     * Spanned.toString drops the spans Html.fromHtml created, so only the plain styled characters
     * reach the clipboard.
     */
    public void copyToClipboard(Spanned text) {
        AppUtils.copyToClipboard(getActivity(), text.toString());
        AppUtils.showShortToast(getActivity(), "text copied to clipboard");
    }

    public void shareText(Spanned text) {
        AppUtils.shareText(getActivity(), text.toString(), "Share", true, true);
    }

    /**
     * The sheet starts from an empty menu and ShareHelper fills it after build and before show; a
     * tap looks up the target by menu item id, uses shareText for regular targets and shareLink
     * for custom ones, and ignores empty text.
     */
    public void showShareMenu(final Spanned text) {
        BottomSheet shareSheet = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (!TextUtils.isEmpty(text)) {
                    ShareHelper.ShareTarget target = ShareHelper.findTargetById(menuItem.getItemId());
                    if (target != null) {
                        if (!target.custom) {
                            target.shareText(getActivity(), text.toString(), true);
                        } else {
                            target.shareLink(getActivity(), text.toString(), true);
                        }
                    }
                }
                // Returning true marks the click as handled for every item, including ones with no
                // matching target.
                return true;
            }
        }).title("Share Stylish Text").build();
        Menu menu = shareSheet.getMenu();
        ShareHelper.addTargetsToMenu(getActivity(), menu, true);
        shareSheet.show();
    }



    @Override
    protected void loadData() {
        // styleManager must be set here, before onPageSelected reads styles from it.
        styleManager = TextStyleManager.getInstance(getActivity());

        headerName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

        categoryContainer = (LinearLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
    }

    protected void setupInput() {
        textInput = (EditText) rootView.findViewById(R.id.etTextContent);
        clearButton = rootView.findViewById(R.id.imgClearButton);

        // Only onTextChanged does work: each keystroke sets currentText and refreshes every
        // preview row.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDisplayText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clearing resets the preview to the "HELLO" fallback, since updateDisplayText treats null
        // as empty.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInput.setText("");
                updateDisplayText(null);
            }
        });
    }

    @Override
    protected void onPreInit() {
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closes the screen, as the system back does
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false on every call; this fragment adds no back handling of its own beyond the back
     * button.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

}
