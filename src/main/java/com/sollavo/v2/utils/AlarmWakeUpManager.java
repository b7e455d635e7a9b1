package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Calendar;

/**
 * The wake-up alarm: it schedules the broadcast that makes AlarmReceiver play the alarm's
 * station, snoozes it, stops it, and sets up its next repeat.
 */
public class AlarmWakeUpManager {

    /** The extra that tells a show reminder from the wake-up alarm. */
    public static final String IS_REMINDER_ALARM = "IS_REMINDER_ALARM";

    private static final String ACTION_WAKE_UP = "com.sollavo.core.alarm.WAKE_UP";
    private static final int WAKE_UP_REQUEST_CODE = 18652;
    private static final long SNOOZE_MS = 10 * 60 * 1000;
    private static final long RING_MS = 60 * 60 * 1000;

    private static AlarmWakeUpManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRinging = this::stopAlarm;
    private Context context;
    private boolean prorogue;

    public static synchronized AlarmWakeUpManager getInstance() {
        if (instance == null) {
            instance = new AlarmWakeUpManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context() {
        return context != null ? context : SollavoApplication.getAppContext();
    }

    /**
     * Sets the wake-up alarm: it plays the station at the given time, on the days of the bit set
     * (1 << Calendar.SUNDAY ...), or once when none is set, at the given music volume.
     */
    public void setAlarm(String stationId, int hour, int minute, int days, int volume) {
        PreferenceSettings.getInstance().setAlarm(stationId, hour, minute, days, volume);
        PreferenceSettings.getInstance().setAlarmExists(true);
        setProrogue(false);
        schedule(nextTime(Calendar.getInstance(), hour, minute, days).getTimeInMillis());
    }

    /** Silences the ringing alarm: playback stops and its notification goes. */
    public void stopAlarm() {
        handler.removeCallbacks(stopRinging);
        PlaybackServiceHelper.stop(context());
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(AlarmReceiver.ALARM_NOTIFICATION_ID);
        WakeLocker.getInstance().release();
    }

    /** Rings again in ten minutes; a second snooze before then changes nothing. */
    public void snoozeAlarm(boolean stopPlayback) {
        if (stopPlayback) {
            stopAlarm();
        }
        if (!prorogue) {
            setProrogue(true);
            schedule(System.currentTimeMillis() + SNOOZE_MS);
        }
    }

    /** True while the alarm is snoozed. */
    public void setProrogue(boolean prorogue) {
        this.prorogue = prorogue;
    }

    /** A ringing alarm that nobody stops goes quiet after an hour. */
    public void configureStopTimer() {
        handler.removeCallbacks(stopRinging);
        handler.postDelayed(stopRinging, RING_MS);
    }

    /** Schedules the alarm's next repeat; false when it does not repeat. */
    public boolean setupNextAlarmIfNeed() {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        if (settings.getAlarmDays() == 0) {
            return false;
        }
        Calendar after = Calendar.getInstance();
        after.add(Calendar.MINUTE, 1);
        schedule(nextTime(after, settings.getAlarmHour(), settings.getAlarmMinute(), settings.getAlarmDays()).getTimeInMillis());
        return true;
    }

    /** The alarm no longer fires. */
    public void cancelAlarm() {
        PreferenceSettings.getInstance().setAlarmExists(false);
        setProrogue(false);
        ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(wakeUpIntent());
    }

    private PendingIntent wakeUpIntent() {
        Intent intent = new Intent(context(), AlarmReceiver.class).setAction(ACTION_WAKE_UP);
        return PendingIntent.getBroadcast(context(), WAKE_UP_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void schedule(long timeMs) {
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, wakeUpIntent());
    }

    /** The first time at hour:minute not before from, on one of the days (any day when none). */
    static Calendar nextTime(Calendar from, int hour, int minute, int days) {
        Calendar time = (Calendar) from.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        while (time.before(from) || (days != 0 && (days & (1 << time.get(Calendar.DAY_OF_WEEK))) == 0)) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        return time;
    }
}
