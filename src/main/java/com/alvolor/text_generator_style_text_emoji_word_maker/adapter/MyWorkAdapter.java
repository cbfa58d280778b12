/*
 * Shows a grid that mixes DateGroup section headers and CachedFile work tiles taken from a single
 * items list, where each item's class picks view type 1 or 2 and thus the holder kind. Tiles keep
 * the size given by their layout and show a GIF badge based on the file's extension. Binding a
 * tile clears it, waits 250 ms, and loads the image only if the tile is still within cacheSize
 * positions of the visible range. The loaded image is shown with a fade only if the holder still
 * has the same item and is still in range. The RecyclerView's layout manager must be a
 * GridLayoutManager, because the visibility check casts it.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseViewHolder;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;

import java.util.ArrayList;

public class MyWorkAdapter extends RecyclerView.Adapter {
    /**
     * Serves two purposes: the RecyclerView view cache size and the extra margin of positions that
     * count as visible. -1 turns both off.
     */
    protected final int cacheSize;
    protected WorkItemClickListener clickListener;
    /**
     * Holds DateGroup and CachedFile objects in display order. Anything else gets view type 2 and
     * then fails the CachedFile cast in bindHolder.
     */
    protected ArrayList<Object> items;
    Activity activity;
    /**
     * Read by each work tile's visibility check, which casts its layout manager to
     * GridLayoutManager.
     */
    RecyclerView recyclerView;
    protected LayoutInflater inflater;

    public interface WorkItemClickListener {
        void onItemClicked(CachedFile cachedFile);
    }


    public MyWorkAdapter(Activity activity, ArrayList<Object> items, RecyclerView recyclerView, int cacheSize, WorkItemClickListener itemClickListener) {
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
    }

    public WorkBaseHolder createHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            // Headers reuse the section header layout of the image-info grid, so they must keep
            // the same two text ids.
            return new WorkSectionHeaderHolder(this, this.inflater.inflate(R.layout.item_image_info_section_header, viewGroup, false));
        }
        return new WorkItemHolder(this, this.inflater.inflate(R.layout.item_my_work, viewGroup, false), this.clickListener);
    }

    public void bindHolder(WorkBaseHolder workBaseHolder, int position) {
        // The branch follows the holder's class, which createHolder chose from the same item's
        // type, so each cast matches the item at that position.
        if (workBaseHolder instanceof WorkSectionHeaderHolder) {
            ((WorkSectionHeaderHolder) workBaseHolder).bindSection((DateGroup) this.items.get(position));
        } else {
            ((WorkItemHolder) workBaseHolder).setItem((CachedFile) this.items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A DateGroup makes a header; every other object makes a work tile.
        return this.items.get(position) instanceof DateGroup ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((WorkBaseHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public static class WorkSectionHeaderHolder extends WorkBaseHolder {
        TextView countView;
        DateGroup section;
        TextView titleView;

        public WorkSectionHeaderHolder(MyWorkAdapter myWorkAdapter, View view) {
            super(view);
            this.adapter = myWorkAdapter;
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
            this.titleView = (TextView) this.itemView.findViewById(R.id.tvHeaderName);
            this.countView = (TextView) this.itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void bindSection(DateGroup dateGroup) {
            this.section = dateGroup;
            this.titleView.setText(dateGroup.formatDate());
            // The title is the group's formatted date, and the count is its getCount value written
            // as plain digits.
            this.countView.setText(String.valueOf(dateGroup.getCount()));
        }
    }

    public static abstract class WorkBaseHolder extends BaseViewHolder {
        public MyWorkAdapter adapter;
        /**
         * Set to true only by the section header constructor.
         */
        boolean isHeader = false;

        public WorkBaseHolder(View view) {
            super(view);
        }
    }

    public static class WorkItemHolder extends WorkBaseHolder {
        CachedFile item;
        WorkItemClickListener clickListener;
        ImageView thumbnail;

        public WorkItemHolder(MyWorkAdapter myWorkAdapter, View view, WorkItemClickListener workItemClickListener) {
            super(view);
            this.adapter = myWorkAdapter;
            // clickListener is assigned before bindData so the click handler it installs has a
            // listener to call.
            this.clickListener = workItemClickListener;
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
                    // file.
                    WorkItemHolder.this.clickListener.onItemClicked(WorkItemHolder.this.item);
                }
            });
        }

        public void setItem(CachedFile cachedFile) {
            this.item = cachedFile;
            // Clearing first keeps a recycled tile from showing the previous file's image during
            // the delay and the load.
            this.thumbnail.setImageBitmap(null);
            // The Handler posts to the binding thread. Tiles that leave the range within 250 ms
            // never start a load.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (WorkItemHolder.this.isItemVisible()) {
                        WorkItemHolder.this.loadFullImage();
                    }
                }
            }, 250);
            // Both branches set the badge because recycled views keep the previous file's state.
            // The match is against lowercase "gif" exactly.
            if (AppUtils.getFileExtension(cachedFile.getFile()).equals("gif")) {
                this.itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.VISIBLE);
            } else {
                this.itemView.findViewById(R.id.imgGifIndicator).setVisibility(View.GONE);
            }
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
            // count as visible. With cacheSize -1 exactly the visible positions count.
            if (adapterPosition < gridLayoutManager.findFirstVisibleItemPosition() - margin || adapterPosition > gridLayoutManager.findLastVisibleItemPosition() + margin) {
                return false;
            }
            return true;
        }

        private void loadFullImage() {
            final CachedFile loadingItem = this.item;
            // Unlike the image-info tiles, this loader is built with an extra true flag, in
            // addition to the activity, file and callback.
            FileIconLoader fileIconLoader = new FileIconLoader(this.adapter.activity, this.item.getFile(), new FileIconLoader.Callback() {
                @Override
                public void onIconLoaded(Bitmap bitmap) {
                    // Checked again because the row may have scrolled out of range, or been bound
                    // to another file, while the image loaded.
                    if (WorkItemHolder.this.item == loadingItem && WorkItemHolder.this.isItemVisible()) {
                        // fade_in is the platform's stock animation, applied only to images that
                        // pass the check above.
                        Animation loadAnimation = AnimationUtils.loadAnimation(WorkItemHolder.this.adapter.activity, android.R.anim.fade_in);
                        WorkItemHolder.this.thumbnail.setImageBitmap(bitmap);
                        WorkItemHolder.this.thumbnail.startAnimation(loadAnimation);
                    }
                }

                @Override
                public void onNoIcon() {
                }
            }, true);
            // The single argument is a cache tag string handed to the loader, the same tag the
            // image-info grid uses.
            fileIconLoader.executeSafely(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }
    }
}
