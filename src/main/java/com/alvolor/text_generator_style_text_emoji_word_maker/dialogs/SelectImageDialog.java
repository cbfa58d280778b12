/*
 * Full-screen picker dialog with two tabbed child fragments, recent images and image folders, that
 * report a chosen file through onFileReady. The first reported file is stored in selectedFile and
 * shown in a zoomable preview with a confirm overlay. Confirming passes its absolute path to the
 * SelectionListener and dismisses. Both the back key and the back button go through handleBack,
 * which first clears a pending selection, then lets the folder tab consume the back press, and
 * only then cancels and dismisses. The preview bitmap loads asynchronously, so its callbacks check
 * that a selection still exists before drawing.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.listeners.FileReadyListener;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectImageDialog extends BaseFragment implements FileReadyListener {

    private TabLayout tabLayout;

    /**
     * Also holds references to the two tab fragments so handleBack can reach the folder tab.
     */
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;

    private View backButton;
    View confirmContainer;
    View confirmButton;
    View previewPanel;

    ImageView previewImage;
    /**
     * Created on the first preview and reused for later ones; released in onDestroy.
     */
    PhotoViewAttacher zoomAttacher;
    /**
     * Non-null only while a selection awaits confirmation; onFileReady ignores new files until it
     * is cleared.
     */
    File selectedFile;

    int pendingPosition = -1;

    private int currentTab = 0;

    SelectionListener listener;
    /**
     * Makes sure setupPreview binds the preview views and listeners only once per dialog instance.
     */
    boolean previewShown = false;

    public static SelectImageDialog newInstance(SelectionListener listener) {
        SelectImageDialog dialog = new SelectImageDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Routes the hardware back key through handleBack instead of the default dismiss, so back
        // can first clear a selection or step back in the folder tab.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBack();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves the inflated layout to draw the whole dialog.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sized in onStart, when the dialog window exists, so it fills the screen instead of
            // wrapping its content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createView(inflater, container);
        setupViews();
        return rootView;
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
        return rootView;
    }

    @Override
    protected void setupViews() {
        loadData();
    }

    @Override
    protected void loadData() {
        confirmContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        confirmContainer.setVisibility(View.GONE);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);
        backButton = rootView.findViewById(R.id.imgBackButton);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);

        // With the limit equal to the page count (2), both tab fragments stay alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabLayout.newTab().setText(pagerAdapter.getPageTitle(i));
        }

        // Builds the visible tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);

        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (zoomAttacher != null) {
            zoomAttacher.cleanup();
            zoomAttacher = null;
        }

        // Releases the bitmaps cached under this tag when the dialog goes away.
        FileIconLoader.recycleCache("SelectImageActivity_IMAGE_CACHE_TAG");
    }


    @Override
    public void onPause() {
        super.onPause();
        logMessage("On Pause Called : " + selectedFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        logMessage("On Resume Called : " + selectedFile);
    }

    public void showPreview(File file) {
        // Binds the preview views on the first call; later calls only load the new file and show
        // the overlay again.
        if (!previewShown) {
            setupPreview();
            previewShown = true;
        }
        loadPreview(file);
        confirmContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelection() {
        logMessage("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());
        // Requires a current selection; it is reached only from the confirm button, which is
        // visible after showPreview.
        listener.onImageSelected(selectedFile.getAbsolutePath());
        dismiss();
    }

    @Override
    public void onFileReady(File f) {

        // A second file reported while one is pending is only logged, so the preview and confirm
        // step always refer to the first file.
        if (selectedFile != null) {
            logMessage("Item Selected two times : \n" + selectedFile.getName() + " -- " + f.getName());
        } else {
            selectedFile = f;

            logMessage("Item Selected : \n" + selectedFile);

            showPreview(selectedFile);
        }
    }

    public interface SelectionListener {
        void onImageSelected(String path);
        void onCancel();
    }

    public void handleBack() {
        // Back is consumed in stages: a pending selection is cleared first, and the dialog stays
        // open.
        if (selectedFile != null) {
            clearSelection();
        } else {
            if (viewPager.getCurrentItem() == 1) {
                ImageFolderFragment folders = ((ImageFolderFragment) pagerAdapter.foldersFragment);
                // the dialog closes only when the folder tab allows it
                if (!folders.handleBack()) {
                    return;
                }
            }
            listener.onCancel();
            dismiss();
        }
    }

    private void setupPreview() {

        confirmButton = confirmContainer.findViewById(R.id.llConfirmImageButton);
        previewPanel = rootView.findViewById(R.id.localPreviewPanel);
        previewImage = (ImageView)previewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        confirmContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing a touch on the confirm container clears the selection and hides the
                // overlay; returning false leaves the event for the view's other touch handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        clearSelection();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
    }

    public void clearSelection() {
        selectedFile = null;
        confirmContainer.setVisibility(View.GONE);
    }

    private void loadPreview(final File fileObj) {
        // The old bitmap is cleared first so the previous image is not shown while the new one
        // loads.
        previewImage.setImageBitmap(null);
        if (zoomAttacher != null) {
            zoomAttacher.update();
        } else {
            zoomAttacher = new PhotoViewAttacher(previewImage);
        }

        FileIconLoader.Callback callback = new FileIconLoader.Callback() {
            @Override
            public void onIconLoaded(Bitmap b) {
                // The load finishes later, so the result is dropped if the selection was cleared
                // or the activity is gone in the meantime.
                if (selectedFile == null || isActivityUnavailable()) {
                    return;
                }
                previewImage.setImageBitmap(b);
                zoomAttacher.update();
            }

            @Override
            public void onNoIcon() {
                if (selectedFile == null || isActivityUnavailable()) {
                    return;
                }
                // When no bitmap can be made, a generic icon for the file is shown instead.
                previewImage.setImageBitmap(FileIconLoader.getFallbackIcon(getActivity(), selectedFile));
                zoomAttacher.update();
            }
        };

        // Loads a 512-size bitmap off the main thread and reports back through the callback above.
        new FileIconLoader(getActivity(), fileObj, callback, true, FileIconLoader.IconSizes.size512).executeSafely(new String[0]);
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public Fragment recentsFragment = null;
        public Fragment foldersFragment = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // Position 0 yields the recents fragment, given 1 + position as its number, and
            // position 1 the folder fragment; other positions return null, but getCount limits
            // positions to these two.
            int number = 1 + position;

            switch (position) {
                case 0: {
                    f = RecentImagesFragment.newInstance(number, SelectImageDialog.this);
                    recentsFragment = f;
                    break;
                }
                case 1: {
                    f = ImageFolderFragment.newInstance(SelectImageDialog.this);
                    foldersFragment = f;
                    break;
                }
            }

            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String titleString = null;
            // Upper-casing with a fixed English locale keeps the titles the same on every device
            // locale, for example with the Turkish dotted i.
            Locale l = Locale.ENGLISH;

            switch (position) {
                case 0: {
                    titleString = getString(R.string.title_sectionImageRecents).toUpperCase(l);
                    break;
                }
                case 1: {
                    titleString = getString(R.string.title_sectionImageFolders).toUpperCase(l);
                    break;
                }
            }
            return titleString;
        }
    }
}
