package com.alvolor.text_generator_style_text_emoji_word_maker;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.image.BitmapCache;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.EmojiTextManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.ErpUpdateManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TextStyleManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.TrendingWorkManager;

import java.lang.reflect.Field;

/** Each test is a fresh process: the app's singletons and caches must not keep an earlier test's context. */
public final class FreshProcess {

    private FreshProcess() {
    }

    /** Nothing listens on the discard port: the app's server calls fail at once, on this machine. */
    public static void pointApiAtDiscardPort() {
        FbbApi.apiUrl = "http://127.0.0.1:9/tgApiV1";
        FbbApi.erpUrl = "http://127.0.0.1:9/tgErpRoot";
    }

    public static void forgetSingletons() throws Exception {
        setStatic(UserRegistrationManager.class, "instance", null);
        // the share targets are looked up once per process
        setStatic(ShareHelper.class, "targets", null);
        TrendingWorkManager.instance = null;
        ErpUpdateManager.instance = null;
        TextStyleManager.instance = null;
        EmojiTextManager.instance = null;
        MainActivity.interstitialShown = false;
        BitmapCache.sCache.clear();
        FbbApplication.markSyncFinished();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
