package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void init() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Muse.initialize(a);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SETTINGS " + Muse.getSettingsString() + " v=" + Muse.getAppVersion() + " menubar=" + Muse.getMenubar());
        assertTrue(Muse.isInitialized());
    }
}
