/*
 * Starts one ApiServer for the whole class over a new temporary directory, points both FbbApi base
 * URLs at its port and stops it after the class. The single test grants storage, builds
 * MainActivity and drains the main looper. It then checks the five tab titles in order and renders
 * the decor view into an ARGB bitmap written as PNG at full quality.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.ApiServer;

/**
 * The app's start as a user sees it: the backend stand-in runs beside the app, the storage permission is
 * granted, MainActivity starts, and a picture of its window is saved to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each run hands the server an empty directory of its own.
        server = ApiServer.start(Files.createTempDirectory("api").toFile());
        // The paths match the ones FreshProcess uses for the discard port; only host and port
        // change, so the app's requests reach this server.
        FbbApi.apiUrl = "http://127.0.0.1:" + server.port() + "/tgApiV1";
        FbbApi.erpUrl = "http://127.0.0.1:" + server.port() + "/tgErpRoot";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void mainActivityStartsWithItsFiveTabs() throws Exception {
        // Granted before the activity is built, so nothing in its start sees the storage
        // permissions denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work posted during setup, so the tabs exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tlMain);
        String[] expected = {"Templates", "Emoji Words", "Stylish Text", "Text Repeater", "Blank Text"};
        assertEquals(expected.length, tabs.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], String.valueOf(tabs.getTabAt(i).getText()));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has its size from the layout pass done by setup(); NATIVE graphics mode
        // makes draw() produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File screens = new File("target/screens");
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, "main.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows the PNG was written; its pixels are not compared.
        assertTrue(new File(screens, "main.png").length() > 0);
    }
}
