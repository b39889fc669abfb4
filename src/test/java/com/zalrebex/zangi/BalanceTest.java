/*
 * Checks the settings tab's balance item for a user signed in against the loopback stub server. No
 * GET_BALANCE_REQUEST broadcast may be sent, whether no purchase was made or one holds an
 * unverified token. The item must open a page whose address carries the user's full number.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.x2one.flow.R;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance on the settings tab: the user's own credit page, nothing bought. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @After
    public void signOut() {
        // Signing out and clearing test purchases keeps one test's account and purchases from
        // reaching the next.
        AppHost.signOut();
        IabHelper.clearTestPurchases();
    }

    @Test
    public void balanceOpensTheUsersCreditPage() throws Exception {
        // Code "1" and number "2015550147" become the msisdn 12015550147 that the page address
        // must carry.
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550147"));
        // The billing stand-in holds no purchase: nothing earlier bought is validated and credited.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("com.x2one.flow.GET_BALANCE_REQUEST".equals(sent.getAction()));
        }

        Activity balance = SettingsTabTest.tap(tab.findViewById(R.id.balance_layout));
        String page = shadowOf((WebView) balance.findViewById(R.id.cr_web_view)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://credit-webview.example?msisdn=12015550147&os=android&language="
                + Locale.getDefault().getLanguage() + "&appversion=1.1.6&appid="));
    }

    @Test
    public void purchaseTheServerDoesNotConfirmIsNotCredited() throws Exception {
        // The purchase is added before sign-in, so it is already present when the home screen
        // starts.
        IabHelper.addTestPurchase("zangi.inapp.consumable_1", "unverified-token", 4.99, "USD");
        AppHost.signedInHome("1", "2015550148");

        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("com.x2one.flow.GET_BALANCE_REQUEST".equals(sent.getAction()));
        }
    }
}
