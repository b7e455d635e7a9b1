/*
 * Drives the main tab screen through a ServiceDriver under Robolectric and checks where ads
 * appear: a floating ad bound to one drawer page, an interstitial dialog every third tab switch
 * that holds back the rating prompt until it closes, and a cast menu item that stays hidden with
 * no device. Each test opens the main screen with MainScreenTest.openMainScreen and reads started
 * screens with nextScreen. An ad's close control is found by its "Close ad" content description.
 * The driver is destroyed after each test so its services and screens do not carry into the next.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static com.sollavo.v2.activities.MainScreenTest.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.viewpager2.widget.ViewPager2;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.nobexinc.v2.rc.R;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own driver.
     */
    private final ServiceDriver driver = new ServiceDriver();

    @After
    public void tearDown() {
        driver.destroy();
    }

    private TabsBaseActivity openMain() throws Exception {
        return openMainScreen(driver, new Intent()).get();
    }

    /** The close button of the ad over the view, or null. */
    private static View adClose(View root) {
        // Searches the whole tree under root by content description, not by visible text, and
        // keeps the first hit; null means no ad is over that view.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "Close ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theFloatingAdShowsOnAFloatingAdPageAndCloses() throws Exception {
        TabsBaseActivity main = openMain();
        // Called before the click with its result dropped, so that the call after the click
        // returns the intent the drawer row starts.
        nextScreen(main);
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 6, 6);
        Intent record = nextScreen(main);
        assertEquals(RecordVoiceActivity.class.getName(), record.getComponent().getClassName());
        Activity page = driver.open(RecordVoiceActivity.class, record).get();
        View root = page.getWindow().getDecorView();
        // The ad comes up on the app's own threads, so the test polls; the main screen must have
        // no close control, so the ad belongs to this page only.
        driver.await(() -> adClose(root) != null);
        assertNull(adClose(main.getWindow().getDecorView()));

        adClose(root).performClick();
        // One click removes the close control from the page's tree.
        assertNull(adClose(root));
    }

    /** Moves to the next page without the smooth scroll, which Robolectric's layout reports as a second selection. */
    private static void switchTab(ViewPager2 pager) {
        // Wraps past the last tab: with 3 tabs, item 2 becomes (2 + 1) % 3 = 0, so the loop can
        // switch forever.
        pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getItemCount(), false);
        // Runs the queued main-looper work so the page-change handling has finished before the
        // caller checks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyThirdTabSwitchShowsAnInterstitial_theRatingPromptWaitsUntilItCloses() throws Exception {
        // Writing true and then false leaves the flag stored as false before the screen opens,
        // whatever an earlier test left.
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(true);
        PreferenceSettings.getInstance().setSuccessLoadTabActivity(false);
        TabsBaseActivity main = openMain();
        ViewPager2 tabs = main.findViewById(R.id.tabMainMenu);
        // At most three switches, stopping at the first dialog; if none shows, the next line fails
        // on a null dialog.
        for (int i = 0; i < 3 && ShadowDialog.getLatestDialog() == null; i++) {
            switchTab(tabs);
        }
        View ad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(main.isAdVisible);

        // the prompt asked for when the screen opened comes due while the ad shows
        Thread.sleep(10_500);
        // The sleep above is wall-clock time; idle then runs the main-looper tasks that came due,
        // and the rating dialog must still be absent while isAdVisible holds.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating_dialog"));

        adClose(ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isAdVisible);
        // The prompt is only added after the ad is closed.
        driver.await(() -> main.getSupportFragmentManager().findFragmentByTag("rating_dialog") != null);

        // The count starts again after the ad: two switches show nothing and the third shows the
        // next interstitial.
        switchTab(tabs);
        switchTab(tabs);
        assertFalse(main.isAdVisible);
        switchTab(tabs);
        assertTrue(main.isAdVisible);
    }

    @Test
    public void tabsSetUpAgainForANewIntentStillShowAnInterstitialOnlyEveryThirdSwitch() throws Exception {
        TabsBaseActivity main = openMain();
        // Delivering a new intent sets the tabs up again; the interstitial must still wait for the
        // third switch rather than fire sooner.
        main.onNewIntent(new Intent());
        ViewPager2 tabs = main.findViewById(R.id.tabMainMenu);
        for (int i = 0; i < 3 && ShadowDialog.getLatestDialog() == null; i++) {
            switchTab(tabs);
        }
        adClose(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        switchTab(tabs);
        switchTab(tabs);
        assertFalse(main.isAdVisible);
        switchTab(tabs);
        assertTrue(main.isAdVisible);
    }

    @Test
    public void castOnSetsUpTheCastButton_withNoDeviceItStaysHiddenAndNoSessionStarts() throws Exception {
        TabsBaseActivity main = openMain();
        MenuItem cast = shadowOf(main).getOptionsMenu().findItem(R.id.media_route_menu_item);
        // The item in the shadow's options menu must be the very object the activity keeps in
        // mediaRouteMenuItem.
        assertEquals(cast, main.mediaRouteMenuItem);
        MediaRouteSelector selector = ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast)).getRouteSelector();
        // The route selector comes from the item's MediaRouteActionProvider and must ask for
        // remote-playback routes.
        assertTrue(selector.hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));
        // the button shows once a cast device is found, which here none is
        assertFalse(MediaRouter.getInstance(main).isRouteAvailable(selector, 0));
        assertFalse(cast.isVisible());
        // No session is open and CastContext reports no devices, so the hidden button is not a
        // failed connection.
        assertNull(CastContext.getSharedInstance(main).getSessionManager().getCurrentCastSession());
        assertEquals(CastState.NO_DEVICES_AVAILABLE, CastContext.getSharedInstance(main).getCastState());
    }
}
