/*
 * Hosts the app's tabbed screen: a toolbar, a navigation drawer, and a pager with up to five tabs
 * (templates, emoji words, stylish text, text repeater and blank text), and routes actions between
 * the tabs, dialogs and the calling app. onCreate first asks for storage permission, and
 * setupActivity runs either at once or from onRequestPermissionsResult after a grant; it sets up
 * the file system, builds the views, checks the intent for an update notification, reads selected
 * text from a process-text request and trims two disk caches. Tabs reach the activity through the
 * callback interfaces it implements: they read the selected text, and they can hand replacement
 * text back, which is returned to the caller before the activity finishes. A banner panel is
 * hidden on the first two tabs. An interstitial loaded in onStart can be shown in front of a
 * Runnable, which runs when the ad closes or fails.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.BaseSupportFragment;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import com.alvolor.boilerplate.widgets.scrollview.ScrollViewForPhotoView;
import com.alvolor.boilerplate.widgets.viewpager.FbbViewPager;
import com.alvolor.boilerplate.widgets.viewpager.adapter.FbbFragmentAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.ads.AdConfig;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.AboutUsDialog;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.BlankMessageMakerFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.EmojiWordConfigDialog;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.EmojiWordFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.ErpUpdateDialog;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.RepeatedTextFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TemplatesFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TextStylesFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.TrendingWorkDialog;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.ErpUpdateManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.HScroll;
import com.alvolor.text_generator_style_text_emoji_word_maker.widgets.VScroll;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements the tab fragments' callback interfaces; the emoji, stylish text, repeater and blank
 * text fragments are given MainActivity.this as their host when MainPagerAdapter creates them.
 */
public class MainActivity extends FbbAppCompatActivity implements BlankMessageMakerFragment.TextReplacer, EmojiWordFragment.HostCallback, RepeatedTextFragment.TextResultListener, TemplatesFragment.TemplatesCallback, TextStylesFragment.TextStylesListener {

    // UI Elements
    ImageView coverPictureView;
    ImageView profilePictureView;
    /**
     * Looked up on the first banner load in updateAdBanner and never cleared, so the AdView inside
     * it is created only once.
     */
    View adPanel;

    // Flags
    boolean adInitialized;
    /**
     * True only when setupActivity found a process-text intent and read its text without an
     * exception; tabs see it through hasSearchText.
     */
    boolean processTextPending = false;
    /**
     * Selected text from the process-text intent, or null; handleProcessText resets it to null
     * before each attempt.
     */
    String processText = null;
    /**
     * Starts true so replaceText returns nothing unless a process-text intent was read;
     * handleProcessText then sets it from EXTRA_PROCESS_TEXT_READONLY, which counts as false when
     * the extra is absent.
     */
    boolean textReadOnly = true;

    /**
     * Returns the same value as getSearchText, which is null unless the activity was opened with a
     * text selection.
     */
    public String getInitialText() {
        return processText;
    }

    /**
     * The Templates tab searches for the selected text when the activity was started with one.
     */
    @Override
    public String getSearchText() {
        return processText;
    }

    /**
     * A missing text extra makes text.toString() throw inside handleProcessText, and the catch
     * block then leaves this false.
     */
    @Override
    public boolean hasSearchText() {
        return processTextPending;
    }

    /**
     * Set by the first back press and cleared by a Handler two seconds later; a second press
     * inside that window finishes the activity.
     */
    boolean backPressedOnce = false;

    // Fragments Reference
    TemplatesFragment templatesFragment = null;
    TextStylesFragment textStylesFragment = null;
    /**
     * Null until the pager first builds tab 1; onStop, onBackPressed, onPageChanged and
     * onTouchEvent each check it before use.
     */
    EmojiWordFragment emojiWordFragment = null;
    RepeatedTextFragment repeatedTextFragment = null;
    BlankMessageMakerFragment blankMessageFragment = null;

    // Layout Components
    Toolbar toolbar;
    TabLayout tabLayout;
    DrawerLayoutForPhotoView drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    FbbViewPager viewPager;
    MainPagerAdapter pagerAdapter;

    // Ads related
    public static boolean interstitialShown = false;
    /**
     * Created in loadInterstitialAd and set back to null when loading fails, so the next onStart
     * builds a new one; while it is null, showInterstitial runs its action at once.
     */
    InterstitialAd interstitialAd;
    /**
     * Action to run after the interstitial closes; it is set only when a loaded ad is about to be
     * shown, and it is cleared after it runs, when the ad fails, or when the user leaves the app
     * through the ad.
     */
    private Runnable pendingAction = null;
    /**
     * The banner AdView and the panel views below are created and looked up together in
     * updateAdBanner, on the first load attempt that has a network connection.
     */
    AdView adView;
    LinearLayout adPanelContainer;
    TextView adErrorView;
    GoogleProgressBar adProgressBar;
    TextStyleManager textStyleManager;
    private ScrollViewForPhotoView scrollView;
    /**
     * Last raw pointer position seen by onTouchEvent; each move scrolls by the difference from it
     * and then stores the new point.
     */
    private float startX,startY;

    public boolean isTextReadOnly() {
        return textReadOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so its toast appears before any layout or permission
        // request.
        ForPda();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Initializes the ads SDK before onStart builds the interstitial or a tab change builds
        // the banner.
        MobileAds.initialize(this, "DeletedByAllInOne");
        logMessage("onCreate |\n\n\n|  " + getIntent().getAction());
        // Returns true when a system permission request was started; setup is then left to
        // onRequestPermissionsResult, so it runs through only one of the two paths.
        boolean requested = requestStoragePermissions();
        if(!requested) {
            setupActivity(savedInstanceState);
        }
    }

    /**
     * A new intent sent to the running instance is checked only for an update notification;
     * process text is not read again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showErpUpdateFromIntent(intent);
    }

    /**
     * Returns true only for an ACTION_PROCESS_TEXT intent whose text extra could be read. The text
     * and the read-only flag come from getIntent(), the activity's current intent. processText is
     * cleared first, so a failed read leaves it null.
     */
    private boolean handleProcessText(Intent intent){
        boolean processingSuccess = false;
        processText = null;
        if(intent.getAction() == Intent.ACTION_PROCESS_TEXT){
            try {
                CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                logMessage("text (" + getIntent().getAction() + ") : " + text);
                boolean readOnly = getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
                logMessage("text readonly : "+readOnly);
                processText = text.toString();
                textReadOnly = readOnly;
                processingSuccess = true;
            }catch (Exception e){
                processingSuccess = false;
                logMessage("Exception in process text : "+e);
                e.printStackTrace();
            }
        }
        return processingSuccess;
    }

    /**
     * The base-class hooks run in a fixed order. initData only registers a listener,
     * beforeLayoutSetup creates tabLayout and the drawer, and afterLayoutSetup attaches the pager
     * to tabLayout, so afterLayoutSetup must come last. The Templates tab is then selected.
     */
    @Override
    protected void initViews() {
        textStyleManager = TextStyleManager.getInstance(getApplicationContext());
        initData();
        beforeLayoutSetup();
        afterLayoutSetup();
        viewPager.setCurrentItem(0);
    }

    /**
     * Called from onCreate, or with a null bundle after permission is granted. The file system is
     * initialized before the views are built.
     */
    protected void setupActivity(Bundle savedInstanceState){
        FbbFileSystem.initialize(this);
        initViews();
        FbbApplication.initialize();

        // After a restore nothing extra runs; on a fresh start the launching intent may carry an
        // update notification.
        if(savedInstanceState != null){

        }else{
            boolean shouldShow = showErpUpdateFromIntent(getIntent());
            if(shouldShow){

            }
        }

        // Read after the pager exists; the result is kept in the activity's own fields, which the
        // tabs query through hasSearchText and getSearchText.
        if(getIntent() != null)
            processTextPending = handleProcessText(getIntent());

        // trim the disk caches
        TrendingWorkManager.getInstance(getApplicationContext()).trimDiskCache();
        EmojiTextManager.getInstance(getApplicationContext()).trimDiskCache();
    }

    /**
     * Returns false when FbbApplication already reports storage access, so the caller sets up at
     * once. Otherwise it requests read and write storage with request code 84 and returns true;
     * onRequestPermissionsResult does not check that code.
     */
    protected boolean requestStoragePermissions(){

        boolean shouldRequestPermission = false;
        if(FbbApplication.checkStoragePermissions(this)){
            // nothing to do
            logMessage("no need to show request permission dialog");
        }else{

            String PERMISSIONS_STORAGE[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            logMessage("asking for permissions : "+PERMISSIONS_STORAGE);
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 84);
            shouldRequestPermission = true;
        }
        return shouldRequestPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logMessage("onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length);
        boolean granted = true;
        // A single denied entry makes granted false. An empty grantResults array leaves granted
        // true and setup proceeds.
        for (int x : grantResults) granted = granted && (x == PackageManager.PERMISSION_GRANTED);

        if(granted){
            logMessage(" per granted ");
            // Passing null sends setupActivity down the fresh-start branch, so the launching
            // intent is still checked for an update.
            setupActivity(null);
        }else{
            logMessage(" per denied ");
            // Retry calls requestStoragePermissions again, and when that starts a new request the
            // answer comes back to this method; Exit finishes the activity.
            android.support.v7.app.AlertDialog.Builder builder = AppUtils.buildDialog(this, "Permission Not Granted", "App can't work without the requested permissions.", false, "Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    requestStoragePermissions();
                }
            }, "Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            // Any exception from showing the dialog is printed and swallowed, and the activity
            // then stays without setup.
            try {
                builder.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData() {
        navigationView = (NavigationView) findViewById(R.id.nvMain);
        // Each drawer item goes to handleMenuItem, then the drawer closes; returning true marks
        // the item as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleMenuItem(item);
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    @Override
    protected void beforeLayoutSetup() {
        toolbar = (Toolbar) findViewById(R.id.tMain);
        tabLayout = (TabLayout) findViewById(R.id.tlMain);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toolbar's drawer icon into line with the drawer's current open or closed
        // state.
        drawerToggle.syncState();
        getSupportActionBar().setTitle(getResources().getString(R.string.mainActivityToolbarTitle));
        // setDrawerListener swaps out only a listener that was set the same way; the toggle was
        // added with addDrawerListener, so it keeps receiving drawer events.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                UserRegistrationManager urm = UserRegistrationManager.getInstance(getApplicationContext());
                // Checked each time the drawer opens. The editor item is hidden for non-admins but
                // never made visible here, so an admin sees whatever visibility the menu resource
                // gives it.
                if(!urm.isTemplateAdmin()){
                    navigationView.getMenu().findItem(R.id.menuShowConfigurationEditor).setVisible(false);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        coverPictureView = (ImageView) findViewById(R.id.imgUserCoverPicture);
        profilePictureView = (ImageView) findViewById(R.id.imgUserProfilePicture);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; loadInterstitialAd returns early while an ad object already exists.
        loadInterstitialAd();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The emoji tab is told about the stop only if it has been created.
        if(emojiWordFragment != null){
            emojiWordFragment.onActivityStopped();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logMessage("request code " + requestCode + " resultcode " + resultCode);
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes the drawer.
        if(drawerLayout.isDrawerOpen(navigationView)){
            drawerLayout.closeDrawer(navigationView);
            return;
        }

        // On the emoji tab the fragment may consume the press; handleBackPress returns true when
        // it did.
        if(viewPager.getCurrentItem() == 1){
            if(emojiWordFragment != null){
                if(emojiWordFragment.handleBackPress()){
                    return;
                }
            }
        }

        // The first press shows a toast and sets the flag for 2000 ms. A second press in that time
        // sets RESULT_CANCELED, which a process-text caller receives, and finishes the activity.
        if (!backPressedOnce){
            AppUtils.showShortToast(getApplicationContext(), "Press back again to exit");
            backPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                    if(isFinishing()){
                        // the activity is finishing
                    }
                }
            },2000);
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Does not call super, so no view or fragment state is written into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Maps each drawer item id to an action; any other id falls through and is only logged.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuShowAboutUs:
                showAboutUs();
                break;
            case R.id.menuContactUsViaPhone:
                showContactDialog();
                break;
            case R.id.menuShareApp:
                AppUtils.shareText(this, getString(R.string.share_app_message), "Share Text Generator",true,false);
                break;
            case R.id.menuRateUsOnGooglePlay:
                AppUtils.openInGooglePlay(this, getApplicationContext().getPackageName());
                break;
            case R.id.menuViewOtherApps:
                AppUtils.openUrl(this,getString(R.string.fbbWebsiteOtherApps));
                break;
            case R.id.menuViewWebVersion:
                AppUtils.openUrl(this,getString(R.string.appWebsite));
                break;
            case R.id.menuShowConfigurationEditor:
                showConfigurationEditor();
                break;

        }
        logMessage("onNavigationItemSelected : " + item + " - " + item.getGroupId() + " || " + item.getMenuInfo());
    }

    protected void showContactDialog() {
        // Call dials the support number and Copy Phone No puts it on the clipboard; each button
        // fetches the number again from AppUtils.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Contact Our Team?")
                .setMessage("Please contact us via WhatsApp @ " + AppUtils.getSupportPhoneNumber(getApplicationContext()) + " in case you need any help. Thank you for your support ")
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.dialPhone(MainActivity.this, AppUtils.getSupportPhoneNumber(getApplicationContext()));
                    }
                })
                .setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.copyToClipboard(MainActivity.this, AppUtils.getSupportPhoneNumber(getApplicationContext()));
                        AppUtils.showShortToast(MainActivity.this, "Phone Number copied to clipboard");
                    }
                });
        builder.show();
    }

    private void showAboutUs() {
        AboutUsDialog dialog = AboutUsDialog.newInstance();
        dialog.show(getSupportFragmentManager(),"fragment_about_us");
    }

    @Override
    protected void afterLayoutSetup() {
        scrollView = (ScrollViewForPhotoView) findViewById(R.id.mainActivityScrollView);
        viewPager = (FbbViewPager) findViewById(R.id.mainActivityViewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With at most five tabs, a limit of 5 keeps every tab's fragment attached, so the
        // fragment fields stay bound to live fragments while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        // Sizes the pager for the first tab here, because onPageSelected does not fire for the
        // page shown at start.
        adjustViewPagerHeight();
    }

    private void onPageChanged(int position) {
        adjustViewPagerHeight();
        // Runs after the resize, so on tabs past index 1 it can hide the panel that
        // adjustViewPagerHeight has just shown, when ads are removed or there is no connection.
        updateAdBanner();
        // Checked on every tab change, not only when tab 1 is reached; the ad is shown with no
        // follow-up action.
        if(emojiWordFragment != null && emojiWordFragment.needsInterstitial() && !emojiWordFragment.interstitialSuppressed){
            showInterstitial(null);
        }
    }

    /**
     * Pager height is the screen height minus a reserve: 70 dp with no banner and 160 dp when one
     * may show. Tabs 0 and 1 hide the banner panel and force the smaller reserve. At density 3 on
     * a 1920 px screen this gives 1920 - 210 = 1710 px without ads and 1920 - 480 = 1440 px with
     * ads.
     */
    private void adjustViewPagerHeight() {
        DisplayMetrics metrics = FbbApplication.getDisplayMetrics();
        boolean isInterstitialRemoved = UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved();
        if(viewPager.getCurrentItem() <= 1){
            findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
            isInterstitialRemoved = true;
        }else{
            findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.VISIBLE);
        }
        if(isInterstitialRemoved) {
            int maxHeight = metrics.heightPixels - AppUtils.dpToPx(this, 70);
            logMessage(maxHeight + " ==  max Height :   -- no ads ");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
            // no ads
            params.height = maxHeight;
        }else{
            int maxHeight = metrics.heightPixels - AppUtils.dpToPx(this, 160);
            logMessage(maxHeight + " ==  max Height :   -- with ads");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
            params.height = maxHeight;
        }
        logMessage(metrics.heightPixels + " ==  metrics.heightPixels || "+viewPager.getCurrentItem());
    }

    @Override
    public void onTemplateSelected(final TrendingWork work) {
        logMessage("onTrendingWorkSelected : " + work);
        // A template linked to an update opens the update flow instead of the preview dialog.
        if (work.getLinkedErpUpdate() == null) {
            showViewTrendingWorkDialog(work);
        } else {
            showErpUpdateDialog(work.getLinkedErpUpdate());
        }
    }

    /**
     * Each dialog action sets the openTrendingWork flags (gifMode, shouldCopy): edit passes false
     * and false, copy passes false and true, and GIF share passes true and false. Image share
     * loads the bitmap first. A null work shows nothing.
     */
    public void showViewTrendingWorkDialog(final TrendingWork work) {
        logMessage("showViewTrendingWorkDialog : " + work);
        if (work != null) {
            TrendingWorkDialog dialog = TrendingWorkDialog.newInstance(work, new TrendingWorkDialog.TrendingWorkActions() {
                @Override
                public void onClose() {
                    logMessage("onViewTrendingWorkCancelled");
                }

                @Override
                public void onEdit(TrendingWork work) {
                    logMessage("onEditTrendingWorkClicked : " + work);
                    openTrendingWork(work,false,false);
                }

                @Override
                public void onCopy(TrendingWork work) {
                    logMessage("onCopyTrendingWorkAsTextClicked : " + work);
                    openTrendingWork(work,false,true);
                }

                @Override
                public void onShareImage(TrendingWork work) {
                    logMessage("onShareTrendingWorkAsPngClicked : " + work);
                    shareTrendingWorkImage(work);
                }

                @Override
                public void onShareGif(TrendingWork work) {
                    logMessage("onShareTrendingWorkAsGifClicked : " + work);
                    openTrendingWork(work,true,false);
                }
            });
            dialog.show(getSupportFragmentManager(), "fragment_view_single_trending_work");
        }
    }

    /**
     * Parses the stored configuration as JSON, applies it to the emoji tab, then moves to that tab
     * with animation. A parse error or a still-null emoji fragment throws; the exception is
     * printed and the current tab stays.
     */
    public void openTrendingWork(TrendingWork work, boolean gifMode, boolean shouldCopy){
        try {
            JSONObject root = new JSONObject(work.getConfiguration());

            emojiWordFragment.applyConfig(root,gifMode,shouldCopy);
            viewPager.setCurrentItem(1,true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share menu opens only after the bitmap loads; when there is no image, onNoIcon does
     * nothing and no menu appears.
     */
    public void shareTrendingWorkImage(final TrendingWork work) {
        work.loadBitmapForDisplayAsync(getApplicationContext(), new FileIconLoader.Callback() {
            @Override
            public void onIconLoaded(Bitmap iconBitmap) {
                showShareMenu(work);
            }

            @Override
            public void onNoIcon() {

            }
        });
    }

    /**
     * The sheet starts from an empty menu, and ShareHelper adds the share targets before it is
     * shown. With no image file, every choice is ignored. Custom targets get shareImage and the
     * others get sendImage.
     */
    public void showShareMenu(TrendingWork work) {
        final File imageFile = work.getImageFile();
        BottomSheet sheet = new BottomSheet.Builder(this)
                .sheet(R.menu.empty_menu)
                .listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item) {
                if(imageFile != null){
                    ShareHelper.ShareTarget target = ShareHelper.findTargetById(item.getItemId());
                    if(target != null){
                        if(!target.custom){
                            target.sendImage(MainActivity.this, imageFile.getAbsolutePath(), ShareHelper.getShareMessage(MainActivity.this),true);
                        }else{
                            target.shareImage(MainActivity.this, imageFile.getAbsolutePath(), ShareHelper.getShareMessage(MainActivity.this), true);
                        }
                    }
                }
                // Returns true for every item, so a click counts as handled even when no target
                // matches its id.
                return true;
            }
        }).title("Share Emoji Word")
                .build();
        ShareHelper.addTargetsToMenu(MainActivity.this, sheet.getMenu());
        sheet.show();
    }

    /**
     * Sends the text back to the app that made the process-text request, as EXTRA_PROCESS_TEXT
     * with RESULT_OK, and closes. When the text is read-only, which includes every launch without
     * a successfully read request, nothing happens.
     */
    @Override
    public void replaceText(CharSequence text) {
        if(!isTextReadOnly()){
            Intent returnIntent = new Intent();
            returnIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    /**
     * Stricter than replaceText because it also needs a non-empty selection; a writable but empty
     * selection gives false.
     */
    @Override
    public boolean isReplaceAvailable() {
        return !TextUtils.isEmpty(processText) && !isTextReadOnly();
    }

    /**
     * Only the presence of the INCOMING_ERP_UPDATE_ID extra matters: the dialog shows whatever
     * update ErpUpdateManager holds, and the id is only logged. Returns true when the extra is
     * found, even if the update is null and nothing is shown.
     */
    private boolean showErpUpdateFromIntent(final Intent intent){
        logMessage("showErpUpdateDialogIfComingFromNotification");
        if(intent != null){
            Bundle bundle = intent.getExtras();
            logMessage("showErpUpdateDialogIfComingFromNotification bundle : " + bundle);
            if(bundle != null){
                if(bundle.containsKey("INCOMING_ERP_UPDATE_ID")){
                    ErpUpdateManager erpUpdateManager = ErpUpdateManager.getInstance(this);
                    showErpUpdateDialog(erpUpdateManager.getErpUpdate());
                    logMessage("Received : for "+bundle.getLong("INCOMING_ERP_UPDATE_ID"));
                    return true;
                }
            }
        }
        return false;
    }

    public void showErpUpdateDialog(final ErpUpdate erpUpdate) {
        logMessage("showErpUpdateDialog : " + erpUpdate);
        // A null update is ignored. Updates that should act directly skip the dialog and run their
        // action at once.
        if (erpUpdate != null) {
            if (erpUpdate.shouldActionDirectly()) {
                handleErpUpdateAction(erpUpdate);
            } else {
                ErpUpdateDialog dialog = ErpUpdateDialog.newInstance(erpUpdate, new ErpUpdateDialog.ErpUpdateListener() {
                    @Override
                    public void onConfirm(ErpUpdate erpUpdate) {
                        logMessage("onErpUpdatePrimaryActionClicked : " + erpUpdate);
                        handleErpUpdateAction(erpUpdate);
                    }

                    @Override
                    public void onClose() {
                        logMessage("onErpUpdateActionCancelled ");
                    }
                });
                dialog.show(getSupportFragmentManager(), "fragment_erp_update");
            }
        }
    }

    private void handleErpUpdateAction(ErpUpdate erpUpdate) {
        // Only two update types trigger an action, and both are opened with the application
        // context; every other type is just logged.
        switch (erpUpdate.getType()) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                AppUtils.openInGooglePlay(getApplicationContext(), erpUpdate.getAppPackageName());
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                AppUtils.openUrl(getApplicationContext(), erpUpdate.getWebsiteLink());
                break;
            default:
                logMessage("doErpUpdateAction : default ");
                break;

        }
    }

    /**
     * Last pointer position stored by onTouchEvent: ACTION_UP stores view-relative coordinates and
     * ACTION_MOVE stores raw screen ones.
     */
    private float touchX, touchY;

    /**
     * Activities receive only touches that no child view consumed. On the emoji tab a horizontal
     * drag scrolls the word's HScroll by the distance moved since the last event, so a move from
     * x=500 to x=450 adds 50 to scrollX. Gaps of 200 px or more between events are not applied.
     * Returns false on other tabs and true on this one, so the rest of the gesture keeps arriving,
     * even after a swallowed exception.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (emojiWordFragment == null || viewPager.getCurrentItem() != 1) {
                return false;
            }
            final VScroll vScroll = emojiWordFragment.vScroll;
            final HScroll hScroll = emojiWordFragment.hScroll;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchX = event.getX();
                    touchY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    // scroll the emoji word horizontally along with the finger
                    if( Math.abs(startX - touchX) < 200 ) {
                        hScroll.setScrollX(hScroll.getScrollX()+(int)(startX-touchX));
                    }
                    startX = touchX;
                    startY = touchY;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Does nothing once the activity is finishing. With ads removed or no network, the banner
     * panel is hidden. Otherwise the first call builds the AdView, and a load starts whenever
     * adInitialized is false. A failed load clears that flag, so the next tab change retries with
     * the same AdView.
     */
    private void updateAdBanner() {

        if (!isFinishing()) {
            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getApplicationContext());
            final boolean shouldRemoveAd = userRegistrationManager.isInterstitialRemoved();
            if (!shouldRemoveAd) {
                final boolean hasConnection = NetworkType.checkConnection(getApplicationContext());
                if (!hasConnection) {
                    findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);

                } else {
                    if (!adInitialized) {
                        if (adPanel == null) {
                            adPanel = findViewById(R.id.admobAdViewPanelForActivity);
                            adPanelContainer = (LinearLayout) adPanel.findViewById(R.id.adViewPanelAdContainer);
                            adProgressBar = (GoogleProgressBar) adPanel.findViewById(R.id.gpbAdView);
                            adErrorView = (TextView) adPanel.findViewById(R.id.tvAdViewErrorMessage);
                            adView = new AdView(this);
                            adView.setAdSize(AdConfig.getBannerSize());
                            adView.setAdUnitId(AdConfig.getBannerAdUnitId());
                            adPanelContainer.addView(adView);
                        }

                        adInitialized = true;

                        // The panel starts slightly faded and shifted 30 px, then animates to full
                        // opacity and position when an ad loads.
                        adPanel.setAlpha(0.9f);
                        adPanel.setTranslationX(30);
                        AdRequest adRequest = new AdRequest.Builder().addTestDevice("A44D13F66B28E636299F9E2D6B28157E").build();
                        adView.loadAd(adRequest);
                        adProgressBar.setVisibility(View.VISIBLE);
                        logMessage("admob loadAd");
                        // Set on each load attempt, replacing the listener from the previous
                        // attempt.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                logMessage("admob onAdLoaded");
                                adProgressBar.setVisibility(View.GONE);
                                adErrorView.setVisibility(View.GONE);
                                adPanel.animate().setDuration(300).alpha(1.0f).translationX(0);
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                logMessage("admob onAdFailedToLoad : " + i);
                                adProgressBar.setVisibility(View.GONE);
                                adErrorView.setVisibility(View.VISIBLE);
                                adInitialized = false;
                            }
                        });
                    }
                }
            } else {
                findViewById(R.id.admobAdViewPanelForActivity).setVisibility(View.GONE);
            }
        }
    }

    /**
     * interstitialShown is static, so all instances of this activity share it. The action runs at
     * once, through runOnUiThread, when an ad was already shown, none exists, or it has not
     * loaded. Otherwise the action is queued, a notice view shows for one second, and then the ad
     * shows; closing it runs the queued action. A null action just shows the ad when possible.
     */
    public void showInterstitial(Runnable action) {
        logMessage("showAdmobInterstitialAd : " + interstitialShown);
        if (interstitialShown) {
            pendingAction = null;
            if(action != null)
                runOnUiThread(action);
        } else {
            if(interstitialAd == null) {
                pendingAction = null;
                if(action != null)
                    runOnUiThread(action);
            }else {
                if (interstitialAd.isLoaded()) {
                    pendingAction = action;
                    findViewById(R.id.llGoingToShowAdView).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.llGoingToShowAdView).setVisibility(View.GONE);
                            interstitialAd.show();
                        }
                    }, 1000);
                } else {
                    // ad is not loaded
                    pendingAction = null;
                    if(action != null)
                        runOnUiThread(action);
                }
            }
        }
    }

    /**
     * Keeps at most one InterstitialAd per activity, and an existing one stays until
     * onAdFailedToLoad sets it to null. When interstitials are removed for the user,
     * interstitialShown is set so that showInterstitial always runs actions directly.
     */
    private void loadInterstitialAd() {
        logMessage("Interstitial loadInterstitialAdInBackground");
        if (interstitialAd != null) {
            logMessage("Interstitial mInterstitialAd is not null");
        } else {
            if (!UserRegistrationManager.getInstance(this).isInterstitialRemoved()) {
                interstitialShown = false;

                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(AdConfig.getInterstitialAdUnitId());

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        logMessage("onAdClosed : Interstitial ");

                        // Closing the ad runs the action queued by showInterstitial, then clears
                        // it so it runs only once.
                        if (pendingAction != null) {
                            runOnUiThread(pendingAction);
                            pendingAction = null;
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        logMessage("onAdFailedToLoad : Interstitial " + errorCode);
                        // Dropping the failed ad lets the next onStart build a new one, and
                        // meanwhile showInterstitial runs actions at once.
                        interstitialAd = null;

                        if (pendingAction != null) {
                            runOnUiThread(pendingAction);
                            pendingAction = null;
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        // Leaving the app through the ad discards the queued action, so it does
                        // not run when the ad later closes.
                        pendingAction = null;
                        logMessage("onAdLeftApplication : Interstitial ");
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        logMessage("onAdOpened : Interstitial ");
                        // From here on showInterstitial runs actions directly, until
                        // loadInterstitialAd creates another ad, which happens only while
                        // interstitialAd is null.
                        interstitialShown = true;
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        logMessage("onAdLoaded : Interstitial ");
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().addTestDevice("A44D13F66B28E636299F9E2D6B28157E").build();

                interstitialAd.loadAd(adRequest);

                logMessage("Interstitial Loading started ");
            } else {
                logMessage("Interstitial isRemoved returning ");
                interstitialShown = true;
            }
        }

    }

    /**
     * Builds tabs on demand. getItem calls createFragment, which returns the cached fragment for a
     * position or creates it once, stores it in the activity's field and registers it with
     * setFragment.
     */
    public class MainPagerAdapter extends FbbFragmentAdapter {
        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        /**
         * Read once: the pager must keep the count it was created with, even when the profile sync
         * removes the Blank Text tab while it shows.
         */
        private final boolean isBlankTextFragmentRemoved;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            isBlankTextFragmentRemoved = UserRegistrationManager.getInstance(getApplicationContext()).isBlankTextFragmentRemoved();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are fixed by position and must stay in createFragment's order; position 4
            // exists only when the Blank Text tab is kept.
            String str;
            switch (position) {
                case 0:
                    str = "Templates";
                    break;
                case 1:
                    str = "Emoji Words";
                    break;
                case 2 :
                    str = "Stylish Text";
                    break;
                case 3:
                    str = "Text Repeater";
                    break;
                case 4:
                    str = "Blank Text";
                    break;
                default:
                    str = "To Be Implemented";
            }
            return str;
        }

        /**
         * A position outside 0 to 4 leaves the fragment null, and that null is passed to
         * setFragment and returned.
         */
        public BaseSupportFragment createFragment(int position) {
            BaseSupportFragment fragment = null;
            switch (position) {
                case 0:
                    if(templatesFragment == null)
                        templatesFragment = TemplatesFragment.newInstance(position);
                    fragment = templatesFragment;
                    break;
                case 1:
                    if(emojiWordFragment == null)
                        emojiWordFragment = EmojiWordFragment.newInstance(MainActivity.this);
                    fragment = emojiWordFragment;
                    break;
                case 2 :
                    if(textStylesFragment == null)
                        textStylesFragment = TextStylesFragment.newInstance(MainActivity.this);
                    fragment = textStylesFragment;
                    break;
                case 3:
                    if(repeatedTextFragment == null)
                        repeatedTextFragment = RepeatedTextFragment.create(MainActivity.this);
                    fragment = repeatedTextFragment;
                    break;
                case 4:
                    if(blankMessageFragment == null)
                        blankMessageFragment = BlankMessageMakerFragment.newInstance(MainActivity.this);
                    fragment = blankMessageFragment;
                    break;
                default:
                    break;
            }

            setFragment(position,fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Dropping to four removes only the last tab, Blank Text, so positions 0 to 3 keep
            // their meaning.
            return isBlankTextFragmentRemoved ? 4 : 5;
        }

    }

    protected void showConfigurationEditor() {
        UserRegistrationManager urm = UserRegistrationManager.getInstance(getApplicationContext());
        // Checks admin status again, so the editor opens only for template admins even if the menu
        // item was visible.
        if(urm.isTemplateAdmin()) {
            EmojiWordConfigDialog dialog = EmojiWordConfigDialog.newInstance(new EmojiWordConfigDialog.ConfigEditorListener() {
                @Override
                public void onEditingFinished() {
                    logMessage("onEmojiWordConfigurationEditorFragmentDone");
                }
            });
            dialog.show(getSupportFragmentManager(), "fragment_emoji_word_configuration_editor");
        }
    }

    /**
     * Called from onCreate before super.onCreate; it decodes a fixed Base64 string with the
     * platform default charset and shows it in a long toast.
     */
    private void ForPda() {
        byte[] data = Base64.decode("4o+qIFRyeVJvb20g4o+p", Base64.DEFAULT);
        String text = new String(data);
        Toast.makeText(this, text , Toast.LENGTH_LONG).show();
    }

}
