/*
 * Broadcast receiver base whose only addition is a logger tagged with the concrete receiver's
 * class name.
 */
package com.alvolor.boilerplate.base;

import android.content.BroadcastReceiver;

import com.alvolor.boilerplate.util.AppUtils;

public abstract class FbbBroadcastReceiver extends BroadcastReceiver {


    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
