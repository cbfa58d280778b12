/*
 * Static helpers used across the app: typed wrappers over the default SharedPreferences store,
 * file-name and path helpers, file logging, share and open intents, bitmap and color conversion,
 * and dialog and keyboard helpers. The preference setters and getters swap a null context for
 * FbbApplication.getAppContext(), so code with no Activity reads and writes the same store.
 * Higher-level helpers such as setSupportPhoneNumber and openInGooglePlay build on those wrappers
 * with fixed keys. Writes go through commit(), so each call blocks until the value is persisted.
 * Several I/O and intent helpers catch their own exceptions and either print them or pass them to
 * ExceptionManager instead of throwing.
 */
package com.alvolor.boilerplate.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils {
    /**
     * Shared formatter with the "dd MMM" pattern in the default locale, e.g. the fifth of March
     * formats as "05 Mar". SimpleDateFormat keeps mutable state, so use from several threads at
     * once needs outside synchronisation.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
    static Random random = new Random();

    /**
     * Divides the byte count by 1024^3 (1073741824, which still fits in an int) and prints at most
     * two decimals with trailing zeros dropped. For example, 1610612736 gives "1.5" and 1073741824
     * gives "1". DecimalFormat follows the default locale, so the decimal separator can be a
     * comma.
     */
    public static String formatGb(long value) {
        DecimalFormat df = new DecimalFormat("#.##");
        double dGb = ((double) value / (double) (1024 * 1024 * 1024));
        return df.format(dGb);
    }

    /**
     * Unlike the setters below, the context is used as given, with no fallback to the application
     * context. commit() removes the key synchronously.
     */
    public static void removePref(final Context context, String name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(name).commit();
    }

    /**
     * A null context is replaced by the application context, so the same default preference file
     * is written either way. commit() blocks until the value is on disk.
     */
    public static void setStringPref(Context context, String name, String value) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(name, value).commit();
    }

    public static void setIntPref(Context context, String name, int value) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(name, value).commit();
    }

    public static void setLongPref(Context context, String name, long value) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(name, value).commit();
    }

    /**
     * putBoolean takes a primitive, so a null Boolean value throws NullPointerException on
     * unboxing.
     */
    public static void setBooleanPref(Context context, String name, Boolean value) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(name, value).commit();
    }

    /**
     * Returns defaultValue when the key is absent. If the key was stored with another type,
     * SharedPreferences throws ClassCastException.
     */
    public static String getStringPref(Context context, String name, String defaultValue) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
    }

    public static int getIntPref(Context context, String name, int defaultValue) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, defaultValue);
    }

    public static long getLongPref(Context context, String name, long defaultValue) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(name, defaultValue);
    }

    /**
     * getBoolean takes a primitive default, so a null defaultValue throws NullPointerException on
     * unboxing, even when the key exists.
     */
    public static Boolean getBooleanPref(Context context, String name, Boolean defaultValue) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, defaultValue);
    }

    public static void showShortToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * A null context falls back to the application context. Any exception from building or showing
     * the toast is printed rather than thrown; for example, Toast.makeText fails on a thread
     * without a Looper. The logEvent call is empty, so it has no effect.
     */
    public static void showToast(Context context, String message, int toastType) {
        if (context == null) {
            context = FbbApplication.getAppContext();
        }
        try {
            logEvent("Showing_Toast", message);
            Toast.makeText(context, message, toastType).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the last dot counts: "photo.jpg" gives "photo" and "archive.tar.gz" gives
     * "archive.tar".
     */
    public static String getFileBaseName(File file) {
        String name = file.getName();
        return stripExtension(name);
    }

    /**
     * A name whose only dot is the first character loses everything, e.g. ".bashrc" becomes "".
     */
    public static String stripExtension(final String str) {
        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.
        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * The text after the last dot is lower-cased with the English locale, so the result does not
     * depend on the device language. For example, "IMG.JPG" gives "jpg", and "name." or "README"
     * give "".
     */
    public static String getExtension(String fileName) {
        String ext;
        int i = fileName.lastIndexOf('.');
        if (i == -1)
            ext = "";
        else
            ext = fileName.substring(i + 1).toLowerCase(getEnglishLocale());
        return ext;
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Longer names keep limit - 3 characters plus "..", so the result is limit - 1 characters
     * long. For example, "abcdefghij" with limit 8 becomes "abcde..". The limit must be at least
     * 3, or substring gets a negative end index and throws.
     */
    public static String truncateName(String baseName, int limit) {
        if (baseName.length() > limit)
            baseName = baseName.substring(0, limit - 3) + "..";
        return baseName;
    }

    // Names without an extension are returned untruncated
    public static String truncateBaseName(String baseName, int limit) {
        // Only the part before the last dot is truncated, and the extension is not added back.
        int i = baseName.lastIndexOf('.');
        if (i != -1) {
            return truncateName(baseName.substring(0, i), limit);
        }
        return baseName;
    }

    /**
     * Applies a 21-character limit. For example, "holiday_photo_from_beach.jpg" has a 24-character
     * base, so it becomes "holiday_photo_from..": 18 characters plus "..", with no ".jpg".
     */
    public static String shortenFileName(String baseName) {
        baseName = AppUtils.truncateBaseName(baseName, 21);
        return baseName;
    }

    /**
     * A file counts as hidden when any path segment starts with '.', e.g. "/sdcard/.thumbs/a.jpg".
     * Otherwise it is excluded when its direct parent holds a ".nomedia" file, matched
     * case-insensitively. Directories further up are not checked, and a parent that cannot be
     * listed (listFiles returns null) gives false.
     */
    public static boolean isHiddenOrNoMedia(final File f) {
        boolean isHiddenOrNomedia = false;
        // check if it is a hidden file
        if (f.getAbsolutePath().indexOf(File.separator + ".") != -1) {
            isHiddenOrNomedia = true;
        } else {
            if (f.getParentFile() != null) {
                final File[] children = f.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        return name.equalsIgnoreCase(".nomedia"); // only the .nomedia marker file
                    }
                });
                isHiddenOrNomedia = children != null && children.length > 0;
            }
        }
        return isHiddenOrNomedia;
    }

    /**
     * Every call logs the data to Logcat. The file is written only when FbbFileSystem.logFilePath
     * is set. Each call opens the file in append mode, writes one entry headed by a timestamp and
     * the tag in brackets, and closes it. An IOException is printed and the entry is dropped.
     */
    public static void logToFile(final String tag, final String data) {
        Log.v("logToTextFile", "" + data);
        if (FbbFileSystem.logFilePath != null) {
            String entry = "\n @===@ " + new Date().toString() + " [" + tag + "] ======== \n" + data;
            FileWriter logWriter = null;
            try {
                logWriter = new FileWriter(FbbFileSystem.logFilePath, true);
                logWriter.write(entry);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has an empty body. The calls here and UserRegistrationManager.logMessage (through logEvent
     * below) therefore record nothing.
     */
    public static void logDebug(String tag) {
        // no-op
    }

    public static void logEvent(String eventName, String... values) {
        // no-op
    }

    /**
     * getApplicationInfo throws NameNotFoundException for unknown packages, and that exception is
     * the only signal for false. On newer Android versions, package visibility rules can also make
     * installed packages look absent unless the manifest declares them.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        boolean isInstalled;
        try {
            ctx.getPackageManager().getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static void shareImage(Context context, String imagePath, String title, boolean isFromOutsideAppContext, boolean shareInWhatsApp) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            shareIntent.setType("image/jpeg");
            String chooserTitle = title;
            if (shareInWhatsApp) {
                shareIntent.setPackage("com.whatsapp");
                if (isFromOutsideAppContext) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(shareIntent);
            } else {
                Intent chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
                if (isFromOutsideAppContext) {
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            ExceptionManager.handleException(context, e, "Error showing Native Sharing Image Menu :- " + shareInWhatsApp);
        }
    }

    /**
     * Follows the same branching as shareImage. The text goes into both EXTRA_TEXT and
     * EXTRA_HTML_TEXT, while the MIME type stays text/plain.
     */
    public static void shareText(Context context, String text, String title, boolean isFromOutsideAppContext, boolean shareInWhatsApp) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, text);
            shareIntent.setType("text/plain");
            String chooserTitle = title;
            if (shareInWhatsApp) {
                shareIntent.setPackage("com.whatsapp");
                if (isFromOutsideAppContext) {
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(shareIntent);
            } else {
                Intent chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
                if (isFromOutsideAppContext) {
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            ExceptionManager.handleException(context, e, "Error showing Native Sharing Menu :- " + shareInWhatsApp);
        }
    }

    /**
     * Replaces the system's primary clip with a plain-text clip under a fixed label.
     */
    public static void copyToClipboard(Context context, String textToCopy) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("WhatsTools", textToCopy);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns null for a null drawable. A BitmapDrawable hands back its own bitmap. Any other
     * drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size, and drawables that
     * report -1 for their intrinsic size make createBitmap throw. With withCompress, both paths
     * scale to a fixed 200x200 without filtering, ignoring the aspect ratio.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, boolean withCompress) {
        Bitmap bitmap = null;
        if (drawable != null) {
            logDebug("convertDrawableToBitmap : withCompress - " + withCompress);
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (withCompress) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                }
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                if (withCompress) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                }
            }
        }
        return bitmap;
    }

    /**
     * Multiplies dip by the display density, then truncates to an int. For example, 16dp at
     * density 2.0 gives 32px, and 1.5dp at density 1.5 gives 2.25, which becomes 2.
     */
    public static int dpToPx(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * A fixed locale for case conversion, so lower-casing works the same under every device
     * language.
     */
    public static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    /**
     * Every character other than ASCII letters, digits, '.' and '-' becomes '_'. For example, "my
     * file (1).png" becomes "my_file__1_.png". Null and empty strings are returned unchanged.
     */
    public static String sanitizeFileName(String name) {
        if (!TextUtils.isEmpty(name)) {
            name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
        }
        return name;
    }

    /**
     * Stricter than sanitizeFileName: dots and dashes are replaced too, e.g. "a-b c" with ""
     * becomes "abc". replaceWith is a regex replacement string, so '$' and '\' in it have special
     * meaning.
     */
    public static String replaceNonAlphanumeric(String str, String replaceWith) {
        if (!TextUtils.isEmpty(str)) {
            str = str.replaceAll("[^A-Za-z0-9]", replaceWith);
        }
        return str;
    }

    public static long getCurrentTimeMillis() {
        return new Date().getTime();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call. The number is
     * appended to "tel:" without encoding. NEW_TASK lets a non-Activity context start it, and a
     * missing dialer app throws to the caller.
     */
    public static void dialPhone(Context context, String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    /**
     * Decodes the bytes as UTF-8. Returns null when the file can't be opened or read, and the
     * IOException is only printed.
     */
    public static String readFileAsString(File file) {
        String text = null;
        try {
            FileInputStream is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Returns null when the asset is missing or unreadable. Otherwise the collected bytes are
     * decoded as UTF-8.
     */
    public static String readAssetAsString(Context context, String file) {
        String text = null;
        try {
            InputStream is = context.getAssets().open(file);
            // available() and a single read may cover only part of the asset, so it is read to
            // its end.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
            is.close();
            text = new String(content.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Reads bits 16 to 23 of an ARGB int. For 0xFF336699, red is 0x33 (51), green 0x66 (102) and
     * blue 0x99 (153). The alpha byte is ignored by all three helpers.
     */
    public static int getRed(int intColor) {
        return (intColor >> 16) & 0xFF;
    }

    public static int getGreen(int intColor) {
        return (intColor >> 8) & 0xFF;
    }

    public static int getBlue(int intColor) {
        return (intColor >> 0) & 0xFF;
    }

    /**
     * Opens the store's web details page for the package in a new task that is kept out of
     * history. The IS_GOOGLE_PLAY_LISTING_OPENED flag is set only after startActivity returns, so
     * a throwing start leaves it unset.
     */
    public static void openInGooglePlay(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
        setBooleanPref(context, "IS_GOOGLE_PLAY_LISTING_OPENED", true);
    }

    /**
     * The URL is parsed as given. Nothing is caught, so a URL no app can handle throws
     * ActivityNotFoundException to the caller.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }


    /**
     * Builds a mailto URI with empty subject and body, appending the address without encoding.
     * Failures are printed and passed to ExceptionManager.
     */
    public static void openSupportEmail(Context context, String emailAddress) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("mailto:" + emailAddress + "?subject=" + "&body="));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.handleException(context, ex, "when opening support mal");
        }
    }

    /**
     * Both ends are inclusive: nextInt(max - min + 1) returns 0..max-min, which is then shifted by
     * min. For example, (3, 5) gives nextInt(3) + 3, which is 3, 4 or 5. max - min + 1 must be a
     * positive int, or nextInt throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Errors are caught as well as exceptions, so an OutOfMemoryError while decoding also ends in
     * null. BitmapFactory also returns null for resources it cannot decode.
     */
    public static Bitmap decodeResource(Context context, int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites any existing file (no append) using the platform default charset. An IOException
     * is printed and the write is abandoned.
     */
    public static void writeStringToFile(String filePathName, String value) {
        try {
            FileWriter writer = new FileWriter(filePathName);
            writer.write(value);
            writer.flush();
            writer.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * For color 0xFF336699 with alpha 255 this gives "rgba( 51, 102, 153, 255 )". The alpha comes
     * from the drawable on a 0 to 255 scale, not CSS's 0 to 1.
     */
    public static String colorToRgbaString(ColorDrawable colorDrawable) {
        int backgroundColor = colorDrawable.getColor();
        return "rgba( " + AppUtils.getRed(backgroundColor) + ", " + AppUtils.getGreen(backgroundColor) + ", " + AppUtils.getBlue(backgroundColor) + ", " + colorDrawable.getAlpha() + " )";
    }

    /**
     * The null MIME type array lets the scanner infer types from the file extensions. Scanning
     * runs asynchronously, and the completion callback only reaches the empty logDebug.
     */
    public static void scanMediaFiles(final Context context, String[] filePaths) {
        try {
            MediaScannerConnection.scanFile(context, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppUtils.logDebug("Scan Completed : " + path + " -- " + uri);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Each button is added only when its text is non-empty, and it calls the listener only when
     * one was given. With a null listener, clicking just dismisses the dialog. The caller must
     * still call create() or show() on the returned builder.
     */
    public static AlertDialog.Builder buildDialog(final Activity activity, String title, String msg, boolean cancelable,
                                                  final String positiveBtnText, final DialogInterface.OnClickListener positiveListener,
                                                  final String negativeBtnText, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        if (!TextUtils.isEmpty(positiveBtnText)) {
            builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, which);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(negativeBtnText)) {
            builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, which);
                    }
                }
            });
        }
        return builder;
    }

    public static void setSupportPhoneNumber(Context context, String phoneNumber) {
        AppUtils.setStringPref(context, "PRIMARY_SUPPORT_PHONE_NUMBER", phoneNumber);
    }

    /**
     * A stored value overrides the string resource. Both a missing pref and an empty string fall
     * back to R.string.support_phone_no.
     */
    public static String getSupportPhoneNumber(Context context) {
        String phn = AppUtils.getStringPref(context, "PRIMARY_SUPPORT_PHONE_NUMBER", null);
        if (TextUtils.isEmpty(phn)) {
            phn = context.getString(R.string.support_phone_no);
        }
        return phn;
    }

    public static void setSecondarySupportPhoneNumber(Context context, String phoneNumber) {
        AppUtils.setStringPref(context, "SECONDARY_SUPPORT_PHONE_NUMBER", phoneNumber);
    }

    /**
     * Follows the same fallback as the primary number, using R.string.support_phone_no_2.
     */
    public static String getSecondarySupportPhoneNumber(Context context) {
        String phn = AppUtils.getStringPref(context, "SECONDARY_SUPPORT_PHONE_NUMBER", null);
        if (TextUtils.isEmpty(phn)) {
            phn = context.getString(R.string.support_phone_no_2);
        }
        return phn;
    }

    /**
     * Hides the keyboard attached to the view's window. Any exception, such as one from a null
     * view, is swallowed.
     */
    public static void hideKeyboard(Activity context, View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }
}
