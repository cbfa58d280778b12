/*
 * Feeds a staggered grid with trending works, putting a full-width ad row at index 2 of every ten
 * rows, an optional loading row at the end, or a single error row in place of everything.
 * getItemCount, getItemViewType and getItem share the same position arithmetic, driven by the
 * flags showAds, loadingShown and errorShown. showError, showLoading and clearStates change the
 * latter two and notify the RecyclerView. createItemViewHolder picks a holder by row type, and
 * bindViewHolder fills it and marks ad, loading, error and landscape rows as full span. Work
 * holders load their image asynchronously and style their background from the work's JSON
 * configuration, while ad holders request their banner on first bind.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseViewHolder;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.boilerplate.util.Orientation;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.ads.AdConfig;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrendingAdapter - Adapter for staggered grid view that shows list of {@link TrendingWork}
 */
public class TrendingAdapter extends RecyclerView.Adapter {
    // for inflating layouts
    private LayoutInflater inflater;
    // listener of the events on the view items e.g. click etc.
    private TrendingListener listener;
    // RecyclerView on which the trending works list is showed
    RecyclerView recyclerView;
    // Activity context of the recyclerview
    Activity activity;
    // list of trending works shown by the adapter
    private ArrayList<TrendingWork> items;
    // number of item views to cache in the RecyclerView
    private final int cacheSize;
    // a flag to check that adapter is showing ad row or not
    boolean showAds = true;
    // types of rows
    private final int typeWork = 1, typeAd = 2, typeLoading = 3, typeError = 4;
    // whether the loading row is shown at the bottom of the list
    boolean loadingShown = false;
    // whether the list is replaced by the error row
    boolean errorShown = false;

    /**
     * Listener interface for trending work items
     * Provides functionality for consumer of the Adapter to listen the events
     * related to trending work items e.g. click etc.
     */
    public static interface TrendingListener {
        /**
         * Called when the user clicks in the row of the listview
         *
         * @param work clicked trending work
         */
        void onItemClick(TrendingWork work);
        /**
         * Called when user taps the retry button when loading error has occured
         */
        void onRetry();
    }

    /**
     * Ads are shown unless the registration manager reports interstitials as removed, and that is
     * read only here. A cacheSize of -1 leaves the RecyclerView's own view cache size untouched.
     */
    public TrendingAdapter(Activity activity, ArrayList<TrendingWork> items, RecyclerView recyclerView,
                           int cacheSize, TrendingListener trendingListener) {
        this.items = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        this.inflater = LayoutInflater.from(activity);
        this.listener = trendingListener;
        showAds = !UserRegistrationManager.getInstance(activity).isInterstitialRemoved();

        if (cacheSize != -1)
            recyclerView.setItemViewCacheSize(cacheSize);
    }

    /**
     * Maps each of the four row types to its layout and holder, and any other type returns null.
     * Holders wire their click listeners in their constructors, so binding only has to fill in
     * data.
     */
    public BaseTrendingViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseTrendingViewHolder holder = null;
        View view;
        switch (viewType) {
            case typeWork:
                view = inflater.inflate(R.layout.item_trending_work, parent, false);
                holder = new TrendingViewHolder(this, view, listener);
                break;
            case typeAd:
                view = inflater.inflate(R.layout.item_trending_work_ad, parent, false);
                holder = new AdViewHolder(this, view, listener);
                break;
            case typeLoading:
                view = inflater.inflate(R.layout.item_trending_work_loading, parent, false);
                holder = new LoadingViewHolder(this, view, listener);
                break;
            case typeError:
                view = inflater.inflate(R.layout.item_trending_work_error, parent, false);
                holder = new TrendingErrorViewHolder(this, view, listener);
                break;
        }

        return holder;
    }

    /**
     * bindWork runs first because it sets the span from the pinned flag. The landscape check after
     * it then forces full span, so a landscape work spans both columns even when it is not pinned.
     */
    public void bindViewHolder(BaseTrendingViewHolder holder, int position) {
        if (holder instanceof TrendingViewHolder) {
            ((TrendingViewHolder) holder).bindWork(getItem(position));

            if (getItem(position).getOrientation() == Orientation.LANDSCAPE) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).loadAd();
            // Ad, loading and error rows always take the whole width, so they never sit in one
            // column beside a work. Ad holders skip the request when an ad is already loaded.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).showLoading();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        } else if (holder instanceof TrendingErrorViewHolder) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While the error is shown, the single row at position 0 is the error row.
        if (errorShown) {
            return typeError;
        } else {
            // This holds for every position the RecyclerView asks about. Loading is tested before
            // ads, so the last row is the loading row even if its index ends in 2. Example: 11
            // items with loading give 14 rows, with ads at 2 and 12 and loading at 13.
            if (position <= getItemCount()) {
                if (loadingShown && position == getItemCount() - 1)
                    return typeLoading;
                else if (showAds && (position % 10) == 2)
                    return typeAd;
            }
            return typeWork;
        }
    }

    @Override
    public int getItemCount() {
        if (errorShown) {
            return 1;
        } else {
            int count = items.size();
            // The loading row is counted before the ads are added, so it takes a slot in the block
            // arithmetic just like an item.
            if (loadingShown)
                count += 1;
            if (showAds && count > 0) {
                // every block of ten rows holds nine items and the ad at index 2; a partial block
                // gets its ad once it has more than two items
                int mod = count % 9;
                // Worked example: 12 items give 12/9 = 1 ad, plus 1 because 12 % 9 = 3 > 2, for a
                // total of 14 rows with ads at 2 and 12.
                count += count / 9;
                if (mod > 2)
                    count++;
            }
            return count;
        }
    }

    /**
     * Undoes the ad interleaving by subtracting one for each full ten-row block before the
     * position, and one more when the position is past index 2 of its block. Example: row 13 has
     * mod 3, so 13 - 1 - 1 = 11, the twelfth item, and row 10 has mod 0 and maps to item 9. With
     * the error shown it returns null. bindViewHolder calls it only for work rows.
     */
    public TrendingWork getItem(int position) {
        TrendingWork work = null;
        if (!errorShown) {
            int actualPosition = position;
            if (showAds && position > 0) {
                int mod = actualPosition % 10;
                actualPosition -= actualPosition / 10;
                if (mod > 2)
                    actualPosition -= 1;
            }
            work = items.get(actualPosition);
        }
        return work;
    }

    public boolean isLoadingShown() {
        return loadingShown;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    /**
     * Collapses the list to one error row and drops any loading row. Repeated calls do nothing.
     */
    public void showError() {
        if (!errorShown) {
            errorShown = true;
            loadingShown = false;
            notifyDataSetChanged();
        }
    }

    /**
     * With no error and at least 3 rows, only the added rows are announced. Coming from the error
     * row or a short list, every row is refreshed.
     */
    public void showLoading() {
        if (!loadingShown) {
            if (!errorShown && getItemCount() >= 3) {
                // Example with ads on: 11 items make 12 rows, and adding loading makes 14, so two
                // rows are inserted at 12, a new ad followed by the loading row.
                int rowsBefore = getItemCount();
                errorShown = false;
                loadingShown = true;
                // The loading row, and an ad row when it opens a new block, are added at the end.
                notifyItemRangeInserted(rowsBefore, getItemCount() - rowsBefore);
            } else {
                errorShown = false;
                loadingShown = true;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns true only when a loading or error row was removed, which triggers a full refresh.
     * Otherwise nothing is notified.
     */
    public boolean clearStates() {
        boolean changed = false;
        if (loadingShown || errorShown) {
            changed = true;
            errorShown = false;
            loadingShown = false;
            notifyDataSetChanged();
        }

        return changed;
    }


    /**
     * Row for one work, showing its image, either a caption or a linked-update action button, and
     * a background taken from its configuration.
     */
    public static class TrendingViewHolder extends BaseTrendingViewHolder {
        ImageView image;
        ViewGroup favoriteButton;
        View actionsView;
        public TrendingWork work;
        TextView captionView;
        TextView actionButton;

        public TrendingViewHolder(TrendingAdapter adapter, View view, TrendingListener trendingListener) {
            super(adapter, view, trendingListener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();
            // The click reads the work field when the tap happens, so this one listener serves
            // every work the holder is later rebound to.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(work);
                }
            });
        }

        @Override
        protected void initViews() {
            image = (ImageView) itemView.findViewById(R.id.imageView);
            actionsView = itemView.findViewById(R.id.llViewButton);
            favoriteButton = (ViewGroup) itemView.findViewById(R.id.llAddOrRemoveFavoriteButton);
            captionView = (TextView) itemView.findViewById(R.id.tvCaption);
            actionButton = (TextView) itemView.findViewById(R.id.tvTrendingWorkActionButton);
        }

        /**
         * A full rebind happens only when the work differs by equals. Rebinding the same work just
         * reloads its image and keeps the current layout.
         */
        public void bindWork(final TrendingWork work) {
            if (this.work == null || !this.work.equals(work)) {
                this.work = work;

                // Clearing the image first stops the previous work's bitmap from showing while the
                // new one loads.
                setBitmap(null);

                // A configuration that is not valid JSON, has no "background", or has a custom
                // color that is not a color, leaves the background as it was and binding continues.
                try {
                    applyBackground();
                } catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // Example for a display 1920 px tall: portrait images get a minimum of 600 and a
                // maximum of 872 px, landscape images 457 and 600 px.
                int deviceHeight = FbbApplication.getDisplayMetrics().heightPixels;
                if (work.getOrientation() == Orientation.PORTRAIT) {
                    image.setMinimumHeight((int) (deviceHeight / 3.2));
                    image.setMaxHeight((int) (deviceHeight / 2.2));

                } else {
                    image.setMinimumHeight((int) (deviceHeight / 4.2));
                    image.setMaxHeight((int) (deviceHeight / 3.2));

                }

                // Pinned works get a 14 dp bottom margin and span both columns. Others are set
                // back to a single column, since a recycled holder may still carry the full span
                // of an earlier pinned work.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                if (work.isPinnedPost()) {
                    layoutParams.bottomMargin = AppUtils.dpToPx(adapter.activity, 14.0F);
                    layoutParams.setFullSpan(true);
                } else {
                    layoutParams.setFullSpan(false);
                }


                // With a linked update, the buttons container shows the update's description and
                // the caption is not set. Without one, the container is hidden and the caption is
                // shown.
                if (work.getLinkedErpUpdate() != null) {
                    itemView.findViewById(R.id.llTrendingWorkButtonsContainer).setVisibility(View.VISIBLE);
                    actionButton.setText(work.getLinkedErpUpdate().getDescription());
                } else {
                    itemView.findViewById(R.id.llTrendingWorkButtonsContainer).setVisibility(View.GONE);
                    captionView.setText(work.getCaption());
                }

                loadImage();
            } else {
                loadImage();
            }
        }

        /**
         * A null or recycled bitmap clears the image, because Android cannot draw a recycled
         * bitmap. Any other bitmap is shown with a fade-in.
         */
        private void setBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                image.setImageBitmap(null);
            } else if (bitmap.isRecycled()) {
                image.setImageBitmap(null);
            } else {
                Animation animFadeIn = AnimationUtils.loadAnimation(adapter.activity, android.R.anim.fade_in);
                image.setImageBitmap(bitmap);
                image.startAnimation(animFadeIn);

            }
        }

        /**
         * Loads bitmap of work asynchronously and shows it once loaded
         */
        private void loadImage() {
            // The callback sets the image on this holder, unless the holder has been bound to
            // another work meanwhile. If there is no icon, the image stays cleared.
            final TrendingWork loadingWork = work;
            work.loadBitmapAsync(adapter.activity, new FileIconLoader.Callback() {
                @Override
                public void onIconLoaded(Bitmap bitmap) {
                    if (loadingWork.equals(work)) {
                        setBitmap(bitmap);
                    }
                }

                @Override
                public void onNoIcon() {

                }
            });
        }

        /**
         * Reads the integer "background" from the work's JSON configuration and styles the image's
         * parent view. Values 0 to 4 pick black, white, transparent, a tiled drawable or a fixed
         * light color, and any other value uses "customBackgroundColor". JSON errors propagate to
         * the catch in bindWork.
         */
        protected void applyBackground() throws JSONException {
            JSONObject jsonObject = new JSONObject(work.getConfiguration());
            int selectedBackground = jsonObject.getInt("background");

            View contentLayout = (View) image.getParent();
            switch (selectedBackground) {
                case 0: {
                    contentLayout.setBackgroundDrawable(null);
                    contentLayout.setBackgroundColor(Color.BLACK);

                    break;
                }
                case 1: {
                    contentLayout.setBackgroundDrawable(null);
                    contentLayout.setBackgroundColor(Color.WHITE);

                    break;

                }
                case 2: {
                    contentLayout.setBackgroundDrawable(null);
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);

                    break;
                }
                case 3: {
                    // The transparent color is replaced at once by the drawable, whose tiles
                    // repeat in both directions to fill the view.
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    BitmapDrawable drawable = (BitmapDrawable) adapter.activity.getResources().getDrawable(R.drawable.bg_chat);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    contentLayout.setBackgroundDrawable(drawable);
                    break;
                }
                case 4: {
                    contentLayout.setBackgroundDrawable(null);
                    contentLayout.setBackgroundColor(Color.parseColor("#dcf8c6"));

                    break;
                }
                default: {
                    contentLayout.setBackgroundDrawable(null);
                    // The custom color is tried first as an integer color value. If that fails it
                    // is read as a string and parsed as a color. A failure there propagates to the
                    // catch in bindWork.
                    try {
                        contentLayout.setBackgroundColor(jsonObject.getInt("customBackgroundColor"));

                    } catch (Exception e) {
                        contentLayout.setBackgroundColor(Color.parseColor(jsonObject.getString("customBackgroundColor")));
                    }
                    break;
                }
            }
        }
    }


    /**
     * End-of-list loading row. It has no views to wire, and showLoading only logs a message.
     */
    public static class LoadingViewHolder extends BaseTrendingViewHolder {

        public LoadingViewHolder(TrendingAdapter adapter, View view, TrendingListener trendingListener) {
            super(adapter, view, trendingListener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();

        }

        @Override
        protected void initViews() {

        }

        public void showLoading() {
            logMessage("TrendingWorkViewHolderForLoading showLoadingAnimation");
        }
    }

    /**
     * The whole row is the retry target, and a tap calls onRetry on the listener.
     */
    public static class TrendingErrorViewHolder extends BaseTrendingViewHolder {

        public TrendingErrorViewHolder(TrendingAdapter adapter, View view, TrendingListener trendingListener) {
            super(adapter, view, trendingListener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();

        }

        @Override
        protected void initViews() {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRetry();
                }
            });
        }

    }

    /**
     * Holds one banner for its whole lifetime. The panel views and the AdView are looked up and
     * created on the first bind that has a connection, then reused. adLoaded stops rebinds from
     * requesting again.
     */
    public static class AdViewHolder extends BaseTrendingViewHolder {
        boolean adLoaded;
        View adPanel;
        LinearLayout adContainer;
        GoogleProgressBar progressBar;
        AdView adView;
        TextView errorMessage;

        public AdViewHolder(TrendingAdapter adapter, View view, TrendingListener trendingListener) {
            super(adapter, view, trendingListener);
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();
        }

        @Override
        protected void initViews() {
        }

        private void loadAd() {
            // Without a connection nothing happens, and the next bind tries again.
            if (NetworkType.checkConnection(adapter.activity)) {
                if (!adLoaded) {
                    if (adPanel == null) {
                        adPanel = itemView.findViewById(R.id.admobAdViewPanel);
                        adContainer = (LinearLayout) adPanel.findViewById(R.id.adViewPanelAdContainer);
                        progressBar = (GoogleProgressBar) adPanel.findViewById(R.id.gpbAdView);
                        errorMessage = (TextView) adPanel.findViewById(R.id.tvAdViewErrorMessage);

                        adView = new AdView(adapter.activity);
                        adView.setAdSize(AdConfig.getAdSize());
                        adView.setAdUnitId(AdConfig.getAdUnitId());

                        adContainer.addView(adView);
                    }

                    // Set before the request so that rebinds while it is pending do not start
                    // another one. A failure resets it.
                    adLoaded = true;
                    // The panel starts slightly faded and 30 px to the right. On success it
                    // animates back to full opacity and its place over 300 ms.
                    adPanel.setAlpha(0.9f);
                    adPanel.setTranslationX(30);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("A44D13F66B28E636299F9E2D6B28157E")
                            .build();
                    adView.loadAd(adRequest);
                    progressBar.setVisibility(View.VISIBLE);
                    logMessage("admob loadAd");

                    // Each attempt installs a new listener, replacing the previous one on the same
                    // AdView.
                    adView.setAdListener(new AdListener() {

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            logMessage("admob onAdLoaded");
                            progressBar.setVisibility(View.GONE);
                            errorMessage.setVisibility(View.GONE);
                            adPanel
                                    .animate()
                                    .setDuration(300)
                                    .alpha(1f)
                                    .translationX(0);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            logMessage("admob onAdFailedToLoad : " + errorCode);
                            progressBar.setVisibility(View.GONE);
                            errorMessage.setVisibility(View.VISIBLE);
                            // Cleared so that the next bind of this holder retries the request.
                            adLoaded = false;
                        }
                    });
                }
            }

        }
    }

    /**
     * Base ViewHolder for all rows of the adapter
     */
    public static abstract class BaseTrendingViewHolder extends BaseViewHolder {
        /**
         * Holders reach the activity through the adapter for inflating resources, loading images
         * and creating ads. The listener receives their click callbacks.
         */
        public TrendingAdapter adapter;
        TrendingListener listener;

        public BaseTrendingViewHolder(TrendingAdapter adapter, View view, TrendingListener trendingListener) {
            super(view);
            this.adapter = adapter;
            this.listener = trendingListener;
        }
    }

    /*
     * (non-Javadoc)
     * Implementation of onBindViewHolder
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder made by onCreateViewHolder extends the base class, so this cast holds.
        bindViewHolder((BaseTrendingViewHolder) holder, position);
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
        // Delegates to createItemViewHolder, which returns null for an unknown type.
        return createItemViewHolder(parent, viewType);
    }
}
