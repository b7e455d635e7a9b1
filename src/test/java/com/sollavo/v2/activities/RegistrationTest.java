/*
 * Drives the registration screen under Robolectric against a local station server whose client
 * features ask for login first, checking skip, email sign-up with validation and an optional
 * picture, email sign-in, and social sign-ins. Before each test the server is started, the client
 * is loaded and bound, the main screen is opened, and the intent it started for registration is
 * kept. Tests then call open() to build a fresh screen from that kept intent as often as they
 * need. Outcomes are checked on the server side through the registrations it recorded, looked up
 * by email, and tearDown destroys the driver and stops the server so no state carries over.
 */
package com.sollavo.v2.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent registration;
    private RegistrationActivity screen;

    /** The client features ask for login first: the main screen opens the registration screen. */
    @Before
    public void openMainScreen() throws Exception {
        // The off and on forms of isShowLoginFirst are handed to the data builder so the served
        // features turn login first on; the assertion at the end of this method then requires the
        // main screen's next started screen to be registration.
        StationServerSupport.serve(StationServerSupport.dataWithClientFeatures("\"isShowLoginFirst\": false", "\"isShowLoginFirst\": true"));
        driver.loadClient();
        driver.bind();
        TabsBaseActivity main = driver.open(TabsBaseActivity.class, null).get();
        // The started screen is read only once the main screen has at least one tab, so the kept
        // intent comes after its data has loaded.
        await(() -> MainScreenTest.tabs(main).size() > 0);
        registration = MainScreenTest.nextScreen(main);
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
    }

    @After
    public void tearDown() {
        driver.destroy();
        StationServerSupport.stop();
    }

    /**
     * Each call builds a new registration screen from the same kept intent and replaces the screen
     * field, so the helpers below act on the latest one.
     */
    private void open() {
        screen = driver.open(RegistrationActivity.class, registration).get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Running the main looper's queued work after each click applies listeners and posted UI
        // changes before the test reads the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * Fills the sign-up form with a fixed surname and the same password in both password fields,
     * then submits.
     */
    private void signUp(String name, String email, String password) {
        click(R.id.sign_up_tab);
        field(R.id.registration_name).setText(name);
        field(R.id.registration_surname).setText("Doe");
        field(R.id.registration_email).setText(email);
        field(R.id.registration_password).setText(password);
        field(R.id.registration_repeat_password).setText(password);
        click(R.id.registration_submit);
    }

    /**
     * Returns the first server record whose email equals the given one; orElseThrow fails the test
     * with NoSuchElementException when none matches.
     */
    private static Map<String, Object> user(String email) throws Exception {
        return StationServerSupport.server().registrations().stream()
                .filter(user -> email.equals(user.get("email"))).findFirst().orElseThrow();
    }

    @Test
    public void skipReturnsToTheMainScreenForGood() throws Exception {
        open();
        click(R.id.registration_skip);
        // Skip must finish the screen, and a main screen opened afterwards must start either
        // nothing or a screen other than registration.
        assertTrue(screen.isFinishing());
        TabsBaseActivity main = driver.open(TabsBaseActivity.class, null).get();
        Intent next = MainScreenTest.nextScreen(main);
        assertTrue(next == null || !RegistrationActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void signsUpByEmailWithAndWithoutAPicture_thenSignsIn() throws Exception {
        open();
        click(R.id.sign_up_tab);
        field(R.id.registration_email).setText("ann@example");
        click(R.id.registration_submit);
        // Only a malformed email was entered, so the submit must flag both the missing first name
        // and the invalid email.
        assertEquals("Enter your first name", String.valueOf(field(R.id.registration_name).getError()));
        assertEquals("This e-mail is not valid", String.valueOf(field(R.id.registration_email).getError()));
        signUp("Ann", "ann@example.com", "secret1");
        await(screen::isFinishing);
        assertEquals("Ann", user("ann@example.com").get("first_name"));
        // Besides the server record, the client's own registration manager must now report the
        // user as registered.
        assertTrue(RegistrationManager.getInstance(app).isRegistered());

        open();
        // Storage read permission is granted before the picture tap, which then starts a picker
        // for a result.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        click(R.id.sign_up_tab);
        click(R.id.registration_image);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/picture/1");
        // The picked Uri is backed by a three-byte stream, giving the uploaded picture a known
        // size to compare later.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        signUp("Bob", "bob@example.com", "secret2");
        await(screen::isFinishing);
        String url = (String) user("bob@example.com").get("picture");
        // The server keeps the picture under an uploads path; fetching from "uploads/" onward must
        // return exactly the three bytes supplied above.
        assertEquals(3, StationServerSupport.fetch(url.substring(url.indexOf("uploads/"))).length);

        // No tab is clicked here, so the email and password go into the fields the screen shows
        // first, which sign in.
        open();
        field(R.id.registration_email).setText("ann@example.com");
        field(R.id.registration_password).setText("wrong-password");
        click(R.id.registration_submit);
        // A wrong password must leave the screen open and show the failure toast; the right one
        // then finishes it.
        await(() -> "Signing in failed".equals(ShadowToast.getTextOfLatestToast()));
        field(R.id.registration_password).setText("secret1");
        click(R.id.registration_submit);
        await(screen::isFinishing);

        open();
        field(R.id.registration_email).setText("bob@example.com");
        field(R.id.registration_password).setText("secret2");
        click(R.id.registration_submit);
        await(screen::isFinishing);
        // Both sign-ins matched existing accounts, so the server still holds only the two
        // registrations made by sign-up.
        assertEquals(2, StationServerSupport.server().registrations().size());
    }

    @Test
    public void signsInWithFacebookGoogleAndTwitter() throws Exception {
        open();
        // For Facebook a click alone finishes the screen, and the server then holds a fixed test
        // user for that provider.
        click(R.id.facebook_login_button);
        await(screen::isFinishing);
        assertEquals("Fiona", user("fiona@example.com").get("first_name"));
        assertEquals("https://example.com/fiona.png", user("fiona@example.com").get("picture"));
        assertEquals("facebook", user("fiona@example.com").get("type"));

        open();
        click(R.id.google_login_button);
        // Google sign-in goes through an activity for result; its own intent is handed back as the
        // result data to complete it.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, signIn);
        await(screen::isFinishing);
        assertEquals("Google", user("gina@example.com").get("last_name"));

        open();
        click(R.id.twitter_login_button);
        await(screen::isFinishing);
        assertEquals("Twitter", user("tom@example.com").get("last_name"));
        assertEquals("tw-test-token", user("tom@example.com").get("token"));
        // After the Twitter sign-in the stored email user must be set.
        assertNotEquals(null, PreferenceSettings.getInstance().getEmailUser());
    }
}
