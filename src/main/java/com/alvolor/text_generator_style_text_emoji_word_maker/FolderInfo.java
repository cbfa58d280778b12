/*
 * Models one folder of a file picker: its path, the names of files whose extension is in an
 * optional list, a preview of at most 15 of those files for a horizontal row, and a lazily built
 * three-column grid of all of them. Names come either with the constructor or later from
 * loadFiles, setFileNames or initFileAdapter, and each route runs applyFilter, which trims the
 * names, sets fileCount and rebuilds the preview adapter. createView inflates the detail view and
 * must run before initFileAdapter, which needs the RecyclerView and grid manager it sets up. Grid
 * icons load late: holders wait a second and check they are near the visible rows, and a scroll
 * that comes to rest reruns loading after a short delay.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.StorageType;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.FolderFilesAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.FolderListAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.FolderTopItemsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderInfo {

    /**
     * Receives icon and back clicks from the preview row, the grid and the header.
     */
    FolderListener listener;

    public File folder;
    public ArrayList<File> files;

    public List<String> extensions;
    public String folderName;
    public String[] fileNames;

    public boolean initialized;
    public boolean enabled;

    public FolderTopItemsAdapter itemAdapter;

    public FolderViewHolder folderHolder;

    /**
     * Number of names left after filtering; it stays 0 while the listing is deferred.
     */
    public int fileCount = 0;

    /**
     * Latest scroll state reported by the grid, updated by the scroll listener set in
     * initFileAdapter.
     */
    public int scrollState;
    private GridLayoutManager gridLayoutManager;
    public View rootView;
    private RecyclerView recyclerView;

    public Context context;

    private FolderFilesAdapter fileAdapter;

    /**
     * True while the names are still to be read from the folder itself; set to false as soon as
     * names arrive.
     */
    public boolean listFromDisk = false;

    /**
     * Created with the constructing thread's Looper, so a FolderInfo must be built on a thread
     * that has one, such as the main thread.
     */
    Handler handler = new Handler();

    /**
     * Asks the grid adapter to load icons for the rows now shown; any exception is logged and
     * swallowed so the posted task does not end the message loop.
     */
    Runnable loadIconsTask = new Runnable() {

        @Override
        public void run() {
            logMessage("Running handler loadRealIcons");
            try {
                fileAdapter.loadVisibleImages(gridLayoutManager, recyclerView);
            } catch (Exception e) {
                logMessage("Error in handler loadRealIcons");
                e.printStackTrace();
            }
        }
    };

    private void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }

    /**
     * Given names are filtered at once and fill files. Null names postpone the listing: the
     * preview is then built from fileList exactly as passed. A non-null fileList becomes the files
     * list itself, so filtering clears and refills the caller's list.
     */
    public FolderInfo(Context context, String path, String[] names, ArrayList<File> fileList, FolderListener listener,
            List<String> extensions) {

        this.context = context;
        folder = new File(path);
        files = new ArrayList<File>();
        folderName = folder.getName();
        fileNames = names;

        this.extensions = extensions;
        this.listener = listener;

        if (fileList != null)
            files = fileList;

        initialized = true;
        enabled = true;

        if (names != null) {
            // Overwritten by applyFilter with the count left after filtering.
            fileCount = names.length;
            listFromDisk = false;
            applyFilter(); // Populates files
        } else {
            listFromDisk = true;
            // This adapter is replaced once names arrive, since buildFileList makes a new one.
            itemAdapter = new FolderTopItemsAdapter(context, fileList, listener);
        }

        recyclerView = null;
        fileAdapter = null;
        rootView = null;

    }

    public void loadFiles() {
        if (fileNames == null) {
            // File.list gives null when the folder cannot be listed; applyFilter turns that into
            // an empty list.
            String[] dirList = folder.list();
            setFileNames(dirList);
        }
    }

    /**
     * The first set wins, a null listing counting as no files, and later calls are ignored.
     */
    public void setFileNames(String[] dirList) {
        if (fileNames == null) {
            listFromDisk = false;
            fileNames = dirList;
            applyFilter(); // Populates files
        }
    }

    public File getFile(int position) {
        // position indexes fileNames after filtering, so it must be below fileCount.
        return new File(getPath() + File.separator + fileNames[position]);
    }

    private void applyFilter() {

        // Listing a folder that is missing, unreadable or not a folder gives null: it holds no
        // files.
        if (fileNames == null) {
            fileNames = new String[0];
        }

        if (extensions != null) { // Apply filter
            List<String> filtered = new ArrayList<>();
            for (String name : fileNames) {
                // The extension is the text after the last dot and is matched case-sensitively:
                // with the list [jpg], "a.jpg" is kept, "a.JPG" and "README" are dropped, and
                // "x.tar.gz" is tested as "gz".
                int dotIndex = name.lastIndexOf('.');
                if (dotIndex != -1 && extensions.contains(name.substring(dotIndex + 1)))
                    filtered.add(name);
            }
            fileNames = filtered.toArray(new String[filtered.size()]);
        }

        fileCount = fileNames.length;

        buildFileList();

    }

    public void buildFileList() {
        // Clearing first lets the method run again without leaving duplicates.
        files.clear();

        int dirListLength = fileNames.length;

        if (extensions == null) {
            for (int j = 0; j < dirListLength; j++) {
                files.add(getFile(j));

                // The preview holds at most 15 files: with 40 matching names, files keeps the
                // first 15 while fileCount stays 40.
                if (files.size() >= 15)
                    break;

            }
        } else {
            for (int j = 0; j < dirListLength; j++) {

                // Names here were already filtered by applyFilter; each is checked again with
                // AppUtils.getExtension before it joins the preview.
                String extension = AppUtils.getExtension(fileNames[j]);

                if (extension != null && extensions.contains(extension)) {

                    files.add(getFile(j));

                    if (files.size() >= 15)
                        break;
                }
            }
        }

        // A new adapter on each call, so a folder row must rebind itemAdapter to show the new
        // preview.
        itemAdapter = new FolderTopItemsAdapter(context, files, listener);
    }

    // Restarts the delayed loading of visible icons
    private void scheduleIconLoad(int delay) {
        // Removing the pending run first means a burst of requests leads to one load, delay
        // milliseconds after the last request.
        handler.removeCallbacks(loadIconsTask);
        handler.postDelayed(loadIconsTask, delay);
    }

    public void initFileAdapter(Context context, String[] names) {
        // The grid adapter is built once and later calls do nothing. It needs createView to have
        // run, since recyclerView and gridLayoutManager are set only there.
        if (fileAdapter == null) {
            // Covers a folder whose listing was deferred and never loaded; names given earlier are
            // kept as they are.
            if (listFromDisk && fileNames == null) {
                fileNames = folder.list();
                applyFilter();
            }

            fileAdapter = new FolderFilesAdapter(context, gridLayoutManager, recyclerView, fileNames, this,
                    new FolderFilesAdapter.FileClickListener() {

                        @Override
                        public void onFileClicked(File file, Drawable drawable) {
                            listener.onIconClicked(file, drawable);
                        }
                    });

            // Keeps up to 10 off-screen cells bound, so short scrolls back reuse them without
            // binding again.
            recyclerView.setItemViewCacheSize(10);
            recyclerView.setAdapter(fileAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    scrollState = newState;
                    switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Icons load only once scrolling has stopped for 250 ms, keeping loading
                        // work out of flings.
                        scheduleIconLoad(250);
                        break;
                    default:
                        break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                }
            });

            // First load for the cells shown when the grid appears.
            scheduleIconLoad(500);
        }
    }

    /**
     * Create View of folder (partial) containing items.
     *
     * @param inflater
     *            Inflator
     * @param container
     *            Container
     * @return View
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built once and reused on later calls.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.partial_ll_folder_contents, container, false);

        // Inflated without attaching so its layout params come from container, then added here;
        // callers must not add it again.
        container.addView(rootView);

        ((TextView) rootView.findViewById(R.id.tvItemTypeFolderContentsFolderName)).setText(folderName);

        // toRelativePath drops the folder name itself, so the header shows the parent path as the
        // folder list row does, for example "/a/b/Pics" becomes "/a/b".
        ((TextView) rootView.findViewById(R.id.tvItemTypeFolderContentsFolderPath))
                .setText(StorageType.toRelativePath(folder.getPath()));

        // The singular form is used for one file and for none: 0 gives "0 Item", 2 gives "2
        // Items".
        if (fileCount > 1)
            ((TextView) rootView.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(fileCount + " Items");
        else
            ((TextView) rootView.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).setText(fileCount + " Item");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFilesInFolder);

        // Three columns; the icon loaders use this manager to find which cells are visible.
        gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        rootView.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onBackClicked();
            }
        });

        return rootView;
    }

    /**
     * Holder for one grid cell; it loads its file's icon only when near the visible cells, and the
     * loading and loaded flags keep it from starting a second load.
     */
    public static class FileItemViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView nameView;
        public TextView sizeView;
        public ImageView iconView;

        public FolderFilesAdapter adapter;
        FolderFilesAdapter.FileClickListener listener;

        public File file;
        FileIconLoader imageTask;
        boolean loading = false, loaded = false;

        public FileItemViewHolder(View view, FolderFilesAdapter adapter,
                FolderFilesAdapter.FileClickListener fileClickListener) {
            super(view);

            this.adapter = adapter;
            this.listener = fileClickListener;

            itemView = view;

            nameView = (TextView) view.findViewById(R.id.tvItemTypeFileListItemFileName);
            sizeView = (TextView) view.findViewById(R.id.tvItemTypeFileListItemFileSize);
            iconView = (ImageView) view.findViewById(R.id.imgItemTypeFileListItemIcon);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (file != null) {
                        listener.onFileClicked(file, iconView.getDrawable());
                    } else {
                        AppUtils.logDebug("=========== This should not happen file is null in onClick");
                    }
                }
            });

        }

        public void bindFile(final File file) {

            // Binding the same path again keeps the current icon and load; a different file resets
            // the flags, cancels a running load and clears the image.
            if (this.file == null || !this.file.getAbsolutePath().equals(file.getAbsolutePath())) {

                loading = false;
                loaded = false;

                if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING) {
                    imageTask.cancelTask(true);
                    imageTask = null;
                }

                this.file = file;

                iconView.setImageBitmap(null);

                Handler handler = new Handler();

                // Waiting a second before checking visibility skips loads for cells that pass by
                // during a fast scroll.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadIconIfVisible();
                    }
                }, 1000);

            }

        }

        public void loadIconIfVisible() {
            if (!loaded && !loading && isVisibleOnScreen())
                startIconLoad();
        }

        /**
         * Counts a cell as visible within 10 positions of the shown range: if cells 12 to 20 are
         * shown, positions 2 to 30 qualify.
         */
        private boolean isVisibleOnScreen() {
            GridLayoutManager layoutManager = (GridLayoutManager) adapter.recyclerView.getLayoutManager();
            int currentPosition = getAdapterPosition();

            AppUtils.logDebug(currentPosition + " ,, " + (layoutManager.findFirstVisibleItemPosition() - 10) + " ,, "
                    + (layoutManager.findLastVisibleItemPosition() + 10));

            return currentPosition >= layoutManager.findFirstVisibleItemPosition() - 10
                    && currentPosition <= layoutManager.findLastVisibleItemPosition() + 10;
        }

        private void startIconLoad() {

            loading = true;
            loaded = false;

            imageTask = new FileIconLoader(adapter.context, file, new FileIconLoader.Callback() {

                @Override
                public void onIconLoaded(Bitmap iconBitmap) {

                    loading = false;

                    // The bitmap is shown only if the cell is still near the screen; otherwise
                    // loaded stays false, so a later loadIconIfVisible can try again.
                    if (FileItemViewHolder.this.isVisibleOnScreen()) {
                        loaded = true;

                        Animation animation = AnimationUtils.loadAnimation(adapter.context, android.R.anim.fade_in);
                        iconView.setImageBitmap(iconBitmap);
                        iconView.startAnimation(animation);

                    }
                }

                @Override
                public void onNoIcon() {
                    // Both flags are cleared, so the file is tried again on the next visibility
                    // check.
                    loading = false;
                    loaded = false;
                }
            });

            imageTask.executeSafely(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});

        }

    }

    /**
     * Holder for one row of the folder list; the binding code must set folderInfo and call
     * bindTopItems with that folder's itemAdapter.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView nameView;
        public TextView pathView;

        public TextView countView;
        public RecyclerView topItemsView;
        public LinearLayoutManager layoutManager;

        public FolderInfo folderInfo;
        FolderListAdapter.FolderSelectListener listener;

        public FolderViewHolder(View view, FolderListAdapter.FolderSelectListener listener) {
            super(view);

            this.listener = listener;

            itemView = view;

            nameView = (TextView) view.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            pathView = (TextView) view.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            countView = (TextView) view.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);

            topItemsView = (RecyclerView) view.findViewById(R.id.rvTopItemsInFolder);

            layoutManager = new LinearLayoutManager(FbbApplication.getAppContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            topItemsView.setLayoutManager(layoutManager);
            // Matches the cap of 15 preview files built by buildFileList.
            topItemsView.setItemViewCacheSize(15);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (folderInfo != null) {
                        listener.onFolderSelected(folderInfo);
                    } else {
                        AppUtils.logDebug("=========== This should not happen temTypeFolderInfo is null in onClick");
                    }
                }
            });

        }

        public void bindTopItems(FolderTopItemsAdapter fileAdapter) {

            topItemsView.setAdapter(fileAdapter);

        }

    }

    /**
     * Holder for one preview icon; only the icon takes clicks, and the binding adapter must set
     * file for a click to reach the listener.
     */
    public static class TopItemViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView labelView;
        public ImageView iconView;
        public File file;

        public Bitmap iconBitmap;

        public TopItemViewHolder(View view, FolderListener listener) {
            super(view);
            itemView = view;

            iconView = (ImageView) view.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);

            iconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null && file != null) {
                        listener.onIconClicked(file, iconView.getDrawable());
                    } else {
                        AppUtils.logDebug("=========== This should not happen file is null in onClick Top Items " + listener
                                + ",," + file);
                    }
                }
            });

        }

    }

    public interface FolderListener {

        void onIconClicked(File file, Drawable iconDrawable);

        void onBackClicked();

    }

    public String getPath() {
        return folder.getAbsolutePath();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public boolean equals(Object someObject) {
        if (someObject instanceof FolderInfo) {
            // Paths compare ignoring case, so "/a/Pics" equals "/A/pics"; a plain String path is
            // matched the same way.
            return ((FolderInfo) someObject).getPath().equalsIgnoreCase(getPath());
        } else if (someObject instanceof String) {
            return ((String) someObject).equalsIgnoreCase(getPath());
        }
        return false;
    }

}
