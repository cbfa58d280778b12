/*
 * Robolectric tests that drive MainActivity's Stylish Text, Text Repeater and Blank Text tabs, the
 * PROCESS_TEXT launch and the floating activity, then check CharacterMap, TextStyleManager and the
 * repeater's preview caps directly. Each UI test first calls start to build a fresh activity into
 * the activity field, then showTab to page the ViewPager and fetch the fragment, then acts on its
 * views. Because Robolectric's main looper is paused, every helper that triggers posted work
 * follows it with idle so clicks, paging and timers take effect before asserting. Share results
 * are read back through the shadow activity's next started intent, the shadow clipboard and the
 * latest toast or dialog.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.StylishTextFloatingActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.CharacterMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Stylish Text, Text Repeater and Blank Text tabs of MainActivity, the PROCESS_TEXT flow and the
 * floating stylish-text activity, with the style and repeater rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToolsTest {

    static final String NBSP = "\u00a0";

    Application app;
    /**
     * Replaced by each call to start, so a test that starts twice only ever sees the latest
     * activity.
     */
    MainActivity activity;

    @BeforeClass
    public static void pointServersAtThisMachine() {
        // Runs once before any setUp, so the API endpoint is redirected before any activity or
        // singleton is created.
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // WhatsApp is installed, so the share sheet lists it; the singletons start fresh.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        FreshProcess.forgetSingletons();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the 100 ms idle then
     * runs the main-thread work those callbacks posted.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
    }

    /**
     * Positions used below are 2 for Stylish Text, 3 for Text Repeater and 4 for Blank Text; the
     * 700 ms idle lets the page change settle so the fragment is created and its view exists
     * before it is searched for.
     */
    private <T extends Fragment> T showTab(int position, Class<T> type) {
        ((ViewPager) activity.findViewById(R.id.mainActivityViewPager)).setCurrentItem(position);
        idle(700);
        // Returns the first attached fragment of the wanted class and fails the test if the pager
        // has not created one.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due within it, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String clipboard() {
        // Precondition: something has already been copied, otherwise there is no primary clip to
        // read.
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private List<CharacterMap> styles() {
        return TextStyleManager.getInstance(app).getTextStyles();
    }

    /**
     * Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create and bind its
     * rows, so getChildCount is the number of rows that fit, not the adapter's count; each row
     * must carry a preview TextView, so this is only used with ads off.
     */
    private List<String> previews(TextStylesFragment f) {
        RecyclerView list = f.getView().findViewById(R.id.rvTextStyles);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTextStylePreview)).getText().toString());
        }
        return texts;
    }

    private View row(TextStylesFragment f, int position) {
        // Called only for its layout side effect; with the list unscrolled, child index equals
        // adapter position.
        previews(f);
        return ((RecyclerView) f.getView().findViewById(R.id.rvTextStyles)).getChildAt(position);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the share sheet entry with the given label, as a user taps it. */
    private void chooseInSheet(String title, String label) {
        // The sheet must already be open, so callers click a share button just before this.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Passing the title as the message names the missing title when the sheet shown is the
        // wrong one.
        assertTrue(title, hasText(sheet.getWindow().getDecorView(), title));
        // The entries sit in the first AdapterView found in the sheet's view tree.
        AdapterView<?> grid = findAdapterView(sheet.getWindow().getDecorView());
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only MenuItem entries count, matched on their whole title.
            if (item instanceof MenuItem && label.equals(((MenuItem) item).getTitle().toString())) {
                // A null view is enough because the click is routed by position and id; the idle
                // lets the resulting share or copy run.
                grid.performItemClick(null, i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no sheet entry " + label);
    }

    /**
     * Lists the latest dialog's entry titles so a test can check that an entry is absent, which
     * chooseInSheet cannot do.
     */
    private static List<String> sheetLabels() {
        AdapterView<?> grid = findAdapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem) labels.add(((MenuItem) item).getTitle().toString());
        }
        return labels;
    }

    /**
     * Depth-first search for a TextView whose full text equals the given string; partial matches
     * do not count.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first AdapterView in depth-first order, or null when the tree has none.
     */
    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertSend(Intent intent, String pkg, String text) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // A null package means the intent names no target app, as the chooser's inner intent does.
        assertEquals(pkg, intent.getPackage());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- jobs ----

    @Test
    public void stylishTextShowsTheTypedTextInEveryStyleAndFollowsEachChange() {
        start(new Intent(Intent.ACTION_MAIN));
        TextStylesFragment f = showTab(2, TextStylesFragment.class);
        EditText input = f.getView().findViewById(R.id.etTextContent);

        // The input is lowercase yet every preview equals styleText of "ABC", so the typed text is
        // uppercased before styling.
        input.setText("abc");
        List<String> shown = previews(f);
        assertEquals(styles().size(), shown.size());
        assertEquals("\uD835\uDC00\uD835\uDC01\uD835\uDC02", shown.get(0)); // bold A B C
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(styles().get(i).styleText("ABC").toString(), shown.get(i));
        }

        input.setText("xyz");
        shown = previews(f);
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(styles().get(i).styleText("XYZ").toString(), shown.get(i));
        }

        // After the clear button empties the field, the previews fall back to the placeholder
        // "HELLO" rather than styling an empty string.
        f.getView().findViewById(R.id.imgClearButton).performClick();
        assertEquals("", input.getText().toString());
        shown = previews(f);
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(styles().get(i).styleText("HELLO").toString(), shown.get(i));
        }

        // with ads on, the fourth row of the five styles is the ad panel
        f.adapter.showAds = true;
        f.adapter.notifyDataSetChanged();
        RecyclerView list = f.getView().findViewById(R.id.rvTextStyles);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Row 3 is the ad panel whose first child is an ad view, so from there on rows are shifted
        // by one.
        assertTrue(((ViewGroup) list.getChildAt(3).findViewById(R.id.adViewPanelAdContainer)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Row 4 shows style 3: the ad takes a row without hiding any style.
        assertEquals(styles().get(3).styleText("HELLO").toString(),
                ((TextView) list.getChildAt(4).findViewById(R.id.tvTextStylePreview)).getText().toString());
    }

    @Test
    public void eachStyleRowCopiesAndShares() {
        start(new Intent(Intent.ACTION_MAIN));
        TextStylesFragment f = showTab(2, TextStylesFragment.class);
        ((EditText) f.getView().findViewById(R.id.etTextContent)).setText("Hi");
        // "Hi" is expected back as the first style applied to "HI", following the uppercase rule
        // above.
        String bold = styles().get(0).styleText("HI").toString();
        View row = row(f, 0);
        // A plain ACTION_MAIN launch has no text to return, so the row's replace button stays
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tvReplaceTextOnIncomingAppButton).getVisibility());

        row.findViewById(R.id.imgCopyButton).performClick();
        assertEquals(bold, clipboard());
        // The row's own copy button and the sheet's Copy entry show different toasts, checked in
        // turn below.
        assertEquals("text copied to clipboard", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.imgShareOnWhatsAppButton).performClick();
        assertSend(nextStarted(), "com.whatsapp", bold);

        row.findViewById(R.id.imgShareButton).performClick();
        chooseInSheet("Share Stylish Text", "WhatsApp");
        assertSend(nextStarted(), "com.whatsapp", bold);

        row = row(f, 1);
        String wide = styles().get(1).styleText("HI").toString();
        row.findViewById(R.id.imgShareButton).performClick();
        // Row 1 is used here so the copied text differs from row 0's and proves the sheet acts on
        // its own row.
        chooseInSheet("Share Stylish Text", "Copy");
        assertEquals(wide, clipboard());
        assertEquals("Copied to your clipboard", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.imgShareButton).performClick();
        chooseInSheet("Share Stylish Text", "Other Apps");
        // Other Apps wraps the plain-text send in a system chooser; the inner intent carries no
        // package.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSend((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), null, wide);
    }

    @Test
    public void textRepeaterRepeatsTheTextAndHandsOnTheFullResult() {
        start(new Intent(Intent.ACTION_MAIN));
        RepeatedTextFragment f = showTab(3, RepeatedTextFragment.class);
        View root = f.getView();
        EditText result = root.findViewById(R.id.etRepeatedTextResult);
        EditText count = root.findViewById(R.id.actvNumberOfRepetitions);

        ((EditText) root.findViewById(R.id.etBaseTextContent)).setText("ab");
        count.setText("3");
        // The default orientation joins repetitions with newlines; spinner position 1 joins them
        // with nothing.
        assertEquals("ab\nab\nab", result.getText().toString());
        ((Spinner) root.findViewById(R.id.spRepeatedTextMakerOrientation)).setSelection(1);
        idle(100);
        assertEquals("ababab", result.getText().toString());

        // An empty count falls back to 10 repetitions.
        count.setText("");
        assertEquals(repeat("ab", 10, ""), result.getText().toString());

        count.setText("1000");
        // With 1000 repetitions the horizontal preview stops at 500 copies of "ab", while the copy
        // below hands on all 1000.
        assertEquals(repeat("ab", 500, ""), result.getText().toString());
        root.findViewById(R.id.copyEmojiTextResultButton).performClick();
        assertEquals(repeat("ab", 1000, ""), clipboard());
        assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());

        count.setText("4");
        root.findViewById(R.id.shareEmojiTextResultOnWhatsAppButton).performClick();
        assertSend(nextStarted(), "com.whatsapp", "abababab");
        // Launched by ACTION_MAIN, so the replace button stays hidden here too.
        assertEquals(View.GONE, root.findViewById(R.id.replaceTextOnIncomingAppButton).getVisibility());

        root.findViewById(R.id.shareEmojiTextResultButton).performClick();
        // Unlike the stylish-text sheet, the repeater's sheet offers no Copy entry, since the tab
        // has its own copy button.
        assertFalse(sheetLabels().contains("Copy"));
        chooseInSheet("Share Repeated Text", "WhatsApp");
        assertSend(nextStarted(), "com.whatsapp", "abababab");
    }

    @Test
    public void blankTextMakesBlankCharactersInEitherOrientation() {
        start(new Intent(Intent.ACTION_MAIN));
        BlankMessageMakerFragment f = showTab(4, BlankMessageMakerFragment.class);
        View root = f.getView();
        Spinner number = root.findViewById(R.id.spNumberOfRepetitionsOfBlankCharacter);
        // n is whatever count the spinner shows at its default position 1, so the checks follow
        // the layout's values rather than a fixed number.
        int n = Integer.parseInt(number.getSelectedItem().toString());
        assertEquals(1, number.getSelectedItemPosition());

        root.findViewById(R.id.copyEmojiTextResultButton).performClick();
        String vertical = clipboard();
        // n blank characters with n - 1 newlines: the vertical form puts one blank on each line.
        assertEquals(n, vertical.split(NBSP, -1).length - 1);
        assertEquals(n - 1, vertical.split("\n", -1).length - 1);
        assertEquals("Blank text copied to clipboard", ShadowToast.getTextOfLatestToast());

        ((Spinner) root.findViewById(R.id.spBlankMessageMakerOrientation)).setSelection(1);
        idle(100);
        root.findViewById(R.id.shareEmojiTextResultOnWhatsAppButton).performClick();
        // Position 1 gives the horizontal form, the same n blanks with no separator.
        assertSend(nextStarted(), "com.whatsapp", repeat(NBSP, n, ""));

        root.findViewById(R.id.shareEmojiTextResultButton).performClick();
        chooseInSheet("Share Blank Text", "Other Apps");
        Intent chooser = nextStarted();
        assertSend((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), null, repeat(NBSP, n, ""));
    }

    @Test
    public void selectedTextFillsTheToolsAndReplaceReturnsTheChosenText() {
        // A writable selection: the tools are prefilled with it and offer Replace instead of
        // direct sharing.
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "hey you");
        start(intent);
        RepeatedTextFragment repeater = showTab(3, RepeatedTextFragment.class);
        assertEquals("hey you", ((EditText) repeater.getView().findViewById(R.id.etBaseTextContent)).getText().toString());
        assertEquals(View.VISIBLE, repeater.getView().findViewById(R.id.replaceTextOnIncomingAppButton).getVisibility());
        assertEquals(View.GONE, repeater.getView().findViewById(R.id.shareEmojiTextResultOnWhatsAppButton).getVisibility());

        TextStylesFragment f = showTab(2, TextStylesFragment.class);
        assertEquals("hey you", ((EditText) f.getView().findViewById(R.id.etTextContent)).getText().toString());
        View row = row(f, 0);
        assertEquals(View.GONE, row.findViewById(R.id.imgShareOnWhatsAppButton).getVisibility());
        // Replace sets RESULT_OK with the styled, uppercased text in EXTRA_PROCESS_TEXT and
        // finishes, handing the text back to the app that sent it.
        row.findViewById(R.id.tvReplaceTextOnIncomingAppButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(styles().get(0).styleText("HEY YOU").toString(),
                shadowOf(activity).getResultIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readOnlySelectionOffersWhatsAppInsteadOfReplace() {
        // EXTRA_PROCESS_TEXT_READONLY reverses the buttons on every tab: Replace is hidden and
        // direct sharing returns.
        start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "hey").putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true));
        BlankMessageMakerFragment blank = showTab(4, BlankMessageMakerFragment.class);
        assertEquals(View.GONE, blank.getView().findViewById(R.id.replaceTextOnIncomingAppButton).getVisibility());
        assertEquals(View.VISIBLE, blank.getView().findViewById(R.id.shareEmojiTextResultOnWhatsAppButton).getVisibility());
        TextStylesFragment f = showTab(2, TextStylesFragment.class);
        View row = row(f, 0);
        assertEquals(View.GONE, row.findViewById(R.id.tvReplaceTextOnIncomingAppButton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgShareOnWhatsAppButton).getVisibility());
    }

    @Test
    public void floatingActivityReturnsTheDecoratedTextOrCancels() {
        Intent intent = new Intent(app, StylishTextFloatingActivity.class).setAction(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "t");
        StylishTextFloatingActivity floating = Robolectric.buildActivity(StylishTextFloatingActivity.class, intent).setup().get();
        // The activity is still open at 1900 ms and finishing by 2100 ms after setup, so its timer
        // fires between the two.
        idle(1900);
        assertFalse(floating.isFinishing());
        idle(200);
        assertTrue(floating.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(floating).getResultCode());
        // The result is the fixed decorated form built around the selected text.
        assertEquals("t | \u2764 t \u2764 : t", shadowOf(floating).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        // The same intent on a second activity, this time pressing back before the timer fires.
        ActivityController<StylishTextFloatingActivity> second = Robolectric.buildActivity(StylishTextFloatingActivity.class, intent).setup();
        second.get().onBackPressed();
        // Back gives RESULT_CANCELED, so the caller keeps its original text.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second.get()).getResultCode());
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void blankTextTabIsAbsentWhenTheProfileRemovedIt() {
        start(new Intent(Intent.ACTION_MAIN));
        // Five tabs by default; the profile flag is read when the activity is built, so it takes
        // effect only on the next start.
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tlMain)).getTabCount());
        UserRegistrationManager.getInstance(app).setBlankTextFragmentRemoved(true);
        try {
            start(new Intent(Intent.ACTION_MAIN));
            assertEquals(4, ((TabLayout) activity.findViewById(R.id.tlMain)).getTabCount());
        } finally {
            // the manager is a process-wide singleton that outlives this test
            UserRegistrationManager.getInstance(app).setBlankTextFragmentRemoved(false);
        }
    }

    // ---- rules ----

    private static JSONObject style(String id, String name, int letters) throws JSONException {
        JSONArray set = new JSONArray();
        for (int i = 0; i < letters; i++) set.put("<b>" + (char) ('a' + i) + "</b>");
        return new JSONObject().put("id", id).put("displayName", name).put("characterSet", set);
    }

    @Test
    public void characterMapParsesItsJsonAndStylesOnlyLetters() throws Exception {
        CharacterMap map = CharacterMap.fromJson(style("lower", "Lower", 26));
        assertEquals("Lower", map.toString());
        // The bold markup in the set is stripped, leaving plain lowercase, and capitals and small
        // letters map alike; digits, spaces and punctuation pass through unchanged.
        assertEquals("hello, world 42!", map.styleText("Hello, World 42!").toString());
        // the text's own markup characters stay as typed
        assertEquals("1 &#60; 2 <b>", map.styleText("1 &#60; 2 <B>").toString());
        // Two maps with different ids but the same display name and set compare equal, so equality
        // does not look at the id.
        assertEquals(CharacterMap.fromJson(style("other", "Lower", 26)), map);
        try {
            // A style with no id throws JSONException instead of yielding a map.
            CharacterMap.fromJson(new JSONObject().put("displayName", "x").put("characterSet", new JSONArray()));
            throw new AssertionError("a style without id parsed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void styleManagerSeedsFromTheAssetAndSavesServerStyles() throws Exception {
        // Nothing is stored before the manager is first created.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("TEXT_STYLES_JSON_SHARED_PREFS", null));
        TextStyleManager manager = TextStyleManager.getInstance(app);
        ArrayList<CharacterMap> live = manager.getTextStyles();
        // The first getInstance seeds five styles from the bundled asset at version 1 and writes
        // them to preferences.
        assertEquals(5, live.size());
        assertEquals("Bold", live.get(0).toString());
        assertEquals(1, manager.getVersion());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("TEXT_STYLES_JSON_SHARED_PREFS", null));

        // Two entries share the display name A and one lacks name and characterSet, so saving
        // should keep only two styles.
        JSONArray styles = new JSONArray().put(style("a", "A", 26)).put(style("b", "A", 26))
                .put(new JSONObject().put("id", "broken")).put(style("c", "C", 26));
        manager.saveStyles(new JSONObject().put("version", 7).put("styles", styles));
        assertEquals(7, manager.getVersion());
        // The list fetched earlier now holds two entries: the same list is updated in place, the
        // duplicate name is dropped and the broken entry is skipped.
        assertEquals(2, live.size());
        assertEquals("C", live.get(1).toString());

        // Clearing the singleton makes the next getInstance reload from preferences, proving the
        // saved styles were persisted.
        TextStyleManager.instance = null;
        assertEquals(2, TextStyleManager.getInstance(app).getTextStyles().size());
    }

    @Test
    public void repeaterCapsThePreviewByLengthAndOrientation() {
        start(new Intent(Intent.ACTION_MAIN));
        RepeatedTextFragment f = showTab(3, RepeatedTextFragment.class);
        EditText result = f.getView().findViewById(R.id.etRepeatedTextResult);
        ((EditText) f.getView().findViewById(R.id.actvNumberOfRepetitions)).setText("1000");

        // With the count at 1000 and the default vertical orientation, the preview of "ab" stops
        // at 200 lines while buildResultText still returns all 1000.
        f.updateResult("ab");
        assertEquals(repeat("ab", 200, "\n"), result.getText().toString());
        assertEquals(repeat("ab", 1000, "\n"), f.buildResultText());
        // A ten-character text is capped at 100 lines, so the cap depends on the text's length.
        f.updateResult("0123456789");
        assertEquals(repeat("0123456789", 100, "\n"), result.getText().toString());

        ((Spinner) f.getView().findViewById(R.id.spRepeatedTextMakerOrientation)).setSelection(1);
        idle(100);
        f.updateResult("ab");
        // Horizontally "ab" shows 500 copies and the ten-character text 100, both 1000 characters
        // long.
        assertEquals(repeat("ab", 500, ""), result.getText().toString());
        f.updateResult("0123456789");
        assertEquals(repeat("0123456789", 100, ""), result.getText().toString());

        ((EditText) f.getView().findViewById(R.id.actvNumberOfRepetitions)).setText("x");
        // buildResultText reuses the last text passed to updateResult, "0123456789".
        assertEquals(repeat("0123456789", 10, ""), f.buildResultText());
    }

    /**
     * Puts the separator before every copy but the first, so repeat("ab", 3, "\n") is "ab\nab\nab"
     * and n of 0 gives an empty string.
     */
    private static String repeat(String s, int n, String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : separator).append(s);
        return b.toString();
    }
}
