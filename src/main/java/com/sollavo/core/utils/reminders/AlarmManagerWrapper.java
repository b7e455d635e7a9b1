/*
 * Schedules reminder broadcasts with AlarmManager and records each scheduled time per alarm id in
 * SharedPreferences, as a list of ISO 8601 strings under the id plus "-dates". Each
 * PendingIntent's request code is the hash of "id^time", so a stored date is enough to rebuild the
 * matching PendingIntent later. removeAlarms rebuilds and cancels every stored intent and then
 * drops the list. getAlarmDates reads the list and can prune dates that have already passed.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmManagerWrapper {
    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";
    private static final String DATES_KEY_SUFFIX = "-dates";

    private AlarmManager _alarmManager;

    public AlarmManagerWrapper() {
        _alarmManager = (AlarmManager) SollavoApplication.getAppContext().
                getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Rebuilds each stored intent with FLAG_NO_CREATE, which returns null for intents that no
     * longer exist instead of creating new ones.
     */
    private void cancelPendingIntents(String alarmId) {
        ArrayList<String> dates = getAlarmDates(alarmId, false);
        if (dates != null) {
            for (String date: dates) {
                PendingIntent pi = getPendingIntent(alarmId, date, true, null, null);
                if (pi != null) {
                    pi.cancel();
                }
            }
        }
    }

    /**
     * Extras are ignored when Android matches PendingIntents, so a lookup with null title and
     * message still finds the intent scheduled with them. The request code comes from alarmId +
     * "^" + ts.
     */
    private PendingIntent getPendingIntent(String alarmId, String ts, boolean returnIfExist,
                                           String title, String message) {
        Context context = SollavoApplication.getAppContext();

        Intent intent = new AlarmIntent(context, alarmId, ts);
        if (title != null) {
            intent.putExtra("TITLE_KEY", title);
        }
        if (message != null) {
            intent.putExtra("MESSAGE_KEY", message);
        }
        intent.putExtra("IDENTIFER_KEY", alarmId);
        intent.putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true);

        // With returnIfExist, FLAG_NO_CREATE makes this return null when nothing matches;
        // FLAG_ONE_SHOT lets the intent be sent only once.
        return PendingIntent.getBroadcast(context, (alarmId + "^" + ts).hashCode(), intent,
                (returnIfExist ? PendingIntent.FLAG_NO_CREATE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private SharedPreferences getPreferences() {
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }

    /**
     * Scheduling the same id and time twice stores that date twice.
     */
    private void persistAlarm(String alarmId, Calendar ts) {
        SharedPreferences pref = getPreferences();

        String key = alarmId + DATES_KEY_SUFFIX;
        ArrayList<String> dates = PreferencesHelper.getStringArrayPref(pref, key);

        if (dates != null) {
            // Adds to a fresh copy rather than to the list returned by the helper.
            dates = new ArrayList<>(dates);
        } else {
            dates = new ArrayList<>();
        }

        dates.add(DateHelper.iso8601.fromCalendar(ts));
        PreferencesHelper.setStringArrayPref(pref, key, dates);
    }

    /**
     * Returns null when nothing is stored for the id. With filterExpired, only dates strictly
     * after now are kept, and storage is rewritten only when something was dropped.
     */
    public ArrayList<String> getAlarmDates(String alarmId, boolean filterExpired) {
        SharedPreferences pref = getPreferences();

        String key = alarmId + DATES_KEY_SUFFIX;
        ArrayList<String> dates = PreferencesHelper.getStringArrayPref(pref, key);

        if (dates == null) {
            return dates;
        }

        if (filterExpired) {
            Calendar now = GregorianCalendar.getInstance();
            ArrayList<String> filtered = new ArrayList<>();
            for (String date: dates) {
                try {
                    if (DateHelper.iso8601.getCalendar(date).after(now)) {
                        filtered.add(date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // For example, stored [yesterday, tomorrow] is saved and returned as [tomorrow]; if
            // every date has passed, the key is removed and null is returned.
            if (filtered.size() != dates.size()) {
                if (filtered.size() == 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove(key);
                    editor.apply();
                    dates = null;
                } else {
                    PreferencesHelper.setStringArrayPref(pref, key, filtered);
                    dates = filtered;
                }
            }
        }
        return dates;
    }

    public void removeAlarms(String alarmId) {
        // Cancelling has to come first because it reads the stored dates; removing the key first
        // would leave nothing to cancel.
        cancelPendingIntents(alarmId);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(alarmId + DATES_KEY_SUFFIX);
        editor.apply();
    }

    public void scheduleAlarm(String alarmId, Calendar ts, String title, String message) {
        // The time string built here matches the one persistAlarm stores, which keeps the request
        // code reproducible for cancellation.
        PendingIntent pi = getPendingIntent(alarmId, DateHelper.iso8601.fromCalendar(ts), false,
                title, message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact is only available in API version 19 and newer
            _alarmManager.setExact(AlarmManager.RTC_WAKEUP, ts.getTimeInMillis(), pi);
        } else {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, ts.getTimeInMillis(), pi);
        }

        // Persisted after scheduling, so later getAlarmDates and removeAlarms calls can see and
        // cancel this time.
        persistAlarm(alarmId, ts);
    }
}
