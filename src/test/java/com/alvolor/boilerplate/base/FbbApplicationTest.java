package com.alvolor.boilerplate.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.alvolor.boilerplate.util.FbbApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {

    @BeforeClass
    public static void pointApiAtThisMachine() {
        // Nothing listens on the discard port: the start-up calls fail at once, on this machine.
        FbbApi.apiUrl = "http://127.0.0.1:9/tgApiV1";
    }

    @Test
    public void hostCreatesTheApplicationFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(FbbApplication.class, app.getClass());
        assertNotNull(FbbApplication.getAppContext());
    }
}
