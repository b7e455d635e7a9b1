/*
 * Presenter for subscription screens: it forwards UI actions and billing-service binding requests
 * to a SubscriptionModelEvent, and relays the model's callbacks to an
 * OnSubscriptionEventsListener. When the model reports a state through subscriptionStateChanged,
 * the presenter records a SubscriptionState, resets or keeps stored dialog counters in
 * PreferenceSettings, and notifies the listener. For unsubscribed users it schedules a subscribe
 * dialog on a Timer thread, then builds and shows it on the main looper. The invalid-token and
 * error dialogs are rate-limited by timestamps and an attempt count kept in PreferenceSettings.
 * All three dialogs share the single dialog field, which is used to avoid showing one while
 * another is visible.
 */
package com.sollavo.v2.presenters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.nobexinc.v2.rc.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SubscriptionPresenter implements SubscriptionModelListener {
    private static final String TAG = "SubscriptionActivity";
    public static final int BILLING_REQUEST_CODE = 111;
    /**
     * Registered in the constructor so the model's callbacks come back to this presenter.
     */
    private SubscriptionModelEvent model;
    /**
     * Null until the first subscriptionStateChanged call sets it.
     */
    private SubscriptionState status;
    private String skuId;
    /**
     * Created lazily in requestToShowDialogIfNeeded and cancelled and set back to null in
     * abortFiringTheDialog, so at most one pending subscribe dialog exists per presenter.
     */
    private Timer fireDialogTimer;
    /**
     * Holds whichever dialog was built last (subscribe, invalid-token or error), so isShowing
     * checks and removeDialogIfExists apply to all three kinds.
     */
    private AlertDialog dialog;
    private OnSubscriptionEventsListener listener;
    private Context context;

    private TimerTask timerTask;
    /**
     * Rebuilt by createDialogListener each time createDialog runs.
     */
    private DialogInterface.OnClickListener dialogListener;

    /**
     * Set by subscriptionStateChanged from the two flags it receives: both true gives SUBSCRIBED,
     * subscription without a valid token gives TOKEN_INVALID, a valid token without a subscription
     * gives ERROR, and neither gives UNSUBSCRIBED.
     */
    public enum SubscriptionState {
        SUBSCRIBED, TOKEN_INVALID, ERROR, UNSUBSCRIBED
    }

    public interface OnSubscriptionEventsListener {

        void onSubscriptionFound(String sku);

        void onSubscriptionNotFound();

        void onServiceNotFound();

        void bindBillingService(Intent intent, ServiceConnection mServiceConn, int flags);

        void unbindBillingService(ServiceConnection mServiceConn);

        void onServiceDisconnected();

        void onServiceDied();

        void checkSubscription();

        void subscribeLoginCompleted();

        void billingServiceCreated(IntentSender pendingIntent);

        void onRegistrationActivityCall(Intent intent);

        void onToastShow(String placeholder);

        void onSubscribePressed();

        void onSubscriptionNotExists();

        void onSubscriptionValid();

        void onTokenIsNotValid();

        void onSubscriptionProblem();
    }

    /**
     * Registers this presenter as the model's listener before storing the outer listener.
     */
    public SubscriptionPresenter(Context context, SubscriptionModelEvent model, OnSubscriptionEventsListener listener) {
        this.model = model;
        this.model.setListener(this);
        this.listener = listener;
        this.context = context;
    }

    public void handleLogInPressed() {
        this.model.logInPressed();
    }

    public void handleSubscriptionPressed(String sku) {
        this.model.subscribePressed(sku);
    }

    /**
     * Keeps the SKU locally and passes it on to the model.
     */
    public void putSKUId(String skuId) {
        this.skuId = skuId;
        this.model.setSKU(this.skuId);
    }

    public void restoreSubscription() {
        this.model.restoreSubscription();
    }

    public void startBuillingRequest(String sku) {
        this.model.makeBillingRequest(sku);
    }

    public Spanned fetchSubscriptionDescription() {
        return this.model.fetchSubscriptionDescription();
    }

    public boolean canBeShown() {
        return this.model.canShowSubscriptionDialog();
    }

    public boolean isSubscriptionAvailable() {
        return this.model.isSubscriptionExists();
    }

    /**
     * Dismisses a visible dialog, then cancels the Timer along with every task it has scheduled.
     * The Timer cannot be reused after cancel, so the field is set to null and the next request
     * creates a fresh one.
     */
    public void abortFiringTheDialog() {
        removeDialogIfExists();
        if (this.fireDialogTimer != null) {
            this.fireDialogTimer.cancel();
            this.fireDialogTimer.purge();
            this.fireDialogTimer = null;
        }
    }

    // Random delay between 15 and 60 seconds
    private int generateRandomTime() {
        // nextInt(45000) returns 0 through 44999, so the delay is 15000 to 59999 ms. For example,
        // a draw of 30000 gives 45000 ms.
        Random r = new Random();
        int MIN = 15000;
        return MIN + r.nextInt(45000);
    }

    /**
     * Calling abortFiringTheDialog first means that repeated calls replace, rather than stack,
     * pending dialogs.
     */
    public void requestToShowDialogIfNeeded() {
        abortFiringTheDialog();
        if(this.fireDialogTimer == null) {
            this.fireDialogTimer = new Timer();
        }
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. The foreground and canBeShown checks
                // happen when the delay expires, not when the dialog is scheduled.
                if(GcmRegisterUtils.checkAppInForeground(context) && canBeShown()) {
                    // Dialog creation and show are posted to the main looper because Android UI
                    // must be touched on the main thread. The post also assigns the shared dialog
                    // field.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(context);
                            dialog.show();
                        }
                    });
                }
            }
        };
        this.fireDialogTimer.schedule(this.timerTask, generateRandomTime());
    }

    /**
     * Cancels any pending or visible subscribe dialog and lets the model handle the new timing;
     * this presenter does not reschedule the Timer here.
     */
    public void rescheduleDialog(int time) {
        abortFiringTheDialog();
        this.model.reScheduleDialog(time);
    }

    /**
     * Replaces the view's text with the model's translation of it. With containsPlaceholder,
     * String.format fills the first format argument with an empty string; for example, "Welcome
     * %s" becomes "Welcome ".
     */
    public void getTranslation(TextView view, boolean containsPlaceholder) {
        String text = this.model.translateString(view.getText().toString());
        text = containsPlaceholder ? String.format(text, "") : text;
        view.setText(text);
    }

    public boolean isUserSubscribed() {
        return this.model.isSubscribed();
    }

    @Override
    public void subscribeLoginCompleted() {
        this.listener.subscribeLoginCompleted();
    }

    @Override
    public void onServiceDied() {
        this.listener.onServiceDied();
    }

    @Override
    public void onServiceDisconnected() {
        this.listener.onServiceDisconnected();
    }


    @Override
    public void onSubscriptionFound(String sku) {
        this.listener.onSubscriptionFound(sku);
    }

    @Override
    public void onSubscriptionNotFound() {
        this.listener.onSubscriptionNotFound();
    }

    @Override
    public void onServiceNotFound() {
        this.listener.onServiceNotFound();
    }

    @Override
    public void onRegistrationActivityCall(Intent intent) {
        this.listener.onRegistrationActivityCall(intent);
    }

    @Override
    public void onToastShow(String placeholder) {
        this.listener.onToastShow(placeholder);
    }

    @Override
    public void billingServiceCreated(IntentSender pendingIntent) {
        this.listener.billingServiceCreated(pendingIntent);
    }

    /**
     * Passes the result straight to the model; BILLING_REQUEST_CODE is the public code callers can
     * match against.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.model.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the billing app is missing, the listener only receives onServiceNotFound. If
     * wasListenerAdded is true, nothing is bound.
     */
    public void tryToConnectToBillingService(boolean wasListenerAdded) {
        if (this.model.isVendingAppInstalled()) {
            if (!wasListenerAdded) {
                Intent activityIntent = new Intent(this.model.getBillingAction());
                activityIntent.setPackage(this.model.getBillingPackage());
                // The intent is limited to the model's billing package, and BIND_AUTO_CREATE
                // creates the service if it is not already running.
                this.listener.bindBillingService(activityIntent, this.model.getConnectionService(), Context.BIND_AUTO_CREATE);
            }
        } else {
            this.listener.onServiceNotFound();
        }
    }

    /**
     * Mirrors the guard in tryToConnectToBillingService: unbinding is requested only when binding
     * would have happened, using the same ServiceConnection from the model.
     */
    public void tryToDisconnectFromBillingService(boolean wasListenerAdded) {
        if (!wasListenerAdded) {
            this.listener.unbindBillingService(this.model.getConnectionService());
        }
    }

    public SubscriptionState getStatus() {
        return status;
    }

    /**
     * Both SUBSCRIBED and UNSUBSCRIBED clear the stored dialog timestamps and attempt count, so
     * the token and error dialogs may appear again later. TOKEN_INVALID and ERROR keep the
     * counters so their snoozes stay in effect.
     */
    @Override
    public void subscriptionStateChanged(boolean isSubscriptionExist, boolean isTokenValid) {
        if (isSubscriptionExist && isTokenValid) {
            this.status = SubscriptionState.SUBSCRIBED;
            Logger.logD("SubscriptionActivitySubscription is valid. Clear ad");
            this.listener.onSubscriptionValid();
            PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
            PreferenceSettings.getInstance().setErrorDialogAttempts(0);
            PreferenceSettings.getInstance().setErrorDialogTime(0);
            // Both the client features and their ads model may be null, so each is checked before
            // the ad is cleared.
            ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeaturesModel != null) {
                AdsModel adsModel = clientFeaturesModel.getFeatureAds();
                if (adsModel != null) {
                    adsModel.clearAd();
                }
            }
        } else if (isSubscriptionExist && !isTokenValid) {
            this.status = SubscriptionState.TOKEN_INVALID;
            Logger.logD("SubscriptionActivitySubscription exist, but token has been lost for some reason");
            this.listener.onTokenIsNotValid();
        } else if (!isSubscriptionExist && isTokenValid) {
            this.status = SubscriptionState.ERROR;
            Logger.logD("SubscriptionActivitySubscription ERROR. Token exists, but no valid subscriptions found");
            this.listener.onSubscriptionProblem();
        } else {
            this.status = SubscriptionState.UNSUBSCRIBED;
            Logger.logD("SubscriptionActivitySubscription doesn't exist");
            PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
            PreferenceSettings.getInstance().setErrorDialogAttempts(0);
            PreferenceSettings.getInstance().setErrorDialogTime(0);
            this.listener.onSubscriptionNotExists();
            // Only the unsubscribed case starts the delayed subscribe dialog.
            requestToShowDialogIfNeeded();
        }
    }

    /**
     * Shown only in the foreground and after the stored invalid-token time has passed. It returns
     * early if any dialog is visible so two dialogs never stack.
     */
    public void createTokenInvalidDialog() {
        if(GcmRegisterUtils.checkAppInForeground(context) && canShowTokenDialog()) {
            if(dialog != null && dialog.isShowing()) {
                Logger.logD("SubscriptionActivitySUBSCRIPTION INVALID TOKEN Dialog is already visible to user. No need to show new one");
                return;
            }
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. Either button snoozes the dialog for
                    // a day before dismissing.
                    if (-1 == i) {
                        if(listener !=null)
                            listener.onSubscribePressed();
                    }
                    snoozeTokenTime();
                    dialogInterface.dismiss();
                }
            };
            String title = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_title);
            String message = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_message);
            String ok = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
            String cancel = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
            // setCancelable(false) blocks back-press and outside-touch cancels, so the buttons are
            // the normal way out.
            dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, dialogListener)
                    .setNegativeButton(cancel, dialogListener)
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Gated like createTokenInvalidDialog, but canShowErrorDialog also requires fewer than three
     * recorded attempts.
     */
    public void createErrorDialog() {
        if(GcmRegisterUtils.checkAppInForeground(context) && canShowErrorDialog()) {
            if(dialog != null && dialog.isShowing()) {
                Logger.logD("SubscriptionActivitySUBSCRIPTION ERROR Dialog is already visible to user. No need to show new one");
                return;
            }
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (-1 == i) {
                        if(listener !=null)
                            listener.checkSubscription();
                    }
                    // -3 is DialogInterface.BUTTON_NEUTRAL, the never button. Setting attempts to
                    // 5, plus the increment in snoozeSubsErrorTime, leaves the count at 6, so
                    // canShowErrorDialog stays false until subscriptionStateChanged resets the
                    // count to 0.
                    if (-3 == i) {
                        PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
                        PreferenceSettings.getInstance().setErrorDialogAttempts(5);
                    }
                    // Every button, positive included, pushes the next allowed time 5 days ahead
                    // and adds one attempt.
                    snoozeSubsErrorTime();
                    dialog.dismiss();
                }
            };
            String title = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_title);
            String message = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_message);
            String ok = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
            String cancel = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
            String never = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_never_button);
            dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(ok, dialogListener)
                    .setNeutralButton(never, dialogListener)
                    .setNegativeButton(cancel, dialogListener)
                    .setCancelable(false)
                    .setOnCancelListener(DialogInterface::dismiss)
                    .show();
        }
    }

    /**
     * Builds the dialog without showing it; the caller in requestToShowDialogIfNeeded calls show.
     * Title, message and button labels all come from the model.
     */
    private void createDialog(final Context context) {
        createDialogListener();
        dialog = new AlertDialog.Builder(context)
                .setTitle(this.model.getDialogTitle())
                .setMessage(this.model.getMessage())
                .setPositiveButton(this.model.getPositiveButtonTitle(), this.dialogListener)
                .setNegativeButton(this.model.getNegativeButtonTitle(), this.dialogListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling, like pressing either button, asks the model to reschedule
                        // rather than dropping the prompt.
                        model.reScheduleDialog();
                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    /**
     * Positive (-1) tells the listener the user chose to subscribe; both buttons then reschedule
     * through the model and dismiss.
     */
    private void createDialogListener() {
        dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (-1 == i) {
                    if(listener !=null)
                        listener.onSubscribePressed();
                }
                model.reScheduleDialog();
                dialogInterface.dismiss();
            }
        };
    }

    /**
     * Each call starts a new thread, so overlapping calls run overlapping checks. Background
     * priority keeps the check from competing with the UI thread.
     */
    public void checkSubscriptionExists() {
        Thread subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                model.checkSubscription();
            }
        });
        subscribeThread.start();
    }

    /**
     * isShowing guards against dismissing a dialog that was never shown or is already gone.
     */
    private void removeDialogIfExists() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Has a side effect: once attempts reach 3, the subs token is overwritten on every check. For
     * example, with 2 attempts and a stored time in the past it returns true; with 3 it returns
     * false whatever the time.
     */
    private boolean canShowErrorDialog() {
        long triesTime = PreferenceSettings.getInstance().getErrorDialogTime();
        long current = System.currentTimeMillis();
        int times =  PreferenceSettings.getInstance().getErrorDialogAttempts();
        if(times >= 3) {
            PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
        }
        return current > triesTime && times < 3 ;
    }

    /**
     * A stored time of 0, written by subscriptionStateChanged, is always in the past, so the
     * dialog is allowed immediately.
     */
    private boolean canShowTokenDialog() {
        long triesTime = PreferenceSettings.getInstance().getInvalidTokenDialogTime();
        long current = System.currentTimeMillis();
        return current > triesTime;
    }

    private void snoozeSubsErrorTime() {
        // 5 days is 432,000,000 ms added to the current time.
        long next = TimeUnit.DAYS.toMillis(5);
        long nextTime = System.currentTimeMillis()+next;
        PreferenceSettings.getInstance().setErrorDialogTime(nextTime);
        int times =  PreferenceSettings.getInstance().getErrorDialogAttempts();
        times++;
        PreferenceSettings.getInstance().setErrorDialogAttempts(times);
    }

    /**
     * Snoozes the invalid-token dialog for 86,400,000 ms (one day), with no attempt limit.
     */
    private void snoozeTokenTime() {
        long next = TimeUnit.DAYS.toMillis(1);
        long nextTime = System.currentTimeMillis()+next;
        PreferenceSettings.getInstance().setInvalidTokenDialogTime(nextTime);
    }
}
