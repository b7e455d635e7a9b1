package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.text.TextUtils;

import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The user's settings and what the app remembers between runs: playback positions, the last
 * played podcast, the wake-up alarm, the next/previous mode and the recently played posts.
 */
public class PreferenceSettings {

    /** The index of normal speed among the player's speeds. */
    public static final int DEFAULT_SPEED_POSITION = 3;
    private static final int RECENT_POSTS_LIMIT = 20;

    private static final String KEY_LAST_PLAYED_SHOW = "last_played_show";
    private static final String KEY_POSITION = "position_";
    private static final String KEY_FINISHED = "finished_";
    private static final String KEY_SPEED_POSITION = "speed_position";
    private static final String KEY_SWITCH_TYPE = "switch_type";
    private static final String KEY_RECENT_POSTS = "recent_posts";
    private static final String KEY_SUBS_TOKEN = "subs_token";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_RECONNECT_CELLULAR = "reconnect_over_cellular";
    private static final String KEY_ALARM_STATION = "alarm_station";
    private static final String KEY_ALARM_HOUR = "alarm_hour";
    private static final String KEY_ALARM_MINUTE = "alarm_minute";
    private static final String KEY_ALARM_DAYS = "alarm_days";
    private static final String KEY_ALARM_VOLUME = "alarm_volume";
    private static final String KEY_ALARM_EXISTS = "alarm_exists";
    private static final String KEY_SHOW_BITMAP = "show_bitmap";
    private static final String KEY_OPENED_FROM_NOTIFICATION = "opened_from_notification";
    private static final String SHOW_BITMAP_FILE = "show_bitmap.png";

    private static PreferenceSettings instance;

    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferencesHelper.getPreferences("settings");
    }

    /** The podcast last played in an on-demand-only app, or null. */
    public PodcastOnlyModel getLastPlayedShow() {
        String json = preferences().getString(KEY_LAST_PLAYED_SHOW, null);
        try {
            return json != null ? new PodcastOnlyModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveShow(PodcastOnlyModel podcast) {
        preferences().edit().putString(KEY_LAST_PLAYED_SHOW, podcast.toString()).apply();
    }

    public void saveShowPosition(String streamUrl, int positionMs, int durationMs) {
        preferences().edit().putInt(KEY_POSITION + streamUrl, positionMs).apply();
    }

    /** Milliseconds into the stream where it was left, or 0. */
    public int getShowPosition(String streamUrl) {
        return preferences().getInt(KEY_POSITION + streamUrl, 0);
    }

    public void removeShowPosition(String streamUrl) {
        preferences().edit().remove(KEY_POSITION + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        preferences().edit().putBoolean(KEY_FINISHED + streamUrl, finished).apply();
    }

    /**
     * The show image kept for offline use (one at a time, in the app's files, under its show's
     * stream URL), or null when the image kept is another show's or none. With clear, the kept
     * image is dropped.
     */
    public Bitmap readShowBitmap(String streamUrl, boolean clear) {
        File file = new File(SollavoApplication.getAppContext().getFilesDir(), SHOW_BITMAP_FILE);
        Bitmap bitmap = null;
        if (file.exists() && TextUtils.equals(preferences().getString(KEY_SHOW_BITMAP, null), streamUrl)) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }
        if (clear) {
            file.delete();
            preferences().edit().remove(KEY_SHOW_BITMAP).apply();
        }
        return bitmap;
    }

    public int getSpeedPosition() {
        return preferences().getInt(KEY_SPEED_POSITION, DEFAULT_SPEED_POSITION);
    }

    /** Keeps the show image for offline use under its show's stream URL (see readShowBitmap). */
    public void writeShowBitmap(String streamUrl, Bitmap bitmap) {
        File file = new File(SollavoApplication.getAppContext().getFilesDir(), SHOW_BITMAP_FILE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            preferences().edit().putString(KEY_SHOW_BITMAP, streamUrl).apply();
        } catch (java.io.IOException e) {
            file.delete();
        }
    }

    public long getPreviousPrerollTime() {
        return preferences().getLong("previous_preroll_time", 0);
    }

    public void setPreviousPrerollTime(long timeMillis) {
        preferences().edit().putLong("previous_preroll_time", timeMillis).apply();
    }

    /** Whether shows download over Wi-Fi only. */
    public boolean getDownloadViaWifi() {
        return preferences().getBoolean("download_via_wifi", false);
    }

    public void setSpeedPosition(int position) {
        preferences().edit().putInt(KEY_SPEED_POSITION, position).apply();
    }

    /** Back to normal speed. */
    public void clearSpeedPosition() {
        setSpeedPosition(DEFAULT_SPEED_POSITION);
    }

    public ShowSwitcherAsync.SwitchType getSwitchType() {
        return ShowSwitcherAsync.SwitchType.fromKey(preferences().getInt(KEY_SWITCH_TYPE, 0));
    }

    public void setSwitchType(ShowSwitcherAsync.SwitchType type) {
        preferences().edit().putInt(KEY_SWITCH_TYPE, type.getKey()).apply();
    }

    /** Whether the player screen was opened from the playback notification. */
    public boolean getOpenedFromNotification() {
        return preferences().getBoolean(KEY_OPENED_FROM_NOTIFICATION, false);
    }

    public void setOpenedFromNotification(boolean opened) {
        preferences().edit().putBoolean(KEY_OPENED_FROM_NOTIFICATION, opened).apply();
    }

    /** Puts the post first in the recently played list. */
    public synchronized void writePostToRecentList(PostModel post) {
        ArrayList<String> recent = PreferencesHelper.getStringArrayPref(preferences(), KEY_RECENT_POSTS);
        if (recent == null) {
            recent = new ArrayList<>();
        }
        recent.remove(post.toString());
        recent.add(0, post.toString());
        while (recent.size() > RECENT_POSTS_LIMIT) {
            recent.remove(recent.size() - 1);
        }
        PreferencesHelper.setStringArrayPref(preferences(), KEY_RECENT_POSTS, recent);
    }

    /** The purchase token of the user's subscription, or null. */
    public String getSubsToken() {
        return preferences().getString(KEY_SUBS_TOKEN, null);
    }

    /** Whether playback continues by itself, e.g. on a cast device once it connects. */
    public boolean isAutoPlay() {
        return preferences().getBoolean(KEY_AUTO_PLAY, true);
    }

    /** Whether a live stream that broke reconnects over cellular data, not only over Wi-Fi. */
    public boolean isReconnectOverCellular() {
        return preferences().getBoolean(KEY_RECONNECT_CELLULAR, false);
    }

    /** The wake-up alarm: the station it plays, its time, its repeat days and its volume. */
    public void setAlarm(String stationId, int hour, int minute, int days, int volume) {
        preferences().edit().putString(KEY_ALARM_STATION, stationId).putInt(KEY_ALARM_HOUR, hour)
                .putInt(KEY_ALARM_MINUTE, minute).putInt(KEY_ALARM_DAYS, days)
                .putInt(KEY_ALARM_VOLUME, volume).apply();
    }

    public String getAlarmsStation() {
        return preferences().getString(KEY_ALARM_STATION, null);
    }

    public int getAlarmHour() {
        return preferences().getInt(KEY_ALARM_HOUR, 0);
    }

    public int getAlarmMinute() {
        return preferences().getInt(KEY_ALARM_MINUTE, 0);
    }

    /** Repeat days as bits: 1 << Calendar.SUNDAY ... 1 << Calendar.SATURDAY; 0 fires once. */
    public int getAlarmDays() {
        return preferences().getInt(KEY_ALARM_DAYS, 0);
    }

    /** The music volume the alarm plays at; without one set, the current music volume. */
    public int readAlarmVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return preferences().getInt(KEY_ALARM_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public boolean isAlarmExists() {
        return preferences().getBoolean(KEY_ALARM_EXISTS, false);
    }

    public void setAlarmExists(boolean exists) {
        preferences().edit().putBoolean(KEY_ALARM_EXISTS, exists).apply();
    }

    // ---------------------------------------------------------------- subscription

    private static final String KEY_DIALOG_FIRING_TIME = "subscription_dialog_firing_time";
    private static final String KEY_INVALID_TOKEN_DIALOG_TIME = "subscription_invalid_token_dialog_time";
    private static final String KEY_ERROR_DIALOG_ATTEMPTS = "subscription_error_dialog_attempts";
    private static final String KEY_ERROR_DIALOG_TIME = "subscription_error_dialog_time";

    public void setSubsToken(String token) {
        preferences().edit().putString(KEY_SUBS_TOKEN, token).apply();
    }

    /** When the "subscribe?" prompt may show next (milliseconds); 0 when never scheduled. */
    public long getDialogFiringTime() {
        return preferences().getLong(KEY_DIALOG_FIRING_TIME, 0);
    }

    public void setDialogFiringTime(long timeMillis) {
        preferences().edit().putLong(KEY_DIALOG_FIRING_TIME, timeMillis).apply();
    }

    /** Until when the "token invalid" dialog is snoozed (milliseconds); 0 for not snoozed. */
    public long getInvalidTokenDialogTime() {
        return preferences().getLong(KEY_INVALID_TOKEN_DIALOG_TIME, 0);
    }

    public void setInvalidTokenDialogTime(long timeMillis) {
        preferences().edit().putLong(KEY_INVALID_TOKEN_DIALOG_TIME, timeMillis).apply();
    }

    /** How many times the subscription error dialog was answered. */
    public int getErrorDialogAttempts() {
        return preferences().getInt(KEY_ERROR_DIALOG_ATTEMPTS, 0);
    }

    public void setErrorDialogAttempts(int attempts) {
        preferences().edit().putInt(KEY_ERROR_DIALOG_ATTEMPTS, attempts).apply();
    }

    /** Until when the subscription error dialog is snoozed (milliseconds); 0 for not snoozed. */
    public long getErrorDialogTime() {
        return preferences().getLong(KEY_ERROR_DIALOG_TIME, 0);
    }

    public void setErrorDialogTime(long timeMillis) {
        preferences().edit().putLong(KEY_ERROR_DIALOG_TIME, timeMillis).apply();
    }

    // ---------------------------------------------------------------- ads

    private static final String KEY_LAST_AD_TIME = "last_ad_time";

    /** When an ad last showed over the app (milliseconds); 0 for never. */
    public long getLastAdTime() {
        return preferences().getLong(KEY_LAST_AD_TIME, 0);
    }

    public void setLastAdTime(long timeMillis) {
        preferences().edit().putLong(KEY_LAST_AD_TIME, timeMillis).apply();
    }

    // ---------------------------------------------------------------- rating

    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_RATING_ANSWER = "rating_answer";
    private static final String KEY_RATING_ANSWER_LAUNCH = "rating_answer_launch";

    /** How many times the main screen was launched (see setSuccessLoadTabActivity). */
    public int getLaunchCount() {
        return preferences().getInt(KEY_LAUNCH_COUNT, 0);
    }

    /** The user's answer to the rating dialog, or null; kept with the launch it was given in. */
    public String getRatingAnswer() {
        return preferences().getString(KEY_RATING_ANSWER, null);
    }

    public int getRatingAnswerLaunch() {
        return preferences().getInt(KEY_RATING_ANSWER_LAUNCH, 0);
    }

    public void setRatingAnswer(String answer) {
        preferences().edit().putString(KEY_RATING_ANSWER, answer)
                .putInt(KEY_RATING_ANSWER_LAUNCH, getLaunchCount()).apply();
    }

    // ---------------------------------------------------------------- push

    private static final String KEY_PUSH_REG_ID = "push_reg_id";
    private static final String KEY_PUSH_SENDER_ID = "push_sender_id";

    public String getPushRegId() {
        return preferences().getString(KEY_PUSH_REG_ID, null);
    }

    public String getPushSenderId() {
        return preferences().getString(KEY_PUSH_SENDER_ID, null);
    }

    public void setPushIds(String pushRegId, String senderId) {
        preferences().edit().putString(KEY_PUSH_REG_ID, pushRegId).putString(KEY_PUSH_SENDER_ID, senderId).apply();
    }

    // ---------------------------------------------------------------- main screen

    private static final String KEY_DID_CHECK_FOR_AUTOPLAY = "did_check_for_autoplay";
    private static final String KEY_AUTHORIZATION_SKIPPED = "authorization_skipped";
    private static final String KEY_USER = "user";
    private static final String KEY_EMAIL_USER = "email_user";
    private static final String KEY_SUCCESS_LOAD_TAB_ACTIVITY = "success_load_tab_activity";
    private static final String KEY_TAB_ACTIVITY_PROCESS = "tab_activity_process";
    private static final String KEY_FAVORITE_STATIONS = "favorite_stations";
    private static final String KEY_FAVORITES_EDIT_MODE = "favorites_edit_mode";
    private static final String KEY_ACTIVITY_IS_LAUNCHED = "activity_is_launched";
    private static final String KEY_LAST_SELECTED_SOURCES = "last_selected_sources";
    private static final String KEY_RECENT_STATIONS = "recent_stations";
    private static final String KEY_STATION = "station_";
    private static final int RECENT_STATIONS_LIMIT = 20;

    /** Whether this launch already checked for autoplay. */
    public boolean getDidCheckForAutoplay() {
        return preferences().getBoolean(KEY_DID_CHECK_FOR_AUTOPLAY, false);
    }

    public void setDidCheckForAutoplay(boolean checked) {
        preferences().edit().putBoolean(KEY_DID_CHECK_FOR_AUTOPLAY, checked).apply();
    }

    public void setAuthorizationSkipped(boolean skipped) {
        preferences().edit().putBoolean(KEY_AUTHORIZATION_SKIPPED, skipped).apply();
    }

    /** The signed-in user as JSON (email, token, first_name, last_name, picture). */
    public void storeUser(String json) {
        preferences().edit().putString(KEY_USER, json).apply();
    }

    /** The e-mail user as JSON without the token, to sign in with again. */
    public void storeEmailUser(String json) {
        preferences().edit().putString(KEY_EMAIL_USER, json).apply();
    }

    public JSONObject getEmailUser() {
        try {
            String json = preferences().getString(KEY_EMAIL_USER, null);
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Whether the user skipped logging in. */
    public boolean isAuthorizationSkipped() {
        return preferences().getBoolean(KEY_AUTHORIZATION_SKIPPED, false);
    }

    /**
     * Marks the main screen as loaded or gone. Each time it loads after being gone (or for the
     * first time in this process: a killed app never says it is gone) counts as one launch.
     */
    public synchronized void setSuccessLoadTabActivity(boolean loaded) {
        SharedPreferences.Editor editor = preferences().edit().putBoolean(KEY_SUCCESS_LOAD_TAB_ACTIVITY, loaded);
        int process = android.os.Process.myPid();
        if (loaded && (!preferences().getBoolean(KEY_SUCCESS_LOAD_TAB_ACTIVITY, false)
                || preferences().getInt(KEY_TAB_ACTIVITY_PROCESS, 0) != process)) {
            editor.putInt(KEY_LAUNCH_COUNT, getLaunchCount() + 1).putInt(KEY_TAB_ACTIVITY_PROCESS, process);
        }
        editor.apply();
    }

    /** Adds the station at the end of the favourite stations, unless it is one of them. */
    public synchronized void addStationToFavorites(ListStationModel station) {
        if (station == null || checkStationInFavorites(station)) {
            return;
        }
        ArrayList<String> stations = storedList(KEY_FAVORITE_STATIONS);
        stations.add(station.toString());
        PreferencesHelper.setStringArrayPref(preferences(), KEY_FAVORITE_STATIONS, stations);
    }

    public synchronized boolean checkStationInFavorites(ListStationModel station) {
        return station != null && indexOf(storedList(KEY_FAVORITE_STATIONS), station) >= 0;
    }

    public synchronized void removeFromFavorites(ListStationModel station) {
        ArrayList<String> stations = storedList(KEY_FAVORITE_STATIONS);
        int index = station != null ? indexOf(stations, station) : -1;
        if (index >= 0) {
            stations.remove(index);
            PreferencesHelper.setStringArrayPref(preferences(), KEY_FAVORITE_STATIONS, stations);
        }
    }

    public boolean getFavoritesInEditMode() {
        return preferences().getBoolean(KEY_FAVORITES_EDIT_MODE, false);
    }

    public void setFavoritesInEditMode(boolean editMode) {
        preferences().edit().putBoolean(KEY_FAVORITES_EDIT_MODE, editMode).apply();
    }

    /** Whether the main screen is in front. */
    public void setActivityIsLaunched(boolean launched) {
        preferences().edit().putBoolean(KEY_ACTIVITY_IS_LAUNCHED, launched).apply();
    }

    /** The source of the podcasts page or collection the user opened last. */
    public void setLastSelectedSources(String source) {
        preferences().edit().putString(KEY_LAST_SELECTED_SOURCES, source).apply();
    }

    /** Puts the station first in the recently opened stations. */
    public synchronized void writeRecentList(ListStationModel station) {
        ArrayList<String> stations = storedList(KEY_RECENT_STATIONS);
        int index = indexOf(stations, station);
        if (index >= 0) {
            stations.remove(index);
        }
        stations.add(0, station.toString());
        while (stations.size() > RECENT_STATIONS_LIMIT) {
            stations.remove(stations.size() - 1);
        }
        PreferencesHelper.setStringArrayPref(preferences(), KEY_RECENT_STATIONS, stations);
    }

    /** Keeps the station under the key (such as "lastOpenedStation"). */
    public void writeStation(String key, ListStationModel station) {
        preferences().edit().putString(KEY_STATION + key, station.toString()).apply();
    }

    private ArrayList<String> storedList(String key) {
        ArrayList<String> list = PreferencesHelper.getStringArrayPref(preferences(), key);
        return list != null ? list : new ArrayList<>();
    }

    /** Where the stored stations hold one with the station's id, or -1. */
    private static int indexOf(ArrayList<String> stations, ListStationModel station) {
        for (int i = 0; i < stations.size(); i++) {
            try {
                if (station.equals(new ListStationModel(new JSONObject(stations.get(i))))) {
                    return i;
                }
            } catch (JSONException e) {
                // a station that no longer parses matches none
            }
        }
        return -1;
    }
}
