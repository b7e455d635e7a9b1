/*
 * Robolectric tests that reach the subscription page through the main screen's drawer, with the
 * station server serving the data. They check the page's terms and price, that buying first asks
 * for a login, and that an unpaid buy sends nothing. They also check that a paid buy posts the
 * purchase token with the account email, and that restore sends the token of a purchase granted
 * before the page opened. openPage builds the route to the page and runs a caller's action just
 * before the page is created, so billing state can be prepared first. tearDown destroys the driver
 * and stops the station server after each test.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static com.sollavo.v2.activities.MainScreenTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionPageTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        driver.destroy();
        StationServerSupport.stop();
    }

    /** The main screen, and the subscription page that its drawer opens, with the given wait before it opens. */
    private SubscriptionActivity openPage(Runnable meanwhile) throws Exception {
        TabsBaseActivity main = openMainScreen(driver, new Intent()).get();
        // Called once here so that the intent read after the drawer click is the one that click
        // started, not one left over from opening the main screen.
        nextScreen(main);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        Intent page = nextScreen(main);
        assertEquals(SubscriptionActivity.class.getName(), page.getComponent().getClassName());
        // Runs after the intent is captured but before the activity is created, so a purchase
        // granted here already exists when the page starts.
        meanwhile.run();
        return driver.open(SubscriptionActivity.class, page).get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * commit writes the registration values before returning, so the page sees a user and email
     * when it opens; the restore test relies on this to hide the login button.
     */
    private void register() {
        app.getSharedPreferences("registration", Context.MODE_PRIVATE).edit()
                .putString("user", "u1").putString("email", "fan@example.com").commit();
    }

    @Test
    public void termsAndPrice_logInFirst_unpaidBuyIsCancelled_paidTheServerGetsTheTokenAndTheMainScreenDropsPageAndAds() throws Exception {
        // Served data has the client feature text changed from false to true, turning personalized
        // mode on.
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures("\"isPersonalizedMode\": false", "\"isPersonalizedMode\": true"));
        SubscriptionActivity page = openPage(() -> { });
        StationServer server = StationServerSupport.server();
        assertTrue(text(page, R.id.subscription_terms).startsWith("Premium costs $2.99 a month"));
        await(() -> text(page, R.id.subscription_description).equals("Listen without ads for $2.99 a month."));

        page.findViewById(R.id.subscribe_button).performClick();
        // With no one logged in, the first click starts the login screen instead of buying.
        Intent login = shadowOf(page).getNextStartedActivity();
        LoginAndSubscriptionTest.createAccount("fan@example.com", "secret1");
        RegistrationActivity registration = LoginAndSubscriptionTest.signIn(driver, login, "fan@example.com", "secret1");
        // The registration screen's result is handed back to the page, and the looper is idled so
        // the page processes it before the check below.
        shadowOf(page).receiveResult(login, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Billing is not yet marked paid, so the buy after login is cancelled and no token reaches
        // the server.
        assertTrue(server.tokens().isEmpty());

        // Marking billing as paid lets the second click complete the purchase.
        BillingClient.setPaidForTesting(app, true);
        page.findViewById(R.id.subscribe_button).performClick();
        await(() -> !server.tokens().isEmpty());
        assertEquals("fan@example.com", server.tokens().get(0).get("email"));
        await(() -> text(page, R.id.subscription_description).equals("You are subscribed. Thank you!"));
        // asked again until an answer given after the token says so: one asked before it may still be on its way
        await(() -> SollavoDataStore.getInstance().getClientFeatures(true).isSubscribed());

        TabsBaseActivity main = openMainScreen(driver, new Intent()).get();
        // A fresh main screen fetches features again; the wait ends once the drawer shows 7
        // entries, with the subscription entry dropped.
        await(() -> ((ListView) main.findViewById(R.id.drawer_list)).getAdapter().getCount() == 7);
        assertNull(SollavoDataStore.getInstance().getClientFeatures().getFeatureAds().getAdNetwork());
    }

    @Test
    public void restoreSendsTheTokenOfASubscriptionBoughtElsewhere() throws Exception {
        register();
        List<String> token = new ArrayList<>();
        // The token is collected in a list because the lambda cannot assign a local variable; the
        // purchase is granted before the page exists.
        SubscriptionActivity page = openPage(() -> token.add(BillingClient.grantPurchaseForTesting(app, BillingClient.SkuType.SUBS, "sub_monthly")));
        StationServer server = StationServerSupport.server();
        // The page reports the subscription as soon as it opens, without any click.
        await(() -> text(page, R.id.subscription_description).equals("You are subscribed. Thank you!"));
        assertEquals(View.GONE, page.findViewById(R.id.login_button).getVisibility());

        page.findViewById(R.id.restore_button).performClick();
        await(() -> !server.tokens().isEmpty());
        // Restore must send exactly the token the grant produced.
        assertEquals(token.get(0), server.tokens().get(0).get("token"));
    }
}
