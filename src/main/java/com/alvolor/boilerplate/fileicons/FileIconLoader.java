/*
 * Produces a small bitmap for a file, picking the source from its lower-cased extension: an apk's
 * application icon, an embedded audio cover, an image or video thumbnail from the media store or
 * decoded from the file, or a bundled per-extension asset. Each FileIconLoader instance runs one
 * lookup in the background through loadIconInBackground, which delegates to the static
 * loadIconFull. It then reports the bitmap, or its absence, through Callback unless it was
 * cancelled. State shared by all instances is static: a two-level bitmap cache keyed by icon
 * suffix and then by path or extension, a list of audio files known to lack covers, and the
 * IconSizes table. setIconSizes rewrites that table by memory tier, and the table decides the
 * default size, which in turn controls caching and storing. Several branches first try
 * FbbFileSystem.loadBitmap before decoding and hand new results to saveBitmap.
 */
package com.alvolor.boilerplate.fileicons;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.ImageSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Async Task to load icons for files. It first looks into the File System for saved icons.
 * <p/>
 * If the icons are not found and the file is a media file, it uses embedded covers, the media store or ThumbnailUtils.
 * <p/>
 * Other files get the bundled icon for their file type.
 */
public class FileIconLoader extends BaseAsyncTask {

    public static int maxEntries = 500;

    /**
     * Receives the outcome of one load: onIconLoaded with a non-null bitmap, or onNoIcon when the
     * result is null, which includes loads that failed with a caught error.
     */
    public static interface Callback {
        public void onIconLoaded(Bitmap bitmap);

        public void onNoIcon();
    }


    //    Key : icon suffix, ChildMap : ( file path or file extension , loaded Bitmap )
    public static LinkedHashMap<String, LinkedHashMap<String, Bitmap>> cache = new LinkedHashMap<String, LinkedHashMap<String, Bitmap>>();

    /**
     * Absolute paths of audio files found to have no embedded picture; loadAudioCover skips every
     * path in this shared list, so those files stay iconless for as long as the list holds them.
     */
    public static List<String> noPictureFiles = new ArrayList<>();

    /**
     * Holds whatever object getDefaultIconSize returns when the instance is built; loadIconFull
     * compares sizes by reference, so only that exact object turns on the cache and stored icons.
     */
    private ImageSize iconSize = getDefaultIconSize();


    /**
     * Defaults to media store lookups and the default icon size.
     */
    public FileIconLoader(Context context, File metaFile, Callback callback) {
        this.file = metaFile;
        this.context = context;
        this.callback = callback;
        forceThumbnailUtils = false;
        this.iconSize = getDefaultIconSize();
    }


    public FileIconLoader(Context context, File file, Callback callback, boolean forceThumbnailUtils) {
        this.file = file;
        this.context = context;
        this.callback = callback;
        this.forceThumbnailUtils = forceThumbnailUtils;
        this.iconSize = getDefaultIconSize();
    }


    /**
     * Any ImageSize other than the current default object, even one with the same dimensions,
     * turns off cache reads and writes for images and stored icons for videos.
     */
    public FileIconLoader(Context context, File file, Callback callback, boolean forceThumbnailUtils, ImageSize iconSize) {
        this.file = file;
        this.context = context;
        this.callback = callback;
        this.forceThumbnailUtils = forceThumbnailUtils;
        this.iconSize = iconSize;
    }


    /**
     * The arguments are expected to be strings; only the first is read, as the cache bucket name
     * (icon suffix), and with none the load uses no named bucket.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return loadIconInBackground((String[]) objects);
    }

    private File file;

    private Context context;

    private Callback callback;

    /**
     * When true, images are decoded from the file with sampling and videos go through
     * ThumbnailUtils instead of the media store.
     */
    private boolean forceThumbnailUtils;


    @Override
    protected void onPreExecute() {


    }

    /**
     * Returns null at once if cancelled before starting; otherwise any Error, such as
     * OutOfMemoryError, or Exception from the load is logged and swallowed, leaving a null result
     * that deliverResult reports through onNoIcon.
     */
    protected Bitmap loadIconInBackground(String... params) {


        if (isCancelled())
            return null;

        String iconSuffix = null;
        if ((params != null) && (params.length > 0)) {
            iconSuffix = params[0];
        }

        Bitmap bitmap = null;

        try {
            // getFileExtension lower-cases the extension, so upper-case extensions also reach the
            // media branches.
            bitmap = loadIconFull(context, file, forceThumbnailUtils, iconSuffix, iconSize,
                    AppUtils.getFileExtension(file),
                    true);
        } catch (Error outOfMemoryError) {

            logDebug(" outOfMemoryError (" + file + ") : " + outOfMemoryError);
            outOfMemoryError.printStackTrace();

        } catch (Exception e) {
            logDebug(" exception (" + file + ") : " + e);
            e.printStackTrace();
        }

        return bitmap;
    }


    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Bitmap) o);
    }

    /**
     * Calls exactly one of the two callback methods, or neither if the task was cancelled.
     */
    protected void deliverResult(Bitmap result) {

        if (isCancelled()) {
            // The load has been canceled, so we don't need to respond results.
            return;
        }


        if (result != null) {
            callback.onIconLoaded(result);
        } else {
            callback.onNoIcon();
        }
    }

    /**
     * A finished task is left alone; once cancelled, deliverResult drops whatever result arrives.
     */
    public void cancelTask(boolean aBoolean) {
        if (getStatus() != AsyncTask.Status.FINISHED)
            this.cancel(aBoolean);
    }


    /**
     * Every loader instance returns the same static executor, so all icon loads share it.
     */
    @Override
    protected Executor getExecutor() {
        return BaseAsyncTask.ExecutorHolder.serialExecutor;
    }

    /**
     * Mutable size table: setIconSizes replaces the first six fields by memory tier while the rest
     * keep their declared values, so a field name only matches its declared size; on the lowest
     * tier size256 becomes 120 x 120.
     */
    public static class IconSizes {

        public static ImageSize size256 = new ImageSize(256, 256);
        public static ImageSize size156 = new ImageSize(156, 156);
        public static ImageSize size384 = new ImageSize(384, 384);
        public static ImageSize size512 = new ImageSize(512, 512);
        public static ImageSize size768 = new ImageSize(768, 768);
        public static ImageSize size896 = new ImageSize(896, 896);

        public static ImageSize size200 = new ImageSize(200, 200);
        public static ImageSize size300 = new ImageSize(300, 300);
        public static ImageSize size384Alt = new ImageSize(384, 384);
        public static ImageSize size400 = new ImageSize(400, 400);
        public static ImageSize size512Alt = new ImageSize(512, 512);
        public static ImageSize size768Alt = new ImageSize(768, 768);
        public static ImageSize size1024 = new ImageSize(1024, 1024);


    }


    /**
     * Creates the bucket on first request, so it never returns null, and a lookup by suffix leaves
     * an empty bucket behind. All static synchronized methods lock the class, so the nested calls
     * here and in cacheBitmap re-enter the same lock.
     */
    public static synchronized LinkedHashMap<String, Bitmap> getCacheMap(String iconSuffix) {

        if (cache == null) {
            cache = new LinkedHashMap<>();
        }


        LinkedHashMap<String, Bitmap> cacheMap = null;


        if (cache.containsKey(iconSuffix)) {
            cacheMap = cache.get(iconSuffix);
        } else {
            cacheMap = new LinkedHashMap<>();
            cache.put(iconSuffix, cacheMap);
        }

        return cacheMap;
    }

    /**
     * A later put with the same suffix and path replaces the earlier bitmap without recycling it.
     */
    public static synchronized void cacheBitmap(String iconSuffix, String path, Bitmap bitmap) {

        getCacheMap(iconSuffix).put(path, bitmap);
    }

    /**
     * Scans buckets in insertion order and returns the first match, so a path cached under two
     * suffixes yields the bitmap from the older bucket; unlike getCacheMap it creates no bucket.
     */
    public static synchronized Bitmap findCachedBitmap(String path) {

        for (LinkedHashMap<String, Bitmap> map : cache.values()) {
            if (map.containsKey(path)) {
                return map.get(path);
            }
        }

        return null;
    }

    /**
     * A null suffix searches every bucket; otherwise only that suffix's bucket is checked, and it
     * is created if absent.
     */
    public static synchronized Bitmap getCachedBitmap(String iconSuffix, String path) {

        if (iconSuffix == null) {
            return findCachedBitmap(path);
        } else {

            LinkedHashMap<String, Bitmap> pathBitmapMap = getCacheMap(iconSuffix);

            if (pathBitmapMap.containsKey(path)) {
                return pathBitmapMap.get(path);
            }
            return null;
        }
    }


    /**
     * A null suffix does nothing; otherwise the bucket is emptied but stays in the cache.
     */
    public static synchronized void recycleCache(String iconSuffix) {


        if (iconSuffix == null) {
            return;
        }

        final LinkedHashMap<String, Bitmap> pathBitmapMap = getCacheMap(iconSuffix);


        Set<String> keys = pathBitmapMap.keySet();

        // Keys are copied to an array first, because removing entries while iterating the live key
        // set would throw ConcurrentModificationException.
        String[] array = keys.toArray(new String[keys.size()]);


        for (int i = 0, l = array.length; i < l; i++) {

            try {
                // Recycle comes before remove; if either throws, for example on a null value, the
                // entry stays and the loop moves on to the next key.
                pathBitmapMap.get(array[i]).recycle();
                pathBitmapMap.remove(array[i]);
            } catch (Error outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread; the garbage collection request runs on it one
        // second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    //        Run GC
                    System.gc();
                    System.runFinalization();
                } catch (Error outOfMemoryError) {
                    outOfMemoryError.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

    }


    /**
     * Returns null for every file, so an apk whose icon cannot be loaded ends with no bitmap.
     */
    public static Bitmap getFallbackIcon(Context context, File file) {

        return null;
    }

    /**
     * Lower-cases with the English locale so matching the lower-case extension cases does not
     * depend on the device locale. With no suffix, image results are looked up in every bucket but
     * never written to the cache.
     */
    public static Bitmap loadIcon(Context context, File localMetaFile, final boolean forceThumbnailUtils, ImageSize iconSize) {
        return loadIconFull(context, localMetaFile, forceThumbnailUtils, null, iconSize, AppUtils.getFileExtension(localMetaFile).toLowerCase(AppUtils
                .getEnglishLocale
                        ()), true);
    }


    /**
     * Same as loadIcon, except that the caller's checkInternal flag is passed through.
     */
    public static Bitmap loadIconWithFlag(Context context, File localMetaFile, final boolean forceThumbnailUtils, ImageSize iconSize, boolean
            checkInternal) {
        return loadIconFull(context, localMetaFile, forceThumbnailUtils, null, iconSize, AppUtils.getFileExtension(localMetaFile).toLowerCase(AppUtils
                .getEnglishLocale
                        ()), checkInternal);
    }


    /**
     * fileExtension must be non-null, since switching on a null String throws
     * NullPointerException. Any extension not listed keeps key -1 and takes the bundled-asset
     * branch. The default-size test is by reference: an ImageSize(256, 256) built by a caller does
     * not count as default even before setIconSizes runs.
     */
    public static Bitmap loadIconFull(Context context, File localMetaFile, boolean forceThumbnailUtils,  String iconSuffix, ImageSize iconSize,
                                      String fileExtension, boolean checkInternal) {

        final String localFile = localMetaFile.getPath();

        Bitmap bitmap = null;

        final boolean isDefaultIconSize = (iconSize == getDefaultIconSize());


        int key = -1;
        switch (fileExtension) {
            case "apk":
                key = 0;
                break;
            case "mp3":
                key = 1;
                break;

            case "tgi":
                key = 2;
                break;
            case "jpg":
                key = 3;
                break;
            case "jpeg":
                key = 4;
                break;
            case "png":
                key = 5;
                break;
            case "gif":
                key = 6;
                break;
            case "mp4":
                key = 7;
                break;

            case "avi":
                key = 8;
                break;
            case "mpg":
                key = 9;
                break;
            case "mkv":
                key = 10;
                break;
            case "3gp":
                key = 11;
                break;


        }


        switch (key) {
            case 0:

                try {

                    bitmap = loadApkIcon(context, localMetaFile, null);

                    if (bitmap == null)
                        bitmap = getFallbackIcon(context, localMetaFile);

                } catch (Exception e) {
                    bitmap = getFallbackIcon(context, localMetaFile);
                }

                break;
            case 1:

                try {
                    // Audio covers never enter the in-memory cache; on failure the exception is
                    // printed and bitmap stays null.
                    bitmap = loadAudioCover(context, localMetaFile, iconSuffix);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:

                // Check if icon has been extracted before
                if (isDefaultIconSize) {

                    // With a null suffix this searches every bucket for the path; a hit returns at
                    // once, skipping decoding.
                    Bitmap cachedBitmap = getCachedBitmap(iconSuffix, localFile);

                    if (cachedBitmap != null) {
                        return cachedBitmap;
                    }
                }


                try {
                    // Forced mode decodes the file sampled toward iconSize; otherwise the media
                    // store's mini thumbnail is sampled toward iconSize, and a file the media
                    // store has not indexed gives null.
                    if (forceThumbnailUtils) {
                        bitmap = decodeSampledFile(localMetaFile, iconSize);

                    } else {
                        bitmap = queryImageThumbnail(context.getContentResolver(), localFile, iconSize);
                    }
                } catch (Exception e) {

                    String iconExtra = "Image icon loader forceUseThumbnailUtils : " + forceThumbnailUtils ;
                    // Failures go to ExceptionManager and leave bitmap null, so the result is
                    // simply no icon.
                    ExceptionManager.handleException(context, e, iconExtra);

                }

                if (bitmap != null) {

                    // Only default-size results with a named bucket are cached, so the next
                    // default-size request for this path returns at the cache check above.
                    if (isDefaultIconSize && iconSuffix != null)
                        cacheBitmap(iconSuffix, localFile, bitmap);
                }

                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:

                try {
                    if (isDefaultIconSize) {

                        // At the default size a stored icon is tried first; the break below leaves
                        // the whole switch, not just the try, so a found bitmap is returned
                        // without being saved again.
                        bitmap = FbbFileSystem.loadBitmap(context, localMetaFile);

                        if (bitmap != null)
                            break;

                    }

                    // Hidden or no-media files are not indexed by the media store
                    if (!forceThumbnailUtils && AppUtils.isHiddenOrNoMedia(localMetaFile)) {
                        // Only this call's local copy changes; the caller's flag and later calls
                        // are unaffected.
                        forceThumbnailUtils = true;
                    }

                    if (forceThumbnailUtils) {
                        bitmap = loadVideoThumbnail(localFile);
                    } else {
                        bitmap = queryVideoThumbnail(context.getContentResolver(), localFile);
                    }
                } catch (Exception e) {
                    String iconExtra = "Video icon loader forceUseThumbnailUtils : " + forceThumbnailUtils ;
                    ExceptionManager.handleException(context, e, iconExtra);
                }


                if (bitmap != null) {

                    // Only default-size thumbnails are stored, so requests at other sizes redo the
                    // thumbnail work every time.
                    if (isDefaultIconSize)
                        FbbFileSystem.saveBitmap(context, localMetaFile, bitmap);

                }

                break;

            default:

            // For example, "pdf" opens file_type_icons/pdf.png from the app assets.
            String blankFileData = "file_type_icons/" + fileExtension + ".png";
            InputStream blankStream  = null;

            try {


                blankStream = context.getAssets().open(blankFileData);

                bitmap = BitmapFactory.decodeStream(blankStream);


                // Cached under the extension rather than the path, so every file with this
                // extension shares one bitmap in the bucket; unlike the image branch this happens
                // at any icon size.
                if (iconSuffix != null)
                    cacheBitmap(iconSuffix, fileExtension, bitmap);

            } catch (IOException e) {
                try {
                    // A missing per-extension asset falls back to the shared _blank.png; if that
                    // cannot be opened either, blankStream stays null and the decode below gets
                    // null.
                    blankStream = context.getAssets().open("file_type_icons/_blank.png");

                } catch (IOException e1) {
                }
                bitmap = BitmapFactory.decodeStream(blankStream);
                if (iconSuffix != null)
                    cacheBitmap(iconSuffix, fileExtension, bitmap);
            }

            break;


        }

        return bitmap;

    }


    /**
     * Tries the stored icon first; otherwise it parses the archive with PackageManager, draws its
     * application icon to a bitmap, scales and center-crops it to the default icon size and stores
     * it. The suffix argument is not read.
     */
    private static Bitmap loadApkIcon(Context context, File localMetaFile, String suffix) {

        Bitmap bitmap = FbbFileSystem.loadBitmap(context, localMetaFile);

        if (bitmap == null) {

            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(localMetaFile.getPath(), 0);

            // Pointing both source paths at the archive lets loadIcon read the icon resources from
            // the file itself.
            packageInfo.applicationInfo.sourceDir       = localMetaFile.getAbsolutePath();
            packageInfo.applicationInfo.publicSourceDir = localMetaFile.getAbsolutePath();

            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);

            if (icon != null) {

                Bitmap originalBitmap = AppUtils.drawableToBitmap(icon, false);

                if (originalBitmap != null) {
                    bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, getDefaultIconSize().getWidth(), getDefaultIconSize()
                            .getHeight());

                    FbbFileSystem.saveBitmap(context, localMetaFile, bitmap);
                }
            }
        }

        return bitmap;
    }


    /**
     * Returns the current size256 object; setIconSizes replaces it, so both the default dimensions
     * and the object compared by reference change after that call.
     */
    private static ImageSize getDefaultIconSize() {
        return IconSizes.size256;
    }


    /**
     * Should run before loading starts: a loader built earlier keeps the old default object, which
     * then fails the reference test. The large-memory flag is checked before the enough-memory
     * flag.
     */
    public static void setIconSizes(Context context) {

        if (FbbApplication.hasLargeMemory) {

            IconSizes.size256 = new ImageSize(200, 200);
            IconSizes.size156 = new ImageSize(200, 200);

            IconSizes.size384 = new ImageSize(384, 384);
            IconSizes.size512 = new ImageSize(512, 512);
            IconSizes.size768 = new ImageSize(896, 896);
            IconSizes.size896 = new ImageSize(1024, 1024);

        } else if (FbbApplication.hasEnoughMemory) {

            IconSizes.size256 = new ImageSize(200, 200);
            IconSizes.size156 = new ImageSize(200, 200);

            IconSizes.size384 = new ImageSize(384, 384);
            IconSizes.size512 = new ImageSize(512, 512);
            IconSizes.size768 = new ImageSize(768, 768);
            IconSizes.size896 = new ImageSize(896, 896);


        } else {

            IconSizes.size256 = new ImageSize(120, 120);
            IconSizes.size156 = new ImageSize(156, 156);


            IconSizes.size384 = new ImageSize(300, 300);
            IconSizes.size512 = new ImageSize(448, 448);
            IconSizes.size768 = new ImageSize(576, 576);
            IconSizes.size896 = new ImageSize(768, 768);
        }

    }


    /**
     * Skips paths in noPictureFiles, then prefers a stored icon, and only then reads the embedded
     * picture; a missing picture adds the path to the list and a decoded cover is stored. Sampling
     * always targets the default icon size, not the loader's own size.
     */
    private static Bitmap loadAudioCover(Context context, File localMetaFile, String suffix) throws Exception {

        Bitmap bitmap = null;

        if ((!noPictureFiles.contains(localMetaFile.getAbsolutePath()))) { // Some audio files cover not found. Not to read them again.
            Bitmap savedBitmap = FbbFileSystem.loadBitmap(context, localMetaFile);
            if (savedBitmap != null) {
                bitmap = savedBitmap;
            } else {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

                final String fileName = localMetaFile.getAbsolutePath();

                byte[] representation;
                try {
                    metadataRetriever.setDataSource(fileName);

                    representation = metadataRetriever.getEmbeddedPicture();
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource throws;
                    // that exception then reaches loadIconFull, which prints it.
                    metadataRetriever.release();
                }

                if (representation == null) {
                    noPictureFiles.add(localMetaFile.getAbsolutePath());
                } else {

                    final BitmapFactory.Options options = new BitmapFactory.Options();

                    // This first pass fills only outWidth and outHeight; no pixels are allocated.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(representation, 0, representation.length, options);


                    int desiredWidth  = getDefaultIconSize().getWidth();
                    int desiredHeight = getDefaultIconSize().getHeight();

                    float widthScale  = (float) options.outWidth / desiredWidth;
                    float heightScale = (float) options.outHeight / desiredHeight;


                    int inSampleSize = 1;

                    float maximumScale = Math.min(widthScale, heightScale);

                    // The smallest power of two not below the smaller scale. For example, a 1200 x
                    // 1200 cover with a 256 x 256 default gives scales of 4.69, so inSampleSize
                    // goes 1, 2, 4, 8 and stops at 8, decoding to 150 x 150, below the target.
                    while (inSampleSize < maximumScale) {
                        inSampleSize *= 2;
                    }

                    options.inSampleSize = inSampleSize;

                    options.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeByteArray(representation, 0, representation.length, options);

                    if (bitmap != null) {
                        FbbFileSystem.saveBitmap(context, localMetaFile, bitmap);
                    }
                }
            }

        }

        return bitmap;
    }


    private static Bitmap loadVideoThumbnail(String videoFilePath) {
        // The frame size comes from MINI_KIND alone, whatever iconSize the loader was given.
        return ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }


    /**
     * Decodes at full resolution with no sampling, so memory use grows with the image's pixel
     * count.
     */
    public static Bitmap decodeImageFile(File imageFile) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = false;

        Bitmap sampledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        return sampledBitmap;
    }

    /**
     * Two-pass decode. A 4000 x 3000 image at 256 x 256 gives scales 15.6 and 11.7; inSampleSize
     * doubles to 16, decoding to about 250 x 187. If the bounds pass fails, outWidth and outHeight
     * are -1, the scales go negative and inSampleSize stays 1.
     */
    public static Bitmap decodeSampledFile(File imageFile, ImageSize reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();


        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);


        int desiredWidth  = reqSize.getWidth();
        int desiredHeight = reqSize.getHeight();

        float widthScale  = (float) options.outWidth / desiredWidth;
        float heightScale = (float) options.outHeight / desiredHeight;


        int inSampleSize = 1;

        float maximumScale = Math.min(widthScale, heightScale);

        while (inSampleSize < maximumScale) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;

        options.inJustDecodeBounds = false;

        Bitmap sampledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        return sampledBitmap;
    }


    /**
     * Finds the media store row whose DATA column equals the path exactly; with no row the result
     * is null. The cursor is closed on both branches, and the thumbnail is decoded with a fixed
     * inSampleSize of 2.
     */
    private static Bitmap queryVideoThumbnail(ContentResolver contentResolver, String filePath) throws Exception {

        Bitmap bitmap = null;
        final String COLUMN_ID = MediaStore.Video.Media._ID;
        final Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{COLUMN_ID}, MediaStore
                .Video.Media.DATA + "=?", new String[]{filePath}, null);

        if (videoCursor != null && videoCursor.moveToFirst()) {
            int videoId = videoCursor.getInt(videoCursor.getColumnIndex(COLUMN_ID));
            videoCursor.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, MediaStore.Images.Thumbnails.MINI_KIND, options);

        } else if (videoCursor != null) {
            videoCursor.close();
        }

        return bitmap;

    }

    private static Bitmap queryImageThumbnail(ContentResolver contentResolver, String filePath, ImageSize albumArtSize) throws Exception {

        Bitmap bitmap = null;
        final String COLUMN_ID = MediaStore.Images.Media._ID;
        final Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{COLUMN_ID}, MediaStore
                .Images.Media.DATA + "=?", new String[]{filePath}, null);

        if (imageCursor != null && imageCursor.moveToFirst()) {
            int imageId = imageCursor.getInt(imageCursor.getColumnIndex(COLUMN_ID));
            imageCursor.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (albumArtSize == null) {

                options.inSampleSize = 2;

            } else {

                // Mini thumbnails are 512 x 384
                int desiredWidth  = 512;
                int desiredHeight = 384;


                // The ratio runs thumbnail over requested size, the inverse of decodeSampledFile,
                // because the source is the mini thumbnail. For 256 x 256 the scales are 2 and
                // 1.5, giving inSampleSize 2; for 120 x 120 they are 4.27 and 3.2, giving 4.
                float widthScale  = (float) desiredWidth / albumArtSize.getWidth();
                float heightScale = (float) desiredHeight / albumArtSize.getHeight();

                int inSampleSize = 1;

                float maximumScale = Math.min(widthScale, heightScale);

                while (inSampleSize < maximumScale) {
                    inSampleSize *= 2;
                }

                options.inSampleSize = inSampleSize;
            }
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);

        } else if (imageCursor != null) {
            imageCursor.close();
        }

        return bitmap;
    }


    public static Bitmap loadResourceBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }


    /**
     * Returns the smaller ratio, the scale that fits the whole image inside the icon; a 1000 x 500
     * image at 256 x 256 gives 0.256 and 0.512 and returns 0.256.
     */
    public static double computeScale(int width, int height, ImageSize iconSize) {

        final double scaleX = 1.0 * iconSize.getWidth() / width;
        final double scaleY = 1.0 * iconSize.getHeight() / height;



        logDebug("New R : " + scaleX + "," + scaleY + " -- " + Math.min(scaleX, scaleY));

        return Math.min(scaleX, scaleY);
    }


    /**
     * Uses the larger ratio so both sides reach at least the target. A 1000 x 500 bitmap at 256 x
     * 256 gives 0.256 and 0.512, and the result is 512 x 256. A null iconSize means the default
     * size.
     */
    public static Bitmap resizeToPreferredSize(Bitmap bitmap, ImageSize iconSize) {

        if (iconSize == null)
            iconSize = getDefaultIconSize();


        final int desiredWidth  = iconSize.getWidth();
        final int desiredHeight = iconSize.getHeight();


        final double scaleX = 1.0 * iconSize.getWidth() / bitmap.getWidth();
        final double scaleY = 1.0 * iconSize.getHeight() / bitmap.getHeight();


        logDebug("New R : " + scaleX + "," + scaleY + " -- " + Math.min(scaleX, scaleY));

        final double scale = Math.max(scaleX, scaleY);

        int newWidth  = (int) (bitmap.getWidth() * scale);
        int newHeight = (int) (scale * bitmap.getHeight());

        // The cast truncates, so a very small scale can reach 0; the original bitmap is then
        // returned unchanged and reported.
        if ((newWidth == 0) || (newHeight == 0)) {

            ExceptionManager.handleException(null, new Exception("width and " +
                    "height must be " +
                    "> 0 in resizeBitmapToPreferredMinimumSize "), "Desired :- " + desiredWidth + " , " + desiredHeight + " ===  scale :- " +
                    scaleX + "," + scaleY + " ===  New : - " + newWidth + "," + newHeight);
            logDebug("Not resizing the thumbnail. returning original bitmap");

            return bitmap;
        }

        logDebug("Resizing from (resizeBitmapToPreferredMinimumSize) : " + bitmap.getWidth() + "," + bitmap.getHeight() + " => " + newWidth +
                "," + newHeight + " - for " + iconSize);

        return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
    }

    /**
     * Sends every message under the "FileIconLoader" tag.
     */
    private static void logDebug(String... messages) {
        AppUtils.logEvent("FileIconLoader", messages);
    }

}
