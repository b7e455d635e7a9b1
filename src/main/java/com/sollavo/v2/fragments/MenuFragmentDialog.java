/*
 * Shows a menu's visible items as a list dialog and forwards the chosen MenuItem to the attached
 * activity. attachListener and attachMenu must be called before the dialog is created, and without
 * a menu the list is empty.
 */
package com.sollavo.v2.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.v2.activities.DrawerBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the visible items of a menu; a tap goes to the listener's BottomOptionItemSelected.
 */
public class MenuFragmentDialog extends DialogFragment {

    private DrawerBaseActivity listener;
    private Menu menu;

    public void attachListener(DrawerBaseActivity listener) {
        this.listener = listener;
    }

    public void attachMenu(Menu menu) {
        this.menu = menu;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<MenuItem> items = new ArrayList<>();
        // Hidden items are skipped, so dialog positions differ from menu indexes. With A visible,
        // B hidden and C visible, the titles are [A, C] and position 1 maps to C.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        return new AlertDialog.Builder(requireContext())
                .setItems(titles, (dialog, which) -> listener.BottomOptionItemSelected(items.get(which)))
                .create();
    }
}
