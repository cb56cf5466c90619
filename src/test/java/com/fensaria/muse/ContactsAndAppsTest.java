/*
 * Checks how Muse reads contacts and finds other apps. A provider registered under the contacts
 * authority serves fixed rows, and Muse.getContacts must pair each contact that has numbers with
 * each of its numbers. The installed check, launch and store page are tested against one package
 * added to the package manager and one that never is.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactsAndAppsTest extends MuseTestCase {

    /** The phone's contacts: Ann with two numbers, Bob with none, Cy with one. */
    public static class PhoneContacts extends ContentProvider {
        private static final String[][] CONTACTS = {{"1", "Ann", "1"}, {"2", "Bob", "0"}, {"3", "Cy", "1"}};
        private static final String[][] PHONES = {{"1", "0911"}, {"1", "0922"}, {"3", "0933"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so the caller must ask for two columns on
            // the contacts uri and one on other uris to match the rows added.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                for (String[] c : CONTACTS) {
                    // Only a selection of exactly has_phone_number==1 or has_phone_number==0
                    // matches, so ==1 returns contacts 1 and 3, and any other selection text gives
                    // an empty cursor.
                    if (selection.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER + "==" + c[2])) {
                        cursor.addRow(new Object[] {c[0], c[1]});
                    }
                }
            } else {
                // Any other uri is treated as the phone table and matched on contact_id=<id>, so
                // id 1 yields two numbers and id 2 none.
                for (String[] p : PHONES) {
                    if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + p[0])) {
                        cursor.addRow(new Object[] {p[1]});
                    }
                }
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsWithPhoneNumbersArePairedWithEachNumber() throws Exception {
        // Registers the provider for ContactsContract.AUTHORITY so queries on the contacts uris
        // reach it.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        initialize();
        final List<Pair<String, String>> got = new ArrayList<Pair<String, String>>();
        // The callback adds the whole list in one step, so a non-empty list means the answer has
        // arrived.
        Muse.getContacts((r, e, contacts) -> got.addAll(contacts));
        idleUntil(() -> !got.isEmpty());
        // A contact with two numbers gives two pairs, and the contact without numbers gives none.
        assertEquals("[Pair{Ann 0911}, Pair{Ann 0922}, Pair{Cy 0933}]", got.toString());
    }

    @Test
    public void otherAppsAreFoundLaunchedAndShownInTheStore() throws Exception {
        initialize();
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        PackageManager pm = activity.getPackageManager();
        // Gives the package an activity with a main and launcher filter, while com.example.none is
        // never added.
        shadowOf(pm).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(game, launcher);

        assertTrue(Muse.hasAppInstalled("com.example.game"));
        assertFalse(Muse.hasAppInstalled("com.example.none"));
        Muse.launchApp("com.example.game");
        assertEquals(game, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // Launching a package that is not installed throws NameNotFoundException instead of
        // returning quietly.
        try {
            Muse.launchApp("com.example.none");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
        Muse.openAppWebPage("com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
