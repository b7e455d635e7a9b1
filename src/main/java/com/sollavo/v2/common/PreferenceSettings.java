package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.text.TextUtils;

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

    public void setSpeedPosition(int position) {
        preferences().edit().putInt(KEY_SPEED_POSITION, position).apply();
    }

    /** Back to normal speed. */
    public void clearSpeeedPosition() {
        setSpeedPosition(DEFAULT_SPEED_POSITION);
    }

    public ShowSwitcherAsync.SwitchType getSwitchType() {
        return ShowSwitcherAsync.SwitchType.fromKey(preferences().getInt(KEY_SWITCH_TYPE, 0));
    }

    public void setSwitchType(ShowSwitcherAsync.SwitchType type) {
        preferences().edit().putInt(KEY_SWITCH_TYPE, type.getKey()).apply();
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
}
