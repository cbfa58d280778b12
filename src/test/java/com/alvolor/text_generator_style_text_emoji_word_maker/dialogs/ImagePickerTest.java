/*
 * Drives the app's image picker under Robolectric, against real PNG files written to emulated
 * external storage and listed in MediaProvider, which answers the media store's queries. The job
 * tests open MainActivity, move to the Emoji Words page and pick the custom image background,
 * which is expected to show the picker dialog; they then check its recent grid, folders list,
 * preview and confirm steps. The rule tests call FileIconLoader, the serial executor,
 * RecentImagesFragment.getRecentImages and FolderInfo directly. The static media rows and
 * FileIconLoader.cache are shared by all tests and cleared before each one. Background loads run
 * on real threads, so tests alternate real sleeps with idling the paused main looper.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.text_generator_style_text_emoji_word_maker.FolderInfo;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The image picker as the Emoji Words tab opens it, over media rows for image files written here,
 * with the FileIconLoader and FolderInfo rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * Seconds, not milliseconds, because the date_added column holds seconds since the epoch.
     */
    static final long DAY = 24L * 3600;
    /**
     * Cache key that the tests pass to FileIconLoader and read back; recent-grid thumbnails are
     * expected to be cached under it.
     */
    static final String TAG = "SelectImageActivity_IMAGE_CACHE_TAG";

    /** The media store's image table as a device would fill it: one row per image file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that image() and the tests can fill it while the provider instance is created
         * by Robolectric; setUp clears it so no test sees another's rows.
         */
        static final List<Object[]> rows = new ArrayList<>(); // _id, _data, date_added (s), bucket name

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> found = new ArrayList<>();
            for (Object[] row : rows) {
                // Any non-null selection is treated as a match of the _data column (a file path)
                // against args[0]; a null selection returns every row.
                if (selection == null || row[1].equals(args[0])) found.add(row);
            }
            // A sort order starting with date_added sorts newest first, any other non-null order
            // sorts by bucket name ascending, and null keeps insertion order; for example, buckets
            // "Trip" and "Pictures" come back as Pictures, then Trip.
            if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media.DATE_ADDED)) {
                Collections.sort(found, (a, b) -> Long.compare((Long) b[2], (Long) a[2]));
            } else if (sortOrder != null) {
                Collections.sort(found, (a, b) -> ((String) a[3]).compareTo((String) b[3]));
            }
            // The order of these names matches the layout of each row array, so a column's index
            // here is its index in the row.
            List<String> columns = Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            // The cursor has exactly the caller's projection, in its order; projection.length is
            // read, so the projection must not be null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : found) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested column this table does not hold gets null rather than failing
                    // the query.
                    int c = columns.indexOf(projection[i]);
                    values[i] = c < 0 ? null : row[c];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as PNG, matching the only kind of file image() writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Application app;
    File root;
    MainActivity activity;
    EmojiWordFragment emojiWords;

    /**
     * Runs once, before any test in the class and so before any activity is built.
     */
    @BeforeClass
    public static void pointServersAtThisMachine() {
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without these grants, storage reads by the picker could be refused and its lists would
        // stay empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory();
        MediaProvider.rows.clear();
        // Registering under MediaStore.AUTHORITY routes the app's media store queries to
        // MediaProvider; it is done after clearing rows so it starts empty.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Bitmaps cached by an earlier test would otherwise make the cache assertions pass without
        // any load.
        FileIconLoader.cache.clear();
    }

    /** Writes a real PNG file and lists it in the media store, added daysAgo days before today's noon. */
    private File image(String folder, String name, int width, int height, double daysAgo) throws Exception {
        // Files go under the emulated external storage root, so a folder such as
        // "DCIM/Camera/Trip" ends up with bucket name "Trip" and parent path ending in
        // DCIM/Camera.
        File dir = new File(root, folder);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = picture.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        ImageIO.write(picture, "png", file);
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12); // days are local days: keep clear of midnight
        // For example, daysAgo 0.01 is 864 seconds before today's noon, still today, while daysAgo
        // 3 lands at noon three local days back; fractions are truncated to whole seconds.
        long added = noon.getTimeInMillis() / 1000 - (long) (daysAgo * DAY);
        // Row ids count from 1 in insertion order; the bucket name is only the last folder name.
        MediaProvider.rows.add(new Object[]{(long) MediaProvider.rows.size() + 1, file.getAbsolutePath(), added, dir.getName()});
        return file;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every message and animation frame
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background loads run on real threads: let them finish, then run their results. */
    private static void settle(long ms) throws InterruptedException {
        // For example, settle(1000) sleeps 500 ms of real time and advances the looper 1000 ms, in
        // ten steps, so results posted by worker threads in between are also run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(ms / 10);
        }
    }

    private SelectImageDialog openPicker() throws InterruptedException {
        // JUnit makes a new test instance per test, so the activity is built once per test and
        // reused when a test opens the picker a second time.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.mainActivityViewPager)).setCurrentItem(1);
            // Gives the pager time to create and show the Emoji Words fragment before it is looked
            // up.
            idle(1000);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof EmojiWordFragment) emojiWords = (EmojiWordFragment) f;
            }
        }
        // Position 6 is taken to be the custom image entry; the dialog is looked up by tag after
        // settling, not taken from a return value.
        emojiWords.backgroundSpinner.setSelection(6); // "custom image"
        settle(1000);
        SelectImageDialog picker = (SelectImageDialog) emojiWords.getFragmentManager().findFragmentByTag("fragment_select_image");
        assertNotNull(picker);
        return picker;
    }

    private static <T extends Fragment> T page(SelectImageDialog picker, Class<T> type) {
        // Searches only the dialog's child fragments, where its pager keeps the recent and folders
        // pages; a missing page fails the test.
        for (Fragment f : picker.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void layout(View view) {
        // A RecyclerView creates no child views until it is measured and laid out; 1080 by 1920
        // gives room for every cell these tests look at.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    // ---- jobs ----

    @Test
    public void recentTabGroupsImagesByDayNewestFirstWithThumbnails() throws Exception {
        // Three days back and two today, 864 seconds apart, so the recent grid should form two day
        // groups with the newer one first.
        image("DCIM/Camera", "old.png", 400, 300, 3);
        File newest = image("Pictures", "new.png", 400, 300, 0);
        File earlier = image("DCIM/Camera", "earlier.png", 400, 300, 0.01);
        // the media store's own thumbnail of an image
        ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(newest.getPath()));

        // The thumbnail stub must be set before the picker opens so that the grid's thumbnail
        // loads receive it.
        SelectImageDialog picker = openPicker();
        RecyclerView grid = page(picker, RecentImagesFragment.class).getView().findViewById(R.id.rvImageInfos);
        settle(1000);
        layout(grid);

        // Two day headers plus three images make five adapter items.
        assertEquals(5, grid.getAdapter().getItemCount());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView header = cell.findViewById(R.id.tvHeaderName);
            // A cell with a header name view is a day header and is recorded by its count; any
            // other cell is recorded as an image.
            cells.add(header != null ? "day " + ((TextView) cell.findViewById(R.id.tvNumberOfItems)).getText() : "image");
        }
        // Today's group holds two images and the three-day-old group one, so the headers show 2
        // and 1.
        assertEquals(Arrays.asList("day 2", "image", "image", "day 1", "image"), cells);
        assertEquals(new DateGroup(new java.util.Date(), 2).formatDate(),
                ((TextView) grid.getChildAt(0).findViewById(R.id.tvHeaderName)).getText().toString());

        // The second settle and layout let the thumbnail loads finish and be bound into the cells.
        settle(1000);
        layout(grid);
        Drawable thumbnail = ((ImageView) grid.getChildAt(1).findViewById(R.id.imageView)).getDrawable();
        assertTrue(thumbnail instanceof BitmapDrawable);
        // Both of today's images are expected in the cache under TAG, keyed by absolute path.
        assertNotNull(FileIconLoader.getCachedBitmap(TAG, newest.getAbsolutePath()));
        assertNotNull(FileIconLoader.getCachedBitmap(TAG, earlier.getAbsolutePath()));
    }

    @Test
    public void foldersTabListsFoldersAndOpensABigOneAsAGrid() throws Exception {
        // Six images in one bucket and one in another; six is enough for the Trip folder to open
        // as a grid, one is not.
        for (int i = 0; i < 6; i++) image("DCIM/Camera/Trip", "t" + i + ".png", 64, 64, i);
        image("Pictures", "p.png", 64, 64, 1);

        SelectImageDialog picker = openPicker();
        ((ViewPager) picker.getView().findViewById(R.id.pager)).setCurrentItem(1);
        ImageFolderFragment folders = page(picker, ImageFolderFragment.class);
        View rootView = folders.getView();
        settle(1000);
        RecyclerView list = rootView.findViewById(R.id.rvItemTypeFolders);
        layout(list);

        // Only two buckets exist; Pictures sorts before Trip by name.
        assertEquals(2, list.getChildCount());
        View pictures = list.getChildAt(0);
        View trip = list.getChildAt(1);
        assertEquals("Pictures", ((TextView) pictures.findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText().toString());
        assertEquals("1", ((TextView) pictures.findViewById(R.id.tvItemTypeFolderListItemNoOfItems)).getText().toString());
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.tvItemTypeFolderListItemFolderName)).getText().toString());
        // The bigger folder's count is expected with a "View All" prefix, the small one as a bare
        // number.
        assertEquals("View All 6", ((TextView) trip.findViewById(R.id.tvItemTypeFolderListItemNoOfItems)).getText().toString());
        String rowPath = ((TextView) trip.findViewById(R.id.tvItemTypeFolderListItemFolderPath)).getText().toString();
        // The path row shows the parent of the image folder, not the folder itself.
        assertTrue(rowPath, rowPath.endsWith("DCIM/Camera"));
        RecyclerView top = trip.findViewById(R.id.rvTopItemsInFolder);
        assertEquals(6, top.getAdapter().getItemCount());

        // With only one image, the click should leave the contents container empty.
        pictures.performClick(); // fewer than five: stays on the list
        FrameLayout contents = rootView.findViewById(R.id.frItemTypeFolderContentsContainer);
        assertEquals(0, contents.getChildCount());

        trip.performClick();
        // Idling past the opening animation before the container's child and its visibility are
        // checked.
        idle(800);
        assertEquals(1, contents.getChildCount());
        View open = contents.getChildAt(0);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("6 Items", ((TextView) open.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).getText().toString());
        assertEquals(rowPath, ((TextView) open.findViewById(R.id.tvItemTypeFolderContentsFolderPath)).getText().toString());
        RecyclerView files = open.findViewById(R.id.rvItemTypeFilesInFolder);
        assertNotNull(files.getAdapter());
        assertEquals(6, files.getAdapter().getItemCount());

        // The dialog's own back button is expected to close the open folder first, hiding its view
        // rather than removing it.
        picker.getView().findViewById(R.id.imgBackButton).performClick();
        idle(800);
        assertEquals(View.GONE, open.getVisibility());
        assertTrue(picker.isAdded()); // back closed the folder, not the picker

        // a view made again for the folders page still lists the folders
        picker.getChildFragmentManager().beginTransaction().detach(folders).commitNow();
        // Detaching and re-attaching rebuilds the page's view; the new list must share the old
        // adapter instance.
        picker.getChildFragmentManager().beginTransaction().attach(folders).commitNow();
        RecyclerView again = folders.getView().findViewById(R.id.rvItemTypeFolders);
        assertSame(list.getAdapter(), again.getAdapter());
    }

    @Test
    public void pickingPreviewsConfirmsAndCancelResetsTheBackground() throws Exception {
        File picked = image("Pictures", "pick.png", 640, 480, 0);

        SelectImageDialog picker = openPicker();
        // Cancelling before any pick should dismiss the picker and put the spinner back to
        // position 0.
        picker.getView().findViewById(R.id.imgBackButton).performClick(); // cancel: nothing chosen yet
        idle(200);
        assertFalse(picker.isAdded());
        assertEquals(0, emojiWords.backgroundSpinner.getSelectedItemPosition());

        // The second opening reuses the activity built by the first.
        picker = openPicker();
        RecyclerView grid = page(picker, RecentImagesFragment.class).getView().findViewById(R.id.rvImageInfos);
        settle(1000);
        layout(grid);
        // Child 0 is today's day header, so child 1 is the only image.
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        View confirm = picker.getView().findViewById(R.id.llConfirmImageContainer);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // The dialog's back press closes the preview and keeps the picker open; a second back
        // would be needed to cancel.
        picker.getDialog().onBackPressed(); // back first closes the preview
        assertEquals(View.GONE, confirm.getVisibility());
        assertTrue(picker.isAdded());
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        settle(1000);
        Drawable preview = ((ImageView) picker.getView().findViewById(R.id.imgLocalZoomablePreviewCustomIcon)).getDrawable();
        // The preview holds the image at its full 640-pixel width, not a thumbnail.
        assertEquals(640, ((BitmapDrawable) preview).getBitmap().getWidth());

        confirm.findViewById(R.id.llConfirmImageButton).performClick();
        idle(200);
        assertFalse(picker.isAdded());
        // Confirming is expected to store the chosen path, set it as the result container's
        // background and keep the spinner on the custom image.
        assertEquals(picked.getAbsolutePath(), emojiWords.customImagePath);
        assertTrue(emojiWords.horizontalResultContainer.getBackground() instanceof BitmapDrawable);
        assertEquals(6, emojiWords.backgroundSpinner.getSelectedItemPosition());
    }

    // ---- rules ----

    @Test
    public void iconLoaderChoosesByExtensionAndCachesDefaultSizedImages() throws Exception {
        File png = image("Pictures", "big.PNG", 1024, 768, 0);
        File other = new File(root, "notes.xyz");
        other.createNewFile();
        // The default 256-pixel size used for the cached case.
        ImageSize size = FileIconLoader.IconSizes.size256;

        Bitmap decoded = FileIconLoader.loadIconFull(app, png, true, TAG, size, "png", true);
        // A 1024-wide image at this size should come back at least 256 and under 512 wide, so it
        // is sampled down, not scaled to the exact size.
        assertTrue(decoded.getWidth() >= size.getWidth() && decoded.getWidth() < 2 * size.getWidth()); // sampled down
        // Loads at this size are cached under the tag by absolute path, and a repeat load returns
        // the cached instance.
        assertSame(decoded, FileIconLoader.getCachedBitmap(TAG, png.getAbsolutePath()));
        assertSame(decoded, FileIconLoader.loadIconFull(app, png, true, TAG, size, "png", true));

        FileIconLoader.cache.clear();
        // loadIcon at 512 by 512 is expected to give an exact 512-wide bitmap and leave the TAG
        // cache empty.
        Bitmap large = FileIconLoader.loadIcon(app, png, true, new ImageSize(512, 512));
        assertEquals(512, large.getWidth()); // upper-case extension still decoded as an image
        assertNull(FileIconLoader.getCachedBitmap(TAG, png.getAbsolutePath()));

        Bitmap blank = FileIconLoader.loadIconFull(app, other, true, TAG, size, "xyz", true);
        // An unknown extension yields the 48-pixel blank icon, cached under the extension string,
        // not the path.
        assertEquals(48, blank.getWidth()); // the bundled blank icon, cached by extension
        assertSame(blank, FileIconLoader.getCachedBitmap(TAG, "xyz"));
        // The extension argument is matched case-sensitively: "PNG" gets the blank icon although
        // the file is a PNG.
        assertEquals(48, FileIconLoader.loadIconFull(app, png, true, TAG, size, "PNG", true).getWidth()); // case-sensitive switch

        FileIconLoader.loadIconFull(app, png, true, TAG, size, "png", true);
        // recycleCache drops the tag's entries, so the path lookup then finds nothing.
        FileIconLoader.recycleCache(TAG);
        assertNull(FileIconLoader.getCachedBitmap(TAG, png.getAbsolutePath()));
    }

    @Test
    public void serialLoadsRunOneAtATimeInTheirOrder() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            int task = i;
            BaseAsyncTask.ExecutorHolder.serialExecutor.execute(() -> {
                // A task records its index only if it is the only one running, else -1; the
                // expected list 0, 1, 2, 3 therefore shows no overlap and first-in, first-out
                // order.
                order.add(running.incrementAndGet() == 1 ? task : -1);
                try { Thread.sleep(50); } catch (InterruptedException e) { }
                running.decrementAndGet();
                done.countDown();
            });
        }
        // The latch counts all four tasks, with a five-second bound so a stalled executor fails
        // rather than hangs.
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void recentImagesStopAtTheLimitNewestFirst() {
        // Five rows with date_added 1001 to 1005 seconds, so row 5 is newest.
        for (long i = 1; i <= 5; i++) MediaProvider.rows.add(new Object[]{i, "/x/" + i + ".png", 1000L + i, "x"});
        List<CachedFile> recent = RecentImagesFragment.getRecentImages(app, 3);
        assertEquals(3, recent.size());
        assertEquals("/x/5.png", recent.get(0).path);
        // The timestamp is date_added in milliseconds: 1005 seconds becomes 1005000.
        assertEquals(1005000L, recent.get(0).timestamp);
        assertFalse(recent.get(0).equals(recent.get(1)));
    }

    @Test
    public void folderInfoCountsFiltersAndNamesItsFolder() throws Exception {
        File dir = new File(root, "DCIM/Camera/Holiday");
        dir.mkdirs();
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) {
            // Every fourth name, 0, 4, 8, 12 and 16, is a .txt file: five text files and fifteen
            // PNGs.
            names[i] = i + (i % 4 == 0 ? ".txt" : ".png");
            new File(dir, names[i]).createNewFile();
        }
        FolderInfo all = new FolderInfo(app, dir.getPath(), names, null, null, null);
        // With no filter the count covers all twenty names while files holds fifteen, and
        // getFile(3) is expected to resolve names[3], 3.png.
        assertEquals(20, all.fileCount);
        assertEquals(15, all.files.size());
        assertEquals(new File(dir, "3.png"), all.getFile(3));

        FolderInfo pngs = new FolderInfo(app, dir.getPath(), names, null, null, Arrays.asList("png"));
        assertEquals(15, pngs.fileCount);
        // With a png filter 0.txt is dropped, so index 0 is 1.png.
        assertEquals(new File(dir, "1.png"), pngs.getFile(0));

        FolderInfo listed = new FolderInfo(app, dir.getPath(), null, new ArrayList<File>(), null, Arrays.asList("txt"));
        // With no names given, loadFiles lists the directory itself, and the txt filter leaves
        // five files.
        listed.loadFiles();
        assertEquals(5, listed.fileCount);
        FolderInfo gone = new FolderInfo(app, new File(dir, "gone").getPath(), null, new ArrayList<File>(), null, null);
        gone.loadFiles();
        // A directory that does not exist yields a count of zero rather than an error.
        assertEquals(0, gone.fileCount);

        FrameLayout container = new FrameLayout(app);
        View header = pngs.createView(android.view.LayoutInflater.from(app), container);
        // The header view is built once and reused, so the container gains a single child.
        assertSame(header, pngs.createView(android.view.LayoutInflater.from(app), container));
        assertEquals(1, container.getChildCount());
        assertEquals("15 Items", ((TextView) header.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles)).getText().toString());
        String path = ((TextView) header.findViewById(R.id.tvItemTypeFolderContentsFolderPath)).getText().toString();
        assertTrue(path, path.endsWith("/DCIM/Camera"));
        assertEquals("Holiday", ((TextView) header.findViewById(R.id.tvItemTypeFolderContentsFolderName)).getText().toString());
        // A FolderInfo is expected to equal a String holding its path upper-cased, so the
        // comparison ignores case.
        assertTrue(pngs.equals(dir.getPath().toUpperCase()));
    }
}
