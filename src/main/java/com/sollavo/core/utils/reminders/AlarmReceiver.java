/*
 * Receives both reminder and wake-up alarm broadcasts and tells them apart with the
 * IS_REMINDER_ALARM extra. A reminder only posts a sounding notification that opens
 * SplashActivity. A wake-up alarm takes a wake lock and tries to switch to the alarm station. If
 * that does not happen, it plays the current show, or fetches it first and retries until it gets
 * it. It then posts a silent full-screen alarm notification with dismiss and snooze actions, sets
 * the music volume and arranges the stop timer and the next alarm.
 */
package com.sollavo.core.utils.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.nobexinc.v2.rc.R;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The reminder and the alarm use different notification ids, so each replaces only an earlier
     * notification of its own kind.
     */
    public static final int ALARM_NOTIFICATION_ID = 18651;
    public static final int REMINDER_NOTIFICATION_ID = 18653;
    private static final String CHANNEL_ID = "high_priority_channel";
    private static final String SILENT_CHANNEL_ID = "silent_alarm_channel";
    /**
     * Pause in milliseconds before another current-show request after a failed one.
     */
    private static final long CURRENT_SHOW_RETRY_MS = 5000;
    /**
     * Cached by getNotificationManager on first use and then reused for the life of this receiver
     * instance.
     */
    private NotificationManager nManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("AlarmReceiver", "AlarmReceiver.onReceive has been called");

        if (intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false)) {
            String title = intent.getStringExtra("TITLE_KEY");
            String message = intent.getStringExtra("MESSAGE_KEY");
            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));

            if (getNotificationManager(context) != null) {
                Logger.logD("AlarmReceiver: Show Reminder notification");
                getNotificationManager(context)
                        .notify(REMINDER_NOTIFICATION_ID, buildNotification(context, title, message, SplashActivity.class, false));
            }

            // A reminder returns here, so it takes no wake lock and starts no playback.
            return;
        }

        Logger.logD("AlarmReceiver: now should launch the alarm activity");

        WakeLocker.getInstance().acquire(context);
        AlarmWakeUpManager.getInstance().setContext(context);

        // Registered before startAlarm, so a station switch started there plays live on its
        // callback unless something is already playing.
        StationSwitcher.getInstance(null).setOnStationSwitchedListener(() -> {
            Logger.logD("AlarmReceiver: Received current show after station switch.");
            if (!isPlaying()) {
                Logger.logD("AlarmReceiver: Start play");
                PlaybackServiceHelper.playLive(context);
            }
        });

        startAlarm(context);
    }

    /**
     * The silent flag chooses the channel, the category, the dismiss and snooze actions and
     * whether sound is set. The full-screen intent opens activityClass.
     */
    private Notification buildNotification(Context context, String title, String message, Class activityClass,
                                           boolean silent) {
        // Silent alarms and sounding reminders each have a channel of their own, since Android keeps
        // the sound settings from a channel's first creation on O and later.
        initChannels(context, silent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, silent ? SILENT_CHANNEL_ID : CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_white)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setCategory(silent ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
                .setFullScreenIntent(getPendingIntent(context, activityClass), true);

        if (silent) {
            builder.addAction(getAction(context, PlaybackService.ACTION_DISMISS,
                    LocaleUtils.getInstance().getString(R.string.alarm_shut_down_title), R.drawable.ic_delete));
            builder.addAction(getAction(context, PlaybackService.ACTION_SNOOZE,
                    LocaleUtils.getInstance().getString(R.string.alarm_prorogue_title), R.drawable.ic_timer));
        }

        if (!silent) {
            // Before O there are no channels, so the reminder sound is set on the notification
            // itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        } else {
            // setDefaults(0) also turns off the default sound, vibration and lights for the silent
            // alarm.
            builder.setSound(null).setDefaults(0);
        }

        return builder.build();
    }

    /**
     * Request code 0 is shared, but intents for different activity classes do not match, so each
     * class gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private PendingIntent getPendingIntent(Context context, Class activityClass) {
        Intent resultIntent = new Intent(context, activityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * When playSelectedStation returns false, playback starts here, either at once if a current
     * show is cached or after requestForCurrentShow fetches one.
     */
    private void startAlarm(Context context) {
        if (!StationSwitcher.getInstance(null).
                playSelectedStation(PreferenceSettings.getInstance().getAlarmsStation())) {
            if (SollavoDataStore.getInstance().getCurrentShow() != null) {
                if (!isPlaying()) {
                    PlaybackServiceHelper.playLive(context);
                }
                Logger.logD("AlarmReceiver: Current show exists. Start Playing");
            } else {
                Logger.logD("AlarmReceiver: Current show not exists. Request for current show");
                requestForCurrentShow(context);
            }
        }

        if (getNotificationManager(context) != null) {
            Logger.logD("AlarmReceiver: Show Alarm notification");
            // The alarm title formats the localized alarm text with the current station name; the
            // message is null.
            getNotificationManager(context).notify(ALARM_NOTIFICATION_ID,
                    buildNotification(context, String.format(LocaleUtils.getInstance().getString(R.string.alarm_notification_text),
                            SollavoDataStore.getInstance().getCurrentStationName()), null, AlarmActivity.class, true));
        }

        configAlarmVolume(context);
        // Clears the prorogue flag before the stop timer is configured.
        AlarmWakeUpManager.getInstance().setProrogue(false);
        AlarmWakeUpManager.getInstance().configureStopTimer();

        // If there is not next Alarm, reset alarm exist flag in settings
        if (!AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed()) {
            Logger.logD("AlarmReceiver: Next Alarm NOT exists. ");
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }

    /**
     * Buffering counts as playing, so playLive is not called again while a stream is still
     * starting.
     */
    private boolean isPlaying() {
        PlaybackService playbackService = PlaybackService.getInstance();

        return (playbackService != null &&
                playbackService.isPlaying()) ||
                PlaybackServiceHelper.isPlaying() ||
                PlaybackServiceHelper.isBuffering();
    }

    private void requestForCurrentShow(final Context context) {
        new CurrentShowRequest(SollavoDataStore.getInstance().getCurrentStationId()).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String message) {
                Logger.logD("AlarmReceiver: Failed to receive current show. retry request");
                // Retries after a pause, with no limit, so it keeps requesting for as long as
                // failures continue.
                new Handler(Looper.getMainLooper()).postDelayed(() -> requestForCurrentShow(context), CURRENT_SHOW_RETRY_MS);
            }

            @Override
            public void onSuccess(ModelRequest request, Model model) {
                Logger.logD("AlarmReceiver: Received current show");
                // Caching the show means later getCurrentShow calls find it instead of requesting
                // it again.
                SollavoDataStore.getInstance().setCurrentShow((ShowModel) model);
                if (!isPlaying()) {
                    Logger.logD("AlarmReceiver: Start Playing");
                    PlaybackServiceHelper.playLive(context);
                }
            }
        });
    }

    private void configAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = PreferenceSettings.getInstance().readAlarmVolume(context);

        Logger.logD("AlarmReceiver: Set Alarm volume to " + volume);
        // Sets the music stream, the one the alarm plays on, to the stored alarm volume; flags 0
        // shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Does nothing below O or when no NotificationManager is available. Otherwise it creates the
     * high-importance channel picked by the silent flag.
     */
    public void initChannels(Context context, boolean silent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        if (getNotificationManager(context) == null)
            return;

        NotificationChannel channel = new NotificationChannel(silent ? SILENT_CHANNEL_ID : CHANNEL_ID,
                silent ? "Alarm notification" : "Reminder notification", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Displays, when alarm appears");

        if (!silent) {
            // The reminder channel uses the default notification sound with sonification
            // attributes; the silent channel has no sound.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        } else {
            channel.setSound(null, null);
        }
        getNotificationManager(context).createNotificationChannel(channel);
    }

    private NotificationManager getNotificationManager(Context context) {
        if (nManager == null) {
            nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }

    /**
     * Each action starts PlaybackService with the given action string. The two actions share
     * request code 1 but differ in action, so they stay separate PendingIntents.
     */
    private NotificationCompat.Action getAction(Context context, String action, String title, int icon) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a background app may only start the service as a foreground service, so
            // getForegroundService is used there.
            pendingIntent = PendingIntent.getForegroundService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }
}
