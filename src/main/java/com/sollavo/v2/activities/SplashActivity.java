package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The launcher: loads the client for the current station with a progress, shows an error with a
 * retry when the station server can't be reached, and once loaded opens the main screen.
 */
public class SplashActivity extends TrackableActivity implements SollavoClient.StateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.retry_button).setOnClickListener(v -> load());
        // a dismissed alarm opens the app on the alarm's station
        if ("alarm_station".equals(getIntent().getStringExtra("station_to_load"))) {
            SollavoDataStore.getInstance().setCurrentStation(PreferenceSettings.getInstance().getAlarmsStation());
        }
        load();
    }

    private void load() {
        setVisible(findViewById(R.id.error_container), false);
        setVisible(findViewById(R.id.splash_content), true);
        SollavoClient.INSTANCE.start(this);
    }

    @Override
    public void stateChanged(SollavoClient client) {
        if (isFinishing()) {
            return;
        }
        if (client.getState() == SollavoClient.ClientState.ERROR) {
            ((TextView) findViewById(R.id.error_message)).setText(LocaleUtils.getInstance().getString(R.string.connection_error_message));
            setVisible(findViewById(R.id.splash_content), false);
            setVisible(findViewById(R.id.error_container), true);
        } else if (client.getState() == SollavoClient.ClientState.LOADED) {
            openMainScreen();
        }
    }

    /** The main screen gets the launch's extras; the full player is home when the pages say so. */
    private void openMainScreen() {
        Intent intent = new Intent(this, TabsBaseActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        if (features != null && features.getPageModel(PageModel.Type.FULLPLAYERHOME) != null) {
            intent.putExtra(TabsBaseActivity.FULL_PLAYER_HOME_KEY, true);
            intent.putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", PlaybackDataStore.getInstance().shouldAutoPlay());
        }
        startActivity(intent);
        finish();
    }
}
