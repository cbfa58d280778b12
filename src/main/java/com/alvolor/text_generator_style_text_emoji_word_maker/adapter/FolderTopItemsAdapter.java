/*
 * Fills a nested horizontal-style list with a folder's files, one TopItemViewHolder per File,
 * showing a shortened name and an icon loaded in the background by FileIconLoader. Holders receive
 * the FolderListener at creation; the adapter itself does not call it. Loading starts on every
 * bind. A result that arrives after its holder has been rebound is discarded by comparing the
 * holder's current file with the one captured at bind time.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo.FolderListener;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo.TopItemViewHolder;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.io.File;
import java.util.ArrayList;

public class FolderTopItemsAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<File> files;
    private LayoutInflater inflater;
    /**
     * Passed to every holder unchanged; clicks on the top items are handled through it inside the
     * holder.
     */
    private final FolderListener listener;

    public FolderTopItemsAdapter(Context context, ArrayList<File> files, FolderListener folderListener) {
        this.files = files;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = folderListener;
    }

    public TopItemViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new TopItemViewHolder(this.inflater.inflate(R.layout.item_rv_folder_top_items, viewGroup, false), this.listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type, so every row uses the one layout from createHolder.
        return super.getItemViewType(position);
    }

    public void bindHolder(final TopItemViewHolder holder, int position) {
        holder.file = this.files.get(position);
        // A layout without a label view still gets its icon; only the text is skipped.
        if (holder.labelView != null) {
            holder.labelView.setText(AppUtils.shortenFileName(holder.file.getName()));
        }
        // Icons load in the background, and both callbacks write into the holder captured at bind
        // time, unless it has been bound to another file meanwhile. The empty argument array
        // passes no cache tag.
        final File file = holder.file;
        new FileIconLoader(this.context, holder.file, new FileIconLoader.Callback() {
            @Override
            public void onIconLoaded(Bitmap bitmap) {
                // The comparison is by reference, so rebinding the holder to a different but equal
                // File object also discards this result.
                if (holder.file != file) {
                    return;
                }
                try {
                    // iconBitmap is assigned before the view update, so if setImageBitmap throws,
                    // the holder still keeps the bitmap and the error is only printed.
                    holder.iconBitmap = bitmap;
                    holder.iconView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // No icon could be loaded: fall back to the default icon for the file
            @Override
            public void onNoIcon() {
                if (holder.file != file) {
                    return;
                }
                // The fallback is computed from the holder's file, which the check above has just
                // confirmed is still the file this load began for.
                holder.iconBitmap = FileIconLoader.getFallbackIcon(FolderTopItemsAdapter.this.context, holder.file);
                holder.iconView.setImageBitmap(holder.iconBitmap);
            }
        }).executeSafely(new String[0]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((TopItemViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        // The size follows the files list passed to the constructor.
        return this.files.size();
    }
}
