/*
 * Checks where the app goes on start and how the Main shell behaves. Without the wizard done, the
 * app opens Intro; after Settings.setWizardDone it opens Main with its top and bottom fragments
 * and the home screen. Each test starts the stub account server, builds a Host, drives clicks and
 * Back, and then inspects host.screen() text and the host.top() activity. Tests that need Main
 * call setWizardDone before new Host().start(), because the route is chosen at start.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start and routing (ScreenSplash, Intro) and the Main shell with its bars.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The length of this list is the number of paired watches: zero on a fresh start, and the same
     * query is used elsewhere to confirm an unpair.
     */
    private static ABDevice[] devices() {
        return ABDatabase.database().deviceListSortedBy(ABDefs.ABDeviceSortType.PRIORITY, true);
    }

    @Test
    public void startOpensTheDatabaseAndShowsTheIntroWithoutAWatch() throws Exception {
        Host host = new Host().start();

        ChronometerApplication app = ChronometerApplication.getApplication();
        assertTrue(app.initted());
        assertTrue(app.getDatabasePath(ChronometerApplication.DATABASE_NAME).exists());
        assertEquals(0, devices().length);
        assertTrue(host.top() instanceof Intro);
        // The checks expect screen() to show button text inside brackets and screen names after a
        // leading space.
        assertTrue(host.screen().contains("[Get started]"));
    }

    @Test
    public void introDemoOpensTheWizardForThisStartOnly() throws Exception {
        Host host = new Host().start();

        host.click("demo");
        assertTrue(host.top() instanceof WizardActivity);
        assertTrue(host.screen().contains(" ScreenAccountChoose"));

        // leaving the wizard unfinished: the next start shows the intro again
        host.back();
        host.launcher();
        assertTrue(host.top() instanceof Intro);
    }

    @Test
    public void splashOpensMainOnceTheWizardIsDone() throws Exception {
        Settings.setWizardDone();
        Host host = new Host().start();

        assertTrue(host.top() instanceof Main);
        String screen = host.screen();
        // The screen dump is passed as the message, so a failure prints everything that was shown.
        assertTrue(screen, screen.contains(" FragmentTop") && screen.contains(" FragmentBottom") && screen.contains(" ScreenHome"));
        // with no watch paired Main asks for one in its popup, which Back closes
        assertTrue(host.waitUntil(3, () -> host.shows("Please pair a watch first.")));
        host.back();
        assertFalse(host.screen().contains("[Please pair a watch first.]"));
        assertTrue(host.top() instanceof Main);
    }

    @Test
    public void topBarStatusShowsNothingPairedAndOpensPairing() throws Exception {
        Settings.setWizardDone();
        Host host = new Host().start();
        assertTrue(host.waitUntil(3, () -> host.shows("Please pair a watch first.")));
        host.back();

        // The nothing-paired icon has to be visible first; tapping the status area then opens
        // pairing.
        assertEquals(View.VISIBLE, host.find("status_icon_nothing_paired").getVisibility());
        host.click("status_icon_container");
        assertTrue(host.screen().contains(" ScreenPairing"));
        // pairing takes the whole window; Back returns to the home screen
        assertFalse(host.top().findViewById(R.id.status_icon_container).isShown());
        host.back();
        assertFalse(host.screen().contains(" ScreenPairing"));
        assertTrue(host.screen().contains(" ScreenHome"));
    }

    @Test
    public void bottomBarOpensExtrasHomeAndTheBrandPage() throws Exception {
        Settings.setWizardDone();
        Host host = new Host().start();

        host.click("extras_click_zone");
        assertTrue(host.screen().contains(" ScreenExtras"));
        host.click("home_click_zone");
        assertTrue(host.screen().contains(" ScreenHome"));
        assertFalse(host.screen().contains(" ScreenExtras"));

        host.click("brand_click_zone");
        assertTrue(host.screen().contains(" ScreenWebview"));
        WebView page = (WebView) host.find("webView");
        // The loaded page must be exactly the configured UrlBrand, and the next line also requires
        // it to point at the local stub server, so no real network page is loaded.
        assertEquals(Config.getString("UrlBrand"), shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/"));
        // the brand icon toggles its page
        host.click("brand_click_zone");
        assertFalse(host.screen().contains(" ScreenWebview"));
    }
}
