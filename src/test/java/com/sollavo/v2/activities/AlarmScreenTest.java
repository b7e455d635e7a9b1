/*
 * Checks the alarm screen end to end under Robolectric, with RealTimeAudioTrack shadowing audio
 * output. Opened from the main screen's SETTINGS drawer row, the screen stores an alarm in
 * PreferenceSettings and schedules it with the shadowed AlarmManager. Sending that alarm's
 * PendingIntent starts the first station's live stream and posts a notification whose full-screen
 * intent reopens the screen in its ringing state. Snooze and dismiss both bring playback back to
 * INITIAL and remove the notification; snooze also schedules a new alarm more than nine minutes
 * ahead, and a repeat-day alarm can be cancelled from the screen.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class AlarmScreenTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AlarmManager; peekNextScheduledAlarm reads whatever the app
     * scheduled last.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        driver.destroy();
        // The last playback action is static in PlaybackServiceHelper, so it is reset or a later
        // test would start with it.
        PlaybackServiceHelper.setLastAction(null);
    }

    /** The alarm screen as the main screen's settings page opens it. */
    private AlarmActivity openFromMainScreen() throws Exception {
        // The client is loaded and the service bound before the main screen is built, so its tabs
        // can fill.
        driver.loadClient();
        driver.bind();
        TabsBaseActivity main = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        // Tabs appear on the app's own threads; waiting for at least one means the drawer has its
        // pages too.
        await(() -> MainScreenTest.tabs(main).size() > 0);
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The scan stops only at a SETTINGS row, so the drawer must contain one.
        int settings = 0;
        while (((PageModel) drawer.getAdapter().getItem(settings)).getType() != PageModel.Type.SETTINGS) {
            settings++;
        }
        // Called before the click with its result dropped, so the call after it returns the intent
        // the row starts.
        MainScreenTest.nextScreen(main);
        drawer.performItemClick(null, settings, settings);
        Intent opened = MainScreenTest.nextScreen(main);
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, opened).setup().get();
    }

    private String text(AlarmActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Notification alarmNotification() {
        // Looked up by the fixed id AlarmReceiver posts under; null once the notification is
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID);
    }

    /** Fires the alarm, waits for the station to play and opens the screen its notification opens. */
    private AlarmActivity ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the operation does what AlarmManager would do when the alarm fires;
        // driver.deliver() follows before anything is awaited.
        alarm.operation.send();
        driver.deliver();
        // The played show is null-checked before its URL is read, because playback can report
        // playing before the show is set; the URL must end with the first station's live path.
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/stations/1001/live.wav"));
        // The shadow PendingIntent holds the intent it wraps, which is the screen the notification
        // would open.
        Intent opened = shadowOf(alarmNotification().fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, opened).setup().get();
        // The ringing panel shows only for a screen opened this way; the settings path shows it
        // GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_ringing).getVisibility());
        return screen;
    }

    @Test
    public void anAlarmSetFromTheSettingsPageIsStoredFiresSnoozesAndIsDismissed() throws Exception {
        AlarmActivity screen = openFromMainScreen();
        assertEquals("Alpha FM", text(screen, R.id.alarm_station));
        assertEquals("No alarm set", text(screen, R.id.alarm_summary));
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_ringing).getVisibility());
        // One hour ahead of now: at 13:45 the picker gets 14:45; at 23:30 it gets 00:30, so the
        // alarm falls on the next day.
        Calendar in1h = Calendar.getInstance();
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        TimePicker time = screen.findViewById(R.id.alarm_time);
        time.setCurrentHour(in1h.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(in1h.get(Calendar.MINUTE));
        screen.findViewById(R.id.alarm_set).performClick();

        PreferenceSettings settings = PreferenceSettings.getInstance();
        assertTrue(settings.isAlarmExists());
        assertEquals("1001", settings.getAlarmsStation());
        assertEquals(in1h.get(Calendar.HOUR_OF_DAY), settings.getAlarmHour());
        // The summary pads both fields to two digits, for example 07:05 once.
        assertEquals(String.format("%02d:%02d once", in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE)), text(screen, R.id.alarm_summary));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The scheduled trigger must lie in the future, which it does with the hour added.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        AlarmActivity ringing = ring(alarm);
        ringing.findViewById(R.id.alarm_snooze).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertTrue(ringing.isFinishing());
        assertNull(alarmNotification());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        // More than 9 × 60 000 = 540 000 ms ahead of now.
        assertTrue(snoozed.triggerAtTime - System.currentTimeMillis() > 9 * 60_000);

        // The snoozed alarm rings just like the first one.
        ringing = ring(snoozed);
        ringing.findViewById(R.id.alarm_dismiss).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertNull(alarmNotification());
    }

    @Test
    public void anAlarmIsChangedToRepeatDaysAndCancelled() throws Exception {
        AlarmActivity screen = openFromMainScreen();
        TimePicker time = screen.findViewById(R.id.alarm_time);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        screen.findViewById(R.id.alarm_set).performClick();
        LinearLayout days = screen.findViewById(R.id.alarm_days);
        // Day children are indexed by Calendar constant minus one: MONDAY (2) is child 1 and
        // FRIDAY (6) is child 5.
        days.getChildAt(Calendar.MONDAY - 1).performClick();
        days.getChildAt(Calendar.FRIDAY - 1).performClick();
        // Set is pressed again so the chosen days are stored.
        screen.findViewById(R.id.alarm_set).performClick();
        // Days are kept as a bit mask keyed by Calendar constant: (1 << 2) | (1 << 6) = 4 | 64 =
        // 68.
        assertEquals((1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY), PreferenceSettings.getInstance().getAlarmDays());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        // The next trigger must fall at 07 on one of the two chosen days.
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);

        screen.findViewById(R.id.alarm_cancel).performClick();
        assertFalse(PreferenceSettings.getInstance().isAlarmExists());
        // Cancelling removes the stored alarm, its scheduled trigger and the summary together.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("No alarm set", text(screen, R.id.alarm_summary));
    }
}
