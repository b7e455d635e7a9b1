/*
 * Tests that a show liked in the full player is listed on the Favorites page and comes off it by
 * unliking or in edit mode. It also checks that a reminder set from the player's actions sheet is
 * listed on the Reminders page, where removing it cancels its scheduled alarm. openPlayer builds
 * the main screen, taps a home tile and waits for playback; openFromDrawer then opens a page by
 * its drawer title on that same main screen, so it must run after openPlayer. confirm presses the
 * positive button of the latest dialog once it shows the given text. Teardown nulls
 * RemindersManager's static instance by reflection so the next test builds a new one.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.v2.activities.FullPlayerTest.findText;
import static com.sollavo.v2.activities.FullPlayerTest.tap;
import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class FavoritesAndRemindersTest {

    private final ServiceDriver driver = new ServiceDriver();
    private TabsBaseActivity main;

    @After
    public void tearDown() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        StationServerSupport.stop();
        ReflectionHelpers.setStaticField(RemindersManager.class, "instance", null);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // Fails at once when the intent targets another screen, before the driver opens anything.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return driver.open(type, intent);
    }

    /** The full player that the main screen's home tile of that title opens, once it plays. */
    private ExpandedPlayerActivity openPlayer(String tile) throws Exception {
        driver.loadClient();
        driver.bind();
        // An explicit intent, so that open's component check passes.
        main = open(TabsBaseActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabsBaseActivity.class)).get();
        // The first tab's fragment and its view are built later, so both are null-checked before
        // the tile text is searched; findText matches shown views only.
        await(() -> main.getTabsMenuAdapter().getActuallyVisibleFragment(0) != null
                && findText(main.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView(), tile) != null);
        // Called before the tap with its result dropped, so the next call returns the player
        // intent.
        nextScreen(main);
        tap(findText(main.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView(), tile));
        ExpandedPlayerActivity player = open(ExpandedPlayerActivity.class, nextScreen(main)).get();
        // Returns only once the service plays, so callers can use the player's actions at once.
        driver.await(PlaybackServiceHelper::isPlaying);
        return player;
    }

    /** The screen that the main screen's drawer row of that title opens, under its title. */
    private <T extends Activity> ActivityController<T> openFromDrawer(String title, Class<T> type) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Clicks every row whose title matches, not only the first.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((PageModel) drawer.getAdapter().getItem(i)).getTitle())) {
                drawer.performItemClick(null, i, i);
            }
        }
        ActivityController<T> controller = open(type, nextScreen(main));
        // The opened page must show the drawer title in its toolbar.
        assertEquals(title, ((TextView) controller.get().findViewById(R.id.toolbar_title)).getText().toString());
        return controller;
    }

    /** The titles that the page's list shows. */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.page_list);
        List<String> titles = new ArrayList<>();
        // A page with no page_list gives an empty list; each row view is built fresh by the
        // adapter, so the titles follow the adapter's data rather than what is drawn on screen.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static void tapRow(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.page_list);
        list.performItemClick(null, position, position);
    }

    private void confirm(String message) throws Exception {
        // Only the latest dialog is examined, and it must be showing with the message before its
        // positive button is pressed.
        driver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until that dialog has closed, so the next step sees its result.
        driver.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLikedShowIsListedOnTheFavoritesPage_editModeOrUnlikingTakesItOff() throws Exception {
        ExpandedPlayerActivity player = openPlayer("Listen Again");
        View like = player.findViewById(R.id.likeAction);
        like.performClick();
        // The liked state is set on the app's own threads, so the test polls for it.
        driver.await(like::isSelected);
        ActivityController<FavoritesActivity> favorites = openFromDrawer("Favorites", FavoritesActivity.class);
        // The page fills asynchronously and must list exactly one row.
        await(() -> rows(favorites.get()).equals(Collections.singletonList("Morning Drive")));

        like.performClick();
        driver.await(() -> !like.isSelected());
        // After pause and resume the list is asserted at once, with no wait, so the page must
        // reread favourites on resume.
        favorites.pause().resume();
        assertEquals(Collections.emptyList(), rows(favorites.get()));

        like.performClick();
        driver.await(like::isSelected);
        favorites.pause().resume();
        assertEquals(Collections.singletonList("Morning Drive"), rows(favorites.get()));
        // Edit mode is reached through the overflow popup; the click listener is invoked directly
        // on the shadow popup.
        shadowOf(favorites.get()).clickMenuItem(R.id.action_more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.action_edit).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        // In edit mode a tap on a row removes it rather than opening it.
        tapRow(favorites.get(), 0);
        assertEquals(Collections.emptyList(), rows(favorites.get()));
    }

    @Test
    public void aReminderSetInThePlayerIsListedOnTheRemindersPage_removingItThereCancelsItsAlarm() throws Exception {
        ExpandedPlayerActivity player = openPlayer("Stream");
        // The live show's name is kept now, because the Reminders page must list exactly that
        // title.
        String live = SollavoDataStore.getInstance().getCurrentShow().getName();
        // Reminders must be loaded before the actions sheet is opened.
        driver.await(() -> RemindersManager.getInstance().getReminders() != null);
        player.findViewById(R.id.moreActions).performClick();
        driver.await(() -> player.getSupportFragmentManager().findFragmentByTag("actions_dialog") != null);
        ListView actions = ((AlertDialog) ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("actions_dialog")).getDialog()).getListView();
        // Clicks every sheet item titled Reminder.
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if ("Reminder".contentEquals((CharSequence) actions.getAdapter().getItem(i))) {
                actions.performItemClick(null, i, i);
            }
        }
        confirm("Remind you when this show starts?");
        // The alarm's operation is kept so its cancellation can be checked after the reminder is
        // removed.
        PendingIntent alarm = shadowOf((AlarmManager) player.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;

        ActivityController<RemindersActivity> reminders = openFromDrawer("Reminders", RemindersActivity.class);
        await(() -> rows(reminders.get()).equals(Collections.singletonList(live)));
        tapRow(reminders.get(), 0);
        confirm("Stop reminding you of this show?");
        // Confirming the removal cancels that same PendingIntent and empties the list.
        assertTrue(shadowOf(alarm).isCanceled());
        assertEquals(Collections.emptyList(), rows(reminders.get()));
    }
}
