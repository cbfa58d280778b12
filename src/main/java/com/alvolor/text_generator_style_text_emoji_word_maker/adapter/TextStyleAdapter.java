package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseViewHolder;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.ads.AdConfig;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.CharacterMap;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * TextStyleAdapter - Adapter for RecyclerView that shows list of {@link CharacterMap} styles
 */
public class TextStyleAdapter extends RecyclerView.Adapter {
    // for inflating layouts
    private LayoutInflater inflater;
    // listener of the events on the view items e.g. click etc.
    private StyleListener listener;
    // RecyclerView on which the styles list is showed
    RecyclerView recyclerView;
    // Activity context of the recyclerview
    Activity activity;
    // list of styles shown by the adapter
    private ArrayList<CharacterMap> styles;
    // number of item views to cache in the RecyclerView
    private final int cacheSize;
    // a flag to check that adapter is showing ad row or not
    public boolean showAds = false;
    // text for preview in each style
    public String previewText;

    /**
     * Listener interface for Style items
     * Provides functionality for consumer of the Adapter to listen the events
     * related to style items e.g. click etc.
     */
    public static interface StyleListener {
        /**
         * Called when the user taps the preview
         *
         * @param characterMap clicked style to preview
         */
        void onPreview(CharacterMap characterMap);

        /**
         * Called when the user taps the share image button
         *
         * @param characterMap clicked style to share
         */
        void onShare(CharacterMap characterMap);

        /**
         * Called when the user taps the copy text button
         *
         * @param characterMap clicked style to copy
         */
        void onCopy(CharacterMap characterMap);

        /**
         * Called when the user taps the share on whatsapp button
         *
         * @param characterMap clicked style to be shared on whats app
         */
        void onShareWhatsApp(CharacterMap characterMap);

        /**
         * Called when the user taps the replace style text button
         *
         * @param characterMap clicked style to be replace text in target app
         */
        void onReplaceText(CharacterMap characterMap);

        /**
         * Called when user taps the retry button when loading error has occured
         */
        void onRetry();

        /**
         * Called to check from the implementor of the listener that sharing on target app is enabled
         * or not
         *
         * @return true if replace button should be shown instead of whats app button else false
         */
        boolean isReplaceEnabled();
    }

    /**
     * Constructor for TextStyleAdapter
     *
     * @param activity       Activity which creates this adapter
     * @param styles         styles list for displaying
     * @param recyclerView   RecyclerView on which adapter is set
     * @param cacheSize      cache size for the styles recycler view
     * @param styleListener  listener of the events on the style items
     */
    public TextStyleAdapter(Activity activity, ArrayList<CharacterMap> styles, RecyclerView recyclerView,
                            int cacheSize, StyleListener styleListener) {
        // The list is held by reference, not copied, so callers that change it must notify the
        // adapter themselves.
        this.styles = styles;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        this.inflater = LayoutInflater.from(activity);
        this.listener = styleListener;

        previewText = "Hello";

        // A cacheSize of -1 leaves the RecyclerView's own cache size unchanged.
        if (cacheSize != -1)
            recyclerView.setItemViewCacheSize(cacheSize);
    }

    /**
     * Sets text to preview with styles in preview styled text
     *
     * @param text to set the preview
     */
    public void setPreviewText(String text) {
        previewText = text;
    }

    /**
     * Creates view holder for each type of item in the list
     *
     * @param parent   ViewGroup which contains the view holder layout
     * @param viewType type of view holder to create
     * @return view holder
     */
    public BaseStyleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // View types 1 (style row), 2 (ad row) and 4 (error row) have a layout here. Any other
        // type leaves holder null.
        BaseStyleViewHolder holder = null;
        View view;
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.item_text_style, parent, false);
                holder = new StyleViewHolder(this, view, listener);
                break;
            case 2:
                view = inflater.inflate(R.layout.item_trending_work_ad, parent, false);
                holder = new AdViewHolder(this, view, listener);
                break;
            case 4:
                view = inflater.inflate(R.layout.item_text_style_error, parent, false);
                holder = new ErrorViewHolder(this, view, listener);
                break;
        }

        return holder;
    }

    /**
     * Recycles the view holders for items in the current list and set the style of given position
     * to it
     *
     * @param holder   view holder to recycle
     * @param position position of the current item
     */
    public void bindViewHolder(BaseStyleViewHolder holder, int position) {
        // Only style rows take data from the list. The error row stays the same whatever the
        // position.
        if (holder instanceof StyleViewHolder) {
            CharacterMap characterMap = getStyle(position);
            ((StyleViewHolder) holder).bindStyle(characterMap);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While hasError is set, the whole list is a single error row of type 4.
        if (hasError) {
            return 4;
        } else {
            // The ad row sits at index 3 when there are 4 to 9 styles, and at index 9 when there
            // are 10 or more. With 3 or fewer styles, or with ads off, every row is type 1.
            if (!showAds || (styles.size() <= 9 ? styles.size() <= 3 || position != 3 : position != 9))
                return 1;
            return 2;
        }
    }

    /**
     * The count is the number of styles plus one ad row, but only when ads are on and there are
     * more than 3 styles. For example, 12 styles give 13 rows. The error state always gives 1.
     */
    @Override
    public int getItemCount() {
        if (hasError)
            return 1;
        else {
            int count = styles.size();

            if (showAds && count > 0) {
                if (styles.size() > 9) {
                    count += 1;
                } else if (styles.size() > 3) {
                    count += 1;
                }
            }

            return count;
        }
    }

    /**
     * Maps an adapter position to an index in styles by skipping the ad row. Returns null in the
     * error state, or when the mapped index equals the list size.
     */
    public CharacterMap getStyle(int position) {
        CharacterMap characterMap = null;
        if (!hasError) {
            int actualPosition = position;

            int itemCount = styles.size();
            if (showAds && itemCount > 0) {
                // For example, with 12 styles the ad is at position 9, so position 10 maps to
                // styles[9] and position 12 to styles[11]. With 5 styles, position 4 maps to
                // styles[3].
                if (styles.size() > 9) {
                    if (position > 9)
                        actualPosition -= 1;
                } else if (styles.size() > 3) {
                    if (position > 3)
                        actualPosition -= 1;
                }
            }

            if (actualPosition != styles.size())
                characterMap = styles.get(actualPosition);
        }
        return characterMap;
    }

    /**
     * ViewHolder for a style row
     */
    public static class StyleViewHolder extends BaseStyleViewHolder {
        TextView previewView;
        CharacterMap style;
        View replaceButton;

        public StyleViewHolder(TextStyleAdapter adapter, View view, StyleListener listener) {
            super(adapter, view, listener);
            bindData();
        }

        /**
         * isReplaceEnabled is read once, when the holder is created. The replace button and the
         * WhatsApp button are never both visible.
         */
        @Override
        protected void bindData() {
            initViews();
            // Click handlers read the style field when the tap happens, so they follow whatever
            // style was bound most recently.
            previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPreview(style);
                }
            });
            itemView.findViewById(R.id.imgShareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShare(style);
                }
            });
            itemView.findViewById(R.id.imgCopyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCopy(style);
                }
            });
            itemView.findViewById(R.id.imgShareOnWhatsAppButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShareWhatsApp(style);
                }
            });
            replaceButton = itemView.findViewById(R.id.tvReplaceTextOnIncomingAppButton);
            if (listener.isReplaceEnabled()) {
                replaceButton.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.GONE);
                replaceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onReplaceText(style);
                    }
                });
            } else {
                replaceButton.setVisibility(View.GONE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void initViews() {
            previewView = (TextView) itemView.findViewById(R.id.tvTextStylePreview);
        }

        public void bindStyle(CharacterMap characterMap) {
            // Text is rebuilt on every bind, so a holder rebound to the same style also follows a
            // new preview text.
            this.style = characterMap;
            previewView.setText(characterMap.styleText(adapter.previewText));
        }
    }

    /**
     * ViewHolder for the ad row: the shared ad panel, whose ad is requested once per holder
     */
    public static class AdViewHolder extends BaseStyleViewHolder {

        public AdViewHolder(TextStyleAdapter adapter, View view, StyleListener listener) {
            super(adapter, view, listener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();
        }

        @Override
        protected void initViews() {
            final View progressBar = itemView.findViewById(R.id.gpbAdView);
            final View errorMessage = itemView.findViewById(R.id.tvAdViewErrorMessage);
            AdView adView = new AdView(adapter.activity);
            adView.setAdSize(AdConfig.getAdSize());
            adView.setAdUnitId(AdConfig.getAdUnitId());
            ((ViewGroup) itemView.findViewById(R.id.adViewPanelAdContainer)).addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    progressBar.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public static class ErrorViewHolder extends BaseStyleViewHolder {

        public ErrorViewHolder(TextStyleAdapter adapter, View view, StyleListener listener) {
            super(adapter, view, listener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();
        }

        @Override
        protected void initViews() {
            // A tap anywhere on the error row asks the listener to retry.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRetry();
                }
            });
        }
    }

    /**
     * Base ViewHolder for all rows of the adapter
     */
    public static abstract class BaseStyleViewHolder extends BaseViewHolder {
        /**
         * Gives holders access to the adapter's previewText.
         */
        public TextStyleAdapter adapter;
        StyleListener listener;

        public BaseStyleViewHolder(TextStyleAdapter adapter, View view, StyleListener listener) {
            super(view);
            this.adapter = adapter;
            this.listener = listener;
        }
    }

    boolean hasError = false;

    /**
     * Leaves the error state and refreshes every row, because the item count and view types both
     * change.
     */
    public void clearError() {
        hasError = false;
        notifyDataSetChanged();
    }

    /**
     * Implementation of onBindViewHolder
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseStyleViewHolder) holder, position);
    }

    /*
       * (non-Javadoc)
       * Creates view holder for each type of item in the list
       *
       * @param parent ViewGroup which contains the view holder layout
       * @param viewType type of view holder to create
       * @return view holder
       */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
