/*
 * Describes the device's main and external storage roots, caching each constant's path and size on
 * the constant itself. getAvailableStorages builds the storage list once and sets storageCount,
 * ordering two distinct roots by size. toRelativePath uses that count to strip or relabel root
 * paths for display.
 */
package com.alvolor.boilerplate.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum StorageType {

    MAIN_STORAGE, EXTERNAL_STORAGE;


    /**
     * Per-constant caches filled by getTotalSizeInGb; -1 means the byte size has not been measured
     * yet.
     */
    private String totalSizeGb = null;
    private long totalBytes = -1;

    /**
     * Built once by getAvailableStorages and reused afterwards.
     */
    static List<StorageType> storageTypes;

    /**
     * -1 until getAvailableStorages has run; toRelativePath checks it to trigger that build.
     */
    public static int storageCount = -1;

    /**
     * MAIN_STORAGE takes the primary external storage directory and breaks. If that is null, it
     * asks FbbFileSystem and falls through into the EXTERNAL_STORAGE case, which retries only
     * while the path is still empty.
     */
    public File getDirectory() {
        switch (this) {

            case MAIN_STORAGE:
                if (TextUtils.isEmpty(path)) {
                    if (Environment.getExternalStorageDirectory() != null) {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        break;
                    } else {
                        path = FbbFileSystem.findExternalStorage();
                    }
                }
            case EXTERNAL_STORAGE:
                if (TextUtils.isEmpty(path)) {
                    path = FbbFileSystem.findExternalStorage();
                }

        }

        // Last fallback for either constant when both lookups left the path empty.
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return new File(path);
    }


    /**
     * Cached per constant on first use, so a later change to the storage roots is not picked up.
     */
    private String path;

    public static List<StorageType> getAvailableStorages() {
        if (storageTypes != null) {
            return storageTypes;
        } else {
            storageTypes = new ArrayList<>();

            String extStoragePath = FbbFileSystem.findExternalStorage();

            if (extStoragePath != null) {
                File mainStoragePath = StorageType.MAIN_STORAGE.getDirectory();
                File extStorageFile = new File(extStoragePath);

                // When the found external root is the same as the main root, ignoring case, the
                // device is treated as having a single storage.
                if (mainStoragePath.getPath().equalsIgnoreCase(extStorageFile.getPath()) || mainStoragePath.getAbsolutePath().equalsIgnoreCase(extStorageFile.getAbsolutePath())) {
                    storageTypes.add(MAIN_STORAGE);
                } else {
                    // totalBytes is filled only as a side effect of getTotalSizeInGb.
                    if (MAIN_STORAGE.totalBytes == -1) {
                        MAIN_STORAGE.getTotalSizeInGb();
                    }
                    if (EXTERNAL_STORAGE.totalBytes == -1) {
                        EXTERNAL_STORAGE.getTotalSizeInGb();
                    }

                    // The larger root goes first. If both sizes are equal, including both
                    // unmeasured at -1, EXTERNAL_STORAGE comes first.
                    if (MAIN_STORAGE.totalBytes > EXTERNAL_STORAGE.totalBytes) {
                        storageTypes.add(MAIN_STORAGE);
                        storageTypes.add(EXTERNAL_STORAGE);
                    } else {
                        storageTypes.add(EXTERNAL_STORAGE);
                        storageTypes.add(MAIN_STORAGE);
                    }

                }
            } else {
                storageTypes.add(MAIN_STORAGE);
            }
            storageCount = storageTypes.size();
            return storageTypes;
        }

    }


    private Drawable icon = null;


    public static StorageType getDefaultStorageType(Context appContext) {
        // The fallback is MAIN_STORAGE's display name, which matches neither case below, so it
        // also resolves to MAIN_STORAGE.
        return parseStorageType(AppUtils.getStringPref(appContext, "DEFAULT_STORAGE_TYPE", MAIN_STORAGE.toString()));
    }

    private static StorageType parseStorageType(String s) {
        // Only the stored values main and external match, in any letter case; anything else means
        // MAIN_STORAGE.
        switch (s.toLowerCase(Locale.ENGLISH)) {
            case "main":
                return MAIN_STORAGE;
            case "external":
                return EXTERNAL_STORAGE;
        }
        return MAIN_STORAGE;
    }


    @Override
    public String toString() {
        // The display string includes the formatted size, so calling it can trigger a StatFs read.
        String displayName = "";
        switch (this) {
            case MAIN_STORAGE:
                displayName = "Main [ " + MAIN_STORAGE.getTotalSizeInGb() + "]";
                break;
            case EXTERNAL_STORAGE:
                displayName = "External [ " +  EXTERNAL_STORAGE.getTotalSizeInGb() + "]";
                break;
        }
        return displayName;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getTotalSizeInGb() {
        try {
            if (TextUtils.isEmpty(totalSizeGb)) {

                // Set to empty before measuring, so a size of 1 byte or less leaves it empty and
                // the next call measures again.
                totalSizeGb = "";
                long totalSizeBytes = 0;

                StatFs stats = new StatFs(this.getDirectory().getAbsolutePath());
                if (FbbApplication.isJellyBeanMr2OrLater) {
                    totalSizeBytes = stats.getTotalBytes();
                } else {
                    // On older platforms the size is block size times block count, with both cast
                    // to long to avoid int overflow; 4096 × 1000000 gives 4096000000 bytes.
                    totalSizeBytes = ((long) stats.getBlockSize() * (long) stats.getBlockCount());
                }
                if (totalSizeBytes > 1) {
                    this.totalBytes = totalSizeBytes;
                    totalSizeGb = AppUtils.formatGb(this.totalBytes) + " GB";

                }

            }
            return totalSizeGb;
        } catch (Exception e) {
            String msg = "During getTotalSizeInGb of : " + name();
            ExceptionManager.handleException(FbbApplication.getAppContext(), e, msg);
        }
        // Reached only after an exception has been passed to ExceptionManager.
        return "";
    }


    /**
     * Fills path through getDirectory on first use.
     */
    public String getPath() {
        if (TextUtils.isEmpty(path)) {
            getDirectory();
        }
        return path;
    }


    public String getLabel() {
        String label;
        switch (this) {
            case EXTERNAL_STORAGE:
                label = "External : ";
                break;
            case MAIN_STORAGE:
            default:
                label = "Main : ";
                break;
        }
        return label;
    }


    /**
     * Converts an absolute file path into a display string for its parent folder. With one storage
     * and main root /storage/emulated/0, the path /storage/emulated/0/Docs/a.txt becomes
     * /Docs/a.txt, then is cut at the last slash to /Docs.
     */
    public static String toRelativePath(String path) {
        if (StorageType.storageCount == -1) {
            getAvailableStorages();
        }
        String relPath = "";
        if (StorageType.storageCount == 1) {
            relPath = path.replace(StorageType.MAIN_STORAGE.getPath(), "");
        } else {
            // With two storages, the root is replaced by its label; the same file gives Main :
            // /Docs/a.txt, then Main : /Docs after the cut.
            if (path.startsWith(StorageType.MAIN_STORAGE.getPath())) {
                relPath = path.replace(StorageType.MAIN_STORAGE.getPath(), StorageType.MAIN_STORAGE.getLabel());
            } else {
                relPath = path.replace(StorageType.EXTERNAL_STORAGE.getPath(), StorageType.EXTERNAL_STORAGE.getLabel());
            }
        }
        int lastBackSlashInx = relPath.lastIndexOf("/");
        // A slash at index 0 or 1 is kept, so a file directly in the root, such as /a.txt, stays
        // /a.txt.
        if (lastBackSlashInx > 1) {
            relPath = relPath.substring(0, lastBackSlashInx);
        }
        return relPath;
    }


}
