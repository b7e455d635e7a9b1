package com.sollavo.core.utils.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class AlarmsTest {

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void loadStation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver.loadClient();
    }

    @After
    public void stopService() {
        driver.destroy();
    }

    private Notification alarmNotification() {
        return shadowOf(notifications).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        driver.deliver();
    }

    private void awaitStationPlaying(String stationId) throws Exception {
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/stations/" + stationId + "/live.wav"));
    }

    @Test
    public void wakeUpAlarmPlaysItsStationAndCanBeSnoozedAndDismissed() throws Exception {
        Calendar in1h = Calendar.getInstance();
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        AlarmWakeUpManager.getInstance().setContext(app);
        AlarmWakeUpManager.getInstance().setAlarm("1002", in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), 0, 5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        fire(alarm);
        awaitStationPlaying("1002");
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification notification = alarmNotification();
        assertEquals("Wake up with Beta Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dismiss", notification.actions[0].title.toString());
        assertEquals("Snooze", notification.actions[1].title.toString());

        notification.actions[1].actionIntent.send();
        driver.deliver();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertNull(alarmNotification());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime - System.currentTimeMillis() > 9 * 60_000);

        fire(snoozed);
        awaitStationPlaying("1002");
        alarmNotification().actions[0].actionIntent.send();
        driver.deliver();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void showReminderIsScheduledListedShownAndRemoved() throws Exception {
        AlarmManagerWrapper reminders = new AlarmManagerWrapper();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        reminders.scheduleAlarm("show-101", past, "Morning Drive", "on air");
        reminders.scheduleAlarm("show-101", soon, "Morning Drive", "on air in an hour");

        assertEquals(2, reminders.getAlarmDates("show-101", false).size());
        assertEquals(1, reminders.getAlarmDates("show-101", true).size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(soon.getTimeInMillis(), alarm.triggerAtTime);

        fire(alarm);
        Notification notification = alarmNotification();
        assertNotNull(notification);
        assertEquals("Morning Drive", notification.extras.getString(Notification.EXTRA_TITLE));

        reminders.removeAlarms("show-101");
        assertNull(reminders.getAlarmDates("show-101", false));
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }
}
