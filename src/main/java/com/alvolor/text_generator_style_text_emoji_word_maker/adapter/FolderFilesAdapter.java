/*
 * Feeds a RecyclerView one row per entry of the files array and builds each row as a
 * FileItemViewHolder bound to the File that the FolderInfo returns for that position. The
 * RecyclerView overrides only cast the holder and hand off to createHolder, bindHolder and
 * recycleHolder. loadVisibleImages is called separately, with a grid layout manager, to walk the
 * on-screen positions and ask each holder to load its icon.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo.FileItemViewHolder;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.io.File;

public class FolderFilesAdapter extends RecyclerView.Adapter {
    public Context context;
    private LayoutInflater inflater;
    public String[] files;
    public FolderInfo folder;
    /**
     * Handed to every holder in createHolder, so clicks go straight from the holder to this
     * listener.
     */
    private FileClickListener listener;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;

    public FolderFilesAdapter(Context context, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, String[] fileNames, FolderInfo folderInfo, FileClickListener listener) {
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.context = context;
        this.files = fileNames;
        this.inflater = LayoutInflater.from(context);
        this.folder = folderInfo;
        this.listener = listener;
    }

    /**
     * Every holder gets this adapter and the file-click listener. The view type is ignored because
     * there is only one layout.
     */
    public FileItemViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new FileItemViewHolder(this.inflater.inflate(R.layout.item_rv_files_in_folder_big, viewGroup, false), this, this.listener);
    }

    public void bindHolder(FileItemViewHolder fileItemViewHolder, int position) {
        // The row count comes from files but the bound file comes from folder, so both must list
        // the same entries in the same order.
        fileItemViewHolder.bindFile(this.folder.getFile(position));
    }

    public void recycleHolder(FileItemViewHolder fileItemViewHolder) {
        super.onViewRecycled(fileItemViewHolder);
    }

    @Override
    public int getItemCount() {
        return this.files.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((FileItemViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleHolder((FileItemViewHolder) viewHolder);
    }

    public interface FileClickListener {
        /**
         * Receives the clicked File together with a Drawable supplied by the holder that reports
         * the click.
         */
        void onFileClicked(File file, Drawable drawable);
    }

    public void loadVisibleImages(GridLayoutManager gridLayoutManager, RecyclerView recyclerView) {
        try {
            int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = gridLayoutManager.findLastVisibleItemPosition();
            // The last position is clamped to the item count, one past the last index; a position
            // with no laid-out view is skipped by the null check below. When nothing is laid out,
            // both positions are -1 and only that position is looked up, which finds no view.
            if (lastVisible > this.getItemCount()) {
                lastVisible = this.getItemCount();
            }
            for (int i = firstVisible; i <= lastVisible; i++) {
                View viewByPosition = gridLayoutManager.findViewByPosition(i);
                if (viewByPosition != null) {
                    // getChildViewHolder is given the view found for position i, so the cast holds
                    // as long as this adapter built every row.
                    FileItemViewHolder fileItemViewHolder = (FileItemViewHolder) recyclerView.getChildViewHolder(viewByPosition);
                    if (fileItemViewHolder != null) {
                        fileItemViewHolder.loadIconIfVisible();
                    }
                }
            }
        } catch (Exception e) {
            // IndexOutOfBoundsException is dropped silently. Any other exception is logged with
            // its stack trace and ends the walk early, so later rows are not asked to load.
            if (!(e instanceof IndexOutOfBoundsException)) {
                AppUtils.logDebug("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }
}
