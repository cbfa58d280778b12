/*
 * Checks under Robolectric that the manifest makes FbbApplication the process's Application class
 * and that its static app context is set once the host has created it.
 */
package com.alvolor.boilerplate.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {

    /**
     * Runs before the host builds the application, so any server call made while it starts fails
     * at once.
     */
    @BeforeClass
    public static void pointApiAtThisMachine() {
        FreshProcess.pointApiAtDiscardPort();
    }

    @Test
    public void hostCreatesTheApplicationFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(FbbApplication.class, app.getClass());
        assertNotNull(FbbApplication.getAppContext());
    }
}
