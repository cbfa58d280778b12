/*
 * Exercises the My Works dialog of the Emoji Words tab under Robolectric. Each test copies one
 * seed PNG into the emoji directory under chosen names and modification times, opens the dialog
 * through the tab's button and checks the rows it builds, the views of its cells, and its preview,
 * share and edit actions. Starting the activity, pumping the looper, finding fragments and picking
 * share-sheet entries all come from the static helpers of TemplatesTest. After each test,
 * background tasks are drained before the singletons are forgotten and the saved works deleted, so
 * every test begins with an empty emoji directory.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import static com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesTest.chooseInSheet;
import static com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesTest.fragment;
import static com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess.forgetSingletons;
import static com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesTest.settle;
import static com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesTest.start;
import static com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;
import com.cocosw.bottomsheet.BottomSheet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ApiServer;

/** My Works, opened from the Emoji Words tab: the saved works of EMOJI_WORDS, their preview, share and edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorksTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. Subtracting it from the current time
     * backdates a file into an earlier day group.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @BeforeClass
    public static void noBackend() throws Exception {
        FreshProcess.pointApiAtDiscardPort();
        // Runs once for the class, after the API has been aimed, so managers that an earlier test
        // class left in this JVM are not reused here.
        forgetSingletons();
    }

    @After
    public void forgetSingletonsAfter() throws Exception {
        // Settling comes first because a background task still running could build the singletons
        // again after they were forgotten.
        settle();
        forgetSingletons();
        File[] works = FbbFileSystem.getEmojiDirectory().listFiles();
        // listFiles returns null when the directory does not exist yet, and the loop guard then
        // skips the deletion.
        for (int i = 0; works != null && i < works.length; i++) {
            works[i].delete();
        }
    }

    @Test
    public void myWorksListsTheNewestWorkOfEachNameByDay() throws Exception {
        MainActivity activity = start(null);
        long now = System.currentTimeMillis();
        // LOVE_1000 and LOVE_2000 share the name LOVE, so only the newer one should be listed. The
        // .config file is not an image and should not appear. That leaves today's group holding
        // LOVE_2000.png and HI_3000.gif and the group from two days ago holding OLD_500.jpg: 2
        // headers + 3 files = 5 rows.
        save("LOVE_1000.png", now - 2 * DAY);
        File love = save("LOVE_2000.png", now);
        save("HI_3000.gif", now);
        save("OLD_500.jpg", now - 2 * DAY);
        save("LOVE_2000.config", now);

        MyWorksDialog dialog = openMyWorks(activity);
        List<String> rows = new ArrayList<>();
        for (Object item : dialog.items) {
            // Each row is reduced to one string: a DateGroup header becomes "day of" plus its
            // count, and any other item is taken as a CachedFile and becomes its file name.
            rows.add(item instanceof DateGroup ? "day of " + ((DateGroup) item).getCount() : ((CachedFile) item).getFile().getName());
        }
        assertEquals(5, rows.size());
        int today = rows.indexOf("day of 2");
        int before = rows.indexOf("day of 1");
        // The row right after the older header must be that day's only file.
        assertEquals(Collections.singletonList("OLD_500.jpg"), rows.subList(before + 1, before + 2));
        // The order inside a day is not asserted, so the two rows after today's header are
        // compared as a set.
        assertTrue(rows.subList(today + 1, today + 3).containsAll(List.of("LOVE_2000.png", "HI_3000.gif")));

        View gifCell = cell(dialog, "HI_3000.gif");
        View loveCell = cell(dialog, "LOVE_2000.png");
        assertEquals(View.VISIBLE, gifCell.findViewById(R.id.imgGifIndicator).getVisibility());
        assertEquals(View.GONE, loveCell.findViewById(R.id.imgGifIndicator).getVisibility());
        // Thumbnails load in the background; waitFor keeps pumping the main looper until the
        // cell's image is set.
        waitFor(() -> ((ImageView) loveCell.findViewById(R.id.imageView)).getDrawable() != null);
        // Showing a work in the list must leave its file on disk.
        assertTrue(love.exists());
    }

    @Test
    public void myWorkPreviewSharesTheImageAndEditsItsConfiguration() throws Exception {
        MainActivity activity = start(null);
        File love = save("LOVE_2000.png", System.currentTimeMillis());
        save("OLD_500.jpg", System.currentTimeMillis() - DAY);
        // Only LOVE_2000 gets a configuration. It is stored Base64-encoded in a .config file with
        // the same stem as the image. OLD_500.jpg gets none, which the edit check at the end
        // relies on.
        String config = "{\"baseText\":\"LOVE\",\"emojis\":[{\"unicode\":\"❤\"}],\"strategy\":\"oneEmojiPerLetter\",\"background\":1}";
        Files.write(new File(love.getParentFile(), "LOVE_2000.config").toPath(),
                Base64.encode(config.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));

        MyWorksDialog dialog = openMyWorks(activity);
        cell(dialog, "LOVE_2000.png").findViewById(R.id.imageView).performClick();
        // Tapping a cell's image opens the confirm panel, and its larger preview is then loaded
        // asynchronously.
        assertEquals(View.VISIBLE, dialog.confirmPanel.getVisibility());
        waitFor(() -> dialog.localPreview.getDrawable() != null);

        // Confirming opens the BottomSheet share sheet. Its "Other Apps" entry starts a chooser
        // whose wrapped intent must stream this very file.
        dialog.confirmButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        chooseInSheet("Other Apps");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(love), send.getParcelableExtra(Intent.EXTRA_STREAM));

        cell(dialog, "OLD_500.jpg").findViewById(R.id.imageView).performClick();
        dialog.editButton.performClick();
        // Editing a work with no .config file only shows this toast and keeps the dialog open.
        assertEquals("Configuration file has been deleted", ShadowToast.getTextOfLatestToast());

        cell(dialog, "LOVE_2000.png").findViewById(R.id.imageView).performClick();
        dialog.editButton.performClick();
        // With a configuration present, editing dismisses the dialog and restores the base text
        // "LOVE" in the Emoji Words tab.
        waitFor(() -> !dialog.isAdded());
        assertEquals("LOVE", fragment(activity, EmojiWordFragment.class).baseTextInput.getText().toString());
    }

    @Test
    public void onlyTheNewestFileOfANameIsListed() throws Exception {
        start(null);
        long now = System.currentTimeMillis();
        // The three I_LOVE_U files share a name, and the newest by modification time is
        // I_LOVE_U_300.gif at now − 1000. I_LOVE_100.png has the name I_LOVE and stands alone. The
        // .config and .txt files must be skipped.
        save("I_LOVE_U_100.png", now - 3000);
        save("I_LOVE_U_300.gif", now - 1000);
        save("I_LOVE_U_200.jpg", now - 2000);
        save("I_LOVE_100.png", now - 5000);
        save("I_LOVE_U_300.config", now);
        save("notes.txt", now);

        List<String> names = new ArrayList<>();
        for (CachedFile file : MyWorksDialog.loadImageInfos(RuntimeEnvironment.getApplication())) {
            // Times are compared in whole seconds because a file system may keep modification
            // times only to the second.
            names.add(file.getFile().getName() + "@" + file.timestamp / 1000);
        }
        // The order of loadImageInfos is not asserted, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(List.of("I_LOVE_100.png@" + (now - 5000) / 1000, "I_LOVE_U_300.gif@" + (now - 1000) / 1000), names);
    }

    // ---- helpers

    /** A saved work: the seed's small PNG under the given name, last changed at the given time. */
    static File save(String name, long modified) throws Exception {
        // The same seed PNG backs every name. Files.copy fails if the target already exists, so a
        // name can be saved only once per test; the @After cleanup makes that hold across tests.
        File file = new File(FbbFileSystem.getEmojiDirectory(), name);
        file.getParentFile().mkdirs();
        Files.copy(new File(ApiServer.SEED, "images/work_1.png").toPath(), file.toPath());
        // The time is set after the copy, because the copy gives the file the current time.
        file.setLastModified(modified);
        return file;
    }

    static MyWorksDialog openMyWorks(MainActivity activity) {
        EmojiWordFragment words = fragment(activity, EmojiWordFragment.class);
        words.getView().findViewById(R.id.viewMyWorksButton).performClick();
        // A one-slot array lets the lambda hand back the dialog it found, since captured locals
        // must be effectively final.
        MyWorksDialog[] dialog = new MyWorksDialog[1];
        // The dialog counts as open only once its items are loaded and not empty. With no saved
        // works, this wait times out.
        waitFor(() -> (dialog[0] = (MyWorksDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_view_my_works")) != null
                && dialog[0].items != null && !dialog[0].items.isEmpty());
        return dialog[0];
    }

    static View cell(MyWorksDialog dialog, String name) {
        for (int i = 0; i < dialog.items.size(); i++) {
            Object item = dialog.items.get(i);
            if (item instanceof CachedFile && ((CachedFile) item).getFile().getName().equals(name)) {
                // RecyclerView binds holders only for rows in its layout, so the row is scrolled
                // into view and waitFor lets layout run until the holder exists.
                dialog.imageRecycler.scrollToPosition(i);
                // The loop index changes between iterations, so an effectively final copy is
                // captured for the lambda.
                int position = i;
                waitFor(() -> dialog.imageRecycler.findViewHolderForAdapterPosition(position) != null);
                return dialog.imageRecycler.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // A name with no matching CachedFile row fails the test with that name.
        throw new AssertionError(name);
    }
}
