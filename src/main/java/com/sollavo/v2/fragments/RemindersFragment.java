/*
 * Lists the shows that have reminders, reusing the liked-shows rows. load returns what the
 * reminders manager holds, and asks it to load the schedule when it has nothing yet or a reload is
 * requested. When the schedule arrives, onScheduleLoaded reloads the rows; a failure takes the
 * same error path as a failed fetch. The schedule listener is dropped in onPause.
 */
package com.sollavo.v2.fragments;

import androidx.appcompat.app.AlertDialog;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;

import java.util.List;

/**
 * The shows of the station's schedule that have a reminder, in the rows of the liked shows. A tap
 * offers to remove the reminder, as the full player does.
 */
public class RemindersFragment extends FavoritesFragment implements RemindersManager.Listener {

    @Override
    protected String getNotificationKey() {
        return "REMINDERS";
    }

    @Override
    protected Object load(boolean request) {
        List<ShowModel> reminders = RemindersManager.getInstance().getReminders();
        // The current reminders are returned even while a reload starts. A null result leaves the
        // list unchanged until onScheduleLoaded.
        if (reminders == null || request) {
            RemindersManager.getInstance().setOnScheduleReadyListener(this);
            RemindersManager.getInstance().loadSchedule();
        }
        return reminders;
    }

    @Override
    public void onPause() {
        super.onPause();
        RemindersManager.getInstance().unregisterScheduleListener();
    }

    @Override
    protected void onItemTapped(Item item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title))
                .setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message))
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button), (dialog, which) -> {
                    RemindersManager.getInstance().removeReminders(item.show);
                    refreshAdapter();
                })
                .setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), null)
                .show();
    }

    @Override
    public void onScheduleLoaded() {
        refreshAdapter();
    }

    @Override
    public void onScheduleLoadFailed() {
        // The error is null because only the key is used. The message shows only when no rows have
        // been loaded.
        notifiedModelFetchFailed(getNotificationKey(), null);
    }
}
