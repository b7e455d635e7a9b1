/*
 * Drives wake-up alarms and show reminders end to end under Robolectric. Each test schedules
 * through the app's alarm classes and reads the PendingIntent from the shadow AlarmManager. It
 * sends that PendingIntent itself, and ServiceDriver hands the resulting service starts to
 * PlaybackService. Outcomes are read from the playback state, the posted notifications, the
 * started activities and the log. Wake-up alarms stream from the station server that loadClient
 * starts, which the last test stops and restarts.
 */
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
import android.os.Looper;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class AlarmsTest {

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;
    /**
     * Kept as the shadow so tests can peek at and list the alarms the app scheduled instead of
     * waiting for them to go off.
     */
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

    /**
     * Returns null once the notification is cancelled, which the snooze step checks.
     */
    private Notification alarmNotification() {
        return shadowOf(notifications).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID);
    }

    /**
     * Sending the alarm's PendingIntent makes it go off now; deliver then passes any service start
     * the receiver made to PlaybackService.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        driver.deliver();
    }

    /**
     * The played show must be the station's live stream: for "1002" the URL has to end in
     * /stations/1002/live.wav, so playback of another station does not satisfy the wait.
     */
    private void awaitStationPlaying(String stationId) throws Exception {
        driver.await(() -> PlaybackServiceHelper.isPlaying() && PlaybackDataStore.getInstance().getPlayedShow() != null
                && PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl().endsWith("/stations/" + stationId + "/live.wav"));
    }

    @Test
    public void wakeUpAlarmPlaysItsStationAndCanBeSnoozedAndDismissed() throws Exception {
        Calendar in1h = Calendar.getInstance();
        // Calendar.add rolls the day as well, so near midnight the hour wraps to 0 and the alarm
        // is still an hour ahead.
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        AlarmWakeUpManager.getInstance().setContext(app);
        // The last argument, 5, is the music volume the test expects once the alarm plays.
        AlarmWakeUpManager.getInstance().setAlarm("1002", in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), 0, 5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // The alarm is fired at once rather than an hour later; only its type and future trigger
        // time were checked.
        fire(alarm);
        awaitStationPlaying("1002");
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification notification = alarmNotification();
        assertEquals("Wake up with Beta Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dismiss", notification.actions[0].title.toString());
        assertEquals("Snooze", notification.actions[1].title.toString());

        // actions[1] is Snooze: it must stop playback, remove the notification and schedule a new
        // alarm more than nine minutes out.
        notification.actions[1].actionIntent.send();
        driver.deliver();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertNull(alarmNotification());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime - System.currentTimeMillis() > 9 * 60_000);

        fire(snoozed);
        awaitStationPlaying("1002");
        // actions[0] is Dismiss, which must stop playback and open SplashActivity.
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
        // Two reminders share one id, one an hour in the past and one an hour ahead.
        reminders.scheduleAlarm("show-101", past, "Morning Drive", "on air");
        reminders.scheduleAlarm("show-101", soon, "Morning Drive", "on air in an hour");

        // With false both dates are counted; with true only the future one is, so the flag leaves
        // out past dates.
        assertEquals(2, reminders.getAlarmDates("show-101", false).size());
        assertEquals(1, reminders.getAlarmDates("show-101", true).size());
        // Index 1 is taken to be the reminder set for an hour ahead, and the trigger time
        // assertion confirms it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(soon.getTimeInMillis(), alarm.triggerAtTime);

        fire(alarm);
        Notification notification = shadowOf(notifications).getNotification(AlarmReceiver.REMINDER_NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("Morning Drive", notification.extras.getString(Notification.EXTRA_TITLE));

        reminders.removeAlarms("show-101");
        // After removal the id yields null rather than an empty list, and the fired alarm's
        // PendingIntent is cancelled.
        assertNull(reminders.getAlarmDates("show-101", false));
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }

    private ShadowAlarmManager.ScheduledAlarm setWakeUpAlarm(String stationId) {
        Calendar in1h = Calendar.getInstance();
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        AlarmWakeUpManager.getInstance().setContext(app);
        AlarmWakeUpManager.getInstance().setAlarm(stationId, in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), 0, 5);
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void aWakeUpAlarmAfterAReminderStaysSilent() throws Exception {
        Calendar in2h = Calendar.getInstance();
        in2h.add(Calendar.HOUR_OF_DAY, 2);
        new AlarmManagerWrapper().scheduleAlarm("show-101", in2h, "Morning Drive", "on air");
        // The reminder fires before any wake-up alarm is set, so it has already run in this
        // process when the alarm goes off.
        fire(alarms.peekNextScheduledAlarm());

        fire(setWakeUpAlarm("1002"));
        // The wake-up notification's channel must carry no sound once a reminder has fired.
        assertNull(notifications.getNotificationChannel(alarmNotification().getChannelId()).getSound());
    }

    @Test
    public void aWakeUpAlarmWithoutNetworkAsksForTheShowAgainAfterAPauseAndPlaysOnceItIsBack() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = setWakeUpAlarm("1001");
        // With no current show and the server down, the alarm's request for the show has to fail.
        SollavoDataStore.getInstance().setCurrentShow(null);
        StationServerSupport.stop();
        fire(alarm);
        // 100 steps of 10 ms move the test clock by one second, and the short real sleeps let
        // background work progress.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        long failures = ShadowLog.getLogsForTag("Sollavo").stream()
                .filter(log -> log.msg.startsWith("AlarmReceiver: Failed to receive current show")).count();
        // At most one failed request in that second means the receiver pauses before asking again.
        assertTrue("failures: " + failures, failures <= 1);

        // Restarting the server must let a later request fetch the show and start station 1001.
        StationServerSupport.server();
        awaitStationPlaying("1001");
    }
}
