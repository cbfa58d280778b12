/*
 * Activity base that keeps a static pointer to the latest created instance and manages one
 * progress dialog at a time. Each show method dismisses any previous dialog first, updateProgress
 * touches only a dialog that is showing, and dismissProgress clears the field. As a result,
 * progressDialog is either null or the most recent dialog.
 */
package com.alvolor.boilerplate.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alvolor.boilerplate.util.AppUtils;

public abstract class FbbAppCompatActivity extends AppCompatActivity {


    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity.
     */
    private static FbbAppCompatActivity instance = null;
    public ProgressDialog progressDialog;
    protected boolean progressVisible = false;


    public static boolean isInstanceAlive() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this check, an older activity destroyed after a newer one was created would null
        // out the newer one's entry.
        if (instance == this) {
            instance = null;
        }
    }

    protected void beforeLayoutSetup() {
    }

    protected abstract void initViews();

    protected abstract void initData();


    protected void afterLayoutSetup() {
    }


    public void showIndeterminateProgress(String title, String message) {
        // Dismissing first keeps one dialog on screen and keeps a shown dialog from losing its
        // only reference.
        dismissProgress();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showDeterminateProgress(String title, String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setMax(100);
        // The bar starts at 10 of 100, so it shows movement before the first update;
        // updateProgress with 55 then moves it to 55.
        progressDialog.setProgress(10);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }


    /**
     * Returns false and changes nothing when no dialog is showing. A null or empty title or
     * message keeps the current text, so passing nulls updates only the progress value.
     */
    public boolean updateProgress(String title, String message, int progress) {
        boolean updated = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            updated = true;
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            progressDialog.setProgress(progress);
            progressDialog.show();
        }
        return updated;
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a later updateProgress returns
        // false.
        progressDialog = null;
    }


    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }


}
