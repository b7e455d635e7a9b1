package com.sollavo.v2.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Asks the user to rate the app in the Play Store: "rate" opens the app's store page, "later"
 * asks again on a later launch, "never" stops asking. Leaving the dialog counts as "later".
 */
public class RatingDialog extends DialogFragment {

    public static final String ANSWER_RATED = "rated";
    public static final String ANSWER_LATER = "later";
    public static final String ANSWER_NEVER = "never";

    /**
     * False when the user rated the app, chose never, put it off during this launch, or when this
     * is the app's first launch. Reads only the settings, so any thread may ask.
     */
    public boolean canShowRatingDialog() {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        int launch = settings.getLaunchCount();
        if (launch <= 1) {
            return false;
        }
        String answer = settings.getRatingAnswer();
        if (ANSWER_RATED.equals(answer) || ANSWER_NEVER.equals(answer)) {
            return false;
        }
        return !(ANSWER_LATER.equals(answer) && settings.getRatingAnswerLaunch() == launch);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.rating_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] texts = {R.id.rating_dialog_title, R.id.rating_dialog_message, R.id.rating_dialog_rate,
                R.id.rating_dialog_later, R.id.rating_dialog_never};
        for (int id : texts) {
            TextView text = view.findViewById(id);
            text.setText(LocaleUtils.getInstance().getString(text.getText()));
        }
        view.findViewById(R.id.rating_dialog_rate).setOnClickListener(v -> {
            answer(ANSWER_RATED);
            openStorePage(requireContext());
        });
        view.findViewById(R.id.rating_dialog_later).setOnClickListener(v -> answer(ANSWER_LATER));
        view.findViewById(R.id.rating_dialog_never).setOnClickListener(v -> answer(ANSWER_NEVER));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        PreferenceSettings.getInstance().setRatingAnswer(ANSWER_LATER);
    }

    private void answer(String answer) {
        Logger.logD("RatingDialog: " + answer);
        PreferenceSettings.getInstance().setRatingAnswer(answer);
        dismissAllowingStateLoss();
    }

    /** The app's page in the Play Store app, or on the Play Store web site without that app. */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(store);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
