/*
 * Shows a two-column staggered grid of trending works fetched page by page through
 * TrendingWorkManager, filtered by tokens (Category objects and keyword strings) entered in a tag
 * input. setupViews loads cached works, builds the grid, builds the tag input (which may pre-fill
 * tokens from the host's search text), then either loads the first page at once or runs a token
 * search after a short delay. Every search goes runSearch, then applySearch, then loadFirstPage,
 * which cancels any pending loadTask; reaching the end of the grid calls loadNextPage.
 * trendingWorks, the list given to TrendingAdapter, is cleared and refilled by each load. The host
 * activity must implement TemplatesCallback, and it receives clicked works through it.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbApi.FormApiTask;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.TrendingAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.Category;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.TaggedImageFilterCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplatesFragment extends BaseSupportFragment {

    RecyclerView recyclerView;
    TrendingAdapter trendingAdapter;
    ArrayList<TrendingWork> trendingWorks;
    FormApiTask loadTask;
    TemplatesCallback callback;
    TrendingWorkManager trendingManager;
    StaggeredGridLayoutManager layoutManager;
    /**
     * Passed to fetchFirstPage on every search; it starts true and setupTokenInput sets it true
     * again.
     */
    boolean forceRefresh = true;

    TaggedImageFilterCompletionView tagInput;
    ImageView searchButton;
    TextView pagerInfoView;
    ArrayList<Category> selectedCategories;
    ArrayList<String> selectedKeywords;
    TagFilterAdapter filterAdapter;
    /**
     * Token found from the host's search text during setupTokenInput; when several words match, it
     * holds the last one. A non-null value makes setupViews run a token search instead of a plain
     * first-page load.
     */
    Object similarItem;
    /**
     * Stays false until the runnable posted at the end of setupTokenInput runs, so onTokenAdded
     * ignores tokens added while pre-filling.
     */
    boolean editorReady = false;
    /**
     * Set when a next-page fetch fails; the scroll listener skips paging while it is set and
     * clears it once the list can scroll down again.
     */
    boolean nextPageFailed = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before setupViews, because every view lookup in it reads from
        // rootView.
        createView(inflater, container);
        setupViews();
        return rootView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_trending_works, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        // Order matters: loadData creates trendingManager and trendingWorks, which onPostInit
        // passes to the adapter, and loadFirstPage needs both the adapter from onPostInit and
        // searchButton from setupTokenInput.
        loadData();
        onPreInit();
        onPostInit();

        setupTokenInput();

        // similarItem is only known after setupTokenInput has run, so this check must come after
        // it; the search waits 500 ms.
        if( similarItem == null ) {
            loadFirstPage();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runSearch();
                }
            }, 500);
        }

        // The tag input is made visible after one second, and only if the activity is still
        // available by then.
        tagInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                logMessage("showUISoftKeyboardIfPossible : " + isActivityUnavailable());
                if( ! isActivityUnavailable() ) {
                    tagInput.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    @Override
    protected void loadData() {
        // The grid starts with whatever works the manager already holds, before any fetch
        // finishes.
        trendingManager = TrendingWorkManager.getInstance(getActivity());
        trendingWorks = new ArrayList<>();

        trendingWorks.addAll(trendingManager.getTrendingWorks());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement TemplatesCallback.
        callback = (TemplatesCallback) activity;
    }

    protected void setupTokenInput() {

        selectedCategories = new ArrayList<>();
        selectedKeywords = new ArrayList<>();
        // Resets the filter state, so each call starts from no selected categories or keywords.
        forceRefresh = true;

        pagerInfoView = (TextView)rootView.findViewById(R.id.tvPagerInfo);
        pagerInfoView.setText("");

        tagInput = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        // Duplicate tokens are refused, clicking a token deletes it, and threshold 0 lets the
        // dropdown open with no text typed.
        tagInput.allowDuplicates(false);
        tagInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        tagInput.setThreshold(0);
        // Opens the suggestion dropdown on the first touch if it is not already showing; returning
        // false lets the normal touch handling still run.
        tagInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logMessage("Focus changed : " + event.getAction());
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    if( ! tagInput.isPopupShowing() ) {
                        tagInput.showDropDown();
                    }
                }
                return false;
            }
        });

        filterAdapter = new TagFilterAdapter(trendingManager.getCategories(), trendingManager.getCaptions());
        tagInput.setAdapter(filterAdapter);


        // The host's search text becomes tokens: first the whole cleaned string is looked up; if
        // that fails and it has spaces, each word of four or more characters is looked up. For
        // example, "happy birthday to you" looks up "happy" and "birthday" and skips "to" and
        // "you".
        if( callback.hasSearchText() ) {
            String filteredString = callback.getSearchText().toString().trim();
            if( TextUtils.isEmpty(filteredString) == false ) {
                filteredString = AppUtils.replaceNonAlphanumeric(filteredString, " ");
                similarItem = trendingManager.findItem(filteredString);
                logMessage(" getSimilarCategoryOrKeyword (" + filteredString + ") : " + similarItem);
                if( similarItem == null ) {
                    if( filteredString.indexOf(" ") != -1 ) {
                        // Splitting on a single space gives empty parts where spaces repeat; the
                        // length check drops them.
                        String[] parts = filteredString.split(" ");
                        List<Object> objectsToSet = new ArrayList<>();
                        for( String part : parts ) {
                            if( part.length() >= 4 ) {
                                Object item = trendingManager.findItem(part);
                                if( item != null ) {
                                    objectsToSet.add(item);
                                }
                            }
                        }
                        logMessage("objectsToSet  : "+ objectsToSet.size());
                        if( objectsToSet.size() > 0 ) {
                            for( Object token : objectsToSet ) {
                                tagInput.addObject(token);
                                // When several words match, each is added as a token and
                                // similarItem ends as the last one.
                                similarItem = token;
                            }
                        }
                    }
                } else {
                    tagInput.addObject(similarItem);
                }
            }
        }

        searchButton = (ImageView)rootView.findViewById(R.id.imgSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                runSearch();
            }
        });

        // The keyboard's search action runs the search and returns true so the event is consumed;
        // other actions return false.
        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean action = false;
                if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    runSearch();
                    hideKeyboard(tagInput);
                    action = true;
                }
                return action;
            }
        });

        // Once editorReady is set, adding a Category or String token starts a search at once;
        // removing a token does nothing until the next search.
        tagInput.setTokenListener(new TokenCompleteTextView.TokenListener<Object>() {
            @Override
            public void onTokenAdded(Object hashtag) {
                logMessage("onTokenAdded" + hashtag);

                if( editorReady ) {
                    if( hashtag instanceof Category ) {
                        runSearch();
                        hideKeyboard(tagInput);
                    }

                    if( hashtag instanceof String ) {
                        runSearch();
                        hideKeyboard(tagInput);
                    }
                }
            }

            @Override
            public void onTokenRemoved(Object hashtag) {
            }
        });

        // Tokens added during setup must not start a search
        tagInput.post(new Runnable() {
            @Override
            public void run() {
                editorReady = true;
            }
        });
    }

    /**
     * Any exception while getting the input service or hiding the keyboard is caught and ignored,
     * so callers are never interrupted.
     */
    public void hideKeyboard(View view){
        try {
            InputMethodManager inputMethodManager =  (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Splits the current tokens by type and ignores any other type. For example, tokens [Category
     * "Love", "sunset"] give cats [Love] and keys ["sunset"].
     */
    public void runSearch() {
        List<Object> searchObjects = tagInput.getObjects();

        ArrayList<Category> cats = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();

        for( Object obj : searchObjects ) {
            if( obj instanceof Category ) {
                cats.add((Category) obj);
            } else if( obj instanceof String ) {
                keys.add( (String) obj);
            }
        }

        logMessage("Filter : " + android.text.TextUtils.join(", ", searchObjects));

        applySearch(cats, keys, forceRefresh);
    }

    /**
     * Dropdown adapter for the tag input: allItems is the fixed list of categories followed by
     * keywords, and items is the subset shown now, which TagFilter replaces.
     */
    class TagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Object> items = new ArrayList<>();
        LayoutInflater inflater;
        TagFilter filter;
        ArrayList<Object> allItems;
        /**
         * Inflated rows keyed by class simple name, "_" and toString; convertView is not used, so
         * each distinct item is inflated once and its view reused.
         */
        HashMap<String, View> viewCache;

        public TagFilterAdapter( ArrayList<Category> categories, ArrayList<String> keywords ) {
            items.addAll( categories );
            items.addAll( keywords );

            allItems = new ArrayList<>();
            allItems.addAll( categories );
            allItems.addAll( keywords );

            filter = new TagFilter();

            inflater = getActivity().getLayoutInflater();

            viewCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            Object item = getItem(position);

            // The key keeps a Category and a keyword with the same text apart, e.g.
            // "Category_Love" and "String_Love".
            if( viewCache.containsKey( item.getClass().getSimpleName() + "_" + item.toString() ) ) {
                view = viewCache.get( item.getClass().getSimpleName() + "_" + item.toString() );
            } else {

                if (item instanceof Category) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if( item instanceof String ) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                }

                ((TextView)view.findViewById(R.id.tvDisplayName)).setText( item.toString() );
                viewCache.put( item.getClass().getSimpleName() + "_" + item.toString(), view );
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class TagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                logMessage("performFiltering : " + constraint  + " , " );
                FilterResults filterResults = new FilterResults();
                if (TextUtils.isEmpty(constraint))
                {
                    ArrayList<Object> results = new ArrayList<>();
                    for( Object item : allItems ) {
                        results.add( item );
                    }
                    filterResults.values = results;
                    filterResults.count = results.size();
                }
                else
                {
                    String lowerConstraint = constraint.toString().toLowerCase();
                    ArrayList<Object> filtered = new ArrayList<>();

                    for( Object item : allItems ) {
                        if( item.toString().toLowerCase().contains(lowerConstraint)  ) {
                            filtered.add( item );
                        }
                    }

                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                logMessage("publishResults : " + constraint  + " , " + results );
                // Runs on the UI thread and replaces the shown items; a zero count leaves the list
                // empty.
                items.clear();
                if (results.count != 0) {
                    items.addAll( (List<Object>) results.values );
                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Rebuilds the dropdown from the manager's current categories and captions; the null check
     * covers calls made before loadData has set trendingManager.
     */
    public void reloadFilterAdapter() {
        logMessage("reloadFilterAdapter");
        if( trendingManager != null ) {
            filterAdapter = new TagFilterAdapter(trendingManager.getCategories(), trendingManager.getCaptions());
            tagInput.setAdapter(filterAdapter);
        }
    }


    /**
     * Shows only the total, e.g. 42 gives "42 Items ".
     */
    private void updateItemCount(int totalCount, int pageCount ) {
        pagerInfoView.setText(totalCount + " Items " );
    }

    /**
     * Stores the filters in fields because loadFirstPage reads them from there; each search
     * replaces the previous selection.
     */
    private void applySearch(ArrayList<Category> categories, ArrayList<String> keywords, boolean forceRefresh ) {
        this.selectedCategories = categories;
        this.selectedKeywords = keywords;
        this.forceRefresh = forceRefresh;
        loadFirstPage();
    }

    @Override
    protected void onPostInit() {

        recyclerView = (RecyclerView)rootView.findViewById(R.id.rvTrendingWorks);
        recyclerView.setHasFixedSize(true);
        // Two columns, laid out vertically.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // onRetry reloads the first page using the current filters.
        trendingAdapter = new TrendingAdapter(getActivity(), trendingWorks, recyclerView, 100, new TrendingAdapter.TrendingListener() {
            @Override
            public void onItemClick(TrendingWork trendingWork) {
                onWorkClicked(trendingWork);
            }

            @Override
            public void onRetry() {
                loadFirstPage();
            }
        });
        recyclerView.setAdapter(trendingAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when the list cannot move further down.
                boolean lastItemReached = !recyclerView.canScrollVertically(1);
                // The loading and error states act as the in-flight guard, so scrolling during a
                // load does not request the same page again. After an error, paging stays stopped
                // until onRetry reloads the first page. A failed next page is asked for again only
                // once the list has left its end and comes back to it.
                if( lastItemReached == false ) {
                    nextPageFailed = false;
                }
                if( lastItemReached == false || nextPageFailed || trendingAdapter.isLoadingShown() || trendingAdapter.isErrorShown() || NetworkType.checkConnection(getActivity()) == false ) {
                    // only load more at the end of the list, when idle and online
                    return;
                }

                loadNextPage();
            }
        });
    }

    private void loadNextPage() {
        // Does nothing when the manager reports no further page; the search button stays hidden
        // while the fetch runs and both callbacks show it again.
        if( trendingManager.hasNextPage() ) {
            searchButton.setVisibility(View.INVISIBLE);
            trendingAdapter.showLoading();
            recyclerView.scrollToPosition(trendingAdapter.getItemCount() - 1);
            loadTask = trendingManager.fetchNextPage(new TrendingWorkManager.TrendingCallback() {
                @Override
                public void onSuccess(ArrayList<TrendingWork> works, int totalCount, int pageCount, boolean categoriesChanged) {
                    // Refills the list from the manager's getTrendingWorks instead of appending
                    // works.
                    trendingWorks.clear();
                    trendingWorks.addAll( trendingManager.getTrendingWorks());

                    trendingAdapter.clearStates();
                    loadTask = null;
                    searchButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(String message) {
                    AppUtils.showShortToast(getActivity(), "Error loading next page data : " + message);
                    // Stops the scroll listener from asking for the same page again until the list
                    // leaves its end.
                    nextPageFailed = true;
                    trendingAdapter.clearStates();
                    loadTask = null;
                    searchButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void loadFirstPage(){
        // Old results are dropped before the new search is requested.
        trendingWorks.clear();
        // A load still running for an earlier search is cancelled, so its results never arrive.
        if( loadTask != null ) {
            loadTask.cancel(true);
        }
        searchButton.setVisibility(View.INVISIBLE);
        trendingAdapter.showLoading();
        loadTask = trendingManager.fetchFirstPage(this.selectedCategories, this.selectedKeywords, this.forceRefresh, new TrendingWorkManager.TrendingCallback() {
            @Override
            public void onSuccess(ArrayList<TrendingWork> works, int totalCount, int pageCount, boolean categoriesChanged) {
                // Appends to the list that was cleared when this load started.
                trendingWorks.addAll( works );
                trendingAdapter.clearStates();
                loadTask = null;
                updateItemCount( totalCount, pageCount );
                searchButton.setVisibility(View.VISIBLE);

                // When the categories or captions changed, the tag dropdown is rebuilt from the
                // manager's current lists.
                if( categoriesChanged ) {
                    reloadFilterAdapter();
                }
            }

            @Override
            public void onError(String message) {
                // Shows the error state, which also blocks paging in the scroll listener until
                // onRetry reloads the first page.
                trendingAdapter.showError();
                loadTask = null;
                searchButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onWorkClicked(TrendingWork trendingWork) {
        callback.onTemplateSelected( trendingWork );
    }

    /**
     * Creates the fragment with the base class's layoutResId field set.
     */
    public static TemplatesFragment newInstance( int layoutResId ) {
        TemplatesFragment fragment = new TemplatesFragment();
        fragment.layoutResId = layoutResId;
        return fragment;
    }

    /**
     * Host contract: setupTokenInput checks hasSearchText before reading getSearchText, and
     * onTemplateSelected receives the work clicked in the grid.
     */
    public interface TemplatesCallback {
        public void onTemplateSelected(TrendingWork trendingWork);

        String getSearchText();

        boolean hasSearchText();
    }

}
