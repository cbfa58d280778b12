/*
 * Shows the most recent images in a three-column grid, grouped under date headers. setupViews
 * finds the list, builds the grid and an adapter over the shared items list, and then starts a
 * RecentImagesLoadTask. In the background the task reads up to 300 images, newest first, groups
 * them by day and builds a flat list in which each DateGroup header is followed by its files. On
 * completion that list is appended to items. A tapped image goes to the FileReadyListener, and
 * detaching cancels the task.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.ImageInfoAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.listeners.FileReadyListener;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

public class RecentImagesFragment extends BaseSupportFragment {
    RecyclerView imageList;
    ImageInfoAdapter imageAdapter;
    ArrayList<Object> items;
    GridLayoutManager gridLayoutManager;
    RecentImagesLoadTask loadTask;
    private FileReadyListener listener;
    public RecentImagesFragment() {
        // Required empty public constructor
    }

    public static RecentImagesFragment newInstance(int pageNumber,FileReadyListener listener) {
        RecentImagesFragment fragment = new RecentImagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The listener is kept in a field, not in the arguments, so only instances made here have
        // one.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    /**
     * Cancels and drops the load task so that a later detach does not cancel it again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if(loadTask!=null){
            loadTask.cancelLoad(true);
            loadTask = null;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_recent_images, container, false);
        return rootView;
    }

    /**
     * The order matters: loadData finds the RecyclerView, onPostInit configures it and creates
     * items, and only then does loading start, because onPreExecute clears items.
     */
    @Override
    protected void setupViews() {
        loadData();
        onPreInit();
        onPostInit();
        loadRecentImages();
    }

    @Override
    protected void loadData() {
        imageList = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);
    }

    /**
     * Builds a three-column grid in which each item's span comes from its type in items, then
     * attaches an adapter that reports taps to onImageSelected.
     */
    @Override
    protected void onPostInit() {
        super.onPostInit();

        imageList.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);

        // date headers span the whole row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header at position 0 fills the whole row, so the images at positions 1 to 3
                // fill the next row.
                return items.get(position) instanceof DateGroup ? 3 : 1;
            }
        });

        imageList.setLayoutManager(gridLayoutManager);
        items = new ArrayList<>();
        imageAdapter = new ImageInfoAdapter(getActivity(), items, imageList, 50,new ImageInfoAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(CachedFile cachedFile) {
                onImageSelected(cachedFile);
            }
        });
        imageList.setAdapter(imageAdapter);
        logMessage("rvImageInfos.setAdapter");
    }


    private void loadRecentImages() {
        loadTask = new RecentImagesLoadTask();
        loadTask.executeSafely();
    }


    /**
     * A limit of zero or below becomes 300. Rows come newest first by DATE_ADDED, and the count is
     * checked before moveToNext, so the cursor stops right after the limit: with a limit of 2 and
     * 5 rows, only the first two are kept. On an exception it reports the problem and returns
     * whatever was collected so far.
     */
    public static ArrayList<CachedFile> getRecentImages(Context context, int maximumFiles) {
        ArrayList<CachedFile> result = new ArrayList<CachedFile>();
        try {
            if(maximumFiles <= 0){
                maximumFiles = 300;
            }
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED
            };

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.Images.Media.DATE_ADDED + " desc");
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    String path, timestamp;

                    // the "_data" column holds the file path
                    path = cursor.getString(dataColumn);
                    timestamp = cursor.getString(dateAddedColumn);
                    result.add(new CachedFile(path, timestamp));
                    count++;
                } while (count < maximumFiles && cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ExceptionManager.handleException(context,e,"Error in Recent getImages  ");
        }
        return result;
    }


    public void onImageSelected(CachedFile imageData) {
        listener.onFileReady(imageData.getFile());
    }


    /**
     * Runs on the parallel executor held by BaseAsyncTask.ExecutorHolder.
     */
    class RecentImagesLoadTask extends BaseAsyncTask {

        @Override
        protected void onPreExecute() {
            items.clear();
        }

        @Override
        protected Executor getExecutor() {
            return BaseAsyncTask.ExecutorHolder.parallelExecutor;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadGroupedImages(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImagesLoaded((ArrayList<Object>) result);
        }


        public void cancelLoad(final boolean mayInterrupt) {
            // Always passes true, whatever mayInterrupt is.
            cancel(true);
        }

        /**
         * Files are keyed by their day, formatted as dd-MM-yyyy, in a LinkedHashMap, so the days
         * keep the newest-first order. Each key is parsed back into the Date for its DateGroup,
         * and each file gets a link to its group. For example, three files on one day and two on
         * the day before give header(3), three files, header(2), two files. A day whose key fails
         * to parse is skipped, and any other failure returns the partial list.
         */
        protected ArrayList<Object> loadGroupedImages(Object... params) {
            ArrayList<Object> result = new ArrayList<Object>();
            try {
                ArrayList<CachedFile> files = getRecentImages(getActivity(), 300);


                LinkedHashMap<String, ArrayList<CachedFile>> fileGroups = new LinkedHashMap<>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                for (CachedFile file : files) {
                    String fileDate = dateFormat.format(new Date(file.timestamp));
                    if (!fileGroups.containsKey(fileDate)) {
                        fileGroups.put(fileDate, new ArrayList<CachedFile>());
                    }
                    fileGroups.get(fileDate).add(file);
                }
                for (String dateStr : fileGroups.keySet()) {
                    Date date;
                    try {
                        date = dateFormat.parse(dateStr);
                        ArrayList<CachedFile> dateItems = fileGroups.get(dateStr);
                        DateGroup group = new DateGroup(date, dateItems.size());
                        result.add(group);
                        for (CachedFile item : dateItems) {
                            item.group = group;
                            result.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Error e) {
                ExceptionManager.handleError(getActivity(), e, "Error in loading Files And Folder async task ");
            } catch (Exception e) {
                ExceptionManager.handleException(getActivity(), e, "Error in loading Files And Folder async task ");
            }
            return result;
        }


        /**
         * items was cleared in onPreExecute, so this replaces the grid's contents. A cancelled
         * task or an empty result leaves the grid empty.
         */
        protected void onImagesLoaded(ArrayList<Object> result) {
            if (isCancelled() == false) {
                if (result != null && result.size() != 0) {
                    items.addAll(result);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
