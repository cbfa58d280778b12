/*
 * Robolectric tests of the promotion (ERP) update path and its helpers. A Firebase data message
 * carrying update JSON goes to MyFirebaseMessagingService, which stores it through
 * ErpUpdateManager and posts a notification whose intent opens MainActivity on the update dialog.
 * Other tests cover the token refresh broadcast and topic flag, the connectivity receiver's cache
 * trim, ErpUpdate parsing, the manager's version and expiry rules, share targets and NetworkType.
 * Every test starts from a new Robolectric application after FreshProcess.forgetSingletons, so
 * state such as the ErpUpdateManager singleton built in one test does not carry into the next.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.receivers.ConnectivityChangedBroadcastReceiver;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.ErpUpdateManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ERP promotion push, the token refresh, the connectivity receiver, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpPushTest {

    /**
     * Robolectric application for the current test, fetched again in setUp before each test.
     */
    private Application app;

    @BeforeClass
    public static void pointApiAtThisMachine() {
        // Runs once for the whole class, before any test or setUp.
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshProcess.forgetSingletons();
        // Permissions are granted on the shadow application, so this has to be repeated for each
        // test's new application.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as notifications and
        // fragment transactions has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject erpJson(long id, String type, long maxDate) throws JSONException {
        // Builds a minimal valid update whose version range 1 to 9999 covers the app and whose
        // thumbnail URL is relative, e.g. id 5 gives "/thumb_5.png".
        JSONObject json = new JSONObject()
                .put("id", id).put("type", type)
                .put("title", "New app").put("description", "Try our new app").put("primaryActionText", "Open")
                .put("minimumAppVersionCode", 1).put("maximumAppVersionCode", 9999)
                .put("maxDateInUtcMilliseconds", maxDate)
                .put("thumbnailImage", new JSONObject().put("url", "/thumb_" + id + ".png"));
        // The type is matched with case-sensitive equals, so a lowercase type gets no target here
        // and a caller passing one must add the package itself.
        if (type.equals("Open Custom App In Play Store")) json.put("appPackageNameToOpen", "com.example.promoted");
        if (type.equals("Open Custom Website In Browser")) json.put("websiteLinkToOpen", "https://promo.example/page");
        return json;
    }

    private static long tomorrow() {
        // 86400000 ms is 24 hours, so an update built with this expiry stays unexpired however
        // long the test runs.
        return System.currentTimeMillis() + 86400000L;
    }

    @Test
    public void erpPushStoresTheUpdatePostsANotificationThatOpensTheDialogAndItsButtonOpensThePlayStore() throws Exception {
        JSONObject erp = erpJson(5, "Open Custom App In Play Store", tomorrow());
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The service waits a random 1-25 s before handling; an interrupt ends that wait at once.
        Thread.currentThread().interrupt();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("erpUpdate", erp.toString()), null));
        // Clears the interrupt flag again; if it were left set, the Thread.sleep in the polling
        // loop below would throw InterruptedException at once.
        Thread.interrupted();

        // Storing is finished when onMessageReceived returns, but the notification may be posted
        // later, hence the polling below.
        assertEquals(5, ErpUpdateManager.getInstance(app).getErpUpdateVersion());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Polls up to 400 times with 50 ms sleeps, about 20 s in all, and idles the main looper
        // each round so posted work can run.
        for (int i = 0; i < 400 && notifications.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
            notifications = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, notifications.size());
        // The notification's channel id must name a channel that the code has registered with the
        // manager.
        assertNotNull(manager.getNotificationChannel(notifications.get(0).getChannelId()));
        // getSavedIntent unwraps the Intent held inside the notification's PendingIntent.
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Dropping the singleton makes MainActivity build a new manager, which must read the
        // update back from what was stored.
        ErpUpdateManager.instance = null;
        // setup() moves the activity through create, start and resume with the notification's
        // intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        idle();
        MainActivity activity = controller.get();
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("fragment_erp_update");
        assertNotNull(dialog);
        // Pressing the dialog's OK button for a Play Store update starts an activity with the
        // store URL built from appPackageNameToOpen.
        dialog.getView().findViewById(R.id.llErpUpdateActionOkButton).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.promoted", store.getDataString());

        // An update marked to act directly skips the dialog: here it opens its website.
        activity.showErpUpdateDialog(ErpUpdate.fromJson(erpJson(6, "Open Custom Website In Browser", tomorrow()).put("doActionDirectly", true)));
        assertEquals("https://promo.example/page", shadowOf(app).getNextStartedActivity().getDataString());

        // a later update's notification leaves the first one opening its own update
        Thread.currentThread().interrupt();
        // The second push has id 7; its notification should not replace or retarget the one posted
        // for id 5.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("erpUpdate", erpJson(7, "Open Custom App In Play Store", tomorrow()).toString()), null));
        Thread.interrupted();
        // Notifications are looked up by id, which here equals the update id.
        for (int i = 0; i < 400 && shadowOf(manager).getNotification(7) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // Each saved intent still carries its own update id, 7 and 5, under
        // INCOMING_ERP_UPDATE_ID.
        assertEquals(7, shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent().getLongExtra("INCOMING_ERP_UPDATE_ID", 0));
        assertEquals(5, shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent().getLongExtra("INCOMING_ERP_UPDATE_ID", 0));
    }

    @Test
    public void tokenRefreshStoresTheTokenBroadcastsItAndSubscribesTheTopicOnce() {
        // Collects the token extra of every local broadcast on fcm_registrationComplete, so the
        // list also shows how many were sent.
        final List<String> tokens = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("fcm_registrationComplete"));

        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        service.onTokenRefresh();
        // Idles the looper so that work posted during the refresh has run before the checks.
        idle();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is saved under regId in the fcm_ah_firebase preferences.
        assertEquals(token, app.getSharedPreferences("fcm_ah_firebase", 0).getString("regId", null));
        // Exactly one broadcast arrived, carrying the same token.
        assertEquals(Collections.singletonList(token), tokens);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_topics_subscribed-erp_update", false));
    }

    @Test
    public void connectivityReceiverTrimsTheCachesOnlyWhileNoActivityIsAlive() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // MainActivity trims on its own start; forget that so the receiver's trim shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ConnectivityChangedBroadcastReceiver receiver = new ConnectivityChangedBroadcastReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        receiver.onReceive(app, change);
        // With MainActivity still alive the receiver does not trim, so no timestamp is written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT"));

        controller.pause().stop().destroy();
        // After destroy no activity is alive, and the same broadcast now trims and records the
        // time.
        receiver.onReceive(app, change);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT"));
    }

    @Test
    public void erpUpdateFromJsonReadsTheTypeAndItsTargetAndRequiresTheFields() throws Exception {
        // A lowercase type still maps to the Play Store action, so type matching ignores case; the
        // package is added here because erpJson did not add it for this spelling.
        ErpUpdate store = ErpUpdate.fromJson(erpJson(2, "open custom app in play store", tomorrow())
                .put("appPackageNameToOpen", "com.example.promoted"));
        assertEquals(ErpUpdate.ActionType.OPEN_CUSTOM_APP_IN_PLAY_STORE, store.getType());
        assertEquals("com.example.promoted", store.getAppPackageName());
        // The relative thumbnail path is prefixed with FbbApi.erpUrl.
        assertEquals(FbbApi.erpUrl + "/thumb_2.png", store.getThumbnailUrl());
        assertFalse(store.shouldActionDirectly());

        ErpUpdate browser = ErpUpdate.fromJson(erpJson(3, "Open Custom Website In Browser", tomorrow()).put("doActionDirectly", true));
        assertEquals(ErpUpdate.ActionType.OPEN_CUSTOM_WEBSITE_IN_BROWSER, browser.getType());
        assertEquals("https://promo.example/page", browser.getWebsiteLink());
        assertNull(browser.getAppPackageName());
        assertTrue(browser.shouldActionDirectly());

        // Any type string that matches neither known action becomes OTHER rather than failing.
        ErpUpdate other = ErpUpdate.fromJson(erpJson(4, "Show a message", tomorrow()));
        assertEquals(ErpUpdate.ActionType.OTHER, other.getType());

        // Each pass removes one required key from a new copy, and parsing must throw
        // JSONException.
        for (String required : new String[]{"id", "type", "title", "maxDateInUtcMilliseconds", "thumbnailImage"}) {
            JSONObject json = erpJson(6, "Open Custom App In Play Store", tomorrow());
            json.remove(required);
            try {
                ErpUpdate.fromJson(json);
                fail("accepted an update without " + required);
            } catch (JSONException expected) {
            }
        }
        // For the Play Store action the package name is also required.
        JSONObject noPackage = erpJson(7, "Open Custom App In Play Store", tomorrow());
        noPackage.remove("appPackageNameToOpen");
        try {
            ErpUpdate.fromJson(noPackage);
            fail("accepted a Play Store update without a package");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void erpUpdateManagerKeepsOnlyNewerUnexpiredUpdatesAndReloadsThem() throws Exception {
        ErpUpdateManager manager = ErpUpdateManager.getInstance(app);
        JSONObject first = erpJson(1, "Open Custom App In Play Store", tomorrow());
        // Update 1 is refused because the stored version already starts at 1 and only a higher id
        // is applied.
        assertFalse("the stored version starts at 1", manager.applyErpUpdate(1, ErpUpdate.fromJson(first), first));

        // Expiry was one second ago, so id 8 is refused even though it is newer, and nothing is
        // stored.
        JSONObject expired = erpJson(8, "Open Custom App In Play Store", System.currentTimeMillis() - 1000);
        assertFalse(manager.applyErpUpdate(8, ErpUpdate.fromJson(expired), expired));
        assertNull(manager.getErpUpdate());

        JSONObject fresh = erpJson(9, "Open Custom Website In Browser", tomorrow());
        assertTrue(manager.applyErpUpdate(9, ErpUpdate.fromJson(fresh), fresh));
        JSONObject older = erpJson(8, "Open Custom App In Play Store", tomorrow());
        // With 9 stored, an older id 8 and the same id 9 are both refused, so an update must be
        // strictly newer.
        assertFalse(manager.applyErpUpdate(8, ErpUpdate.fromJson(older), older));
        assertFalse(manager.applyErpUpdate(9, ErpUpdate.fromJson(fresh), fresh));

        // Resetting the singleton forces the next getInstance to load from storage, which must
        // return update 9 with its website link.
        ErpUpdateManager.instance = null;
        ErpUpdate reloaded = ErpUpdateManager.getInstance(app).getErpUpdate();
        assertEquals(9, reloaded.getId());
        assertEquals("https://promo.example/page", reloaded.getWebsiteLink());
    }

    @Test
    public void shareTargetsListInstalledAppsThenCustomEntriesAndAreFoundById() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installs a fake package so the helper finds an installed share target.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);

        Menu menu = new android.support.v7.view.menu.MenuBuilder(app);
        // Passing true asks for the Copy entry as well.
        ShareHelper.addTargetsToMenu(app, menu, true);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        // Menu order is installed app 1001, then 2001, then 4005.
        assertEquals(java.util.Arrays.asList(1001, 2001, 4005), ids);
        // 2001 sits in group 1, while the installed app 1001 is in group 0.
        assertEquals(1, menu.findItem(2001).getGroupId());
        assertEquals(0, menu.findItem(1001).getGroupId());
        assertEquals("com.whatsapp", ShareHelper.findTargetById(1001).packageName);

        // The list is kept for the process: Copy goes when not requested and comes back when it is.
        assertEquals(2, ShareHelper.getTargets(app, false).size());
        // As these asserts show, lookups search the list built last: after the false call, 2001 is
        // no longer found, and 1002 was never an id.
        assertNull(ShareHelper.findTargetById(2001));
        assertNull(ShareHelper.findTargetById(1002));
        assertEquals("Copy", ShareHelper.getTargets(app, true).get(2).label);
    }

    @Test
    public void networkTypeNamesTheActiveNetworkAndChecksMobileOrWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each NetworkInfo fixes a type, subtype and state; only the active one decides
        // getCurrentNetworkType.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo edge = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobileDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo connecting = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);

        shadowOf(connectivity).setActiveNetworkInfo(lte);
        // An LTE subtype maps to GSM_4, and EDGE, checked next, to GSM_2.
        assertEquals(NetworkType.GSM_4, NetworkType.getCurrentNetworkType(app));
        shadowOf(connectivity).setActiveNetworkInfo(edge);
        assertEquals(NetworkType.GSM_2, NetworkType.getCurrentNetworkType(app));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        assertEquals(NetworkType.WIFI, NetworkType.getCurrentNetworkType(app));
        shadowOf(connectivity).setActiveNetworkInfo(mobileDown);
        // A mobile network that is disconnected counts as NONE even though it is set as active.
        assertEquals(NetworkType.NONE, NetworkType.getCurrentNetworkType(app));

        // checkConnection reads the per-type infos for mobile and wifi, not the active network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileDown);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Mobile is disconnected and wifi is null, so there is no connection.
        assertFalse(NetworkType.checkConnection(app));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connecting);
        // A wifi network that is only CONNECTING already counts as connected.
        assertTrue(NetworkType.checkConnection(app));
    }
}
