/*
 * Drives the Emoji Words tab of a real MainActivity under Robolectric with native graphics,
 * reading the fragment's own fields and views. Tests type emojis and base text, pick spinner
 * entries, press buttons and choose entries in bottom sheets. They then check the rendered cells,
 * backgrounds, saved files, sent intents and the JSON that buildConfigJson writes and applyConfig
 * reads. Before each test the singletons are forgotten, storage is granted, a com.whatsapp package
 * is installed and the admin marker is deleted. Time passes only through explicit idle(ms) calls,
 * so each wait length decides what rendering or saving has finished.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.animations.GifAnimation;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.vanniktech.emoji.EmojiEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The Emoji Words tab (pager position 1) of the running MainActivity, used as its users do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiWordTabTest {

    /**
     * The two emoji inputs are kept as surrogate pairs; the tests look for them inside rendered
     * cell texts.
     */
    static final String SMILE = "\uD83D\uDE00";
    static final String HEART = "\uD83D\uDC99";

    /**
     * Kept so a test can pause, stop or destroy the activity and then open a new one.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Found among the activity's fragments after the pager moves to position 1.
     */
    EmojiWordFragment fragment;

    @BeforeClass
    public static void pointServersAtThisMachine() {
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void freshSingletons() throws Exception {
        // Must come before the activity is built so it creates fresh managers.
        FreshProcess.forgetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An installed com.whatsapp package makes WhatsApp appear as a share target;
        // forgetSingletons dropped the cached targets, so the lookup sees it.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // The storage folder outlives a test: an earlier test's admin marker must not make this one an admin.
        new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").delete();
    }

    private void openTab(Intent intent) {
        // setup() creates the pager's fragments; after moving to position 1 the loop keeps the
        // last EmojiWordFragment it finds.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.mainActivityViewPager)).setCurrentItem(1);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmojiWordFragment) fragment = (EmojiWordFragment) f;
        }
        // the saved or default word is loaded and drawn
        idle(1500);
    }

    /**
     * Used by most tests: the typing tutorial is marked as seen through its preference, then the
     * tab opens from a plain MAIN intent.
     */
    private void openTab() {
        // The tutorial is a job of its own; the others start after it was seen.
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "IS_TYPE_TEXT_TO_GENERATE_EMOJI_WORD_TUTORIAL_SHOWN_ALREADY_2", true);
        openTab(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Moves the main looper's clock by ms and runs everything that falls due, delayed posts
     * included.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sets the emojis before the base text, then waits 600 ms for the word to be rebuilt from
     * both.
     */
    private void type(String emojis, String text) {
        fragment.emojiInput.setText(emojis);
        fragment.baseTextInput.setText(text);
        idle(600);
    }

    /** The texts of the shown result cells, fillers left out. */
    private List<String> cells() {
        List<String> cells = new ArrayList<>();
        // Reads whichever container the orientation flag says is shown.
        LinearLayout shown = fragment.verticalOrientation ? fragment.verticalResultContainer : fragment.horizontalResultContainer;
        for (int i = 0; i < shown.getChildCount(); i++) {
            // A direct TextView child is one cell; any other child is treated as a row whose
            // children are all TextViews.
            View child = shown.getChildAt(i);
            if (child instanceof TextView) {
                cells.add(((TextView) child).getText().toString());
                continue;
            }
            for (int k = 0; k < ((ViewGroup) child).getChildCount(); k++) {
                String cell = ((TextView) ((ViewGroup) child).getChildAt(k)).getText().toString();
                if (!cell.equals(" HL ")) cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Clicks a view of the fragment and lets 100 ms pass so the work the handler posted runs.
     */
    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle(100);
    }

    /**
     * The 100 ms idle lets the selection listener's work finish before the test reads the result.
     */
    private void select(int spinnerId, int position) {
        ((AdapterView<?>) fragment.getView().findViewById(spinnerId)).setSelection(position);
        idle(100);
    }

    /** Presses the entry with this title in the bottom sheet that is open. */
    private void chooseInSheet(String title) {
        // The latest dialog is taken as the open sheet; its grid adapter is scanned for a MenuItem
        // with the given title, and other items are passed over.
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                // A null view still reaches the grid's item-click listener with the position and
                // id.
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the sheet");
    }

    /**
     * Any background that is not a ColorDrawable gives 1, a value none of the expected colours
     * has, so the equality fails.
     */
    private static int colorOf(View view) {
        Drawable d = view.getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 1;
    }

    @Test
    public void typingRendersTheWordInEachStrategyAndOrientation() {
        openTab();
        select(R.id.spEmojiWordResultStrategy, 0);
        type(SMILE + HEART, "HI");
        List<String> cells = cells();
        assertEquals(2, cells.size());
        assertEquals(SMILE + "   " + SMILE + "\n" + SMILE + "   " + SMILE + "\n" + SMILE + SMILE + SMILE + "\n"
                + SMILE + "   " + SMILE + "\n" + SMILE + "   " + SMILE + "\n", cells.get(0));
        assertTrue(cells.get(1).contains(HEART) && !cells.get(1).contains(SMILE));

        // Strategy 1, saved as oneEmojiPerWord, turns HI HI into five cells, the middle one
        // between the words; the first word's letters avoid HEART and the second word's avoid
        // SMILE.
        select(R.id.spEmojiWordResultStrategy, 1);
        type(SMILE + HEART, "HI HI");
        cells = cells();
        assertEquals(5, cells.size());
        assertFalse(cells.get(1).contains(HEART));
        assertFalse(cells.get(3).contains(SMILE));
        assertTrue(cells.get(4).contains(HEART));

        select(R.id.spEmojiWordResultStrategy, 2);
        // Strategy 2 mixes both emojis inside a single letter.
        assertTrue(cells().get(0).contains(SMILE) && cells().get(0).contains(HEART));

        select(R.id.spEmojiWordResultStrategy, 3);
        // Strategy 3 shows the regenerate button and keeps five cells.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.imgRegenerateResultForRandomStrategy).getVisibility());
        assertEquals(5, cells().size());
        // After both given emojis are removed, no character with their leading surrogate is left,
        // so random picks only from the input.
        assertFalse(cells().get(0).replace(SMILE, "").replace(HEART, "").contains("\uD83D"));

        // Orientation 1 is vertical: the horizontal scroller is hidden, the five cells sit
        // directly in the vertical container, and collectResultText(true) includes the last one.
        select(R.id.spEmojiWordResultOrientation, 1);
        assertEquals(View.GONE, fragment.hScroll.getVisibility());
        assertEquals(5, fragment.verticalResultContainer.getChildCount());
        assertTrue(fragment.collectResultText(true).contains(cells().get(4)));

        type("", "");
        assertEquals("Hi\nUser", fragment.baseText);
        assertTrue(cells().get(0).contains("\u2764"));
    }

    @Test
    public void clearAndInsertTemplateText() {
        openTab();
        type(SMILE, "AB");
        // Clearing empties the input, while the word falls back to Hi\nUser.
        click(R.id.imgClearBaseTextContentButton);
        assertEquals("", fragment.baseTextInput.getText().toString());
        assertEquals("Hi\nUser", fragment.baseText);

        fragment.baseTextInput.setText("AB");
        // The caret between A and B is where the history dialog inserts its first entry, in both
        // the input and baseText.
        fragment.baseTextInput.setSelection(1);
        click(R.id.imgShowRecentBaseTextContentHistoryButton);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String template = list.getAdapter().getItem(0).toString();
        list.performItemClick(null, 0, 0);
        idle(100);
        assertEquals("A" + template + "B", fragment.baseTextInput.getText().toString());
        assertEquals("A" + template + "B", fragment.baseText);
    }

    @Test
    public void fontSizeAndZoomStayWithinTheirBounds() {
        openTab();
        type(SMILE, "A");
        // Eight presses up reach size 48; eight presses down from there reach 13.
        for (int i = 0; i < 8; i++) click(R.id.imgIncreaseFontSizeButton);
        assertEquals("48", ((TextView) fragment.getView().findViewById(R.id.tvEmojiWordResultFontSize)).getText().toString());
        LinearLayout row = (LinearLayout) fragment.horizontalResultContainer.getChildAt(0);
        float px48 = ((TextView) row.getChildAt(0)).getTextSize();
        for (int i = 0; i < 8; i++) click(R.id.imgDecreaseFontSizeButton);
        assertEquals("13", ((TextView) fragment.getView().findViewById(R.id.tvEmojiWordResultFontSize)).getText().toString());
        // Pixel text size is proportional to the chosen size: with px48 measured at 48, size 13
        // must give px48 × 13 / 48 within 0.01.
        assertEquals(px48 * 13 / 48, ((TextView) row.getChildAt(0)).getTextSize(), 0.01);

        // Five zoom-ins end at scale 1.0 with the row itself unscaled; ten zoom-outs end at 0.4.
        for (int i = 0; i < 5; i++) click(R.id.btnZoomPlus);
        assertEquals(1.0f, fragment.horizontalResultContainer.getScaleX(), 0.01);
        assertEquals(1.0f, row.getScaleX(), 0.01);
        for (int i = 0; i < 10; i++) click(R.id.btnZoomMinus);
        assertEquals(0.4f, fragment.horizontalResultContainer.getScaleX(), 0.01);
    }

    @Test
    public void backgroundsIncludingCustomColorAndImage() throws Exception {
        openTab();
        type(SMILE, "A");
        View word = fragment.horizontalResultContainer;
        // Positions 0 to 4 give black, white, transparent with an image behind the scroll layout,
        // an image on the word itself with none behind, and #dcf8c6.
        select(R.id.spEmojiWordResultBackground, 0);
        assertEquals(Color.BLACK, colorOf(word));
        select(R.id.spEmojiWordResultBackground, 1);
        assertEquals(Color.WHITE, colorOf(word));
        select(R.id.spEmojiWordResultBackground, 2);
        assertEquals(Color.TRANSPARENT, colorOf(word));
        assertTrue(fragment.multiScrollLayout.getBackground() instanceof BitmapDrawable);
        select(R.id.spEmojiWordResultBackground, 3);
        assertTrue(word.getBackground() instanceof BitmapDrawable);
        assertNull(fragment.multiScrollLayout.getBackground());
        select(R.id.spEmojiWordResultBackground, 4);
        assertEquals(Color.parseColor("#dcf8c6"), colorOf(word));

        // Position 5 opens the colour picker dialog.
        select(R.id.spEmojiWordResultBackground, 5);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // its label shows the chosen colour and follows each move of the cursors
        TextView label = picker.findViewById(R.id.tvSelectedColor);
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        View hue = picker.findViewById(R.id.ambilwarna_viewHue);
        // A move near the top right of the saturation square and then one halfway down the hue bar
        // each change the new-colour swatch; after each the label must equal colorToRgbaString of
        // that swatch, and the two labels must differ.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, square.getWidth() - 1, 1, 0));
        idle(100);
        String moved = label.getText().toString();
        assertEquals(AppUtils.colorToRgbaString((ColorDrawable) picker.findViewById(R.id.ambilwarna_newColor).getBackground()), moved);
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, hue.getHeight() / 2f, 0));
        idle(100);
        assertEquals(AppUtils.colorToRgbaString((ColorDrawable) picker.findViewById(R.id.ambilwarna_newColor).getBackground()), label.getText().toString());
        assertFalse(moved.equals(label.getText().toString()));
        LinearLayout recent = picker.findViewById(R.id.llRecentlySelectedColors);
        // Recent colours are found by their Integer tags; picking 0xFF0482C3 colours the word, is
        // written as customBackgroundColor and shows the re-pick button.
        for (int i = 0; i < recent.getChildCount(); i++) {
            if (recent.getChildAt(i).getTag().equals(0xFF0482C3)) recent.getChildAt(i).performClick();
        }
        idle(100);
        assertEquals(0xFF0482C3, colorOf(word));
        assertEquals(0xFF0482C3, fragment.buildConfigJson().getInt("customBackgroundColor"));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.imgChooseCustomBackgroundColorAgain).getVisibility());

        // A 40 × 30 red PNG in the cache directory is the image to pick.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "background.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        select(R.id.spEmojiWordResultBackground, 6);
        SelectImageDialog imagePicker = (SelectImageDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_image");
        // The file is handed straight to the image dialog and returnSelection applies it, so no
        // system picker is involved.
        imagePicker.onFileReady(image);
        imagePicker.returnSelection();
        idle(100);
        assertTrue(word.getBackground() instanceof BitmapDrawable);
        BitmapDrawable tiled = (BitmapDrawable) word.getBackground();
        // A non-null tile mode shows the picked image is first applied tiled.
        assertNotNull(tiled.getTileModeX());
        assertEquals(image.getAbsolutePath(), fragment.buildConfigJson().getString("customBackgroundImage"));

        click(R.id.imgViewCustomBackgroundImageSettings);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llCustomBackgroundImageSettings).getVisibility());
        // Shading 6, scaling 2 and one tap on repeat, which turns it off; after saving, the
        // settings panel closes.
        select(R.id.spCustomBackgroundImageShading, 6);
        select(R.id.spCustomBackgroundImageScaling, 2);
        click(R.id.chkCustomBackgroundImageRepeat);
        click(R.id.tvCustomBackgroundImageSaveButton);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.llCustomBackgroundImageSettings).getVisibility());
        // The saved settings replace the tiled background with an untiled one whose top-left pixel
        // is still the image's red, and the config carries the three values.
        BitmapDrawable fitted = (BitmapDrawable) word.getBackground();
        assertNull(fitted.getTileModeX());
        assertEquals(Color.RED, fitted.getBitmap().getPixel(0, 0));
        JSONObject config = fragment.buildConfigJson();
        assertEquals(6, config.getInt("customBackgroundImageShading"));
        assertEquals(2, config.getInt("customBackgroundImageScaling"));
        assertFalse(config.getBoolean("customBackgroundImageRepeat"));
    }

    @Test
    public void shareAsImageAsTextAndCopyAsText() throws Exception {
        openTab();
        type(SMILE, "A");
        // Share as image writes a JPEG whose name starts with the base text and an underscore; a
        // second sheet then offers targets, and WhatsApp sends it by ACTION_SEND to com.whatsapp.
        click(R.id.showShareEmojiTextResultPopupButton);
        chooseInSheet("Share as image");
        idle(600);
        chooseInSheet("WhatsApp");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        File image = new File(((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.getName().startsWith("A_") && image.getName().endsWith(".jpg"));
        assertTrue(image.length() > 0);
        // Next to the image lies a .config file holding the word's JSON as Base64 of its UTF-8
        // bytes.
        File config = new File(image.getPath().replace(".jpg", ".config"));
        JSONObject json = new JSONObject(new String(Base64.decode(AppUtils.readFileAsString(config), Base64.DEFAULT), "UTF-8"));
        assertEquals("A", json.getString("baseText"));

        // Switched to vertical, Share as text sends text/plain; A's middle row is three SMILE in a
        // row.
        select(R.id.spEmojiWordResultOrientation, 1);
        click(R.id.showShareEmojiTextResultPopupButton);
        chooseInSheet("Share as text");
        chooseInSheet("WhatsApp");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(SMILE + SMILE + SMILE));

        // Copy as text puts exactly the text just shared on the clipboard and confirms with a
        // toast.
        click(R.id.showShareEmojiTextResultPopupButton);
        chooseInSheet("Copy as text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Emoji Word copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsImageWritesTheWordWithItsConfigIntoTheGallery() throws Exception {
        openTab();
        // Background 2, transparent, is set before typing so the saved config reports it as 2.
        select(R.id.spEmojiWordResultBackground, 2);
        type(SMILE, "AB");
        click(R.id.downloadEmojiTextResultAsImageButton);
        chooseInSheet("Save as image");
        idle(600);
        File dir = FbbFileSystem.getEmojiDirectory();
        File png = null;
        // The last .png listed is taken.
        for (File f : dir.listFiles()) if (f.getName().endsWith(".png")) png = f;
        assertNotNull(png);
        assertTrue(png.getName().startsWith("AB_"));
        // The saved path is handed to the media scanner and shown in the toast.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved image to gallery @ " + png.getAbsolutePath()));
        // Read back with ImageIO, the image is as wide as the horizontal container.
        assertEquals(fragment.horizontalResultContainer.getWidth(), ImageIO.read(png).getWidth());
        String config = AppUtils.readFileAsString(new File(png.getAbsolutePath().replace(".png", ".config")));
        JSONObject json = new JSONObject(new String(Base64.decode(config, Base64.DEFAULT), "UTF-8"));
        assertEquals(2, json.getInt("background"));
        assertEquals(SMILE, json.getJSONArray("emojis").getJSONObject(0).getString("unicode"));

        // with the gallery folder unwritable the user is told so and can try again
        File aside = unwritableGallery();
        try {
            click(R.id.downloadEmojiTextResultAsImageButton);
            chooseInSheet("Save as image");
            idle(600);
            assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
            // After the failure the download button is enabled again, so the user can retry.
            assertTrue(fragment.downloadButton.isEnabled());
        } finally {
            restoreGallery(aside);
        }
    }

    /** Puts a plain file where the gallery folder was; the folder is kept aside. */
    private static File unwritableGallery() throws Exception {
        File dir = FbbFileSystem.getEmojiDirectory();
        File aside = new File(dir.getPath() + ".aside");
        dir.mkdirs();
        // The real folder is renamed aside and an empty file takes its name, so writes into the
        // gallery path fail; the assertion checks both steps worked.
        assertTrue(dir.renameTo(aside) && dir.createNewFile());
        return aside;
    }

    private static void restoreGallery(File aside) {
        File dir = FbbFileSystem.getEmojiDirectory();
        // Deletes the placeholder file and renames the folder back; callers run it in finally, so
        // later tests find the folder even after a failed assertion.
        assertTrue(dir.delete() && aside.renameTo(dir));
    }

    /** Downloads the word as a GIF with the chooser's one overall-based animation. */
    private void downloadSlideGif() {
        click(R.id.downloadEmojiTextResultAsImageButton);
        chooseInSheet("Save as GIF");
        GifAnimationDialog chooser = (GifAnimationDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_show_available_gif_animations");
        assertNotNull(chooser);
        // Choosing overall-based leaves one tab, the one animation createAnimations offers, which
        // is selected before download is pressed.
        chooser.getView().findViewById(R.id.radioOverallBased).performClick();
        idle(100);
        assertEquals(1, chooser.tabLayout.getTabCount());
        assertEquals("Slide From Top & Bottom", chooser.tabLayout.getTabAt(0).getText().toString());
        chooser.tabLayout.getTabAt(0).select();
        idle(100);
        chooser.getView().findViewById(R.id.llDownloadUsingSelectedAnimationButton).performClick();
    }

    @Test
    public void gifChooserRendersAnAnimatedGif() throws Exception {
        openTab();
        // The frame interval becomes 10 ms instead of the default 40 that loadTimeout falls back
        // to.
        GifAnimation.saveTimeout(activity, 10);
        // frames come only when the clock moves, so the 6 s animation plays over the loops below
        // rather than inside a single idle, and frames are captured all along it
        ShadowChoreographer.setPaused(true);
        select(R.id.spEmojiWordResultOrientation, 1);
        type(SMILE + HEART, "A\nB");
        // with the gallery folder unwritable no gif is made, and the user is told so
        File aside = unwritableGallery();
        try {
            downloadSlideGif();
            // Up to 600 rounds of 50 ms clock and 20 ms real sleep, 30 s of clock in all, giving
            // work off the main thread real time while the looper advances; it stops at the
            // failure toast.
            for (int i = 0; i < 600 && !"Failed to generate gif".equals(ShadowToast.getTextOfLatestToast()); i++) {
                idle(50);
                Thread.sleep(20);
            }
            assertEquals("Failed to generate gif", ShadowToast.getTextOfLatestToast());
            // the first run's delayed check passes before the second run starts
            idle(8000);
        } finally {
            restoreGallery(aside);
        }

        downloadSlideGif();
        File gif = null;
        for (int i = 0; i < 600 && gif == null; i++) {
            idle(50);
            Thread.sleep(20);
            File[] files = FbbFileSystem.getEmojiDirectory().listFiles();
            // A .gif is taken only after the Saved to gallery toast, so a file still being written
            // is not read.
            if (files != null && ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved to gallery")) {
                for (File f : files) if (f.getName().endsWith(".gif")) gif = f;
            }
        }
        assertNotNull(gif);
        assertTrue(new File(gif.getPath().replace(".gif", ".config")).exists());
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // More than three frames and a positive width show an animated image was written.
            assertTrue(reader.getNumImages(true) > 3);
            assertTrue(reader.read(0).getWidth() > 0);
            // the vertical word is recorded in horizontal rows: the last frame shows it, not only its background
            java.awt.image.BufferedImage last = reader.read(reader.getNumImages(true) - 1);
            // The top-left pixel is taken as background; more than 100 differing pixels in the
            // last frame means the word is drawn there.
            int drawn = 0;
            for (int x = 0; x < last.getWidth(); x++) {
                for (int y = 0; y < last.getHeight(); y++) {
                    if (last.getRGB(x, y) != last.getRGB(0, 0)) drawn++;
                }
            }
            assertTrue(drawn > 100);
        }
        // and the tab shows it vertical again
        assertEquals(View.GONE, fragment.hScroll.getVisibility());
        // Two cells, one for each line of A\nB, are back in the vertical container.
        assertEquals(2, fragment.verticalResultContainer.getChildCount());
        // The latest sheet, shown after saving, offers WhatsApp, which sends that same GIF file.
        chooseInSheet("WhatsApp");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(gif.getPath(), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void replaceReturnsTheWordToTheCallingApp() {
        // openTab(intent) does not set the tutorial preference, so it is set here.
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "IS_TYPE_TEXT_TO_GENERATE_EMOJI_WORD_TUTORIAL_SHOWN_ALREADY_2", true);
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_PROCESS_TEXT, "selected");
        // Editable PROCESS_TEXT puts the selected text into the base input and shows the replace
        // button; pressing it returns the word as EXTRA_PROCESS_TEXT with RESULT_OK and finishes
        // the activity.
        intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
        openTab(intent);
        assertEquals("selected", fragment.baseTextInput.getText().toString());
        type(SMILE, "A");
        View replace = fragment.getView().findViewById(R.id.replaceTextOnIncomingAppButton);
        assertEquals(View.VISIBLE, replace.getVisibility());
        replace.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String word = shadowOf(activity).getResultIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
        assertTrue(word.contains(SMILE + SMILE + SMILE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWordIsSavedWhenTheActivityStopsAndRestoredNextTime() throws Exception {
        openTab();
        select(R.id.spEmojiWordResultBackground, 4);
        select(R.id.spEmojiWordResultOrientation, 1);
        select(R.id.spEmojiWordResultStrategy, 1);
        type(HEART, "SAVED");
        JSONObject before = fragment.buildConfigJson();
        // Pausing and stopping saves the word; dropping EmojiTextManager makes the next activity
        // read it back from storage, not from memory.
        controller.pause().stop();

        EmojiTextManager.instance = null;
        openTab();
        assertEquals("SAVED", fragment.baseTextInput.getText().toString());
        idle(1000);
        JSONObject after = fragment.buildConfigJson();
        // Equal lengths compare the two JSON texts without depending on key order.
        assertEquals(before.toString().length(), after.toString().length());
        assertEquals(4, after.getInt("background"));
        assertTrue(after.getBoolean("isVertical"));
        assertEquals("oneEmojiPerWord", after.getString("strategy"));
        assertEquals(Color.parseColor("#dcf8c6"), colorOf(fragment.verticalResultContainer));
        // SAVED with strategy 1 is one word, so its five letters give five cells.
        assertEquals(5, cells().size());
    }

    /**
     * Walks the tree depth-first and keeps each ShowcaseView that isShown, so hidden ones are not
     * counted.
     */
    private List<ShowcaseView> showcases(View view) {
        List<ShowcaseView> found = new ArrayList<>();
        if (view instanceof ShowcaseView && view.isShown()) found.add((ShowcaseView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(showcases(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void firstRunTutorialsShowOnce() {
        // Without the tutorial preference two showcases come one after the other: hiding the first
        // and letting 1 s pass shows the second, and hiding that leaves none. A new activity shows
        // none, so both were remembered.
        openTab(new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        List<ShowcaseView> shown = showcases(decor);
        assertEquals(1, shown.size());
        shown.get(0).hide();
        idle(1000);
        shown = showcases(decor);
        assertEquals(1, shown.size());
        shown.get(0).hide();
        idle(1000);
        assertEquals(0, showcases(decor).size());

        controller.pause().stop().destroy();
        openTab(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, showcases(activity.getWindow().getDecorView()).size());
    }

    @Test
    public void applyConfigRestoresWhatBuildConfigJsonWrote() throws Exception {
        openTab();
        type(SMILE, "AB");
        // The colour is given as a hex string here, but buildConfigJson writes it back as its int
        // value.
        JSONObject color = new JSONObject("{\"baseText\":\"CD\",\"isVertical\":true,\"strategy\":\"random\","
                + "\"emojis\":[{\"unicode\":\"" + HEART + "\"}],\"background\":5,\"customBackgroundColor\":\"#123456\"}");
        fragment.applyConfig(color, false, false);
        idle(1100);
        assertEquals(Color.parseColor("#123456"), colorOf(fragment.verticalResultContainer));
        JSONObject built = fragment.buildConfigJson();
        assertEquals("CD", built.getString("baseText"));
        assertTrue(built.getBoolean("isVertical"));
        assertEquals("random", built.getString("strategy"));
        assertEquals(HEART, built.getJSONArray("emojis").getJSONObject(0).getString("unicode"));
        assertEquals(Color.parseColor("#123456"), built.getInt("customBackgroundColor"));
        // The base text CD gives two cells.
        assertEquals(2, cells().size());

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.png");
        Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The built config is turned horizontal with image background 6 and its three settings,
        // and the colour key is removed.
        built.put("isVertical", false).put("background", 6).put("customBackgroundImage", image.getAbsolutePath())
                .put("customBackgroundImageRepeat", false).put("customBackgroundImageScaling", 1).put("customBackgroundImageShading", 3)
                .remove("customBackgroundColor");
        // Every key must come back with an equal string value and no extra keys, the word must
        // have an image background, and the clipboard must hold text with HEART.
        fragment.applyConfig(built, false, true);
        idle(1600);
        JSONObject restored = fragment.buildConfigJson();
        for (java.util.Iterator<String> keys = built.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, built.get(key).toString(), restored.get(key).toString());
        }
        assertEquals(built.length(), restored.length());
        assertTrue(fragment.horizontalResultContainer.getBackground() instanceof BitmapDrawable);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(HEART));
    }

    @Test
    public void bannerPanelHoldsTheAdViewAndIsHiddenWithAdsRemoved() {
        openTab();
        // With ads kept, the panel holds exactly one AdView, its error text is shown and its
        // progress bar is gone.
        View panel = fragment.getView().findViewById(R.id.admobAdViewPanelForEmojiMakerFragment);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup container = panel.findViewById(R.id.adViewPanelAdContainer);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tvAdViewErrorMessage).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.gpbAdView).getVisibility());
        controller.pause().stop().destroy();

        // Removing interstitials before a new activity hides the panel from the start.
        UserRegistrationManager.getInstance(RuntimeEnvironment.getApplication()).setInterstitialRemoved(true);
        openTab();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.admobAdViewPanelForEmojiMakerFragment).getVisibility());
    }

    @Test
    public void letterEditorChangesSavesAndExportsALetter() throws Exception {
        openTab();
        FbbFileSystem.getRootDirectory().mkdirs();
        // The admin marker lets the drawer's configuration-editor item open the editor.
        assertTrue(new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").createNewFile());
        android.support.design.widget.NavigationView drawer = activity.findViewById(R.id.nvMain);
        drawer.getMenu().performIdentifierAction(R.id.menuShowConfigurationEditor, 0);
        idle(1500);
        EmojiWordConfigDialog editor = (EmojiWordConfigDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_emoji_word_configuration_editor");
        View view = editor.getView();
        EmojiEditText letter = view.findViewById(R.id.eetCurrentLetter);
        assertEquals("   \u2764\n\u2764   \u2764\n\u2764\u2764\u2764\n\u2764   \u2764\n\u2764   \u2764\n", letter.getText().toString());

        // With the caret at the end, space, hair space and two emojis are added and backspace
        // removes one emoji, leaving a new sixth row; the preview is applied and the letter saved.
        letter.setSelection(letter.length());
        view.findViewById(R.id.btnAddSpace).performClick();
        view.findViewById(R.id.btnAddHairSpace).performClick();
        view.findViewById(R.id.btnAddEmoji).performClick();
        view.findViewById(R.id.btnAddEmoji).performClick();
        view.findViewById(R.id.btnBackspace).performClick();
        view.findViewById(R.id.btnApplyNewConfigurationToPreview).performClick();
        view.findViewById(R.id.llSaveEmojiLetterConfigurationButton).performClick();
        idle(100);
        assertEquals("Saved to disk", ShadowToast.getTextOfLatestToast());

        // The saved letters are in preferences and are also exported as the only file of the
        // configurations folder.
        String saved = AppUtils.getStringPref(activity, "EMOJI_WORDS_JSON_SHARED_PREFS_7", null);
        assertTrue(saved.contains("\"3Z|Z3Z|ZZZ|Z3Z|Z3Z|1.Z|\""));
        File[] exported = new File(FbbFileSystem.getRootDirectory(), "configurations").listFiles();
        assertEquals(1, exported.length);
        assertTrue(AppUtils.readFileAsString(exported[0]).contains("\"3Z|Z3Z|ZZZ|Z3Z|Z3Z|1.Z|\""));

        // focusing the invisible editor at the end of a row highlights no bypassed letter
        LinearLayout row = (LinearLayout) editor.resultContainer.getChildAt(0);
        View placeholder = row.getChildAt(row.getChildCount() - 1);
        placeholder.getOnFocusChangeListener().onFocusChange(placeholder, true);
        // Focusing the end-of-row placeholder makes it the selected editor.
        assertEquals(placeholder, editor.selectedEditor);

        // a saved letter position one past the list is not restored
        int count = editor.letterSpinner.getAdapter().getCount();
        editor.getDialog().onBackPressed();
        idle(100);
        // The stored index equals the item count, so the reopened spinner starts at 0.
        AppUtils.setIntPref(activity, "LAST_EDITING_LETTER_1", count);
        drawer.getMenu().performIdentifierAction(R.id.menuShowConfigurationEditor, 0);
        idle(1500);
        editor = (EmojiWordConfigDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_emoji_word_configuration_editor");
        assertEquals(0, editor.letterSpinner.getSelectedItemPosition());

        type(SMILE, "A");
        // The edited letter reaches the word: A's last row is the one the editor added, ending
        // with SMILE.
        assertTrue(cells().get(0).endsWith("\n \u200A" + SMILE + "\n"));
    }
}
