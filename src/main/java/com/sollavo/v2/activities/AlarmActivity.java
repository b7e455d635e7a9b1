/*
 * Builds a checkbox for each weekday, wires four buttons to AlarmWakeUpManager and fills the
 * screen from the alarm stored in PreferenceSettings. Setting or cancelling the alarm redraws the
 * screen through showAlarm; snoozing or dismissing closes it. Repeat days travel as a bitmask in
 * which Calendar day n sets bit n, so slot 0 and bit 0 stay unused.
 */
package com.sollavo.v2.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The wake-up alarm: its station, time and repeat days, set, changed or cancelled here; while it
 * rings (the notification opens this screen), it is snoozed or dismissed here.
 */
public class AlarmActivity extends TrackableActivity {

    /**
     * Indexed by Calendar's day constants, SUNDAY 1 to SATURDAY 7, so slot 0 stays empty.
     */
    private final CheckBox[] days = new CheckBox[Calendar.SATURDAY + 1];
    /**
     * Also indexed by those constants, holding the default locale's short day names.
     */
    private final String[] dayNames = DateFormatSymbols.getInstance().getShortWeekdays();
    private TimePicker time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        setToolbarTitle(getString(R.string.alarm_title));
        AlarmWakeUpManager alarm = AlarmWakeUpManager.getInstance();
        // The manager gets this screen as its context before any button can reach it.
        alarm.setContext(this);
        time = findViewById(R.id.alarm_time);
        time.setIs24HourView(true);
        LinearLayout dayList = findViewById(R.id.alarm_days);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            days[day] = new CheckBox(this);
            days[day].setText(dayNames[day]);
            dayList.addView(days[day]);
        }
        findViewById(R.id.alarm_set).setOnClickListener(v -> setAlarm());
        findViewById(R.id.alarm_cancel).setOnClickListener(v -> {
            alarm.cancelAlarm();
            // Redraws so the summary and the cancel button reflect the removed alarm.
            showAlarm();
        });
        findViewById(R.id.alarm_snooze).setOnClickListener(v -> {
            alarm.snoozeAlarm(true);
            finish();
        });
        findViewById(R.id.alarm_dismiss).setOnClickListener(v -> {
            alarm.stopAlarm();
            finish();
        });
        showAlarm();
    }

    private void showAlarm() {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        boolean exists = settings.isAlarmExists();
        // With no stored alarm, the current station is shown, which is the one setAlarm would use.
        String stationId = exists ? settings.getAlarmsStation() : SollavoDataStore.getInstance().getCurrentStationId();
        for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
            // With no match, the station text keeps its layout value.
            if (station.getId().equals(stationId)) {
                ((TextView) findViewById(R.id.alarm_station)).setText(station.getName());
            }
        }
        String summary = getString(R.string.alarm_none);
        if (exists) {
            time.setCurrentHour(settings.getAlarmHour());
            time.setCurrentMinute(settings.getAlarmMinute());
            // Locale.ROOT keeps ASCII digits, so 7:05 shows as "07:05".
            StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "%02d:%02d", settings.getAlarmHour(), settings.getAlarmMinute()));
            for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                // Monday is 2, so its bit is 1 << 2 = 4. A mask of 68 (4 + 64) checks Monday and
                // Friday and lists their short names.
                days[day].setChecked((settings.getAlarmDays() & (1 << day)) != 0);
                if (days[day].isChecked()) {
                    text.append(' ').append(dayNames[day]);
                }
            }
            // A mask of 0 is a one-time alarm, marked with the once text.
            summary = settings.getAlarmDays() == 0 ? text + " " + getString(R.string.alarm_once) : text.toString();
        }
        ((TextView) findViewById(R.id.alarm_summary)).setText(summary);
        findViewById(R.id.alarm_cancel).setVisibility(exists ? View.VISIBLE : View.GONE);
        // Checked only when the screen is drawn, so the panel does not follow later changes to the
        // notification.
        findViewById(R.id.alarm_ringing).setVisibility(isRinging() ? View.VISIBLE : View.GONE);
    }

    /** The alarm plays the current station at the chosen time, on the checked days (once when none). */
    private void setAlarm() {
        int repeat = 0;
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // Sunday and Saturday checked give 2 | 128 = 130.
            repeat |= days[day].isChecked() ? 1 << day : 0;
        }
        // The current station is used even when the stored alarm named another; the volume comes
        // from readAlarmVolume.
        AlarmWakeUpManager.getInstance().setAlarm(SollavoDataStore.getInstance().getCurrentStationId(),
                time.getCurrentHour(), time.getCurrentMinute(), repeat, PreferenceSettings.getInstance().readAlarmVolume(this));
        showAlarm();
    }

    /** The wake-up notification is up. */
    private boolean isRinging() {
        // getActiveNotifications lists only this app's notifications, and both the id and the
        // alarm category must match.
        for (StatusBarNotification shown : getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (shown.getId() == AlarmReceiver.ALARM_NOTIFICATION_ID && Notification.CATEGORY_ALARM.equals(shown.getNotification().category)) {
                return true;
            }
        }
        return false;
    }
}
