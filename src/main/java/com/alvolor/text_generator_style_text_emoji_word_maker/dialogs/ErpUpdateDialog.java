/*
 * Shows one ErpUpdate in a full-screen dialog: its title, its description with web URLs made
 * clickable, an action button labelled with the update's action text, and a thumbnail loaded
 * asynchronously. onCreateView inflates the layout and calls setupViews, which fills the texts,
 * wires both buttons and starts the thumbnail load. The back image calls onClose and the action
 * button calls onConfirm with the same info, and both then dismiss. info and listener are set only
 * through newInstance.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;

public class ErpUpdateDialog extends BaseFragment {

    ErpUpdate info;
    TextView titleView;
    TextView descriptionView;
    ImageView thumbnailView;
    ErpUpdateListener listener;

    public static ErpUpdateDialog newInstance(ErpUpdate info, ErpUpdateListener listener) {
        ErpUpdateDialog dialog = new ErpUpdateDialog();
        dialog.info = info;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested on the default dialog before any content is set, which
        // the window requires.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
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
        rootView = inflater.inflate(R.layout.fragment_erp_update, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Set in onStart, once the dialog exists, so the window fills the screen instead of
            // keeping the default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void setupViews() {
        // loadData does nothing here; onPostLoad fills the text views before onPreInit wires the
        // buttons.
        loadData();
        onPostLoad();
        onPreInit();

        loadThumbnail();
    }

    @Override
    protected void loadData() {

    }


    @Override
    protected void onPostLoad() {
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(info.getTitle());
        descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
        // Wrapping the text in a SpannableString lets Linkify attach URL spans to it.
        SpannableString s = new SpannableString(info.getDescription());
        Linkify.addLinks(s, Linkify.WEB_URLS);
        descriptionView.setText(s);
        // Without LinkMovementMethod the linkified URLs would be drawn but would not respond to
        // taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setLinksClickable(true);
    }

    @Override
    protected void onPreInit() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
                dismiss();
            }
        });

        final TextView actionTextView = (TextView) rootView.findViewById(R.id.llErpUpdateActionOkButtonText);
        actionTextView.setText(info.getActionText());
        rootView.findViewById(R.id.llErpUpdateActionOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(info);
                dismiss();

            }
        });
    }


    protected void loadThumbnail() {
        thumbnailView = (ImageView) rootView.findViewById(R.id.imgThumbnail);

        // When no icon is found, the image view keeps whatever the layout gives it; a loaded
        // bitmap replaces it.
        info.loadThumbnailAsync(getActivity(), new FileIconLoader.Callback() {
            @Override
            public void onNoIcon() {
            }

            @Override
            public void onIconLoaded(Bitmap icon) {
                thumbnailView.setImageBitmap(icon);
            }
        });
    }

    public interface ErpUpdateListener {
        void onClose();

        void onConfirm(ErpUpdate info);
    }

}
