/*
 * Handles a broadcast by trimming the disk caches of two storage managers, but only when a network
 * connection is present and the main activity has no live instance.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.receivers;

import android.content.Context;
import android.content.Intent;

import com.alvolor.boilerplate.base.FbbBroadcastReceiver;
import com.alvolor.boilerplate.util.NetworkType;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a connection the broadcast is ignored completely, with no log entry.
        if(NetworkType.checkConnection(context)) {
            logMessage("onReceive with internet connection : " + intent.getAction());
            if (!MainActivity.isInstanceAlive()) {
                logMessage("Main activity not running, removing old trending images and erp update images , tagged images manager");
                // Both managers are trimmed one after the other, using the receiver's context.
                TrendingWorkManager.getInstance(context).trimDiskCache();
                EmojiTextManager.getInstance(context).trimDiskCache();
            }
        }
    }
}
