/*
 * Shows a full-screen, untitled dialog with about and support details: a copyable device id for
 * registered users, support phone numbers, links to websites and a support email, and an
 * expandable list of open-source libraries whose license texts are read from app assets.
 * onCreateView inflates the layout and runs setupViews, which calls loadData. loadData fills the
 * id row and then calls onPreInit followed by setupSupportLinks. Both of those last two attach a
 * listener to the library-list toggle, so the one set later, in setupSupportLinks, is the one that
 * stays.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alvolor.boilerplate.base.BaseFragment;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fragment shown as a dialog; rootView is set by createView and every later lookup reads from it,
 * so createView must run before setupViews.
 */
public class AboutUsDialog extends BaseFragment {

    /**
     * The library list container; it is looked up in setupSupportLinks and read later by the
     * toggle click, so it is always set before that click can run.
     */
    View openSourceLibrariesList;

    public static AboutUsDialog newInstance() {
        return new AboutUsDialog();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested before any content is placed in the window, which
        // is why it is done here, ahead of onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        createView(inflater, container);
        setupViews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is hosted as an ordinary view rather than a
        // dialog, so the window is resized only when one exists; resizing in onStart makes the
        // dialog fill the screen instead of wrapping its content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_about_us_dialog, container, false);
        return rootView;
    }


    @Override
    protected void setupViews() {

        loadData();
    }

    @Override
    protected void loadData() {

        // The id row is filled and made copyable only for registered users; otherwise it keeps
        // whatever the layout defines. The copied value carries the same '#' prefix as the one
        // shown.
        if (UserRegistrationManager.getInstance(getActivity()).isUserRegistered()) {
            TextView tvDeviceUniqueId = (TextView) rootView.findViewById(R.id.tvDeviceUniqueId);
            tvDeviceUniqueId.setText("#" + UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId());
            tvDeviceUniqueId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.copyToClipboard(getActivity(), "#" + UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId());
                    AppUtils.showShortToast(getActivity(), "id copied to clipboard");
                }
            });
        }

        // onPreInit must run before setupSupportLinks so that the latter's listener on the library
        // toggle replaces the simpler one set in onPreInit.
        onPreInit();
        setupSupportLinks();
    }

    private void setupSupportLinks() {

        openSourceLibrariesList = rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList);

        // One listener serves every library row: each row's tag names the license file to open, so
        // a row's tag must match an asset name under licenses/.
        final View.OnClickListener libraryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialog(v.getTag().toString());
            }
        };

        rootView.findViewById(R.id.tvAppVersionName)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the version name asks the style manager to refresh and reports
                        // it with a toast.
                        TextStyleManager.getInstance(getActivity()).refresh();
                        AppUtils.showShortToast(getActivity(), "Sync Data Timeout Cleared");
                    }
                });

        // A boolean preference, false by default, decides whether the contact row opens its
        // website or is hidden.
        boolean disableEndasysInAboutUs = AppUtils.getBooleanPref(getActivity(), "disableEndasysInAboutUs", false);
        if (!disableEndasysInAboutUs) {
            rootView.findViewById(R.id.llContactRayCloudSolutions)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openUrl(getActivity(), getString(R.string.rayCloudSolutionsWebsite));
                        }
                    });
        } else {
            rootView.findViewById(R.id.llContactRayCloudSolutions).setVisibility(View.GONE);

        }

        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle hides itself and drops its listener, so the list is expanded
                        // once and the library listeners are attached only once. Each
                        // findViewWithTag must find a view with that tag inside the list, or the
                        // call on its result fails.
                        v.setVisibility(View.GONE);
                        openSourceLibrariesList.setVisibility(View.VISIBLE);

                        v.setOnClickListener(null);

                        openSourceLibrariesList
                                .findViewWithTag(getString(R.string.googleProgressBar))
                                .setOnClickListener(libraryClickListener);

                        openSourceLibrariesList.findViewWithTag(getString(R.string.photoView))
                                .setOnClickListener(libraryClickListener);

                        openSourceLibrariesList.findViewWithTag(getString(R.string.bottomSheet))
                                .setOnClickListener(libraryClickListener);

                        openSourceLibrariesList.findViewWithTag(getString(R.string.tokenautocomplete))
                                .setOnClickListener(libraryClickListener);

                        openSourceLibrariesList.findViewWithTag(getString(R.string.okhttp))
                                .setOnClickListener(libraryClickListener);
                    }
                });
    }


    private void showLicenseDialog(String library) {
        // Example: a row tagged x loads assets/licenses/x.txt, and x also becomes the dialog
        // title.
        String licensePath = "licenses/" + library + ".txt";
        StringBuilder text = new StringBuilder();

        try {

            InputStream inputStream = getActivity().getAssets().open(licensePath);

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            // Lines are decoded as UTF-8 and each gets its newline back, since readLine strips it.
            while ((line = br.readLine()) != null) {
                // process the line.
                text.append(line + "\n");

            }

            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setTitle(library);

        builder.setMessage(text.toString());

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                logMessage("showLicenseInfoOfLibrary : closed ");
            }
        });


        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPreInit() {

        // The back button closes the dialog; it is attached again at the end of this method with
        // the same effect.
        rootView.findViewById(R.id.imgBackButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        ((TextView) rootView.findViewById(R.id.tvPrimarySupportPhoneNo)).setText(AppUtils.getSupportPhoneNumber(getActivity()));
        ((TextView) rootView.findViewById(R.id.tvSecondarySupportPhoneNo)).setText(AppUtils.getSecondarySupportPhoneNumber(getActivity()));

        // Each link row opens a URL taken from string resources through AppUtils.
        rootView.findViewById(R.id.llgoToFbbWebsite)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openUrl(getActivity(), getString(R.string.fbbWebsite));
                    }
                });

        rootView.findViewById(R.id.llGoToWhatsToolsWebsite)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openUrl(getActivity(), getString(R.string.appWebsite));
                    }
                });


        rootView.findViewById(R.id.llSendEmailToWhatsToolsSupport)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openSupportEmail(getActivity(), getActivity().getResources().getString(R.string.support_email));
                    }
                });

        // This plain expand handler is replaced by setupSupportLinks when onPreInit is called from
        // loadData.
        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList).setVisibility(View.VISIBLE);
                    }
                });

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
