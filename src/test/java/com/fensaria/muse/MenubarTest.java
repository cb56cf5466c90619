package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import com.fensaria.muse.widget.Menubar;
import com.fensaria.muse.widget.MuseWebView;

import java.time.Duration;

import org.junit.Test;

public class MenubarTest extends MuseTestCase {

    @Test
    public void menubarAttachesShowsAndSlidesOpenAndShut() {
        initialize();
        Muse.attachMenubar(activity);
        Menubar bar = Muse.getMenubar();
        View content = activity.findViewById(android.R.id.content);
        View button = view(content, "muse_menubar_button");
        MuseWebView items = (MuseWebView)view(content, "muse_menubar_items");
        // The items page is reached through a javascript: URL that sets location.href, so the
        // shadow's last loaded URL is that script and not the page address.
        assertEquals("javascript:location.href='https://app.localhost/Home/Toolbar'", lastLoaded(items));

        Muse.openMenubar();
        assertTrue(button.isSelected());
        assertNotNull(items.getAnimation());
        // The open state is asserted only after the main looper's clock has moved one second,
        // which gives the slide animation started by openMenubar time to end.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.isOpened());
        Muse.closeMenubar();
        assertFalse(button.isSelected());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(bar.isOpened());

        // A click on the button selects it just as openMenubar does.
        button.performClick();
        assertTrue(button.isSelected());
        // Collapse and expand are checked with no idle in between, so unlike open and close they
        // change the bar and the button at once.
        Muse.collapseMenubar();
        assertFalse(bar.isOpened() || button.isSelected());
        Muse.expandMenubar();
        assertTrue(bar.isOpened() && button.isSelected());
        Muse.hideMenubar();
        assertFalse(bar.isVisible());
        Muse.showMenubar();
        assertTrue(bar.isVisible());

        // Attaching again to a plain FrameLayout moves the same button, which was found earlier,
        // under the new layout; its grandparent becomes that layout.
        FrameLayout layout = new FrameLayout(activity);
        Muse.attachMenubar(layout);
        assertSame(layout, button.getParent().getParent());
    }

    @Test
    public void toolbarLinksGetTheAppsParametersOnceAndRunTheirCommands() {
        initialize();
        Muse.attachMenubar(activity);
        MuseWebView items = (MuseWebView)view(activity.findViewById(android.R.id.content), "muse_menubar_items");

        // A link to the app's own host is taken over (press returns true) and reloaded with av,
        // ad, dost, sg, mn, local and gid added. mn is empty and local's value is not fixed, so
        // only the start and the end are compared.
        assertTrue(press(items, "http://www.localhost/Event"));
        String rewritten = lastLoaded(items);
        assertTrue(rewritten.startsWith("http://www.localhost/Event?av=1.0&ad=mobilewe5&dost=Android&sg=0&mn=&local="));
        assertTrue(rewritten.endsWith("&gid=5"));
        // The rewritten URL already carries the parameters, so it is not taken over a second time.
        // A link to another host is also left to the web view.
        assertFalse(press(items, rewritten));
        assertFalse(press(items, "http://example.com/"));

        press(items, "muse://ToURL?url=http%3A%2F%2Fapp.localhost%2FHome%2FNews");
        assertEquals("http://app.localhost/Home/News", startedLoginScreen().getStringExtra("url"));
        // ToBank runs after onResume. The updator answers at once with bank-key, and that key
        // shows up as lc in the login screen's url.
        Muse.onResume(activity);
        Muse.setSessionKeyUpdator(callback -> callback.onComplete("bank-key"));
        press(items, "muse://ToBank");
        assertTrue(startedLoginScreen().getStringExtra("url").contains("lc=bank-key"));
    }
}
