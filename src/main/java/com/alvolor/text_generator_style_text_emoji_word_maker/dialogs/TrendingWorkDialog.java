/*
 * Shows one trending work full-screen: its category, its caption with clickable web links, its
 * zoomable image, and a background taken from the work's JSON configuration. Each action button
 * hands the work to the TrendingWorkActions listener and dismisses; the back button and back key
 * call onClose. The full image loads asynchronously through the work. The share-as-image button
 * stays disabled until that load succeeds, and originalRequested and originalLoaded keep repeated
 * loadOriginalImage calls from starting a second request.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.image.BitmapCache;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class TrendingWorkDialog extends BaseFragment {
	public interface TrendingWorkActions {
		void onClose();

		void onEdit(TrendingWork work);

		void onCopy(TrendingWork work);

		void onShareImage(TrendingWork work);

		void onShareGif(TrendingWork work);
	}

	TrendingWork work;
	TextView captionView;
	TextView categoryView;
	View thumbnailContainer;
	View shareImageButton;
	PhotoViewAttacher photoAttacher;
	PhotoViewAttacher originalAttacher;
	Handler handler = null;
	Runnable runnable = null;
	ImageView thumbnail;
	TrendingWorkActions listener;
	/**
	 * Set when a load starts and reset on failure, so a later loadOriginalImage call can retry.
	 */
	public boolean originalRequested = false;
	/**
	 * Becomes true only after a successful load; an already-requested call uses it to enable
	 * sharing.
	 */
	boolean originalLoaded = false;

	public static TrendingWorkDialog newInstance(final TrendingWork work, final TrendingWorkActions listener) {
		TrendingWorkDialog fragment = new TrendingWorkDialog();
		fragment.work = work;
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				closeDialog();
			}

			// If the fragment's view already has FrameLayout parameters, it gets an 8dp margin on
			// every side. Any failure leaves the layout as it is.
			@Override
			protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// The getView here is the fragment's, because Dialog has no getView of its own.
				if (getView() != null) {
					try {
						if (getView().getLayoutParams() != null && getView().getLayoutParams() instanceof FrameLayout.LayoutParams) {
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
							int margin = AppUtils.dpToPx(getContext(),8f);
							params.setMargins(margin, margin, margin, margin);}

					} catch (Exception e) {
					}
				}
			}

		};

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container);
		setupViews();
		return rootView;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_view_single_trending_work, container, false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// safety check
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	protected void setupViews() {
		// onPreInit must run before loadThumbnail, which enables and disables shareImageButton. A
		// JSON failure in applyBackground only leaves the default background in place, and a custom
		// color that is not a color only leaves no background.
		loadData();
		onPostLoad();
		onPreInit();
		loadThumbnail();
		try {
			applyBackground();
		} catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void onPostLoad() {
		categoryView = (TextView) rootView.findViewById(R.id.tvCategoryDisplayName);
		categoryView.setText(work.getCategory().getDisplayName());
		captionView = (TextView) rootView.findViewById(R.id.tvCaption);
		// Linkify turns web addresses in the caption into spans, and LinkMovementMethod makes taps
		// on them open the links.
		final SpannableString s = new SpannableString(work.getCaption());
		Linkify.addLinks(s, Linkify.WEB_URLS);
		captionView.setText(s);
		captionView.setMovementMethod(LinkMovementMethod.getInstance());
		captionView.setLinksClickable(true);
	}

	@Override
	protected void onPreInit() {
		// Every button reports to the listener before dismissing, so the listener must be set
		// through newInstance.
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClose();
				dismiss();
			}
		});
		rootView.findViewById(R.id.llEditTrendingWorkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEdit(work);
				dismiss();
			}
		});
		rootView.findViewById(R.id.llCopyTrendingWorkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCopy(work);
				dismiss();
			}
		});
		rootView.findViewById(R.id.llShareAsGifTrendingWorkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShareGif(work);
				dismiss();
			}
		});
		shareImageButton = rootView.findViewById(R.id.llShareAsImageTrendingWorkButton);
		shareImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShareImage(work);
				dismiss();
			}
		});
	}

	/**
	 * Values 0 to 4 of "background" pick fixed fills. Any other value reads customBackgroundColor
	 * as an int, then as a color string such as "#ff0000". A missing key throws JSONException, and
	 * a string that is not a color IllegalArgumentException or StringIndexOutOfBoundsException, up
	 * to setupViews.
	 */
	protected void applyBackground() throws JSONException {
		JSONObject config = new JSONObject(work.getConfiguration());
		int background = config.getInt("background");
		thumbnailContainer = rootView.findViewById(R.id.flThumbnailContainer);
		switch (background) {
			case 0:
				thumbnailContainer.setBackgroundDrawable(null);
				thumbnailContainer.setBackgroundColor(Color.BLACK);
				break;
			case 1:
				thumbnailContainer.setBackgroundDrawable(null);
				thumbnailContainer.setBackgroundColor(Color.WHITE);
				break;
			case 2:
				thumbnailContainer.setBackgroundDrawable(null);
				thumbnailContainer.setBackgroundColor(Color.TRANSPARENT);
				break;
			case 3:
				thumbnailContainer.setBackgroundColor(Color.TRANSPARENT);
				// Option 3 tiles the chat drawable in both directions over a transparent color.
				BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_chat);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				//noinspection deprecation
				thumbnailContainer.setBackgroundDrawable(drawable);
				break;
			case 4:
				thumbnailContainer.setBackgroundDrawable(null);
				thumbnailContainer.setBackgroundColor(Color.parseColor("#dcf8c6"));
				break;

			default:
				// Any earlier drawable is cleared first, so a tiled background does not remain
				// under the custom color.
				thumbnailContainer.setBackgroundDrawable(null);
				try {
					// Tries the value as an int first. If that fails, it is parsed as a color
					// string, and errors from that parse propagate.
					thumbnailContainer.setBackgroundColor(config.getInt("customBackgroundColor"));
				} catch (Exception e) {
					thumbnailContainer.setBackgroundColor(Color.parseColor(config.getString("customBackgroundColor")));
				}
				break;
		}
	}

	protected void loadThumbnail() {
		thumbnail = (ImageView) rootView.findViewById(R.id.imgThumbnail);

		// Shows the cached thumbnail for the URL at once if there is one; otherwise the view is
		// cleared until the full image arrives.
		if (BitmapCache.isCached(work.getThumbnailUrl())) {
			thumbnail.setImageBitmap(BitmapCache.getCached(work.getThumbnailUrl()));
		} else {
			thumbnail.setImageBitmap(null);
		}
		loadOriginalImage();
	}

	/**
	 * Returns true only when it starts a new request, and false when the thumbnail view is not yet
	 * found or a request was already made. On a repeat call it makes sure the zoom attacher exists
	 * and enables sharing only if the image has loaded.
	 */
	public boolean loadOriginalImage() {
		if (thumbnail != null) {
			shareImageButton.setEnabled(false);
			if (originalRequested) {
				if (originalAttacher == null) {
					originalAttacher = new PhotoViewAttacher(thumbnail);
				}
				shareImageButton.setEnabled(originalLoaded);
			} else {
				originalRequested = true;
				work.loadBitmapForDisplayAsync(getActivity(), new FileIconLoader.Callback() {
					@Override
					public void onIconLoaded(final Bitmap bm) {
						// When the activity is gone the result is dropped, and originalRequested
						// stays true.
						if (!isActivityUnavailable()) {
							originalLoaded = true;
							shareImageButton.setEnabled(true);
							thumbnail.setImageBitmap(bm);
							if (originalAttacher != null) {
								originalAttacher.update();
							} else {
								originalAttacher = new PhotoViewAttacher(thumbnail);
							}
							onOriginalLoaded();
						}
					}

					@Override
					public void onNoIcon() {
						shareImageButton.setEnabled(false);
						originalRequested = false;
						onOriginalFailed();
					}
				});
				return true;
			}
		}
		return false;
	}

	private void onOriginalLoaded() {
		logMessage("originalImageLoadingDone");
	}

	private void onOriginalFailed() {
		logMessage("originalImageLoadingFailed");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		releasePhotoView();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	public void releasePhotoView() {

		try {
			if (originalAttacher != null) {
				originalAttacher.cleanup();
				originalAttacher = null;
			}
		} catch (Exception e) {
			logMessage("Error in cleanupPhotoViewIfExists : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Both the back key and the back button report onClose before dismissing.
	 */
	private void closeDialog() {
		listener.onClose();
		dismiss();
	}
}
