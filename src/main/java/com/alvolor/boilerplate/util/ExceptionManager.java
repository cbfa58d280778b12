/*
 * Builds a JSON crash report from a throwable, keeps it in shared preferences and uploads it to
 * the crash-report endpoint through FbbApi. handleException and handleError go through
 * reportThrowable, which saves the report with isCaught true and then posts it. logException only
 * saves, with isCaught false, so that report waits for a later post. Only one report is kept:
 * every save overwrites the same preference key, and a successful upload removes it.
 */
package com.alvolor.boilerplate.util;

import android.content.Context;
import android.os.Build;

import com.alvolor.boilerplate.base.FbbApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionManager {

    /**
     * Preference key for the single most recent report; each saveException overwrites whatever is
     * stored here.
     */
    public static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";

    /**
     * Uses instanceof, so subclasses match too; for example ConnectException counts as a network
     * failure because it extends SocketException.
     */
    public static boolean isNetworkException(Exception e) {
        return e instanceof SocketTimeoutException || e instanceof SocketException
                || e instanceof ConnectTimeoutException || e instanceof SSLException
                || e instanceof UnknownHostException;
    }

    /**
     * For network failures this returns fixed user-facing text; otherwise it returns the raw
     * message, which may be null.
     */
    public static String getErrorMessage(Exception ex) {
        String errorMessage = ex.getMessage();
        if (isNetworkException(ex)) {
            errorMessage = "Error in Network. Please check your internet connection.";
        }

        return errorMessage;
    }

    /**
     * A null context falls back to the application context; if that is also null, nothing is saved
     * or posted. Any failure is only printed, so reporting never throws into the caller.
     */
    private static void reportThrowable(Context context, Throwable e, String remarks) {
        try {
            if (context == null) {
                context = FbbApplication.getAppContext();
            }

            if (context != null) {
                // Saving must come first, because the post reads the report back from the
                // preference rather than receiving it directly.
                saveException(context, e, true, remarks);
                postLastSavedException(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null context is not replaced here, and the failure that follows is only printed.
     */
    public static void logException(Context context, Throwable e, String remarks) {
        try {
            saveException(context, e, false, remarks);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Throws if the package lookup or the preference write fails; callers either catch this or
     * declare it.
     */
    public static void saveException(Context context, Throwable e, boolean isCaught, String remarks) throws Exception {
        logMessage("======== Exception Caught ===========");
        e.printStackTrace();
        logMessage("======== End Of Exception Caught ===========");
        StackTraceElement[] list = e.getStackTrace();
        // Without registration the report carries -1 and an empty id.
        long userRowId = -1;//default value
        String deviceUniqueId = "";//default value
        if (UserRegistrationManager.getInstance(context).isUserRegistered()) {
            userRowId = UserRegistrationManager.getInstance(context).getUserRowId();
            deviceUniqueId = UserRegistrationManager.getInstance(context).getDeviceUniqueId();
        }

        JSONObject exceptionJson = new JSONObject();
        // Uses a day-month-year pattern with a 12-hour clock and an AM/PM marker, in the device's
        // default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

        StringBuilder stackTraceSb = new StringBuilder();
        for (StackTraceElement element : list) {
            stackTraceSb.append(element.toString() + "\n");
        }

        exceptionJson.put("isCaught", isCaught);
        exceptionJson.put("className", e.getClass().getName());
        exceptionJson.put("message", e.getMessage());
        // Concatenating with "" turns a null remark into the text "null", so the key is kept;
        // putting a plain null would drop it.
        exceptionJson.put("remarks", "" + remarks);
        exceptionJson.put("appVersionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        exceptionJson.put("stackTrace", stackTraceSb.toString());
        exceptionJson.put("deviceRegistrationCode", userRowId);
        exceptionJson.put("deviceUniqueId", deviceUniqueId);
        exceptionJson.put("debuggingVersion", true);
        exceptionJson.put("debuggingBrand", Build.MODEL + " - " + Build.BRAND);
        exceptionJson.put("deviceTimestamp", sdf.format(new Date().getTime()));
        // The network type is optional; if the lookup fails, the key is simply absent.
        try {
            exceptionJson.put("networkType", NetworkType.getCurrentNetworkType(context).toString());
        } catch (Exception networkEx) {

        }

        logMessage("Saved Exception to prefs");

        AppUtils.setStringPref(context, LAST_EXCEPTION_SHARED_PREFS, exceptionJson.toString());
    }

    /**
     * Does nothing when no report is stored. Otherwise the stored string is sent as a form
     * request, and FormApiTask adds its own metadata fields.
     */
    public static void postLastSavedException(final Context context) throws Exception {
        final String exceptionJsonStr = AppUtils.getStringPref(context, LAST_EXCEPTION_SHARED_PREFS, null);
        logMessage(LAST_EXCEPTION_SHARED_PREFS + "  exceptionJsonStr : " + exceptionJsonStr);
        if (exceptionJsonStr != null) {
            FbbApi.startFormRequest(new FbbApi.ObjectApiCallback() {

                @Override
                public FbbApi.ApiRequestType getRequestType() {
                    return FbbApi.ApiRequestType.REPORT_APP_CRASH;
                }

                @Override
                public JSONObject getParams() throws JSONException {
                    // The saved string is parsed into a new object each time, so the metadata that
                    // FormApiTask adds never reaches the stored copy.
                    JSONObject params = new JSONObject(exceptionJsonStr);

                    return params;
                }

                @Override
                public void onObjectResult(JSONObject jsonObject) {
                    logMessage("postLastSavedExceptionToServerAndClear : onApiRequestDone");
                    try {
                        // A report saved while this one was in flight stays for the next post.
                        if (exceptionJsonStr.equals(AppUtils.getStringPref(context, LAST_EXCEPTION_SHARED_PREFS, null))) {
                            AppUtils.removePref(context, LAST_EXCEPTION_SHARED_PREFS);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(String s) {
                    logMessage("postLastSavedExceptionToServerAndClear : onApiRequestError " + s);
                }

                @Override
                public void onComplete(String s) {
                    logMessage("postLastSavedExceptionToServerAndClear : onApiRequestAlways");
                }
            });
        }
    }

    /**
     * Errors are always reported, including network-looking ones; only null is skipped.
     */
    public static void handleError(Context context, Error error, String remarks) {
        if (error != null) {
            reportThrowable(context, error, remarks);
        }
    }

    /**
     * Network exceptions are not reported at all, because they are treated as connectivity
     * problems rather than crashes.
     */
    public static void handleException(Context context, Exception ex, String remarks) {
        if (!isNetworkException(ex)) {
            reportThrowable(context, ex, remarks);
        }
    }

    private static void logMessage(String message) {
        AppUtils.logEvent("ExceptionManager", message);
    }

}
