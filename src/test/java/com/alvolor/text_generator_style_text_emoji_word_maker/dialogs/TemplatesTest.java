/*
 * Drives MainActivity's Templates tab, its dialogs and the managers behind them against a local
 * ApiServer. The server keeps its JSON state in a temporary directory, and tests rewrite those
 * files to shape its answers. Before each test the seed works.json and profile.json are restored.
 * After each test the background executors are drained, the singletons forgotten and the admin
 * marker and trending cache deleted. Some tests stop the server and restart it on the same port to
 * act out an outage. Every wait goes through waitFor, which advances the main looper while real
 * background threads run. The static helpers here are shared with MyWorksTest.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess.forgetSingletons;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.Orientation;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.Category;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ApiServer;

/** The Templates tab and the dialogs it opens, run through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {

    /**
     * Directory the server reads its JSON state from and writes to, such as works.json,
     * profile.json, devices.json and crashes.json.
     */
    static File state;
    /**
     * Reassigned whenever a test restarts the server after stopping it.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        state = Files.createTempDirectory("api").toFile();
        server = ApiServer.start(state);
        // Both endpoints live on the one local server, under different paths, and are set before
        // any activity starts.
        FbbApi.apiUrl = "http://127.0.0.1:" + server.port() + "/tgApiV1";
        FbbApi.erpUrl = "http://127.0.0.1:" + server.port() + "/tgErpRoot";
        // Clears managers left by earlier test classes so the first test builds them against these
        // URLs.
        forgetSingletons();
    }

    /**
     * Each test's application starts as a new process would: without the managers of an earlier one,
     * once that one's background requests are done (they would make the managers again).
     */
    @After
    public void forgetSingletonsAfter() throws Exception {
        settle();
        forgetSingletons();
        // The marker file turns on the admin upload path, so it is removed so that only the test
        // that creates it sees it.
        new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").delete();
        File[] cached = FbbFileSystem.getTrendingDirectory().listFiles();
        // Cached trending files are removed so an image downloaded in one test cannot satisfy the
        // next.
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    static void settle() {
        // Each pool counts as idle once no thread is active and its queue is empty. Because
        // waitFor also pumps the main looper, results that tasks post back to it are delivered
        // too.
        for (Executor executor : new Executor[]{BaseAsyncTask.ExecutorHolder.parallelExecutor, BaseAsyncTask.ExecutorHolder.serialExecutor}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        }
    }

    @AfterClass
    public static void stopServer() {
        // Stops whichever server instance is current, including one restarted by a test.
        server.stop();
    }

    @Before
    public void freshState() throws Exception {
        for (String name : new String[]{"works.json", "profile.json"}) {
            // REPLACE_EXISTING is needed because the files remain from the previous test. State
            // files not copied here, such as devices.json and crashes.json, persist across tests.
            Files.copy(new File(ApiServer.SEED, name).toPath(), new File(state, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void templatesTabListsEveryWorkOfTheFirstPage() throws Exception {
        // Seven copies plus the five seed works the feed lists make the 12 that the pager info
        // must show, all within one first page.
        addWorks(7);
        TemplatesFragment feed = startFeed(null);

        assertEquals("12 Items", feed.pagerInfoView.getText().toString().trim());
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < feed.trendingAdapter.getItemCount(); i++) {
            // Rows of view type 2 are left out; the remaining rows are works and have captions.
            if (feed.trendingAdapter.getItemViewType(i) != 2) {
                captions.add(feed.trendingAdapter.getItem(i).getCaption());
            }
        }
        assertEquals(12, captions.size());
        assertTrue(captions.contains("Love you forever"));
        // the card shows the caption and the server's image: work 13 is drawn red with a white band
        View card = feed.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Extra work 13", ((TextView) card.findViewById(R.id.tvCaption)).getText().toString());
        ImageView image = card.findViewById(R.id.imageView);
        // The card's image is fetched in the background, so the test waits before reading its
        // pixels.
        waitFor(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(Color.red(bitmap.getPixel(0, 0)) > 200 && Color.green(bitmap.getPixel(0, 0)) < 100);
    }

    @Test
    public void aCardReboundToAnotherWorkShowsOnlyThatWork() throws Exception {
        TemplatesFragment feed = startFeed(null);
        com.alvolor.text_generator_style_text_emoji_word_maker.adapter.TrendingAdapter.TrendingViewHolder card =
                (com.alvolor.text_generator_style_text_emoji_word_maker.adapter.TrendingAdapter.TrendingViewHolder) feed.recyclerView.findViewHolderForAdapterPosition(0);
        ImageView image = card.itemView.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // the card asks for its work's picture again, then shows a work with no picture and a custom color that is no color
        TrendingWork other = TrendingWork.fromJson(new JSONObject("{\"id\":99,\"uniqueId\":\"tw_99\",\"caption\":\"c\","
                + "\"configuration\":\"{\\\"background\\\":5,\\\"customBackgroundColor\\\":\\\"no color\\\"}\",\"numberOfFavorites\":0,"
                + "\"categoryId\":4,\"categoryDisplayName\":\"Good Morning\",\"originalImage\":{\"url\":\"/images/missing.png\"},"
                + "\"thumbnailImage\":{\"url\":\"" + FbbApi.erpUrl + "/images/missing.png\"}}"), false);
        // Rebinding to the same work starts a second load of its picture. Binding the other work
        // right after must win over any load still running, so once the executors and looper have
        // settled the view holds a BitmapDrawable with no bitmap, not the first work's picture.
        card.bindWork(card.work);
        card.bindWork(other);
        settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void aWorkWithAnEmptyCustomColorShowsAndOpens() throws Exception {
        JSONArray works = readState("works.json");
        // An empty customBackgroundColor with background 5 is written straight into the server's
        // works; the @Before copy restores the seed for later tests.
        works.getJSONObject(0).put("caption", "No color").put("configuration", "{\"background\":5,\"customBackgroundColor\":\"\"}");
        Files.write(new File(state, "works.json").toPath(), works.toString().getBytes(StandardCharsets.UTF_8));
        TemplatesFragment feed = startFeed(null);

        assertEquals("No color", openWork(feed, "No color").captionView.getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 20 copies plus the five listed seed works make 25, more than the 20 the first page
        // holds.
        addWorks(20);
        TemplatesFragment feed = startFeed(null);
        assertEquals(20, feed.trendingWorks.size());

        // the loading row is announced where it is added, at the end
        List<Integer> pastTheEnd = new ArrayList<>();
        feed.trendingAdapter.registerAdapterDataObserver(new android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // The value is how far the inserted range ends from the end of the list. 0 means
                // the rows were appended at the end, and a single recorded entry means one
                // insertion.
                pastTheEnd.add(start + count - feed.trendingAdapter.getItemCount());
            }
        });
        // with the server down, the end of the list asks once and toasts once, then waits for a new scroll
        int toasts = ShadowToast.shownToastCount();
        // The port is remembered so the restarted server answers at the same URLs the app already
        // uses.
        int port = server.port();
        server.stop();
        try {
            // Scrolling to the last row triggers the next-page request, which fails while the
            // server is down.
            feed.recyclerView.scrollToPosition(feed.trendingAdapter.getItemCount() - 1);
            waitFor(() -> ShadowToast.shownToastCount() == toasts + 1 && feed.loadTask == null);
            long later = System.currentTimeMillis() + 1000;
            // A second of real time passes while the looper is pumped, to show that no retry or
            // second toast follows without a new scroll.
            waitFor(() -> System.currentTimeMillis() > later);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading next page data"));
            assertTrue(feed.loadTask == null && !feed.trendingAdapter.isLoadingShown());
            assertEquals(Arrays.asList(0), pastTheEnd);
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            server = ApiServer.start(state, port);
        }
        // Scrolling away and back gives the feed the fresh scroll it waits for before asking
        // again.
        feed.recyclerView.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        feed.recyclerView.scrollToPosition(feed.trendingAdapter.getItemCount() - 1);
        waitFor(() -> feed.trendingWorks.size() == 25 && !feed.trendingAdapter.isLoadingShown());
        // The list ends at 25 works, and the last one is "Love you forever".
        assertEquals("Love you forever", feed.trendingWorks.get(24).getCaption());
    }

    @Test
    public void tagSearchSendsTheFiltersAndShowsWhatTheServerMatched() {
        TemplatesFragment feed = startFeed(null);
        // Typing is only meaningful once the tag editor reports ready.
        waitFor(() -> feed.editorReady);

        typeAndChoose(feed, "birth");
        // Choosing the first suggestion for "birth" adds the token Birthday, and the server
        // answers with the one matching work.
        waitFor(() -> captions(feed).equals(Arrays.asList("Happy birthday dear friend")));
        // "sunshine" is one of the server's captions, not the bundled ones
        typeAndChoose(feed, "sunsh");
        waitFor(() -> captions(feed).equals(Arrays.asList("Good morning sunshine", "Happy birthday dear friend")));
        assertEquals("[Birthday, sunshine]", feed.tagInput.getObjects().toString());
        assertEquals("2 Items", feed.pagerInfoView.getText().toString().trim());

        // searching again while the first search still loads shows the works once
        feed.tagInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        feed.tagInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !feed.trendingAdapter.isLoadingShown());
        settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, feed.trendingWorks.size());
    }

    @Test
    public void selectedTextFromAnotherAppBecomesSearchTokens() {
        // Text sent with ACTION_PROCESS_TEXT is split into search tokens; the expected tokens are
        // "happy birthday" and "Birthday".
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Happy birthday wishes");
        TemplatesFragment feed = startFeed(intent);

        waitFor(() -> captions(feed).equals(Arrays.asList("Happy birthday dear friend")));
        assertEquals("[happy birthday, Birthday]", feed.tagInput.getObjects().toString());
    }

    @Test
    public void workDialogShowsTheOriginalAndEditsOrCopiesIt() {
        TemplatesFragment feed = startFeed(null);
        MainActivity activity = (MainActivity) feed.getActivity();
        TrendingWorkDialog dialog = openWork(feed, "Good morning sunshine");
        assertEquals("Good Morning", ((TextView) dialog.getView().findViewById(R.id.tvCategoryDisplayName)).getText().toString());
        assertEquals("Good morning sunshine", dialog.captionView.getText().toString());
        // Sharing is enabled only after the original image has been downloaded into the trending
        // cache, which the next line checks is non-empty.
        waitFor(() -> dialog.shareImageButton.isEnabled());
        assertTrue(dialog.work.getImageFile().getPath().contains(".TRENDING_WORKS") && dialog.work.getImageFile().length() > 0);
        assertTrue(dialog.thumbnail.getDrawable() != null);

        dialog.getView().findViewById(R.id.llEditTrendingWorkButton).performClick();
        ViewPager pager = activity.findViewById(R.id.mainActivityViewPager);
        // Editing switches the pager to page 1, the Emoji Words tab, and loads the work's
        // configuration, whose base text is "GM".
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("GM", fragment(activity, EmojiWordFragment.class).baseTextInput.getText().toString());

        openWork(feed, "Best friends forever").getView().findViewById(R.id.llCopyTrendingWorkButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the work's text on the clipboard; the test waits for a clip that contains
        // the emoji.
        waitFor(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("😊"));
    }

    @Test
    public void workDialogSharesAsGifOrAsImage() {
        TemplatesFragment feed = startFeed(null);
        MainActivity activity = (MainActivity) feed.getActivity();
        openWork(feed, "Love you forever").getView().findViewById(R.id.llShareAsGifTrendingWorkButton).performClick();
        // Sharing as GIF opens the list of available animations under this tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_show_available_gif_animations") != null);

        TrendingWorkDialog dialog = openWork(feed, "Good morning sunshine");
        waitFor(() -> dialog.shareImageButton.isEnabled());
        // Sharing as image goes through the BottomSheet and then a chooser, whose wrapped intent
        // must stream the cached image file.
        dialog.shareImageButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        chooseInSheet("Other Apps");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(dialog.work.getImageFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void workWithLinkedUpdateOpensItsDialogAndItsStoreListing() {
        TemplatesFragment feed = startFeed(null);
        MainActivity activity = (MainActivity) feed.getActivity();
        // This seed work carries a linked update, so clicking it opens the update dialog instead
        // of the work dialog.
        clickWork(feed, "Try our new sticker app");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_erp_update") != null);
        ErpUpdateDialog dialog = (ErpUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_erp_update");
        assertEquals("New sticker app", dialog.titleView.getText().toString());
        waitFor(() -> dialog.thumbnailView.getDrawable() != null);

        dialog.getView().findViewById(R.id.llErpUpdateActionOkButton).performClick();
        // The OK action starts an activity whose data is the store listing address of the linked
        // app.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.stickers", intent.getDataString());
    }

    @Test
    public void feedShowsItsErrorRowWhileTheServerIsDownAndRetriesOnTap() throws Exception {
        int port = server.port();
        // The server is down before the activity starts, so the first page fails and the adapter
        // shows its error row.
        server.stop();
        TemplatesFragment feed;
        try {
            feed = startFeed(null);
            assertTrue(feed.trendingAdapter.isErrorShown());
        } finally {
            server = ApiServer.start(state, port);
        }
        // Row 0 is the error row. Tapping it retries, and with the server back the five seed works
        // replace it.
        feed.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> feed.trendingWorks.size() == 5 && !feed.trendingAdapter.isErrorShown());
    }

    @Test
    public void deviceRegistersAtStartAndSendsItsVersionAndSavedCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserRegistrationManager users = UserRegistrationManager.getInstance(app);
        // Registration starts with the application, so the test waits for it and then finds this
        // device's row in the server's state.
        waitFor(users::isUserRegistered);
        JSONArray devices = readState("devices.json");
        JSONObject device = device(devices, users.getDeviceUniqueId());
        assertEquals(users.getUserRowId(), device.getLong("rowId"));

        MainActivity activity = start(null);
        ((NavigationView) activity.findViewById(R.id.nvMain)).getMenu().performIdentifierAction(R.id.menuShowAboutUs, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_about_us") != null);
        View about = activity.getSupportFragmentManager().findFragmentByTag("fragment_about_us").getView();
        // The About dialog shows the device's unique id with a leading "#".
        assertEquals("#" + device.getString("uniqueId"), ((TextView) about.findViewById(R.id.tvDeviceUniqueId)).getText().toString());

        // the next start, after an update of the app and a crash
        device.put("currentAppVersion", "1.0");
        Files.write(new File(state, "devices.json").toPath(), devices.toString().getBytes(StandardCharsets.UTF_8));
        // Both the server's record and the local synced preference say 1.0, and a crash is stored
        // as if from an earlier run.
        AppUtils.setStringPref(app, "SYNCED_CURRENT_APP_VERSION", "1.0");
        ExceptionManager.saveException(app, new IllegalStateException("saved crash"), true, "while testing");
        // Calling onCreate again repeats the application's startup: sending the saved crash,
        // clearing its preference and reporting the running version, which the last line expects
        // to be 1.13.
        app.onCreate();
        waitFor(() -> AppUtils.getStringPref(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null) == null);
        assertTrue(readState("crashes.json").toString().contains("saved crash"));
        waitFor(() -> "1.13".equals(device(readState("devices.json"), users.getDeviceUniqueId()).optString("currentAppVersion")));
    }

    @Test
    public void profileDataOfTheFirstPageIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(UserRegistrationManager.getInstance(app)::isUserRegistered);
        JSONObject styles = new JSONObject().put("version", 7).put("styles", new JSONArray().put(new JSONObject()
                .put("id", "circled").put("displayName", "Server Style").put("characterSet", new JSONArray("ⓐⓑⓒⓓⓔⓕⓖⓗⓘⓙⓚⓛⓜⓝⓞⓟⓠⓡⓢⓣⓤⓥⓦⓧⓨⓩ".split("")))));
        JSONObject profile = new JSONObject().put("isInterstitialRemoved", true).put("shareMessageToAppend", "Sent from the server")
                .put("isCustomFontLanguageEnabled_", true)
                .put("newTextStylesConfiguration", styles);
        Files.write(new File(state, "profile.json").toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        // the feed that fetched the profile still has its ad row; the next one has none
        TemplatesFragment first = startFeed(null);
        // The profile arrives while this feed loads, so it still shows its ad row: 5 works + 1 = 6
        // rows.
        assertEquals(6, first.trendingAdapter.getItemCount());

        waitFor(() -> ShareHelper.getShareMessage(app).equals("Sent from the server"));
        assertEquals("Server Style", TextStyleManager.getInstance(app).getTextStyles().get(0).toString());
        TemplatesFragment next = startFeed(null);
        // With interstitials removed by the applied profile, the next feed has only the 5 work
        // rows.
        assertEquals(5, next.trendingAdapter.getItemCount());
    }

    @Test
    public void templateAdminUploadsTheEmojiWordAsANewWorkOfTheFeed() throws Exception {
        waitFor(UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication())::isUserRegistered);
        // The marker file must exist before the activity starts; it enables the upload button used
        // below.
        new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").createNewFile();
        MainActivity activity = start(null);
        EmojiWordFragment words = fragment(activity, EmojiWordFragment.class);
        ((ViewPager) activity.findViewById(R.id.mainActivityViewPager)).setCurrentItem(1);
        words.baseTextInput.setText("UPLOAD");
        // Advances the main looper by two seconds of its own clock so delayed work on the typed
        // text can run before sharing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        words.getView().findViewById(R.id.shareEmojiTextResultAsTemplateButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog chooseCategory = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner categories = chooseCategory.findViewById(R.id.sspCategories);
        // Category position 6 is expected to be "Funny", as checked on the uploaded work below.
        categories.setSelection(6);
        chooseCategory.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The upload is done once the server's works.json contains the base text.
        waitFor(() -> readState("works.json").toString().contains("UPLOAD"));

        TemplatesFragment feed = startFeed(null);
        // The newly uploaded work is expected first in a fresh feed, with its category and the
        // configuration that holds the base text.
        TrendingWork uploaded = feed.trendingWorks.get(0);
        assertEquals("UPLOAD", uploaded.getCaption());
        assertEquals("Funny", uploaded.getCategory().getDisplayName());
        assertEquals("UPLOAD", new JSONObject(uploaded.getConfiguration()).getString("baseText"));
    }

    // ---- rules the jobs rest on

    @Test
    public void pagingAsksForTheNextPageOnlyUntilTheLastOne() throws Exception {
        addWorks(16);
        TrendingWorkManager manager = TrendingWorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Before any first page has been fetched there is no next page, and fetchNextPage returns
        // null without calling back.
        assertFalse(manager.hasNextPage());
        assertNull(manager.fetchNextPage(null));

        int[] pages = new int[1];
        TrendingWorkManager.TrendingCallback callback = new TrendingWorkManager.TrendingCallback() {
            public void onSuccess(ArrayList<TrendingWork> works, int totalCount, int pageCount, boolean categoriesChanged) {
                pages[0]++;
            }

            public void onError(String message) {
                fail(message);
            }
        };
        // 16 copies plus the listed seed works make 21: a first page of 20, then one more page of
        // 1, after which paging stops.
        manager.fetchFirstPage(new ArrayList<>(), new ArrayList<>(), true, callback);
        waitFor(() -> pages[0] == 1);
        assertEquals(20, manager.getTrendingWorks().size());
        assertTrue(manager.hasNextPage());
        manager.fetchNextPage(callback);
        waitFor(() -> pages[0] == 2);
        assertEquals(21, manager.getTrendingWorks().size());
        assertFalse(manager.hasNextPage());
        assertNull(manager.fetchNextPage(callback));
    }

    @Test
    public void findItemPrefersExactCaptionThenExactCategoryThenCategoryThenCaptionParts() {
        TrendingWorkManager manager = TrendingWorkManager.getInstance(RuntimeEnvironment.getApplication());
        // An exact caption match comes back as the lowercase caption string, and category matches
        // come back as a Category. "friend" picks the category Friendship over captions containing
        // it; "thank" falls through to the caption parts; nothing matches "zebra".
        assertEquals("good morning", manager.findItem("Good Morning"));
        assertEquals("Funny", manager.findItem("FUNNY").toString());
        assertEquals("Friendship", manager.findItem("friend").toString());
        assertEquals("thank you", manager.findItem("thank"));
        assertNull(manager.findItem("zebra"));
    }

    @Test
    public void badCategoriesAndDuplicateIdsAreDroppedAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // Five entries: the second id 1 is a duplicate, "x" is not a number and one entry has no
        // displayName. Each of these is dropped alone, and the entry with only a displayName takes
        // it as its name as well.
        AppUtils.setStringPref(app, "TRENDING_WORK_CATEGORIES_JSON_SHARED_PREFS_2", "[{\"id\":1,\"name\":\"love\",\"displayName\":\"Love\"},"
                + "{\"id\":1,\"name\":\"again\",\"displayName\":\"Again\"},{\"id\":\"x\",\"displayName\":\"Bad id\"},"
                + "{\"name\":\"no display name\"},{\"id\":2,\"displayName\":\"Only Display\"}]");
        List<Category> categories = TrendingWorkManager.getInstance(app).getCategories();
        assertEquals("[Love, Only Display]", categories.toString());
        assertEquals("Only Display", categories.get(1).getName());

        // Stored text that is not JSON leaves the category list empty instead of failing.
        AppUtils.setStringPref(app, "TRENDING_WORK_CATEGORIES_JSON_SHARED_PREFS_2", "not json");
        TrendingWorkManager.getInstance(app).loadCategories();
        assertTrue(TrendingWorkManager.getInstance(app).getCategories().isEmpty());
    }

    @Test
    public void feedSkipsOnlyTheWorksThatCannotBeRead() throws Exception {
        JSONArray works = readState("works.json");
        // Work 0 loses its caption and work 4's linked update loses its title, so each of them is
        // skipped and the other three still show.
        works.getJSONObject(0).remove("caption");
        works.getJSONObject(4).getJSONObject("linkedErpUpdate").remove("title");
        Files.write(new File(state, "works.json").toPath(), works.toString().getBytes(StandardCharsets.UTF_8));

        TemplatesFragment feed = startFeed(null);
        assertEquals(Arrays.asList("Best friends forever", "Good morning sunshine", "Happy birthday dear friend"), captions(feed));
    }

    @Test
    public void workImagesResolveAgainstTheImageRootAndKeepTheirOrientation() throws Exception {
        JSONObject json = new JSONObject("{\"id\":9,\"uniqueId\":\"tw_9\",\"caption\":\"c\",\"configuration\":\"{}\",\"numberOfFavorites\":0,"
                + "\"categoryId\":4,\"categoryDisplayName\":\"Good Morning\",\"originalImage\":{\"url\":\"/images/9.png\","
                + "\"orientation\":\"landscape\",\"width\":4,\"height\":2},\"thumbnailImage\":{\"url\":\"http://127.0.0.1/t.png\"}}");
        TrendingWork work = TrendingWork.fromJson(json, false);
        // A path starting with "/" is resolved against erpUrl, while an absolute thumbnail URL is
        // kept as given.
        assertEquals(FbbApi.erpUrl + "/images/9.png", work.getOriginalUrl());
        assertEquals("http://127.0.0.1/t.png", work.getThumbnailUrl());
        assertEquals(Orientation.LANDSCAPE, work.getOrientation());
        assertEquals(4, work.getCategory().getId());
        assertNull(work.getLinkedErpUpdate());

        // works with the same id are one work in a set
        assertEquals(1, new java.util.HashSet<>(Arrays.asList(work, TrendingWork.fromJson(json, false))).size());

        json.getJSONObject("originalImage").remove("orientation");
        work = TrendingWork.fromJson(json, false);
        assertEquals(FbbApi.erpUrl + "/images/9.png", work.getOriginalUrl());
        // Without an orientation the original URL is still resolved, but the thumbnail URL comes
        // back null.
        assertNull(work.getThumbnailUrl());
    }

    @Test
    public void erpUpdateTypesNeedTheirOwnTarget() throws Exception {
        // Seed work 4's linked update is of the store-app type.
        JSONObject json = readState("works.json").getJSONObject(4).getJSONObject("linkedErpUpdate");
        assertEquals(ErpUpdate.ActionType.OPEN_CUSTOM_APP_IN_PLAY_STORE, ErpUpdate.fromJson(json).getType());

        json.put("type", "open custom website in BROWSER").put("websiteLinkToOpen", "http://127.0.0.1/promo");
        ErpUpdate website = ErpUpdate.fromJson(json);
        assertEquals(ErpUpdate.ActionType.OPEN_CUSTOM_WEBSITE_IN_BROWSER, website.getType());
        assertEquals("http://127.0.0.1/promo", website.getWebsiteLink());
        // The update's thumbnail path is resolved against erpUrl like work images.
        assertEquals(FbbApi.erpUrl + "/images/erp_7.png", website.getThumbnailUrl());

        // A website update without its link must fail with JSONException, while a "Rate Us" update
        // needs no target and maps to OTHER.
        json.remove("websiteLinkToOpen");
        try {
            ErpUpdate.fromJson(json);
            fail("a website update needs its link");
        } catch (JSONException expected) {
        }
        assertEquals(ErpUpdate.ActionType.OTHER, ErpUpdate.fromJson(json.put("type", "Rate Us")).getType());
    }

    @Test
    public void filesComeOverTheRequestThatCarriesTheAppHeadersAndBadImagesAreAskedForAgain() throws Exception {
        List<String> appIds = Collections.synchronizedList(new ArrayList<String>());
        // A one-slot array lets the handler serve a body the test swaps later.
        byte[][] body = {"not an image".getBytes(StandardCharsets.UTF_8)};
        com.sun.net.httpserver.HttpServer files = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // Records the app header of each request; a missing header is recorded as the string
            // "null".
            appIds.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Id")));
            exchange.sendResponseHeaders(200, body[0].length);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/images/a.png";
            File target = new File(state, "download.bin");
            // downloadFile reports success as a JSON string and writes the bytes as received, with
            // no check that they form an image.
            assertEquals(new JSONObject("{\"success\" : true}").toString(), new JSONObject(FbbApi.downloadFile(url, target.getPath())).toString());
            assertEquals("not an image", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertEquals(Collections.singletonList("YOUR_APP_ID"), appIds);

            // Bytes that do not decode give null. Once the body is a real PNG, the same URL is
            // requested again and yields a bitmap 60 pixels wide, so the failure was not kept.
            assertNull(com.alvolor.boilerplate.image.BitmapCache.loadBitmap(url));
            body[0] = Files.readAllBytes(new File(ApiServer.SEED, "images/work_1.png").toPath());
            assertEquals(60, com.alvolor.boilerplate.image.BitmapCache.loadBitmap(url).getWidth());
        } finally {
            // Stopped with no grace period so the test does not wait on open exchanges.
            files.stop(0);
        }
    }

    // ---- helpers

    /** Appends copies of the first seed work, verified and with ids after the seed's. */
    static void addWorks(int count) throws Exception {
        File file = new File(state, "works.json");
        JSONArray works = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < count; i++) {
            // Round-tripping through a string gives a separate copy, so the new fields do not
            // change work 0.
            JSONObject work = new JSONObject(works.getJSONObject(0).toString());
            // The id follows the current array length, which grows by one per copy. With n
            // entries, the copies get ids n+1 to n+count, and the caption carries the same number.
            long id = works.length() + 1;
            works.put(work.put("id", id).put("uniqueId", "tw_" + id).put("caption", "Extra work " + id));
        }
        Files.write(file.toPath(), works.toString().getBytes(StandardCharsets.UTF_8));
    }

    static List<String> captions(TemplatesFragment feed) {
        List<String> captions = new ArrayList<>();
        // While the loading row shows the list is still changing, so an empty list is returned and
        // callers inside waitFor try again.
        if (!feed.trendingAdapter.isLoadingShown()) {
            for (TrendingWork work : feed.trendingWorks) {
                captions.add(work.getCaption());
            }
        }
        // Sorted so that comparisons do not depend on feed order.
        Collections.sort(captions);
        return captions;
    }

    /** Types into the tag input and takes the first entry of its dropdown. */
    static void typeAndChoose(TemplatesFragment feed, String text) {
        // append keeps the tokens already in the field, so searches can add up.
        feed.tagInput.append(text);
        // Waits until the first suggestion contains the typed text. The comparison lowercases only
        // the suggestion, so text must be passed in lowercase.
        waitFor(() -> feed.filterAdapter.getCount() > 0 && feed.filterAdapter.getItem(0).toString().toLowerCase().contains(text));
        feed.tagInput.performCompletion();
    }

    static void clickWork(TemplatesFragment feed, String caption) {
        for (int i = 0; i < feed.trendingAdapter.getItemCount(); i++) {
            if (feed.trendingAdapter.getItemViewType(i) != 2 && feed.trendingAdapter.getItem(i).getCaption().equals(caption)) {
                // The row is scrolled into view and the test waits for its holder before clicking
                // the card's image, which opens the work.
                feed.recyclerView.scrollToPosition(i);
                int position = i;
                waitFor(() -> feed.recyclerView.findViewHolderForAdapterPosition(position) != null);
                feed.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageView).performClick();
                return;
            }
        }
        fail(caption);
    }

    static TrendingWorkDialog openWork(TemplatesFragment feed, String caption) {
        clickWork(feed, caption);
        TrendingWorkDialog[] dialog = new TrendingWorkDialog[1];
        // Waiting for the caption matters because a dialog of an earlier work may still be found
        // under the same tag.
        waitFor(() -> (dialog[0] = (TrendingWorkDialog) feed.getFragmentManager().findFragmentByTag("fragment_view_single_trending_work")) != null
                && dialog[0].getView() != null && dialog[0].work.getCaption().equals(caption));
        return dialog[0];
    }

    /** Picks the entry with this title in the open share sheet. */
    static void chooseInSheet(String title) {
        // Entries in the share sheet's grid are MenuItems; performItemClick works from the
        // position and id alone, with no view.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                return;
            }
        }
        fail(title);
    }

    static JSONArray readState(String name) {
        try {
            return new JSONArray(new String(Files.readAllBytes(new File(state, name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can be called inside waitFor conditions,
            // which cannot throw them.
            throw new IllegalStateException(e);
        }
    }

    static JSONObject device(JSONArray devices, String uniqueId) {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optString("uniqueId").equals(uniqueId)) {
                return devices.optJSONObject(i);
            }
        }
        // Fails the test when no device in the server's state has this unique id.
        throw new AssertionError("no device " + uniqueId);
    }

    static MainActivity start(Intent intent) {
        // Storage permissions are granted before the activity is built so that it starts with
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static TemplatesFragment startFeed(Intent intent) {
        MainActivity activity = start(intent);
        TemplatesFragment feed = templates(activity);
        // The first load has ended, with works or with the error row, once the adapter exists and
        // shows no loading row.
        waitFor(() -> feed.trendingAdapter != null && !feed.trendingAdapter.isLoadingShown());
        return feed;
    }

    static TemplatesFragment templates(MainActivity activity) {
        return fragment(activity, TemplatesFragment.class);
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Only fragments whose view exists count, so callers can look up views at once.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found.add(type.cast(fragment));
                }
            }
            return !found.isEmpty();
        });
        // The first match found is returned.
        return found.get(0);
    }

    /** Runs the main looper, and lets background work finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round runs 50 ms of main-looper time, then sleeps 10 ms of real time so
            // background threads can make progress and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception, since BooleanSupplier
                // callers cannot handle checked ones.
                throw new IllegalStateException(e);
            }
        }
    }
}
