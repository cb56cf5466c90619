/*
 * Checks Muse before and after initialize. Before it, every getter answers null. After it, the
 * settings, version, empty extra info, session key, wifi mac, menubar and push registration are
 * all in place.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;

import com.fensaria.muse.internal.MuseInternal;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

public class InitializeTest extends MuseTestCase {

    @Test
    public void beforeInitializeCallsAnswerNull() {
        assertFalse(Muse.isInitialized());
        assertNull(Muse.getSettings());
        assertNull(Muse.getSettingsString());
        assertNull(Muse.getAppVersion());
        assertNull(Muse.getSessionKey());
        assertNull(Muse.getLoginExtraInfo());
    }

    @Test
    public void initializeReadsSettingsDeviceAndRegistersForPush() {
        initialize();

        assertTrue(Muse.isInitialized());
        assertEquals("localhost", Muse.getSettings().optString("serverUrl"));
        assertTrue(Muse.getSettingsString().contains("\"gameId\":\"5\""));
        assertEquals("1.0", Muse.getAppVersion());
        assertEquals("", Muse.getLoginExtraInfo());
        Muse.setSessionKey("key-1");
        assertEquals("key-1", Muse.getSessionKey());
        // The wifi mac must be twelve lowercase hex digits with no separators.
        assertTrue(MuseInternal.getInstance().getWifiMac().matches("[0-9a-f]{12}"));
        assertNotNull(Muse.getMenubar());
        // initialize must have registered for push and left a non-empty registration id.
        assertFalse(GCMRegistrar.getRegistrationId(activity).isEmpty());
    }
}
