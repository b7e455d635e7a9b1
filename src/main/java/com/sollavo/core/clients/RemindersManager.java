/*
 * loadSchedule fetches the current station's schedule, keeps its schedule array and then tells the
 * single registered listener. scheduleReminder and getReminders read that array, so before a load
 * succeeds the first finds nothing and the second returns null. Alarms are keyed by show name in
 * AlarmManagerWrapper, so hasReminder, removeReminders and the schedule lookup all match a show by
 * its name alone.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.reminders.AlarmManagerWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Reminders of the station's shows: the weekly schedule comes from the station server, and a
 * reminder is an alarm at each weekly start of the show, kept by AlarmManagerWrapper under the
 * show's name.
 */
public class RemindersManager {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    /**
     * Index plus one gives Calendar's DAY_OF_WEEK, where Sunday is 1: "MON" becomes 2.
     */
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    private static RemindersManager instance;

    private final AlarmManagerWrapper alarms = new AlarmManagerWrapper();
    /**
     * Only one listener at a time; setting a new one replaces the previous.
     */
    private Listener listener;
    private JSONArray schedule;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    public void setOnScheduleReadyListener(Listener listener) {
        this.listener = listener;
    }

    public void unregisterScheduleListener() {
        listener = null;
    }

    /**
     * The station id is read when the request is built, so a later station change does not
     * redirect it. The listener is read when the answer arrives, so one unregistered in between
     * hears nothing.
     */
    public void loadSchedule() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        new ModelRequest("stations/" + stationId + "/schedule") {
            @Override
            protected Model parse(JSONObject json) {
                // Locked on the manager because the readers of schedule below are synchronized on
                // it.
                synchronized (RemindersManager.this) {
                    schedule = json.optJSONArray("schedule");
                }
                return null;
            }
        }.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model response) {
                if (listener != null) {
                    listener.onScheduleLoaded();
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String message) {
                if (listener != null) {
                    listener.onScheduleLoadFailed();
                }
            }
        });
    }

    public synchronized boolean hasReminder(ShowModel show) {
        return show != null && alarms.getAlarmDates(show.getName(), true) != null;
    }

    /** Sets an alarm at each weekly start of the show; false when the schedule has no such show. */
    public synchronized boolean scheduleReminder(ShowModel show, boolean silent) {
        boolean found = false;
        // Every entry carrying the show's name is handled, so a show with several entries gets
        // alarms for each; found reports whether any matched.
        for (int i = 0; show != null && schedule != null && i < schedule.length(); i++) {
            JSONObject entry = schedule.optJSONObject(i);
            if (!show.getName().equals(entry.optJSONObject("show").optString("name"))) {
                continue;
            }
            // start is hours and minutes split on a colon; for example "18:30" with days
            // ["MON","THU"] sets alarms for the coming Monday and Thursday at 18:30.
            String[] time = entry.optString("start").split(":");
            JSONArray days = entry.optJSONArray("days");
            for (int d = 0; d < days.length(); d++) {
                Calendar start = Calendar.getInstance();
                start.set(Calendar.DAY_OF_WEEK, Arrays.asList(DAYS).indexOf(days.optString(d)) + 1);
                start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                // Setting DAY_OF_WEEK stays in the current week, so a time already passed, or
                // exactly now, is moved a week ahead; on a Wednesday, Monday 18:30 becomes next
                // week's Monday.
                if (!start.after(Calendar.getInstance())) {
                    start.add(Calendar.WEEK_OF_YEAR, 1);
                }
                alarms.scheduleAlarm(show.getName(), start, show.getName(), show.getSummary());
            }
            found = true;
        }
        return found;
    }

    /** The shows of the loaded schedule that have a reminder, each once; null before it is loaded. */
    public synchronized List<ShowModel> getReminders() {
        if (schedule == null) {
            return null;
        }
        List<ShowModel> shows = new ArrayList<>();
        for (int i = 0; i < schedule.length(); i++) {
            try {
                ShowModel show = new ShowModel(schedule.optJSONObject(i).optJSONObject("show"));
                // ShowModel.equals removes duplicates when a show appears in several schedule
                // entries.
                if (hasReminder(show) && !shows.contains(show)) {
                    shows.add(show);
                }
            } catch (JSONException e) {
                // a show that does not parse is left out
            }
        }
        return shows;
    }

    public synchronized void removeReminders(ShowModel show) {
        if (show != null) {
            alarms.removeAlarms(show.getName());
        }
    }
}
