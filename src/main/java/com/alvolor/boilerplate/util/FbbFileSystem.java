/*
 * Works out the app's storage paths into static fields and creates the base directories once,
 * guarded by a preference flag. Also provides a bitmap cache: saveBitmap and loadBitmap both
 * derive the same cache file name from the source file, in getCacheFolder's directory. initialize,
 * or at least setupPaths, must run before the directory getters are used, since every path stays
 * null until then.
 */
package com.alvolor.boilerplate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public class FbbFileSystem {

    /**
     * Set by setupPaths; all are null before it runs.
     */
    public static String rootPath;
    public static String trendingWorksPath;
    public static String emojiPath;
    public static String cachePath;
    public static String erpUpdatesPath;
    public static String logFilePath;
    public static String emojiGifPath;

    /**
     * Paths are recomputed on every call, but directories are created only until the flag is set.
     * The flag is set whatever createRequiredDirectories returns, and stays unset only if it
     * throws.
     */
    public static void initialize(Context context) {
        setupPaths(context);
        boolean isFileSystemInitialized = AppUtils.getBooleanPref(context, "FILE_SYSTEM_INITIALIZED", false);
        if (!isFileSystemInitialized) {
            try {
                createRequiredDirectories(context);
                AppUtils.setBooleanPref(context, "FILE_SYSTEM_INITIALIZED", true);
            } catch (Exception ex) {
                ExceptionManager.handleException(context, ex, "FileSystem initialize ");
            }
        }

    }

    /**
     * Prefers the default storage type's directory plus the app name. If that base directory does
     * not exist, or the lookup throws, it falls back to the app-specific external files directory.
     */
    public static void setupPaths(Context context) {
        try {
            rootPath = StorageType.getDefaultStorageType(context).getDirectory().getAbsolutePath() + File.separator + FbbApplication.getAppName();

            if (!new File(StorageType.getDefaultStorageType(context).getDirectory().getAbsolutePath()).exists())
                rootPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + FbbApplication.getAppName();

        } catch (Exception e) {
            rootPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + FbbApplication.getAppName();
        }
        // Each child path is derived from rootPath, so these must be assigned after it is settled.
        emojiGifPath = rootPath + File.separator + "EMOJI_WORDS_GIF";
        emojiPath = rootPath + File.separator + "EMOJI_WORDS";
        trendingWorksPath = rootPath + File.separator + ".TRENDING_WORKS";
        erpUpdatesPath = rootPath + File.separator + ".Erp_Updates";
        cachePath = rootPath + File.separator + ".CACHE";
        logFilePath = rootPath + File.separator + "log.txt";
    }


    /**
     * Prefers a "files" folder inside the external cache directory and falls back to cachePath
     * under the app root. The result of mkdirs is ignored, so the returned folder may not exist.
     */
    public static File getCacheFolder(Context context) {
        File cacheFileFolder = null;

        File externalCacheRoot = context.getExternalCacheDir();
        if (externalCacheRoot != null && externalCacheRoot.exists()) {
            cacheFileFolder = new File(externalCacheRoot.getAbsolutePath() + File.separator + "files");
            cacheFileFolder.mkdirs();
        } else {
            cacheFileFolder = new File(cachePath);
            if (!cacheFileFolder.exists()) {
                cacheFileFolder.mkdirs();
            }
        }

        return cacheFileFolder;
    }

    /**
     * Tries the first existing directory listed in the colon-separated SECONDARY_STORAGE variable.
     * If there is none, it checks two fixed mount points, and sdcard1 wins when both exist. The
     * choice is returned only if it is readable; otherwise the result is null.
     */
    public static String findExternalStorage() {
        String select = null;
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");

        // If there is variable set, then split into directory(s), and if one of
        // the mounts exists, return with it once found.
        if (!TextUtils.isEmpty(secondaryStorage)) {
            for (String storagePath : secondaryStorage.split(":")) {
                File root = new File(storagePath);
                if (root.isDirectory()) {
                    select = root.getAbsolutePath();
                    break;
                }
            }
        }

        if (select == null) {
            // Now try checking if we can poke around ourselves.
            if (new File("/storage/extSdCard/").exists()) {
                select = "/storage/extSdCard/";
            }
            if (new File("/storage/sdcard1/").exists()) {
                select = "/storage/sdcard1/";
            }
        }

        if (select != null) {
            File dir = new File(select);
            if (dir.canRead()) {
                return dir.getAbsolutePath();
            }
        }

        // Unable to find an alternative. Just return null.
        return null;
    }

    /**
     * Builds the File from the current path; with rootPath still null, the File constructor throws
     * NullPointerException.
     */
    public static File getRootDirectory() {
        return new File(rootPath);
    }

    public static File getEmojiDirectory() {
        return new File(emojiPath);
    }

    public static File getTrendingDirectory() {
        return new File(trendingWorksPath);
    }

    public static File getErpUpdatesDirectory() {
        return new File(erpUpdatesPath);
    }

    /**
     * Does work only when the root is missing, and creates just the root and the emoji directory.
     * The root uses mkdir, so its parent must already exist. Returns true when the root already
     * existed, and false only if something here threw.
     */
    public static boolean createRequiredDirectories(final Context context) {

        boolean isSuccess = true;
        File rootDirectory = getRootDirectory();

        if (!rootDirectory.exists()) {
            try {
                boolean createStatus = rootDirectory.mkdir();
                logMessage("createRequiredDirectories ROOT_DIRECTORY  (" + rootPath + " == " + rootDirectory.exists() + ") :  - " + createStatus);

                File emojiDirectory = getEmojiDirectory();
                emojiDirectory.mkdirs();
                AppUtils.setBooleanPref(context, "FILE_SYSTEM_INITIALIZED", true);
                new BaseAsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return null;
                    }

                    @Override
                    protected Executor getExecutor() {
                        return null;
                    }
                }.executeSafely();

            } catch (Exception ex) {
                // A null context is allowed because reportThrowable falls back to the application
                // context; network exceptions are not reported.
                ExceptionManager.handleException(null, ex, "FbbFileSystem createRequiredDirectories ");
                isSuccess = false;
            }

        }


        return isSuccess;
    }

    private static void logMessage(String message) {
        AppUtils.logEvent("FbbFileSystem", message);
    }

    /**
     * Writes PNG when the source extension is png or apk and JPEG otherwise, always under a .jpg
     * name. The quality of 50 only affects JPEG, since PNG is lossless. Returns true unless a
     * throwable occurred.
     */
    public static boolean saveBitmap(Context context, File originalFile, Bitmap bitmap) {
        boolean result = false;
        try {
            File cacheFolder = getCacheFolder(context);
            String fileName = buildCacheFileName(originalFile);
            String cacheSavePath = cacheFolder.getAbsolutePath() + File.separator + fileName;

            try (FileOutputStream fileOutputStream = new FileOutputStream(cacheSavePath)) {
                String fileExtension = AppUtils.getFileExtension(originalFile);
                if ("png".equalsIgnoreCase(fileExtension) || "apk".equalsIgnoreCase(fileExtension)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fileOutputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                }
            }
            result = true;
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when no cached file exists, when decoding fails, or when any throwable occurs.
     */
    public static Bitmap loadBitmap(Context context, File originalFile) {
        Bitmap bitmap = null;
        try {
            File cacheFolder = getCacheFolder(context);
            String fileName = buildCacheFileName(originalFile);
            String cacheSavePath = cacheFolder.getAbsolutePath() + File.separator + fileName;

            File saveFile = new File(cacheSavePath);
            if (saveFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cacheSavePath);
            }
        } catch (Error error) {

        } catch (Exception ex) {

        }

        return bitmap;
    }

    /**
     * Builds the cache key as extension_name_length_parent.jpg, with the length left out for mp3.
     * For example, if the extension lookup gives "png", then a.png of 2048 bytes in folder Trip
     * maps to "png_a_2048_Trip.jpg". A change in size therefore gives a new entry. A file without
     * a parent directory uses "nullParent" in place of the parent name.
     */
    private static String buildCacheFileName(File originalFile) {

        String fileName = "";
        File parentFile = originalFile.getParentFile();
        String fileExtension = AppUtils.getFileExtension(originalFile);
        String saveFileName = AppUtils.stripExtension(originalFile.getName());

        if (fileExtension.equalsIgnoreCase("mp3")) {
            String parentDirName = null;
            if (parentFile != null) {
                parentDirName = parentFile.getName();
                fileName = fileExtension + "_" + saveFileName + "_" + parentDirName + ".jpg";
            } else {
                fileName = fileExtension + "_" + saveFileName + "_nullParent.jpg";
            }

        } else {
            String parentDirName = null;
            if (parentFile != null) {
                parentDirName = parentFile.getName();
                fileName = fileExtension + "_" + saveFileName + "_" + originalFile.length() + "_" + parentDirName + ".jpg";
            } else {
                fileName = fileExtension + "_" + saveFileName + "_" + originalFile.length() + "_nullParent.jpg";
            }

        }

        return fileName;
    }
}
