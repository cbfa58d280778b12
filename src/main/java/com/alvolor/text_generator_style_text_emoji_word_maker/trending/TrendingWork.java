/*
 * Models one trending feed item built from a JSON object and manages its cached image file.
 * fromJson reads the item's keys and hands two nested image objects to the constructor, which
 * turns them into full URLs, an orientation and a size. The image is stored in the trending
 * directory under a name made from uniqueId. loadBitmap and loadBitmapForDisplay read that file
 * when it exists and otherwise fetch from the network, and the display path also fills the cache.
 * The Async variants run those loaders on a parallel executor and report through a
 * FileIconLoader.Callback when done, unless cancelled.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.trending;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.image.BitmapCache;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.boilerplate.util.Orientation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendingWork {

	/**
	 * uniqueId names the cache file and is what equals matches against a String. id drives
	 * hashCode and equality between two works.
	 */
	protected String uniqueId;
	protected long id;
	private String caption;
	private String configuration;
	private Category category;
	private String readMoreButtonText;
	private String readMoreUrl;

	protected int numberOfFavorites;

	/**
	 * Raw image objects kept as received; the parsed URL, orientation and size below come from
	 * them.
	 */
	protected JSONObject originalImageJson;
	protected JSONObject thumbnailImageJson;

	protected String originalUrl;
	protected String thumbnailUrl;
	protected Orientation orientation;
	protected ImageSize imageSize;

	protected boolean gifFeed;
	protected boolean verified;
	protected ErpUpdate linkedErpUpdate;
	protected boolean showInGifFeedOnly;
	protected boolean pinnedPost;
	protected boolean hasTransparency;

	public long getId() {
		return id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getCaption() {
		return caption;
	}

	public String getConfiguration() {
		return configuration;
	}

	public Category getCategory() {
		return category;
	}

	public boolean hasTransparency() {
		return hasTransparency;
	}

	public boolean isShowInGifFeedOnly() {
		return showInGifFeedOnly;
	}

	public boolean isPinnedPost() {
		return pinnedPost;
	}

	public ErpUpdate getLinkedErpUpdate() {
		return linkedErpUpdate;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public TrendingWork(
			long id,
			String uniqueId,
			String caption,
			String configuration,
			int numberOfFavorites,
			boolean gifFeed,
			boolean verified,
			boolean hasTransparency,
			boolean showInGifFeedOnly,
			boolean pinnedPost,
			ErpUpdate linkedErpUpdate,
			JSONObject originalImageJson,
			JSONObject thumbnailImageJson,
			Category category,
			String readMoreButtonText,
			String readMoreUrl) {
		this.id = id;
		this.uniqueId = uniqueId;
		this.caption = caption;
		this.configuration = configuration;
		this.numberOfFavorites = numberOfFavorites;
		// A missing key in either image object is logged here and construction goes on. Fields
		// from the failing step onward stay null. For example, if the original has no
		// "orientation", originalUrl is set but orientation, imageSize and thumbnailUrl stay null.
		try {
			parseOriginalImage(originalImageJson);
			parseThumbnailImage(thumbnailImageJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.gifFeed = gifFeed;
		this.hasTransparency = hasTransparency;
		this.showInGifFeedOnly = showInGifFeedOnly;
		this.pinnedPost = pinnedPost;
		this.linkedErpUpdate = linkedErpUpdate;
		this.verified = verified;
		this.category = category;
		this.readMoreButtonText = readMoreButtonText;
		this.readMoreUrl = readMoreUrl;
	}

	/**
	 * Stores the raw object first, so it is kept even if a later key is missing. A url beginning
	 * with "/" is relative and gets FbbApi.erpUrl prefixed, so "/img/a.jpg" becomes erpUrl +
	 * "/img/a.jpg". Any other value is used as is. Orientation and size are then read from the
	 * same object.
	 */
	protected void parseOriginalImage(JSONObject jsonObject) throws JSONException {
		this.originalImageJson = jsonObject;
		String url = jsonObject.getString("url");
		if (url.startsWith("/")) {
			originalUrl = FbbApi.erpUrl + url;
		} else {
			originalUrl = url;
		}
		orientation = Orientation.fromString(jsonObject.getString("orientation"));
		imageSize = ImageSize.fromJson(jsonObject);
	}

	/**
	 * Same url rule as the original image, but only the url key is required here.
	 */
	protected void parseThumbnailImage(JSONObject jsonObject) throws JSONException {
		this.thumbnailImageJson = jsonObject;
		String url = jsonObject.getString("url");
		if (url.startsWith("/")) {
			thumbnailUrl = FbbApi.erpUrl + url;
		} else {
			thumbnailUrl = url;
		}
	}

	/**
	 * Throws JSONException when a required key is missing: id, uniqueId, caption, configuration,
	 * numberOfFavorites, categoryId, categoryDisplayName, originalImage or thumbnailImage.
	 * Optional flags default to false and the read-more texts to null. linkedErpUpdate is null
	 * when the key is absent or JSON null. Missing keys inside the two image objects do not throw
	 * from here, because the constructor catches them.
	 */
	public static TrendingWork fromJson(JSONObject jsonObject, boolean gifFeed) throws JSONException {
		boolean verified = jsonObject.has("isVerified") && jsonObject.getBoolean("isVerified");
		boolean hasTransparency = jsonObject.has("hasTransparency") && jsonObject.getBoolean("hasTransparency");
		String readMoreButtonText = jsonObject.optString("readMoreButtonText", null);
		String readMoreUrl = jsonObject.optString("readMoreUrlToOpen", null);
		ErpUpdate erpUpdate;
		if (jsonObject.has("linkedErpUpdate") && !jsonObject.isNull("linkedErpUpdate")) {
			erpUpdate = ErpUpdate.fromJson(jsonObject.optJSONObject("linkedErpUpdate"));
		} else {
			erpUpdate = null;
		}
		Category category = new Category(jsonObject.getInt("categoryId"), jsonObject.getString("categoryDisplayName"));
		return new TrendingWork(jsonObject.getLong("id"),
				jsonObject.getString("uniqueId"),
				jsonObject.getString("caption"),
				jsonObject.getString("configuration"),
				jsonObject.getInt("numberOfFavorites"),
				gifFeed,
				verified,
				hasTransparency,
				jsonObject.optBoolean("showInGifFeedOnly", false),
				jsonObject.optBoolean("isPinnedPost", false),
				erpUpdate,
				jsonObject.getJSONObject("originalImage"),
				jsonObject.getJSONObject("thumbnailImage"),
				category,
				readMoreButtonText,
				readMoreUrl);
	}

	// Equal works have equal ids, so the hash comes from the id alone.
	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its upper and lower halves. For example, id 5
		// gives 5, and id 2^32 gives 1.
		return (int) (getId() ^ (getId() >>> 32));
	}

	// A work may also be compared against its unique id string.
	@Override
	public boolean equals(Object o) {
		// Null or any type other than TrendingWork or String is logged and raises a
		// RuntimeException rather than returning false.
		boolean result;
		if (o instanceof TrendingWork) {
			result = ((TrendingWork) o).getId() == getId();
		} else if (o instanceof String) {
			result = getUniqueId().equals(o);
		} else {
			logError("TrendingWork equals, this should not happen");
			throw new RuntimeException("TrendingWork equals, this should not happen : " + this + ",, " + o);
		}
		return result;
	}

	@Override
	public String toString() {
		return id + " --- " + uniqueId + " -- " + " -- " + " category here " + " ,, " + imageSize + " ,, " + orientation + ", " + showInGifFeedOnly + ", " + hasTransparency + " -- " + pinnedPost + " :: " + linkedErpUpdate;
	}

	/**
	 * A null bitmap still creates the trending directory, then returns without opening a file;
	 * loadBitmapForDisplay relies on this before downloading. The file name keeps ".jpg" whichever
	 * format is written.
	 */
	public void saveBitmap(Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			getCacheDirectory().mkdirs();
			final File imageFile = getImageFile();
			// Opening the stream creates or truncates the cache file, so this happens only when
			// there is a bitmap to write.
			out = (bitmap != null) ? new FileOutputStream(imageFile.getAbsolutePath()) : null;
			if (bitmap == null) {
				return;
			}
			// Transparent images are stored as PNG to keep the alpha channel
			if (hasTransparency()) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Once the stream is opened, it is closed on every path, including after a
			// FileNotFoundException.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public File getCacheDirectory() {
		return FbbFileSystem.getTrendingDirectory();
	}

	/**
	 * Uses the same directory as getCacheDirectory, so the mkdirs in saveBitmap covers the folder
	 * this file sits in.
	 */
	public File getImageFile() {
		return new File(FbbFileSystem.getTrendingDirectory().getAbsolutePath(), getImageFileName());
	}

	/**
	 * The cache name depends only on uniqueId, so two works with the same uniqueId share one file.
	 */
	public String getImageFileName() {
		return AppUtils.sanitizeFileName(uniqueId + ".jpg");
	}

	/**
	 * With no cached file, fetches the thumbnail URL through BitmapCache without saving it. With a
	 * file, decodes it at the 384 icon size. Returns null when the fetch throws IOException.
	 */
	public Bitmap loadBitmap(Context context) {
		Bitmap bitmap = null;
		if (!getImageFile().exists()) {
			try {
				bitmap = BitmapCache.loadBitmap(getThumbnailUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			bitmap = FileIconLoader.loadIcon(context, getImageFile(), true, FileIconLoader.IconSizes.size384);
		}

		return bitmap;
	}

	/**
	 * Runs loadBitmap off the main thread; the empty String array only satisfies the cast in
	 * doInBackground. A null bitmap leads to onNoIcon, and nothing is called once the task is
	 * cancelled.
	 */
	public void loadBitmapAsync(final Context context, final FileIconLoader.Callback callback) {
		new BaseAsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadInBackground((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Bitmap) result);
			}

			protected Bitmap loadInBackground(String... params) {
				return loadBitmap(context);
			}

			protected void deliverResult(Bitmap result) {
				if (!isCancelled()) {
					if (result != null) {
						callback.onIconLoaded(result);
					} else {
						callback.onNoIcon();
					}
				}
			}

			@Override
			protected Executor getExecutor() {
				return ExecutorHolder.parallelExecutor;
			}

		}.executeSafely(new String[0]);
	}

	/**
	 * For GIF-feed-only items, the original is downloaded to the cache file and null is always
	 * returned, since the file is the result. Otherwise the original URL is fetched and saved on
	 * first use, and later calls decode the file at the 768 size, passing hasTransparency on.
	 */
	public Bitmap loadBitmapForDisplay(Context context) {
		Bitmap bitmap = null;
		if (isShowInGifFeedOnly()) {
			// GIF feed items are downloaded straight to the file instead of being decoded
			if (!getImageFile().exists()) {
				saveBitmap(null);
				FbbApi.downloadFile(getOriginalUrl(), getImageFile().getAbsolutePath());
			}
		} else {
			if (!getImageFile().exists()) {
				try {
					bitmap = BitmapCache.loadBitmap(getOriginalUrl());
					// Saving the first download means the next call takes the file branch instead
					// of the network.
					if (bitmap != null)
						saveBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				bitmap = FileIconLoader.loadIconWithFlag(context, getImageFile(), true, FileIconLoader.IconSizes.size768, hasTransparency);
			}
		}
		return bitmap;
	}

	public void loadBitmapForDisplayAsync(final Context context, final FileIconLoader.Callback callback) {
		new BaseAsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return loadInBackground((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Bitmap) result);
			}

			protected Bitmap loadInBackground(String... params) {
				return loadBitmapForDisplay(context);
			}

			// loadBitmapForDisplay returns null for GIF-feed-only items, so success there is
			// judged by the file existing after the download, and onIconLoaded receives that null.
			// Other items succeed only on a non-null bitmap.
			protected void deliverResult(Bitmap result) {
				if (!isCancelled()) {
					if (TrendingWork.this.isShowInGifFeedOnly()) {
						if (getImageFile().exists()) {
							callback.onIconLoaded(result);
						} else {
							callback.onNoIcon();
						}
					} else {
						if (result != null) {
							callback.onIconLoaded(result);
						} else {
							callback.onNoIcon();
						}
					}
				}
			}

			@Override
			protected Executor getExecutor() {
				return ExecutorHolder.parallelExecutor;
			}

		}.executeSafely(new String[0]);
	}

	/**
	 * Sends the message as an event tagged "TrendingWork" through AppUtils.logEvent.
	 */
	public static void logError(String errorString) {
		AppUtils.logEvent("TrendingWork", errorString);
	}

}
