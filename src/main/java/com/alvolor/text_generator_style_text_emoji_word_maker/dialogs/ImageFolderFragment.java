/*
 * Lists the folders that hold images from the media store and, when a folder is picked, animates
 * from the folder list to that folder's contents. On view creation the views are wired up, and
 * then a FolderLoadTask starts. In its background step the task queries the external images sorted
 * by bucket display name and groups their file names by parent directory, keeping the order in
 * which each directory first appears. When the task completes, each group becomes a FolderInfo
 * appended to the folders list that the adapter shows. The selectedFolder field ties opening,
 * hiding and back handling together, and chosen files go to the FileReadyListener.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.FolderListAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.listeners.FileReadyListener;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.KeyValueEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ImageFolderFragment extends BaseSupportFragment implements FolderInfo.FolderListener {
    /**
     * Duration in milliseconds. Half of it is used for the outgoing animation and as the delay
     * before the incoming one starts: outgoing runs 250 ms, and incoming starts at 250 ms and runs
     * 500 ms, so a switch ends at 750 ms.
     */
    private final int animDuration = 500;
    /**
     * Set false in onCreate and true only once onFoldersLoaded runs while the activity is still
     * alive and not finishing.
     */
    public boolean loaded;
    private FileReadyListener listener;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private ProgressBar progressBar;
    private Point screenSize;
    private LinearLayout progressContainer;
    private View searchingView;
    private View noFilesView;
    private FolderListAdapter adapter;
    private RecyclerView folderList;
    /**
     * Backs the adapter. It is created once per fragment in loadFolders, cleared in onPreExecute
     * and filled in onFoldersLoaded.
     */
    private ArrayList<FolderInfo> folders;
    private FrameLayout contentsContainer;
    /**
     * Non-null while a folder's contents are shown; handleBack and animateBackToFolders read it.
     */
    private FolderInfo selectedFolder;
    private boolean contentsShown;
    private LinearLayoutManager layoutManager;
    private FolderLoadTask loadTask;

    public ImageFolderFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is kept in a field rather than in the arguments bundle, so only instances made
     * here have one.
     */
    public static ImageFolderFragment newInstance(FileReadyListener listener) {
        ImageFolderFragment fragment = new ImageFolderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Keeps the inflater for building folder views later and the window manager for the
     * screen-size lookup in loadData, so this must run before loadData.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        windowManager = (WindowManager)
                getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_list_image_folders, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        loadData();
    }

    /**
     * Needs rootView and windowManager from createView, and must run before loadFolders, which
     * sets the adapter on folderList and whose task shows and hides these progress views.
     */
    @Override
    protected void loadData() {
        folderList = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFolders);
        folderList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        folderList.setLayoutManager(layoutManager);
        contentsContainer = (FrameLayout) rootView.findViewById(R.id.frItemTypeFolderContentsContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBarListItemType);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.llProgressBarContainer);
        searchingView = rootView.findViewById(R.id.imgListItemTypeSearchingForFiles);
        noFilesView = rootView.findViewById(R.id.imgListItemTypeNoFilesFound);

        screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaded = false;
        if (getArguments() != null) {
        }
    }

    /**
     * The order matters: the views are created and looked up first, because loadFolders and the
     * load task touch them right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();

        //Start loading the image folders
        loadFolders();

        return rootView;
    }

    /**
     * Cancels any unfinished load. onFoldersLoaded also checks isCancelled before it adds folders.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        cancelLoading();
    }

    /**
     * The folders list and the adapter are built only on the first call and reused after that.
     */
    private void loadFolders() {
        if (folders == null) {
            folders = new ArrayList<>();
            adapter = new FolderListAdapter(getActivity(),
                    folders,
                    new FolderListAdapter.FolderSelectListener() {
                        @Override
                        public void onFolderSelected(FolderInfo folder) {
                            folder.loadFiles();
                            // A folder opens only if it holds at least five file names: with 4
                            // files, its files are loaded but nothing is shown.
                            if (folder.fileNames.length >= 5) {
                                openFolder(folder);
                            }
                        }
                    });
        }
        // A view made again for this fragment gets the same adapter.
        folderList.setAdapter(adapter);
        // Cancels any earlier unfinished task before a new one clears and refills the shared
        // folders list.
        cancelLoading();
        loadTask = new FolderLoadTask(getActivity());
        loadTask.executeSafely();
    }

    private void openFolder(FolderInfo folderInfo) {
        // Set before the animation starts so that handleBack sees a folder as open.
        selectedFolder = folderInfo;
        showFolderContents(folderInfo);
    }

    private void hideFolder() {
        // animateBackToFolders reads selectedFolder to hide that folder's view, so it must run
        // before the field is cleared.
        animateBackToFolders();
        selectedFolder = null;
    }

    private void cancelLoading() {
        // Cancels only if a task exists and has not already finished.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancelLoad(true);
        }
    }

    /**
     * The reverse of showFolderContents. The contents container is reset to its resting state,
     * then fades out over 250 ms while growing to 1.3 scale and moving 150 px down. After 250 ms
     * the folder list returns from half alpha, 0.8 scale and 150 px up to its normal state over
     * 500 ms.
     */
    private void animateBackToFolders() {
        contentsShown = false;
        contentsContainer.clearAnimation();
        contentsContainer.setAlpha(1f);
        contentsContainer.setScaleY(1f);
        contentsContainer.setScaleX(1f);
        contentsContainer.setTranslationY(0f);

        contentsContainer.animate()
                .setDuration(animDuration / 2)
                .alpha(0f)
                .scaleX(1.3f)
                .scaleY(1.3f)
                .translationY(150f)
                .setInterpolator(new DecelerateInterpolator());

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                folderList.clearAnimation();
                folderList.setAlpha(0.5f);
                folderList.setScaleX(0.8f);
                folderList.setScaleY(0.8f);
                folderList.setTranslationY(-150f);
                folderList.animate()
                        .setDuration(animDuration)
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationY(0f)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }, (animDuration / 2));
        // The folder's view from createView is hidden only after the full 500 ms, once the
        // fade-out is over.
        if (selectedFolder != null) {
            final View view = selectedFolder.createView(inflater, contentsContainer);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, animDuration);
        }
    }

    /**
     * The folder list fades to half alpha, shrinks to 0.8 and moves 150 px up over 250 ms. After
     * that delay, the contents container starts transparent at 1.3 scale and 150 px down, and
     * animates in over 500 ms. The folder view becomes visible at once and its file adapter is set
     * up.
     */
    private void showFolderContents(FolderInfo folder) {
        contentsShown = true;
        folderList.clearAnimation();
        folderList.setAlpha(1f);
        folderList.setTranslationY(0f);
        folderList.setScaleX(1f);
        folderList.setScaleY(1f);

        folderList.animate()
                .setDuration(animDuration / 2)
                .alpha(0.5f)
                .scaleY(0.8f)
                .scaleX(0.8f)
                .translationY(-150f)
                .setInterpolator(new DecelerateInterpolator());

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentsContainer.clearAnimation();
                contentsContainer.setAlpha(0f);
                contentsContainer.setScaleX(1.3f);
                contentsContainer.setScaleY(1.3f);
                contentsContainer.setTranslationY(150f);

                contentsContainer.animate()
                        .alpha(1f)
                        .setDuration(animDuration)
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }, (animDuration / 2));

        View content = folder.createView(inflater, contentsContainer);
        content.setVisibility(View.VISIBLE);
        folder.initFileAdapter(getActivity(), null);
    }

    public void notifyFileChosen(File file, final Drawable icon) {
        listener.onFileReady(file);
    }

    @Override
    public void onBackClicked() {
        hideFolder();
    }

    @Override
    public void onIconClicked(File image, final Drawable icon) {
        notifyFileChosen(image, icon);
    }

    /**
     * Returns true when the dialog may close. If a folder is open, it is hidden instead and the
     * method returns false, so one back press closes the folder and the next closes the dialog.
     */
    public boolean handleBack() {
        boolean closeDialog = true;
        if (selectedFolder != null) {
            hideFolder();
            closeDialog = false;
        }
        return closeDialog;
    }

    /**
     * An inner class, so it reads and writes the fragment's views, folders and adapter directly.
     */
    public class FolderLoadTask extends BaseAsyncTask {
        Context context;

        public FolderLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Empties the list and tells the adapter before loading starts, then shows the searching
         * state and gives the folder list a 50 dp top margin, which onFoldersLoaded sets back to
         * zero.
         */
        @Override
        protected void onPreExecute() {
            folders.clear();
            adapter.notifyDataSetChanged();

            progressBar.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            searchingView.setVisibility(View.VISIBLE);
            noFilesView.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderList.getLayoutParams();
            params.setMargins(0, AppUtils.dpToPx(getActivity(), 50f), 0, 0);
        }

        /**
         * Returns null if the task was already cancelled. An Error or Exception is reported
         * through ExceptionManager and turned into an empty map, which makes onFoldersLoaded show
         * the no-files view.
         */
        protected Map<String, ArrayList<String>> loadFolderMap(Object... params) {
            Map<String, ArrayList<String>> folders = null;

            if (isCancelled() == false) {
                try {
                    ArrayList<CachedFile> files = queryImages(getActivity());

                    folders = groupByFolder(files);
                } catch (Error e) {
                    ExceptionManager.handleError(getActivity(), e, "Error in loading Files And Folder async task ");
                    folders = new LinkedHashMap<>();
                } catch (Exception e) {
                    ExceptionManager.handleException(getActivity(), e, "Error in loading Files And Folder async task ");
                    folders = new LinkedHashMap<>();
                }
            }
            return folders;
        }

        /**
         * Touches views only while the activity exists and is not finishing. A null or empty map
         * shows the no-files view. Each map entry becomes a FolderInfo with the directory path as
         * key, its file names, and this fragment as the folder listener.
         */
        protected void onFoldersLoaded(Map<String, ArrayList<String>> fileMap) {

            if (getActivity() != null && !getActivity().isFinishing()) {

                searchingView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loaded = true;
                progressContainer.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderList.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                searchingView.setVisibility(View.GONE);

                if (fileMap == null || fileMap.size() == 0) {
                    noFilesView.setVisibility(View.VISIBLE);
                }
                if (isCancelled() == false) {
                    FolderInfo folderInfo;
                    for (String key : fileMap.keySet()) {
                        ArrayList<String> files = fileMap.get(key);
                        // Copies the names into an array of exactly the list's size.
                        String[] fileNames = new String[files.size()];
                        files.toArray(fileNames);
                        folderInfo = new FolderInfo(getActivity(), key, fileNames, null, ImageFolderFragment.this, null);
                        folders.add(folderInfo);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onProgressValues(KeyValueEntry<String, String[]>... progress) {

        }

        @Override
        protected Executor getExecutor() {
            // Tasks on this serial executor run one after another, not at the same time.
            return SERIAL_EXECUTOR;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFolderMap(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches what doInBackground returns from loadFolderMap.
            onFoldersLoaded((Map<String, ArrayList<String>>) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onProgressValues((KeyValueEntry<String, String[]>[]) values);
        }


        public void cancelLoad(final boolean mayInterrupt) {
            cancel(mayInterrupt);
        }

        /**
         * A LinkedHashMap keeps the directories in first-seen order, which follows the query's
         * bucket-name sort. For example, /a/x.jpg, /b/y.jpg, /a/z.jpg give /a with x.jpg and
         * z.jpg, then /b with y.jpg.
         */
        public Map<String, ArrayList<String>> groupByFolder(ArrayList<CachedFile> files) {
            ArrayList<String> filenames;
            String folderPath;
            File file;
            Map<String, ArrayList<String>> folderMap = new LinkedHashMap<>();
            for (CachedFile cachedFile : files) {
                file = cachedFile.getFile();

                folderPath = file.getParent();
                if (folderMap.containsKey(folderPath) == false) {
                    filenames = new ArrayList<>();
                    folderMap.put(folderPath, filenames);
                } else {
                    filenames = folderMap.get(folderPath);
                }
                filenames.add(file.getName());
            }
            return folderMap;
        }

        /**
         * Reads every external image row and keeps the DATA path and the DATE_ADDED string. The
         * _ID lookup only makes sure the column exists, and getColumnIndexOrThrow throws
         * IllegalArgumentException if it does not. Exceptions reach loadFolderMap's catch blocks.
         */
        public ArrayList<CachedFile> queryImages(Context context) {
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED
            };

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc");
            // Presized to the row count, since every row adds exactly one entry.
            ArrayList<CachedFile> result = new ArrayList<CachedFile>(cursor.getCount());
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            if (cursor.moveToFirst()) {
                do {
                    String path, timestamp;
                    // the "_data" column holds the file path
                    path = cursor.getString(dataColumn);
                    timestamp = cursor.getString(dateAddedColumn);
                    result.add(new CachedFile(path, timestamp));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }
}
