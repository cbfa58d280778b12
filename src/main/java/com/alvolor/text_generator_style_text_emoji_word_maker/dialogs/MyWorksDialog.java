/*
 * Shows saved works from the emoji directory in a full-screen, three-column grid grouped under
 * date headers, and lets the user preview one, share it, or reopen its saved configuration for
 * editing. setupViews finds the views, builds the grid and adapter, then starts LoadWorksTask.
 * That task scans the files with loadImageInfos on a background executor, groups them by day into
 * DateGroup headers each followed by its CachedFile entries, and appends them to the shared items
 * list. Choosing an item sets selectedFile and opens the confirm panel. While selectedFile is
 * non-null, back closes that panel instead of the dialog. The listener receives null when the
 * dialog closes, or the decoded JSON configuration when the user edits.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.ExceptionManager;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.adapter.MyWorkAdapter;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CachedFile;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.DateGroup;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper.ShareTarget;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyWorksDialog extends BaseFragment {
	public interface ConfigLoadListener {
		void onConfigLoaded(JSONObject configuration);
	}

	/**
	 * The adapter and the span lookup both read items, and LoadWorksTask clears and fills it, all
	 * on the UI thread.
	 */
	RecyclerView imageRecycler;
	GridLayoutManager layoutManager;
	MyWorkAdapter adapter;
	ArrayList<Object> items;
	LoadWorksTask loadTask;
	/**
	 * Non-null only while the confirm panel is open; closeDialog and the preview callbacks test
	 * it.
	 */
	File selectedFile;
	CachedFile selectedInfo;

	View confirmPanel;
	View confirmButton;
	View editButton;
	TextView displayNameView;
	TextView categoryView;
	TextView keywordsView;
	View previewPanel;
	ImageView localPreview;
	GifImageView localGifPreview;
	PhotoViewAttacher zoomAttacher;
	/**
	 * The confirm and preview views are looked up once, on the first selection, rather than in
	 * setupViews.
	 */
	boolean detailsInitialized = false;

	private ConfigLoadListener listener;

	/**
	 * The arguments bundle stays empty; the listener is set directly on the field.
	 */
	public static MyWorksDialog newInstance(final ConfigLoadListener listener) {
		MyWorksDialog fragment = new MyWorksDialog();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

		}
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
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back goes through closeDialog, so it first closes an open confirm panel before leaving
		// the dialog.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				closeDialog();
			}
		};
		// Android requires window features to be requested before content is added, so this runs
		// in onCreateDialog.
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
	public void onDetach() {
		super.onDetach();
		// Cancelling the task makes publishWorks return early, so a late result does not touch
		// items after detach.
		listener = null;
		if (loadTask != null) {
			loadTask.cancelTask(true);
			loadTask = null;
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_view_my_works, container, false);
		return rootView;
	}

	@Override
	protected void setupViews() {
		// The order matters: loadData finds the recycler before onPostInit configures it, and
		// startLoading comes last because onPreExecute clears items, which onPostInit creates.
		loadData();
		onPreInit();
		onPostInit();
		startLoading();
	}

	@Override
	protected void loadData() {
		imageRecycler = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);
		rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
	}



	@Override
	protected void onPostInit() {
		super.onPostInit();
		imageRecycler.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(getActivity(), 3);
		// DateGroup headers span all three columns and works take one each. For example, a header
		// followed by four works lays out as a header row, then a row of three and a row of one.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return items.get(position) instanceof DateGroup ? 3 : 1;
			}
		});
		imageRecycler.setLayoutManager(layoutManager);
		// The lookup only reads items at layout time, so creating the list after installing the
		// lookup is enough.
		items = new ArrayList<>();
		adapter = new MyWorkAdapter(getActivity(), items, imageRecycler, 50, new MyWorkAdapter.WorkItemClickListener() {
			@Override
			public void onItemClicked(CachedFile item) {
				onWorkSelected(item);
			}
		});
		imageRecycler.setAdapter(adapter);
		logMessage("rvImageInfos.setAdapter");
	}

	/**
	 * The back button and the back key both come here. They hide an open panel, or otherwise
	 * report null to the listener and dismiss.
	 */
	private void closeDialog() {
		if (selectedFile != null) {
			hideConfirmPanel();
		} else {
			listener.onConfigLoaded(null);
			dismiss();
		}
	}

	private void startLoading() {
		loadTask = new LoadWorksTask();
		loadTask.executeSafely(new Object[0]);
	}

	/**
	 * Keeps one entry per base name, the text before the last underscore, choosing the newest
	 * file. For example, "word_1.png" modified at 100 and "word_2.jpg" modified at 200 leave only
	 * word_2.jpg. A matching name with no underscore makes substring throw, and the catch ends the
	 * scan with the entries collected so far.
	 */
	public static ArrayList<CachedFile> loadImageInfos(final Context context) {
		ArrayList<CachedFile> infos = new ArrayList<CachedFile>();
		try {
			File dir = FbbFileSystem.getEmojiDirectory();
			File[] files = dir.listFiles();
			if (files != null) {
				// keeps only the newest file for each base name
				Map<String, Long> names = new HashMap<>();
				for (File file : files) {
					if (file.getName().endsWith("jpg") || file.getName().endsWith("png") || file.getName().endsWith("gif") || file.getName().endsWith("tgi")) {
						long timeStamp = file.lastModified();
						String baseName = file.getName().substring(0, file.getName().lastIndexOf("_"));
						if (names.containsKey(baseName)) {
							long existingTS = names.get(baseName);
							// The comparison is strict, so on equal timestamps the file seen later
							// replaces the earlier one.
							if (existingTS > timeStamp) {
								continue;
							} else {
								// Finds and removes the older entry with the same base name by a
								// linear search, before the newer one is added.
								int existingIndex = -1;
								for (int i = 0; i < infos.size(); i++) {
									String name = infos.get(i).getFile().getName();
									String existingBase = name.substring(0, name.lastIndexOf("_"));
									if (existingBase.equals(baseName)) {
										existingIndex = i;
										break;
									}
								}
								if (existingIndex != -1) {
									infos.remove(existingIndex);
								}
							}
						}
						names.put(baseName, timeStamp);
						infos.add(new CachedFile(file.getAbsolutePath(), timeStamp));
					}
				}
			}
		} catch (Exception e) {
			ExceptionManager.handleException(context, e, "Error in get my work images  ");
		}
		// Reverses the list as it was collected. listFiles gives no defined order, so this is not
		// a sort by time.
		Collections.reverse(infos);

		return infos;
	}

	public void onWorkSelected(CachedFile file) {
		selectedFile = file.getFile();
		selectedInfo = file;
		showConfirmPanel();
	}

	public void showConfirmPanel() {

		// The views are looked up only on the first selection.
		if (!detailsInitialized) {
			initConfirmPanel();
			detailsInitialized = true;
		}
		showPreview(selectedFile);
		confirmPanel.setVisibility(View.VISIBLE);
	}

	private void initConfirmPanel() {
		confirmPanel = rootView.findViewById(R.id.llConfirmMyWorkImageContainer);
		editButton = confirmPanel.findViewById(R.id.llEditImageButton);
		confirmButton = confirmPanel.findViewById(R.id.llConfirmImageButton);
		displayNameView = (TextView) confirmPanel.findViewById(R.id.tvPersonDisplayName);
		categoryView = (TextView) confirmPanel.findViewById(R.id.tvCategoryDisplayName);
		keywordsView = (TextView) confirmPanel.findViewById(R.id.tvKeywords);
		previewPanel = rootView.findViewById(R.id.localPreviewPanel);
		localPreview = (ImageView) previewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
		localGifPreview = (GifImageView) previewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon_Gif);
		// Lifting a finger on the panel closes it. Returning false leaves the touch event
		// unconsumed.
		confirmPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						hideConfirmPanel();
						break;
				}
				return false;
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMessage("llConfirmImageButton");
				// a .tgi file is renamed to .jpg before it is shared
				if (AppUtils.getFileExtension(selectedFile).equals("tgi")) {
					File newFile = new File(selectedFile.getParentFile(), AppUtils.getFileBaseName(selectedFile) + ".jpg");
					logMessage("Renaming to " + newFile.getAbsolutePath());
					selectedFile.renameTo(newFile);
					selectedFile = newFile;
					selectedInfo.setFile(newFile);
				}
				showShareMenu(selectedFile);
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logMessage("llEditImageButton");
				// The configuration sits next to the image under the same base name with a .config
				// extension. Its text is Base64, decoded to UTF-8 JSON and handed to the listener
				// before dismissing. Any failure is only printed, and the dialog stays open.
				File configFile = new File(selectedFile.getParentFile(), AppUtils.getFileBaseName(selectedFile) + ".config");
				if (!configFile.exists()) {
					AppUtils.showShortToast(getActivity(), "Configuration file has been deleted");
				} else {
					try {
						String data = AppUtils.readFileAsString(configFile);
						byte[] decoded = Base64.decode(data, Base64.DEFAULT);
						String s = new String(decoded, "UTF-8");
						listener.onConfigLoaded(new JSONObject(s));
						dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Clearing selectedFile also makes pending preview callbacks drop their results, and makes the
	 * next back press close the dialog.
	 */
	public void hideConfirmPanel() {
		selectedFile = null;
		confirmPanel.setVisibility(View.GONE);
	}

	class LoadWorksTask extends BaseAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return buildWorkList(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishWorks((ArrayList<Object>) result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so a reload starts from an empty
			// list.
			items.clear();
		}

		@Override
		protected Executor getExecutor() {
			return ExecutorHolder.parallelExecutor;
		}

		public void cancelTask(boolean mayInterruptIfRunning) {
			cancel(true);
		}


		/**
		 * Uses a LinkedHashMap keyed by day ("dd-MM-yyyy"), so the groups keep the order in which
		 * each day first appears in infos. For example, two files from one day and then one from
		 * another day give [header(2), f1, f2, header(1), f3]. Each file's group field points to
		 * its header.
		 */
		protected ArrayList<Object> buildWorkList(Object... params) {

			ArrayList<Object> buffer = new ArrayList<>();
			try {
				ArrayList<CachedFile> infos = loadImageInfos(getActivity());
				LinkedHashMap<String, ArrayList<CachedFile>> map = new LinkedHashMap<>();
				SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
				for (CachedFile info : infos) {
					String key = format.format(new Date(info.timestamp));
					if (!map.containsKey(key)) {
						map.put(key, new ArrayList<CachedFile>());
					}
					map.get(key).add(info);
				}

				for (String datestamp : map.keySet()) {
					try {
						// Parsing the key back yields midnight of that day, which is the date the
						// header carries.
						Date date = format.parse(datestamp);
						ArrayList<CachedFile> topicInfos = map.get(datestamp);
						DateGroup group = new DateGroup(date, topicInfos.size());
						buffer.add(group);
						for (int i = 0; i < topicInfos.size(); i++) {
							CachedFile info = topicInfos.get(i);
							info.group = group;
							buffer.add(info);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (Error err) {
				ExceptionManager.handleError(getActivity(), err, "Error in loading Files And Folder async task ");
			} catch (Exception e) {
				ExceptionManager.handleException(getActivity(), e, "Error in loading Files And Folder async task ");
			}
			return buffer;
		}

		protected void publishWorks(ArrayList<Object> objects) {


			// A cancelled task, or an empty or null result, leaves the list and adapter untouched.
			if (isCancelled() || objects == null || objects.size() == 0)
				return;
			items.addAll(objects);
			adapter.notifyDataSetChanged();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (zoomAttacher != null) {
			zoomAttacher.cleanup();
			zoomAttacher = null;
		}
	}

	/**
	 * Clears the previous bitmap first so the old work does not show while the new one loads. The
	 * zoom attacher is created once and refreshed on later calls.
	 */
	private void showPreview(final File file) {
		localPreview.setImageBitmap(null);
		if (zoomAttacher != null) {
			zoomAttacher.update();
		} else {
			zoomAttacher = new PhotoViewAttacher(localPreview);
		}
		logMessage("start loading : " + file.getAbsolutePath());
		// GIF files play through the GifImageView, read synchronously. Other types decode
		// asynchronously at the 512 size through FileIconLoader.
		if (AppUtils.getFileExtension(file).equals("gif")) {
			localPreview.setVisibility(View.GONE);
			localGifPreview.setVisibility(View.VISIBLE);
			GifDrawable gifFromFile = null;
			try {
				gifFromFile = new GifDrawable(file.getAbsoluteFile());
				localGifPreview.setImageDrawable(gifFromFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			localPreview.setVisibility(View.VISIBLE);
			localGifPreview.setVisibility(View.GONE);

			FileIconLoader.Callback callback = new FileIconLoader.Callback() {
				@Override
				public void onIconLoaded(Bitmap result) {
					// Results that arrive after the panel is hidden, another work is chosen or the
					// activity is gone are dropped.
					if (file.equals(selectedFile) && result != null && !isActivityUnavailable()) {
						localPreview.setImageBitmap(result);
						zoomAttacher.update();
					}
				}

				@Override
				public void onNoIcon() {
					// When no image can be decoded, the fallback icon for the file is shown
					// instead.
					if (file.equals(selectedFile) && !isActivityUnavailable()) {
						localPreview.setImageBitmap(FileIconLoader.getFallbackIcon(getActivity(), selectedFile));
						zoomAttacher.update();

					}
				}
			};
			FileIconLoader loader = new FileIconLoader(getActivity(), file, callback, true, FileIconLoader.IconSizes.size512);
			loader.executeSafely(new String[0]);
		}

	}

	/**
	 * The sheet starts from an empty menu, and ShareHelper fills it with targets. The clicked id
	 * is mapped back to a target, and custom targets use shareImage while the others use
	 * sendImage. Unknown ids are ignored, and every click is reported as handled.
	 */
	private void showShareMenu(final File file) {
		BottomSheet sheet = new BottomSheet.Builder(getActivity()).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (file != null) {
					logMessage("onMenuItemClick : " + item.getItemId() + ",," + item.getTitle() + " --- " + file);
					ShareTarget clicked = ShareHelper.findTargetById(item.getItemId());
					if (clicked != null) {
						if (!clicked.custom) {
							clicked.sendImage(getActivity(), file.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
						} else {
							clicked.shareImage(getActivity(), file.getAbsolutePath(), ShareHelper.getShareMessage(getActivity()), true);
						}
					}
				}
				return true;
			}
		}).title("Share Emoji Word").build();
		Menu menu = sheet.getMenu();
		ShareHelper.addTargetsToMenu(getActivity(), menu);
		sheet.show();
	}

}
