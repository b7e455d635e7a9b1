/*
 * Covers two flows against the local station server. In the first, an alarm set while the second
 * station is chosen, then dismissed from its notification after the listener switched back, opens
 * the app on that second station. In the second, a home tile's image is decoded by Fresco and
 * shown at the width the server serves. Station switches go through the toolbar title's popup
 * chooser, which finishes the main screen so it is reopened from the intent it started.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes into reused bitmaps, which need the native graphics
public class StationSwitchAlarmImagesTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
    }

    /** The main screen as the given screen opens it, once its tabs are made. */
    private TabsBaseActivity openMainScreen(android.app.Activity from) throws Exception {
        // With no previous screen the main screen opens from an empty intent, otherwise from the
        // intent the previous screen started.
        TabsBaseActivity screen = driver.open(TabsBaseActivity.class, from == null ? new Intent() : MainScreenTest.nextScreen(from)).get();
        await(() -> MainScreenTest.tabs(screen).size() > 0);
        return screen;
    }

    /** Picks a station in the toolbar title's chooser; the screen then reopens for it. */
    private TabsBaseActivity choose(TabsBaseActivity screen, int station) throws Exception {
        screen.findViewById(R.id.toolbar_title).performClick();
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the chooser's listener directly with the menu item at that index, as a tap on it
        // would.
        shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(chooser.getMenu().getItem(station));
        await(screen::isFinishing);
        return openMainScreen(screen);
    }

    @Test
    public void dismissingAFiredAlarmOfTheSecondStationInTheFullRadioAppOpensTheAppOnIt() throws Exception {
        Path data = StationServerSupport.dataWithClientFeatures("", "");
        Path config = data.resolve("app-config.json");
        // Full radio app mode is switched on by text replacement, which changes the config only if
        // the false form appears exactly as written.
        Files.writeString(config, Files.readString(config).replace("\"isFullRadioApp\": false", "\"isFullRadioApp\": true"));
        StationServerSupport.serve(data);
        driver.loadClient();
        driver.bind();
        TabsBaseActivity second = choose(openMainScreen(null), 1);
        AlarmActivity alarmScreen = driver.open(AlarmActivity.class, null).get();
        // One hour ahead keeps the chosen time in the future.
        Calendar in1h = Calendar.getInstance();
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        TimePicker time = alarmScreen.findViewById(R.id.alarm_time);
        time.setCurrentHour(in1h.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(in1h.get(Calendar.MINUTE));
        alarmScreen.findViewById(R.id.alarm_set).performClick();

        // Instead of waiting the hour, the next scheduled alarm's PendingIntent is sent at once.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        // The fired alarm must start playback of the second station's live stream.
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/stations/1002/live.wav"));
        // while it rings, the listener goes back to the first station
        choose(second, 0);
        // Sends the first action of the alarm notification, the one the test name calls dismissing
        // it.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID).actions[0].actionIntent.send();
        Intent splash;
        // Delivers pending work and takes started activities one by one until the splash screen
        // turns up, skipping the others; the loop also ends when none is left.
        do {
            driver.deliver();
            splash = shadowOf(app).getNextStartedActivity();
        } while (splash != null && !splash.getComponent().getClassName().equals(SplashActivity.class.getName()));
        SplashActivity launcher = driver.open(SplashActivity.class, splash).get();
        // Waits until the splash screen starts its next screen, from which the main screen is
        // opened.
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        TabsBaseActivity main = openMainScreen(launcher);
        // The reopened main screen must show the second station's name, not the first station
        // chosen last.
        assertEquals("Beta Radio", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aHomeTilesImageFromTheServerIsDecodedAndShown() throws Exception {
        driver.loadClient();
        driver.bind();
        TabsBaseActivity screen = openMainScreen(null);
        // The PNG as served is decoded with ImageIO so its width can be compared with the drawable
        // shown.
        int served = ImageIO.read(new ByteArrayInputStream(StationServerSupport.fetch("images/tile-stream.png"))).getWidth();
        // Fresco loads asynchronously; -1 means no visible tile image has been found yet.
        await(() -> imageWidth(screen.getWindow().getDecorView()) > 0);
        assertEquals(served, imageWidth(screen.getWindow().getDecorView()));
    }

    /** The width of the image (not the placeholder) the first home tile shows; -1 while it shows none. */
    private static int imageWidth(View view) {
        // Views are searched depth first, and the first visible home tile image found gives the
        // result.
        if (view.getId() == R.id.home_tile_image && view.isShown()) {
            // the hierarchy's fade layers: background, placeholder, then the actual image
            Drawable layers = ((SimpleDraweeView) view).getHierarchy().getTopLevelDrawable().getCurrent();
            // Layer 2 holds the actual image, and its intrinsic width is that of the decoded
            // bitmap.
            return ((FadeDrawable) layers).getDrawable(2).getIntrinsicWidth();
        }
        int width = -1;
        // Children are tried in order until one returns a width of zero or more, so a view without
        // children returns -1.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && width < 0; i++) {
            width = imageWidth(((ViewGroup) view).getChildAt(i));
        }
        return width;
    }
}
