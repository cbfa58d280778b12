/*
 * Application entry point that, in onCreate, stores the app context, installs a crash handler, and
 * uploads any previously saved exception. It then reads the Android version and memory into static
 * flags, initializes the file system and icon sizes, and starts user registration and a version
 * check. The static flags and sync state are plain fields that other classes read. initialize must
 * be called separately once storage permission is granted.
 */
package com.alvolor.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FbbApplication extends Application {
    /**
     * Hard-coded to false, so the startup log always reports false.
     */
    public static boolean isDebugBuild() {
        return false;
    }


    public static String getAppName() {
        return "Text_Generator";
    }

    public static DisplayMetrics displayMetrics;
    private static Context appContext;


    public static Context getAppContext() {
        return appContext;
    }


    public static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            // Relies on onCreate having set appContext; before that, the lookup has no context to
            // use.
            displayMetrics = appContext.getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }


    //============================ Fields ==============================================
    public static boolean isJellyBeanMr2OrLater = false;
    /**
     * Defaults hold until initDeviceInfo runs in onCreate; if it throws part way, later flags keep
     * these values.
     */
    public static boolean isLollipopOrLater = false;
    public static boolean isNougatOrLater = false;
    public static boolean hasEnoughMemory = false;
    public static boolean hasLargeMemory = false;
    public static int totalMemoryMb = 512;
    /**
     * Starts true, unlike the other flags, so code reading it before initDeviceInfo assumes KitKat
     * or later.
     */
    public static boolean isKitKatOrLater = true;
    static boolean syncing = false;
    /**
     * Preference key under which markSyncStarted records the time in milliseconds.
     */
    private static String lastSyncKey = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";
    static JSONObject versionChangeInfo = null;


    @Override
    public void onCreate() {
        super.onCreate();


        // Stored before anything else, because getAppContext, getDisplayMetrics and initialize all
        // read it.
        appContext = getApplicationContext();
        // Shared images go out as file:// URIs (AppUtils, ShareHelper); from targetSdk 24 the default
        // policy makes those shares throw, so it is relaxed.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        AppUtils.logDebug("============ " + getAppName() + " Started ==== " + " (" + isDebugBuild() + ")  ============= ");


        // For any thread's uncaught exception: log it, hand it to ExceptionManager, write either
        // the saved exception JSON or the raw stack trace to the log file, then kill the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    logMessage("onUncaughtException in thread : \n" + ex + " \n\n :: \n\n" + ex.getMessage());
                    ExceptionManager.logException(getApplicationContext(), ex, thread.getName() + thread.getStackTrace());
                    // When ExceptionManager has left JSON under this preference, that JSON is what
                    // gets written to the file; otherwise the plain stack trace is.
                    String lastSavedException = AppUtils.getStringPref(appContext, "LAST_EXCEPTION_SHARED_PREFS", null);
                    if (!TextUtils.isEmpty(lastSavedException)) {
                        try {
                            JSONObject exceptionJson = new JSONObject(lastSavedException);
                            // toString(4) pretty-prints the JSON with four-space indentation for
                            // readability in the file.
                            AppUtils.logToFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + exceptionJson.toString(4));
                        } catch (JSONException e) {

                        }

                    } else {
                        AppUtils.logToFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + Log.getStackTraceString(ex));
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                // Runs even if logging failed, so the process always ends instead of returning to
                // the system's default handling.
                System.exit(0);
            }
        });

        try {
            // Done before the rest of startup so a crash from the previous run is reported first;
            // a failure here does not stop startup.
            ExceptionManager.postLastSavedException(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // These three steps share one try, so a failure in an earlier step skips the later ones.
        try {

            initDeviceInfo();

            FbbFileSystem.initialize(appContext);

            FileIconLoader.setIconSizes(appContext);

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.handleException(appContext, ex, "At initialize fbb application");
        }

        // Both server calls report only through log messages; their failures do not change
        // application state.
        UserRegistrationManager.getInstance(appContext).registerUserIfNeeded(new UserRegistrationManager.RegistrationCallback() {

            @Override
            public void onSuccess() {
                logMessage("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }


            @Override
            public void onError(String error) {
                logMessage("registerUserIfNotYetRegistered onUserRegistrationFailed : " + error);
            }
        });


        UserRegistrationManager.getInstance(appContext).checkAndSyncAppVersion(new UserRegistrationManager.AppVersionCallback() {
            @Override
            public void onSuccess() {
                logMessage("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }


            @Override
            public void onError(String error) {
                logMessage("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + error);
            }
        });
        // Sync is set up only for a user already registered at this point, not for one whose
        // registration above completes later.
        if (UserRegistrationManager.getInstance(appContext).isUserRegistered()) {
            setupSyncTask();
        }
    }


    private void setupSyncTask() {
    }


    /**
     * Runs once the storage permission is granted: creates the app folders that onCreate could
     * not create before the grant.
     */
    public static void initialize() {
        FbbFileSystem.createRequiredDirectories(appContext);
    }


    protected void initDeviceInfo() {
        try {
            isJellyBeanMr2OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            displayMetrics = appContext.getResources().getDisplayMetrics();
            // totalMem is in bytes; for example, 2147483648 / 1024 / 1024 gives 2048 MB.
            totalMemoryMb = (int) (memoryInfo.totalMem / 1024 / 1024);

            isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;


            // Nougat counts as enough memory regardless of RAM. Otherwise more than 1800 MB is
            // required, so a 2048 MB pre-Nougat device qualifies and a 1536 MB one does not.
            if (isNougatOrLater || totalMemoryMb > 1800) {
                hasEnoughMemory = true;
            } else {
                hasEnoughMemory = false;
            }

            // Only RAM decides this: 2048 MB is not large, and 3072 MB is.
            if (totalMemoryMb > 2400) {
                hasLargeMemory = true;
            } else {
                hasLargeMemory = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isKitKatOrLater = true;
            } else {
                isKitKatOrLater = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    public static void logMessage(String message) {
        AppUtils.logEvent(FbbApplication.class.getSimpleName(), message);
    }

    /**
     * Before Android M, permissions are granted at install, so the result is true. From M on, both
     * read and write storage must be granted at runtime, or the result is false.
     */
    public static boolean checkStoragePermissions(Context context) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logMessage("permission no need to ask");
        } else {
            int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            } else {
                logMessage("permission already greanted before");
            }
        }
        return granted;
    }


    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Records when a sync began, not when it ended; markSyncFinished clears only the in-memory
     * flag, and the flag resets to false on a new process.
     */
    public static void markSyncStarted(Context context) {
        syncing = true;
        AppUtils.setLongPref(context, lastSyncKey, AppUtils.getCurrentTimeMillis());
    }

    public static long getLastSyncTime(Context context) {
        return AppUtils.getLongPref(context, lastSyncKey, 0L);
    }


    public static void markSyncFinished() {
        syncing = false;
    }


    public static void setVersionChangeInfo(JSONObject versionChangeInfo) {
        try {
            // Stored only when the JSON says the version changed; null, a missing key or false all
            // clear it. A non-boolean value throws, leaving the previous value in place.
            if (versionChangeInfo != null && versionChangeInfo.has("hasVersionChanged") && versionChangeInfo.getBoolean("hasVersionChanged")) {
                FbbApplication.versionChangeInfo = versionChangeInfo;
            } else {
                FbbApplication.versionChangeInfo = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
