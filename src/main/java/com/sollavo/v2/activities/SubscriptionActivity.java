/*
 * Runs the subscription page through a SubscriptionPresenter. Its model is built from the
 * registration manager and the intent's "source" extra. The presenter reports back through the
 * anonymous event callback, which fills in the description, enables subscribe, shows toasts and
 * opens the login screen. Button clicks go straight to the presenter. Results from other screens
 * are handed to the presenter, and then the login button's visibility is worked out again.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.sollavo.v2.utils.SubsciptionEventImpl;

/**
 * The subscription page: the terms, the price the store asks, and subscribe, restore and log in.
 * The product is the page's source.
 */
public class SubscriptionActivity extends TrackableActivity {

    /** The login screen's request code, which the subscription model answers to. */
    private static final int LOGIN_REQUEST_CODE = 152;

    /**
     * Set only in onCreate; the click lambdas, onActivityResult and onDestroy all read it, so they
     * depend on onCreate having run first.
     */
    private SubscriptionPresenter presenter;
    private TextView description;
    private Button subscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        setToolbarTitle(getIntent().getStringExtra("title"));
        description = findViewById(R.id.subscription_description);
        subscribe = findViewById(R.id.subscribe_button);
        presenter = new SubscriptionPresenter(this, new SubscriptionModelV2(this, RegistrationManager.getInstance(this),
                getIntent().getStringExtra("source")), new SubsciptionEventImpl() {
            @Override
            public void onSubscriptionFound(String text) {
                description.setText(text);
                subscribe.setEnabled(true);
            }

            @Override
            public void onSubscriptionNotFound() {
                description.setText(R.string.subscription_not_available);
            }

            @Override
            public void onRegistrationActivityCall(Intent intent) {
                // The request code lets the presenter's onActivityResult pick out the login
                // screen's answer among other results.
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }

            @Override
            public void onToastShow(String message) {
                Toast.makeText(SubscriptionActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void subscribeLoginCompleted() {
                // A finished login and a valid subscription both go through showSubscribed, which
                // changes the page only if the presenter confirms the subscription.
                showSubscribed();
            }

            @Override
            public void onSubscriptionValid() {
                showSubscribed();
            }
        });
        ((TextView) findViewById(R.id.subscription_terms)).setText(presenter.fetchSubscriptionDescription());
        subscribe.setOnClickListener(v -> presenter.handleSubscriptionPressed(getPackageName()));
        findViewById(R.id.restore_button).setOnClickListener(v -> presenter.restoreSubscription());
        // The login button shows only while the user is not registered.
        setVisible(findViewById(R.id.login_button), !RegistrationManager.getInstance(this).isRegistered());
        findViewById(R.id.login_button).setOnClickListener(v -> presenter.handleLogInPressed());
    }

    private void showSubscribed() {
        // When the presenter reports no subscription, nothing changes and the description and
        // subscribe button stay as they were.
        if (presenter.isUserSubscribed()) {
            description.setText(R.string.subscription_subscribed);
            setVisible(subscribe, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
        // Checked again after every result, because the login screen may have registered the user.
        setVisible(findViewById(R.id.login_button), !RegistrationManager.getInstance(this).isRegistered());
    }

    @Override
    protected void onDestroy() {
        // The presenter is told to abort before super.onDestroy tears the activity down.
        presenter.abortFiringTheDialog();
        super.onDestroy();
    }
}
