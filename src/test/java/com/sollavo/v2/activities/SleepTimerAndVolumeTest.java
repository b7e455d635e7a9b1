/*
 * Plays the live stream in the full player against a local station server, using a real-time audio
 * track shadow, to test the sleep timer and the mini player's mute button. openLivePlayer reaches
 * the player as a user would, by tapping the Stream tile on the home tab, then waits until the
 * live path plays. The sleep timer is driven through the more-actions dialog and a second list
 * dialog, with the main looper's clock moved ahead to make it fire. tearDown clears the static
 * state of the playback helper, data store and timer singleton so tests do not see each other's
 * leftovers.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.FullPlayerTest.findText;
import static com.sollavo.v2.activities.FullPlayerTest.tap;
import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.utils.SleepTimerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class SleepTimerAndVolumeTest {

    /**
     * Both tests wait for playback of this live path on the test server.
     */
    private static final String LIVE = "/stations/1001/live.wav";

    private final ServiceDriver driver = new ServiceDriver();

    @After
    public void tearDown() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        StationServerSupport.stop();
        ReflectionHelpers.setStaticField(SleepTimerManager.class, "instance", null);
    }

    /** The full player of the live stream, opened by a tap on the main screen's Stream tile. */
    private ExpandedPlayerActivity openLivePlayer() throws Exception {
        driver.loadClient();
        driver.bind();
        TabsBaseActivity main = driver.open(TabsBaseActivity.class, new Intent()).get();
        // A one-slot array lets the lambda below store the home view it finds, since a lambda may
        // only capture effectively final locals.
        View[] home = new View[1];
        driver.await(() -> (home[0] = main.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView()) != null
                && findText(home[0], "Stream") != null);
        // Called before the tap so that the next call yields the screen the Stream tile starts.
        nextScreen(main);
        tap(findText(home[0], "Stream"));
        ExpandedPlayerActivity player = driver.open(ExpandedPlayerActivity.class, nextScreen(main)).get();
        driver.awaitPlaying(LIVE);
        return player;
    }

    /** Taps the item of that title in a list dialog. */
    private static void pick(AlertDialog dialog, String title) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // contentEquals compares text whatever the CharSequence type, so styled item titles
            // still match a plain string.
            if (title.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the missing title as the message when no item matches.
        throw new AssertionError(title);
    }

    /** Picks the sleep timer from the player's more actions, then the choice of that title. */
    private void sleepTimer(ExpandedPlayerActivity player, String choice) throws Exception {
        player.findViewById(R.id.moreActions).performClick();
        // The actions dialog fragment appears asynchronously, so the test waits for its tag before
        // reading its dialog.
        driver.await(() -> player.getSupportFragmentManager().findFragmentByTag("actions_dialog") != null);
        pick((AlertDialog) ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("actions_dialog")).getDialog(), "Sleep timer");
        // The sleep timer item opens a second list dialog, the latest one shown, holding the
        // durations and the cancel choice.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), choice);
        driver.deliver();
    }

    @Test
    public void aSleepTimerStopsTheLiveStream_cancelledItLetsItPlayOn() throws Exception {
        ExpandedPlayerActivity player = openLivePlayer();
        sleepTimer(player, "15 minutes");
        sleepTimer(player, "Cancel the sleep timer");
        // Sixteen minutes passes the fifteen-minute mark by one, so a timer still armed would have
        // fired; playback going on proves the cancel worked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        driver.deliver();
        driver.awaitPlaying(LIVE);

        sleepTimer(player, "15 minutes");
        // Without a cancel, the same sixteen minutes must leave the helper idle with STOP as its
        // last action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        driver.await(() -> PlaybackServiceHelper.isIdle() && PlaybackService.ACTION_STOP.equals(PlaybackServiceHelper.getLastAction()));
    }

    @Test
    public void muteFromThePlayerBarSilencesThePlayer_unmuteRestoresIt() throws Exception {
        ExpandedPlayerActivity player = openLivePlayer();
        View mute = player.findViewById(R.id.miniPlayer).findViewById(R.id.mini_player_mute);
        driver.await(mute::isShown);
        // Reaches the Player inside the playback service through two private fields to read its
        // actual volume.
        Player exo = ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.getInstance(), "playerWrapper"), "_player");

        mute.performClick();
        // Muting is accepted as a volume at or below 0.001 rather than exactly zero, with the
        // button now offering Unmute; unmuting must restore the full volume of 1.
        driver.await(() -> exo.getVolume() <= 0.001f && "Unmute".contentEquals(mute.getContentDescription()));
        mute.performClick();
        driver.await(() -> exo.getVolume() == 1f && "Mute".contentEquals(mute.getContentDescription()));
    }
}
