/*
 * Robolectric tests of sign-in and subscriptions, run against a local station server whose client
 * features each test switches on. The helpers chain together: createAccount posts an account to
 * the server, openMainScreen and awaitHome wait for the home feed, tapPremiumPost goes from the
 * home tile to the full player's premium item, and signIn fills the captured login intent's screen
 * and waits for it to finish. The first test checks that a premium post is refused before purchase
 * and login and plays after both. The second signs in from the subscription page and checks that
 * the purchase token reaches the server.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.v2.activities.FullPlayerTest.findText;
import static com.sollavo.v2.activities.FullPlayerTest.tap;
import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.presenters.SubscriptionPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class LoginAndSubscriptionTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own driver and screens.
     */
    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Singletons keep the last action and played show across tests, so they are cleared here
        // along with the server.
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        StationServerSupport.stop();
    }

    /** The station server holds an e-mail account, as one made on another device. */
    static void createAccount(String email, String password) throws IOException {
        // "register" is appended to the server_url resource with no separator between them.
        HttpURLConnection post = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "register").openConnection();
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            // Email and password go into the JSON as they are, unescaped, so they must hold no
            // quotes or backslashes.
            body.write(("{\"type\": \"email\", \"email\": \"" + email + "\", \"token\": \"" + password
                    + "\", \"accountAction\": \"register\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; any status other than 200 fails the test at
        // once.
        assertEquals(200, post.getResponseCode());
    }

    /** Signs in by e-mail on the login screen of the intent; the screen has finished with its result. */
    static RegistrationActivity signIn(ServiceDriver driver, Intent login, String email, String password) throws Exception {
        // Fails early if the captured intent is not the login screen, for example because an
        // intent was consumed out of order.
        assertEquals(RegistrationActivity.class.getName(), login.getComponent().getClassName());
        RegistrationActivity screen = driver.open(RegistrationActivity.class, login).get();
        ((EditText) screen.findViewById(R.id.registration_email)).setText(email);
        ((EditText) screen.findViewById(R.id.registration_password)).setText(password);
        screen.findViewById(R.id.registration_submit).performClick();
        // The screen finishes only once the submit has been handled, so its result code and result
        // intent are set when this returns.
        await(screen::isFinishing);
        return screen;
    }

    /** The main screen as the launcher opens it, once its home tab shows its feed. */
    private ActivityController<TabsBaseActivity> openMainScreen() throws Exception {
        ActivityController<TabsBaseActivity> main = MainScreenTest.openMainScreen(driver, new Intent());
        awaitHome(main.get());
        return main;
    }

    private static View awaitHome(TabsBaseActivity main) throws Exception {
        // A one-element array lets the lambda store the fragment it finds, since a captured local
        // must be effectively final.
        HomeFragment[] home = {null};
        // All three must hold: the fragment exists, its view is inflated, and the feed has loaded
        // the "Listen Again" tile.
        await(() -> (home[0] = (HomeFragment) main.getTabsMenuAdapter().getActuallyVisibleFragment(0)) != null
                && home[0].getView() != null && findText(home[0].getView(), "Listen Again") != null);
        return home[0].getView();
    }

    /** The full player opened from the home tile, with the premium post of its playlist sheet tapped. */
    private ActivityController<ExpandedPlayerActivity> tapPremiumPost(TabsBaseActivity main) throws Exception {
        tap(findText(awaitHome(main), "Listen Again"));
        // Tapping the tile starts the player as an intent; nextScreen skips any intent that only
        // asks an open full player to close.
        ActivityController<ExpandedPlayerActivity> controller = driver.open(ExpandedPlayerActivity.class, nextScreen(main));
        ExpandedPlayerActivity player = controller.get();
        View list = player.findViewById(R.id.player_items_list);
        // The list is looked up before the playlist button opens the sheet, and it fills later, so
        // the text is awaited.
        player.findViewById(R.id.playlist).performClick();
        driver.await(() -> findText(list, "Studio Secrets") != null);
        tap(findText(list, "Studio Secrets"));
        return controller;
    }

    @Test
    public void aPremiumPostAsksAnUnpaidListenerToSubscribe_andPlaysForAPaidLoggedInOne() throws Exception {
        // Serves station data whose client features have isShowLoginFirst turned on.
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures("\"isShowLoginFirst\": false", "\"isShowLoginFirst\": true"));
        createAccount("fan@example.com", "secret1");
        ActivityController<TabsBaseActivity> main = openMainScreen();
        // With login-first on, the main screen starts the login screen; its intent is kept and
        // used after the purchase.
        Intent login = nextScreen(main.get());

        ActivityController<ExpandedPlayerActivity> player = tapPremiumPost(main.get());
        assertEquals("Subscribe to listen to this show.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Back dismisses the prompt, and the player is then taken through its whole lifecycle so
        // the next tap opens a fresh one.
        player.get().onBackPressed();
        player.pause().stop().destroy();

        // The purchase is granted before signing in, so the next check finds both a login and a
        // paid subscription.
        BillingClient.grantPurchaseForTesting(app, BillingClient.SkuType.SUBS, "sub_monthly");
        signIn(driver, login, "fan@example.com", "secret1");
        // Pausing and resuming makes the screen check the subscription again; the presenter is a
        // private field, read by reflection.
        main.pause().resume();
        SubscriptionPresenter presenter = ReflectionHelpers.getField(main.get(), "presenter");
        driver.await(() -> presenter.getStatus() == SubscriptionPresenter.SubscriptionState.SUBSCRIBED);
        tapPremiumPost(main.get());
        // Passes only when the premium show's own audio file is playing.
        driver.awaitPlaying("/audio/show-202.wav");
    }

    @Test
    public void inPersonalizedModeTheSubscriptionPagesLogInSignsIn_thenThePurchaseSendsItsToken() throws Exception {
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures("\"isPersonalizedMode\": false", "\"isPersonalizedMode\": true"));
        createAccount("fan@example.com", "secret1");
        StationServer server = StationServerSupport.server();
        TabsBaseActivity main = openMainScreen().get();
        // Drops the login screen that the main screen starts, so the next nextScreen call returns
        // the drawer's page.
        nextScreen(main);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        SubscriptionActivity page = driver.open(SubscriptionActivity.class, nextScreen(main)).get();
        TextView description = page.findViewById(R.id.subscription_description);
        await(() -> description.getText().toString().equals("Listen without ads for $2.99 a month."));

        // Billing reports paid before login, so signing in is what lets the purchase token be
        // sent.
        BillingClient.setPaidForTesting(app, true);
        page.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(page).getNextStartedActivity();
        RegistrationActivity registration = signIn(driver, login, "fan@example.com", "secret1");
        // Robolectric does not pass results between activities, so the registration's result is
        // handed to the page by hand.
        shadowOf(page).receiveResult(login, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals(View.GONE, page.findViewById(R.id.login_button).getVisibility());
        // The server records each token it receives; the first must carry the signed-in email.
        await(() -> !server.tokens().isEmpty());
        assertEquals("fan@example.com", server.tokens().get(0).get("email"));
        await(() -> description.getText().toString().equals("You are subscribed. Thank you!"));
    }
}
