/*
 * Drives MainActivity under Robolectric through its navigation drawer, back button, banner panel,
 * interstitial call and tabs. Each test starts with the API on the discard port, forgotten
 * singletons, granted storage and no admin marker file, then builds the activity and drains the
 * main looper. Menu items are chosen through the NavigationView's menu rather than by tapping.
 * Started intents are read from the activity's shadow, and from the application's when the
 * activity started none.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The drawer menu, the back button and the banner/interstitial ads of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    private Application app;
    /**
     * Set by start(); the helpers below read it, so start() must run first in each test.
     */
    private MainActivity activity;

    @BeforeClass
    public static void pointApiAtThisMachine() {
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the statics one test could leave for the next; it runs before the activity is
        // built so the new activity creates fresh managers.
        FreshProcess.forgetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage folder outlives a test: an earlier test's admin marker must not make this one an admin.
        new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").delete();
    }

    /**
     * setup() moves the activity through create, start, resume and visible; the idle then runs
     * what those steps posted.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs only the main-looper tasks already due; delayed tasks stay queued until the clock is
     * moved.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performIdentifierAction runs the item's selection handling without the drawer being open;
     * flags 0 asks for nothing extra.
     */
    private void chooseMenuItem(int id) {
        NavigationView navigationView = activity.findViewById(R.id.nvMain);
        navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * The activity's queue is read first; when it is empty the application's queue is tried, which
     * holds starts made on the application context.
     */
    private Intent nextStartedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the text of the first item of the primary clip, so something must have been copied
     * before it is called.
     */
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aboutUsShowsDeviceIdPhonesLinksLicencesAndClearsSyncOnVersionTap() {
        // Both preferences are written with commit() before the activity exists, so the about
        // fragment reads dev42 when it builds its view.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("USER_REGISTRATION_DETAILS", "{\"uniqueId\":\"dev42\"}")
                .putString("DEVICE_UNIQUE_ID", "dev42").commit();
        start();
        chooseMenuItem(R.id.menuShowAboutUs);
        View root = activity.getSupportFragmentManager().findFragmentByTag("fragment_about_us").getView();
        assertNotNull(root);

        View deviceId = root.findViewById(R.id.tvDeviceUniqueId);
        // The id is shown with a leading #, and the same text, # included, is what a tap copies.
        assertEquals("#dev42", ((android.widget.TextView) deviceId).getText().toString());
        deviceId.performClick();
        assertEquals("#dev42", clipboardText());

        assertEquals(app.getString(R.string.support_phone_no),
                ((android.widget.TextView) root.findViewById(R.id.tvPrimarySupportPhoneNo)).getText().toString());
        assertEquals(app.getString(R.string.support_phone_no_2),
                ((android.widget.TextView) root.findViewById(R.id.tvSecondarySupportPhoneNo)).getText().toString());

        // Each link starts an intent whose data string equals a string resource; the mail link is
        // checked only by its mailto: prefix plus the support address.
        root.findViewById(R.id.llgoToFbbWebsite).performClick();
        assertEquals(app.getString(R.string.fbbWebsite), nextStartedActivity().getDataString());
        root.findViewById(R.id.llGoToWhatsToolsWebsite).performClick();
        assertEquals(app.getString(R.string.appWebsite), nextStartedActivity().getDataString());
        root.findViewById(R.id.llSendEmailToWhatsToolsSupport).performClick();
        assertTrue(nextStartedActivity().getDataString().startsWith("mailto:" + app.getString(R.string.support_email)));

        // Expanding the list makes its rows reachable; each row is found by its tag, the library's
        // name, and its dialog must have that name as title and a message containing Apache
        // License.
        root.findViewById(R.id.llViewOpenSourceLibrariesUsed).performClick();
        View list = root.findViewById(R.id.llViewOpenSourceLibrariesUsedList);
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int library : new int[]{R.string.googleProgressBar, R.string.photoView, R.string.bottomSheet,
                R.string.tokenautocomplete, R.string.okhttp}) {
            list.findViewWithTag(app.getString(library)).performClick();
            AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(library), shadowOf(licence).getTitle().toString());
            assertTrue(shadowOf(licence).getMessage().toString().contains("Apache License"));
            licence.dismiss();
        }

        // markSyncStarted sets the same static state that forgetSingletons clears with
        // markSyncFinished; a tap on the version name must clear it.
        FbbApplication.markSyncStarted(app);
        assertTrue(FbbApplication.isSyncing());
        root.findViewById(R.id.tvAppVersionName).performClick();
        assertFalse(FbbApplication.isSyncing());
    }

    @Test
    public void contactUsDialsOrCopiesTheSupportNumber() {
        start();
        String phone = app.getString(R.string.support_phone_no);
        // The first dialog is used for its positive button, which dials; the menu is chosen again
        // for a fresh dialog whose neutral button copies the number.
        chooseMenuItem(R.id.menuContactUsViaPhone);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(phone));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the support number as a tel: URI.
        assertEquals("tel:" + phone, dial.getDataString());

        chooseMenuItem(R.id.menuContactUsViaPhone);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(phone, clipboardText());
    }

    @Test
    public void shareRateOtherAppsAndWebVersionFireTheirIntents() {
        start();
        // Sharing goes through a chooser; the share intent wrapped in its EXTRA_INTENT holds the
        // share message as EXTRA_TEXT.
        chooseMenuItem(R.id.menuShareApp);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));

        chooseMenuItem(R.id.menuRateUsOnGooglePlay);
        // The Play listing URL is built from the package name; the other two items open URLs that
        // are string resources.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), nextStartedActivity().getDataString());
        chooseMenuItem(R.id.menuViewOtherApps);
        assertEquals(app.getString(R.string.fbbWebsiteOtherApps), nextStartedActivity().getDataString());
        chooseMenuItem(R.id.menuViewWebVersion);
        assertEquals(app.getString(R.string.appWebsite), nextStartedActivity().getDataString());
    }

    /**
     * Without templateAdmin.per the editor item is hidden and choosing it anyway adds no fragment;
     * once the marker exists, the same choice in the same activity opens the editor, so the check
     * is made when the item is chosen, not at start.
     */
    @Test
    public void configurationEditorIsHiddenForNonAdminsAndOpensForAnAdmin() throws Exception {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.dlMain);
        NavigationView navigationView = activity.findViewById(R.id.nvMain);
        // Opened without animation so the visibility check below sees the drawer fully open.
        drawer.openDrawer(navigationView, false);
        idle();
        assertFalse(navigationView.getMenu().findItem(R.id.menuShowConfigurationEditor).isVisible());
        chooseMenuItem(R.id.menuShowConfigurationEditor);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("fragment_emoji_word_configuration_editor"));

        // mkdirs first, because createNewFile fails when the folder is missing; the assertion also
        // shows no marker was left from earlier.
        FbbFileSystem.getRootDirectory().mkdirs();
        assertTrue(new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per").createNewFile());
        chooseMenuItem(R.id.menuShowConfigurationEditor);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_emoji_word_configuration_editor"));
    }

    /**
     * The first back press only closes the drawer. After that a press shows the toast, and only a
     * second press within the window finishes with RESULT_CANCELED. A press after the window
     * restarts the pair.
     */
    @Test
    public void backClosesTheDrawerThenAsksAgainThenFinishesCancelled() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.dlMain);
        View navigationView = activity.findViewById(R.id.nvMain);
        drawer.openDrawer(navigationView, false);
        idle();
        assertTrue(drawer.isDrawerOpen(navigationView));
        activity.onBackPressed();
        // The drawer slides shut as it is drawn, frame by frame.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // At most 60 frames of 20 ms, 1.2 s of clock, each moving the clock and then drawing the
        // drawer's parent so the closing slide advances; the loop ends as soon as the drawer
        // reports closed.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(navigationView); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ((View) drawer.getParent()).draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(navigationView));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // This press is the first of a pair, so it only warns.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press counts only within 2 s of the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms is past the window, so this press counts as a new first press and the next one,
        // made at once, finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving through back sets RESULT_CANCELED.
        assertEquals(MainActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bannerShowsWithItsAdViewOnToolTabsOnlyAndInterstitialActionRunsAtOnce() {
        start();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.mainActivityViewPager);
        View panel = activity.findViewById(R.id.admobAdViewPanelForActivity);
        // The pager starts on position 0, where the panel stays gone.
        assertEquals(View.GONE, panel.getVisibility());

        // Position 2 shows the panel, holding exactly one child, an AdView; position 1 hides it
        // again.
        pager.setCurrentItem(2);
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup container = panel.findViewById(R.id.adViewPanelAdContainer);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);

        pager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, panel.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network reports disconnected and wifi has no info at all, so no connection
        // remains and position 3 keeps the panel gone.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, offline);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        pager.setCurrentItem(3);
        idle();
        assertEquals(View.GONE, panel.getVisibility());

        // With mobile connected again, removed interstitials alone keep the banner hidden when the
        // pager returns to position 2.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UserRegistrationManager.getInstance(app).setInterstitialRemoved(true);
        pager.setCurrentItem(2);
        idle();
        assertEquals(View.GONE, panel.getVisibility());

        // A one-element array lets the anonymous Runnable record that it ran; with interstitials
        // removed the action must run before showInterstitial returns.
        final boolean[] ran = {false};
        activity.showInterstitial(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);
    }

    @Test
    public void tabsStayAsCreatedWhenTheServerRemovesBlankTextWhileTheyShow() {
        start();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.mainActivityViewPager);
        // Removing Blank Text after the tabs exist does not rebuild them: the pager still reaches
        // position 4 and all five tabs remain.
        UserRegistrationManager.getInstance(app).setBlankTextFragmentRemoved(true);
        pager.setCurrentItem(4);
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(5, ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tlMain)).getTabCount());
    }
}
