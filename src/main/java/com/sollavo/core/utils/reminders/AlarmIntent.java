package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The broadcast of one fire time of a reminder: the same alarm id and time always give an equal
 * intent, so its PendingIntent can be found again to cancel it.
 */
public class AlarmIntent extends Intent {

    public AlarmIntent(Context context, String alarmId, String isoTimestamp) {
        super(context, AlarmReceiver.class);
        setAction("com.sollavo.core.alarm.REMINDER");
        setData(Uri.parse("sollavo-reminder://" + Uri.encode(alarmId) + "/" + Uri.encode(isoTimestamp)));
    }
}
