/*
 * Shows a list of FolderInfo entries, each row a FolderViewHolder with a count, name, relative
 * path and a nested top-items list. Binding links holder and folder in both directions through
 * folderViewHolder.folderInfo and folderInfo.folderHolder. Recycling breaks the link on both
 * sides, so a folder does not keep pointing at a holder that now shows another folder. A folder's
 * itemAdapter must exist before its row is bound, or the nested list is not bound.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.StorageType;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo.FolderViewHolder;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.util.ArrayList;

public class FolderListAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<FolderInfo> folders;
    private LayoutInflater inflater;
    private FolderSelectListener listener;

    public interface FolderSelectListener {
        void onFolderSelected(FolderInfo folderInfo);
    }

    public FolderListAdapter(Context context, ArrayList<FolderInfo> folders, FolderSelectListener folderSelectListener) {
        this.folders = folders;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = folderSelectListener;
    }

    public FolderViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Each holder gets the folder-select listener at creation; the adapter itself never calls
        // it.
        return new FolderViewHolder(this.inflater.inflate(R.layout.item_folder_infos_list_item, viewGroup, false), this.listener);
    }

    public void bindHolder(FolderViewHolder folderViewHolder, int position) {
        FolderInfo folderInfo = this.folders.get(position);
        folderViewHolder.folderInfo = folderInfo;
        folderInfo.folderHolder = folderViewHolder;
        // A count of 5 or more gets a prefix, so 5 shows "View All 5" while 4 shows "4".
        if (folderInfo.fileCount >= 5) {
            folderViewHolder.countView.setText("View All " + folderInfo.fileCount);
        } else {
            folderViewHolder.countView.setText("" + folderInfo.fileCount);
        }
        folderViewHolder.nameView.setText(folderInfo.folderName);
        folderViewHolder.pathView.setText(StorageType.toRelativePath(folderInfo.getPath()));
        // Without an itemAdapter the nested list is not rebound, so a recycled row can still show
        // the previous folder's items. Only a debug line is logged in that case.
        if (folderInfo.itemAdapter != null) {
            folderViewHolder.bindTopItems(folderInfo.itemAdapter);
            return;
        }
        AppUtils.logDebug("===== This line should not be reached After real loading:- " + folderInfo.folderName);
    }

    public void recycleHolder(FolderViewHolder folderViewHolder) {
        super.onViewRecycled(folderViewHolder);
        // The null check lets a holder that was never bound, or was already cleared, be recycled
        // without error.
        if (folderViewHolder.folderInfo != null) {
            folderViewHolder.folderInfo.folderHolder = null;
            folderViewHolder.folderInfo = null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((FolderViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        recycleHolder((FolderViewHolder) viewHolder);
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }
}
