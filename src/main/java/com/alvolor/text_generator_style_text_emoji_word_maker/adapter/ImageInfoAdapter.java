/*
 * Shows a grid that mixes DateGroup section headers and CachedFile image tiles taken from a single
 * items list, where each item's class picks view type 1 or 2 and thus the holder kind. Tiles are
 * square, sized once at construction to a third of the screen width. Binding a tile clears it,
 * waits 250 ms, and loads the image only if the tile is still within cacheSize positions of the
 * visible range. The loaded image is shown with a fade only if the holder still has the same item
 * and is still in range. The RecyclerView's layout manager must be a GridLayoutManager, because
 * the visibility check casts it.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseViewHolder;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;

import java.util.ArrayList;

public class ImageInfoAdapter extends RecyclerView.Adapter {
    /**
     * Serves two purposes: the RecyclerView view cache size and the extra margin of positions that
     * count as visible. -1 turns both off.
     */
    protected final int cacheSize;
    protected ItemClickListener clickListener;
    /**
     * Holds DateGroup and CachedFile objects in display order. Any other type would get view type
     * 2 and then fail the CachedFile cast in bindHolder.
     */
    protected ArrayList<Object> items;
    Activity activity;
    /**
     * Read by each image holder's visibility check, which casts its layout manager to
     * GridLayoutManager.
     */
    RecyclerView recyclerView;
    ImageSize thumbSize;
    protected LayoutInflater inflater;


    public interface ItemClickListener {
        void onItemClicked(CachedFile cachedFile);
    }
    public ImageInfoAdapter(Activity activity, ArrayList<Object> items, RecyclerView recyclerView, int cacheSize, ItemClickListener itemClickListener) {
        this.items = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.cacheSize = cacheSize;
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = itemClickListener;
        // -1 keeps RecyclerView's own view cache size. Any other value becomes the cache size.
        if (cacheSize != -1) {
            recyclerView.setItemViewCacheSize(cacheSize);
        }
        // Runs after activity is assigned, since it reads the display metrics from the activity's
        // window.
        computeThumbSize();
    }

    // Thumbnails are square, a third of the screen width
    private void computeThumbSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division, so a 1080-pixel-wide screen gives 360 by 360 tiles, and 1081 gives the
        // same.
        int side = displayMetrics.widthPixels / 3;
        this.thumbSize = new ImageSize(side, side);
    }

    public BaseItemHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Type 1 comes from getItemViewType for a DateGroup; every other type gets an image tile.
        if (viewType == 1) {
            return new SectionHeaderHolder(this, this.inflater.inflate(R.layout.item_image_info_section_header, viewGroup, false));
        }
        return new ImageItemHolder(this, this.inflater.inflate(R.layout.item_image_info_element, viewGroup, false), this.thumbSize, this.clickListener);
    }

    public void bindHolder(BaseItemHolder baseItemHolder, int position) {
        // The branch follows the holder's class, which createHolder chose from the same item's
        // type, so each cast matches the item at that position.
        if (baseItemHolder instanceof SectionHeaderHolder) {
            ((SectionHeaderHolder) baseItemHolder).bindSection((DateGroup) this.items.get(position));
        } else {
            ((ImageItemHolder) baseItemHolder).setItem((CachedFile) this.items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position) instanceof DateGroup ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BaseItemHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public static abstract class BaseItemHolder extends BaseViewHolder {
        public ImageInfoAdapter adapter;
        /**
         * Set to true only by the section header constructor.
         */
        boolean isHeader = false;

        public BaseItemHolder(View view) {
            super(view);
        }
    }

    public static class ImageItemHolder extends BaseItemHolder {
        CachedFile item;
        ItemClickListener clickListener;
        ImageView thumbnail;
        final ImageSize thumbSize;

        public ImageItemHolder(ImageInfoAdapter imageInfoAdapter, View view, ImageSize imageSize, ItemClickListener itemClickListener) {
            super(view);
            // thumbSize and clickListener are assigned before bindData, which reads the size and
            // wires the click.
            this.thumbSize = imageSize;
            this.adapter = imageInfoAdapter;
            this.clickListener = itemClickListener;
            bindData();
        }

        @Override
        protected void initViews() {
            this.thumbnail = (ImageView) this.itemView.findViewById(R.id.imageView);
        }

        @Override
        protected void bindData() {
            initViews();
            this.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the item bound at click time, so a recycled tile reports its current
                    // file, not the one it was created for.
                    ImageItemHolder.this.clickListener.onItemClicked(ImageItemHolder.this.item);
                }
            });
            // The cast requires the thumbnail to sit in a FrameLayout in the element layout; the
            // tile takes the square size computed by the adapter.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.thumbnail.getLayoutParams();
            layoutParams.height = this.thumbSize.getHeight();
            layoutParams.width = this.thumbSize.getWidth();
            this.thumbnail.setLayoutParams(layoutParams);
        }

        public void setItem(CachedFile cachedFile) {
            this.item = cachedFile;
            // Clearing first keeps a recycled tile from showing the previous file's image during
            // the delay and the load.
            this.thumbnail.setImageBitmap(null);
            // A Handler created here posts to the thread that binds, the main thread. The delay
            // means tiles that scroll past within 250 ms never start a load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ImageItemHolder.this.isItemVisible()) {
                        ImageItemHolder.this.loadFullImage();
                    }
                }
            }, 250);
        }

        // Positions within cacheSize of the visible range also count as visible
        private boolean isItemVisible() {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.adapter.recyclerView.getLayoutManager();
            int margin = 0;
            if (this.adapter.cacheSize > -1) {
                margin = this.adapter.cacheSize;
            }
            int adapterPosition = getAdapterPosition();
            // Both bounds are inclusive. With first 10, last 20 and cacheSize 3, positions 7 to 23
            // count as visible. With cacheSize -1 the margin is 0, so exactly the visible
            // positions count.
            if (adapterPosition < gridLayoutManager.findFirstVisibleItemPosition() - margin || adapterPosition > gridLayoutManager.findLastVisibleItemPosition() + margin) {
                return false;
            }
            return true;
        }

        private void loadFullImage() {
            final CachedFile loadingItem = this.item;
            // Loads from the item's file using the activity as context; the callback below decides
            // whether the result is still wanted.
            FileIconLoader fileIconLoader = new FileIconLoader(this.adapter.activity, this.item.getFile(), new FileIconLoader.Callback() {
                @Override
                public void onIconLoaded(Bitmap bitmap) {
                    // Checked again because the row may have scrolled out of range, or been bound
                    // to another file, while the image loaded.
                    if (ImageItemHolder.this.item == loadingItem && ImageItemHolder.this.isItemVisible()) {
                        // fade_in is the platform's stock animation, applied only to images that
                        // pass the check above.
                        Animation loadAnimation = AnimationUtils.loadAnimation(ImageItemHolder.this.adapter.activity, android.R.anim.fade_in);
                        ImageItemHolder.this.thumbnail.setImageBitmap(bitmap);
                        ImageItemHolder.this.thumbnail.startAnimation(loadAnimation);
                    }
                }

                @Override
                public void onNoIcon() {
                }
            });
            // The single argument is a cache tag string handed to the loader.
            fileIconLoader.executeSafely(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }
    }

    public static class SectionHeaderHolder extends BaseItemHolder {
        TextView countView;
        DateGroup section;
        TextView titleView;

        public SectionHeaderHolder(ImageInfoAdapter imageInfoAdapter, View view) {
            super(view);
            this.adapter = imageInfoAdapter;
            // Marks this holder as a header, the only kind that sets the flag.
            this.isHeader = true;
            bindData();
        }

        @Override
        protected void bindData() {
            initViews();
        }

        @Override
        protected void initViews() {
            // The header layout must contain both ids, or the setText calls in bindSection fail on
            // null views.
            this.titleView = (TextView) this.itemView.findViewById(R.id.tvHeaderName);
            this.countView = (TextView) this.itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void bindSection(DateGroup dateGroup) {
            this.section = dateGroup;
            // The title is the group's formatted date, and the count is its getCount value written
            // as plain digits.
            this.titleView.setText(dateGroup.formatDate());
            this.countView.setText(String.valueOf(dateGroup.getCount()));
        }
    }
}
