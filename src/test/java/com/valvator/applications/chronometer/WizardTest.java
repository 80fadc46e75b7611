/*
 * Walks the setup wizard after a tap on demo: account choice, profile, the two goal dials and the
 * policy step, each checked by its text in host.screen(). It reads the wizard-done flag and
 * account type from Settings, the server's account list, and, for the policy links, the last URL
 * the WebView shadow loaded. Settings and Config are not imported here, so they are the classes of
 * this package, not Android's or Robolectric's. With no @Config, the tests use the default screen
 * qualifiers.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.webkit.WebView;

import com.telnonex.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup wizard (WizardActivity) from the intro's demo: its steps, Back, the wizard-done flag,
 * and the web pages its policy links open (ActivityWebview with ScreenWebview).
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, while each test builds its own Host.
        server = AccountServer.start(AccountServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the intro's demo to the wizard's policy step, the account skipped. */
    private static Host toPolicyStep() throws Exception {
        Host host = new Host().start();
        host.click("demo");
        host.click("button_next"); // Skip
        host.click("button_next"); // profile
        host.click("button_next"); // step goal
        host.click("button_next"); // sleep goal
        // The leading space keeps the check from matching a longer name that ends in
        // ScreenAcceptPolicy.
        assertTrue(host.screen().contains(" ScreenAcceptPolicy"));
        return host;
    }

    @Test
    public void skippingTheAccountFinishesTheWizardIntoMain() throws Exception {
        Host host = new Host().start();
        host.click("demo");
        // On the account step the next button reads Skip, so the first click skips the account.
        assertEquals("Skip", ((Button) host.find("button_next")).getText().toString());
        host.click("button_next");
        assertTrue(host.screen().contains(" ScreenProfile"));
        host.click("button_next");
        assertTrue(host.screen().contains("[Turn the dial to set your daily step goal.]"));
        host.click("button_next");
        assertTrue(host.screen().contains("[Turn the dial to set your nightly sleep goal.]"));
        host.click("button_next");
        assertTrue(host.screen().contains(" ScreenAcceptPolicy"));
        // The flag stays false until the policy is accepted.
        assertFalse(Settings.isWizardDone());

        host.click("checkBoxAcceptTerms");
        host.click("button_next"); // Done
        assertTrue(host.top() instanceof Main);
        assertTrue(Settings.isWizardDone());
        assertEquals(Settings.AccountType.NONE, Settings.getUserAccountType());
        // Skipping creates no account on the server.
        assertTrue(server.accounts().isEmpty());

        // the next start goes straight to Main
        host.start();
        assertTrue(host.top() instanceof Main);
    }

    @Test
    public void backWalksTheStepsBackAndLeavesFromTheFirst() throws Exception {
        Host host = toPolicyStep();

        host.click("button_back");
        assertTrue(host.screen().contains("[Turn the dial to set your nightly sleep goal.]"));
        host.click("button_back");
        assertTrue(host.screen().contains("[Turn the dial to set your daily step goal.]"));
        // A system back on the step-goal screen goes back a step, the same as button_back.
        host.back();
        assertTrue(host.screen().contains(" ScreenProfile"));
        host.click("button_back");
        assertTrue(host.screen().contains(" ScreenAccountChoose"));
        // The first step hides its back button but keeps its space, because the view is INVISIBLE,
        // not GONE.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.button_back).getVisibility());

        // Back from the first step leaves the wizard and leaves the flag unset.
        host.back();
        assertFalse(host.top() instanceof WizardActivity);
        assertFalse(Settings.isWizardDone());
    }

    @Test
    public void policyLinksOpenTheirPagesWithTheLocalCopyAsFallback() throws Exception {
        Host host = toPolicyStep();

        host.click("textViewTermsOfService");
        assertTrue(host.top() instanceof ActivityWebview);
        // The terms link loads the bundled asset directly, with no server page first.
        assertEquals("file:///android_asset/eula.html", shadowOf((WebView) host.find("webView")).getLastLoadedUrl());
        host.back();
        assertTrue(host.top() instanceof WizardActivity);

        host.click("textViewPrivacyPolicy");
        assertTrue(host.top() instanceof ActivityWebview);
        WebView page = (WebView) host.find("webView");
        // The privacy link first loads the URL that Config names.
        assertEquals(Config.getString("UrlPrivacyPolicyTruste"), shadowOf(page).getLastLoadedUrl());
        // the server's page fails to load: the local copy comes next, then the error
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.layoutError).getVisibility());
        // The second error is reported against the asset URL that is now loaded.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.layoutError).getVisibility());
    }
}
