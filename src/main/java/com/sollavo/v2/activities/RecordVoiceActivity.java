/*
 * Runs a voice-recording screen whose views are driven entirely by RecordVoicePresenter: the
 * activity finds the views, forwards clicks, marker drags, permission results and back/home
 * presses to the presenter, and the presenter calls back through the RecordVoiceListener methods
 * to change visibility, icons and hint text. The RecordButton's RecordState is the shared state,
 * since setButtonState re-derives every hint from it and switches the edit, play and send controls
 * on or off. Callbacks that touch views go through runOnUiThread, so each runs on the UI thread
 * whatever thread the presenter calls from.
 */
package com.sollavo.v2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.nobexinc.v2.rc.R;

public class RecordVoiceActivity extends TrackableActivity implements View.OnClickListener, RecordVoicePresenter.RecordVoiceListener, EditMarkerView.EditMarkerListener {

    private static final String TAG = "VoiceRecorder";
    /**
     * Each constant is set as the tag of one hint TextView; setRecordHint receives these views
     * with the same state, so the tag is the only per-view value this class attaches to them.
     */
    public static final int HEADER_TEXT = 0;
    public static final int FOOTER_TEXT = 1;
    public static final int PLAY_REVERT_TEXT = 2;
    public static final int EDIT_APPLY_TEXT = 3;

    ImageView recordPlaceHolder;
    ImageView playRecordButton;
    ImageView editRecordButton;
    ConstraintLayout mainButtonsContainer;
    RecordButton recordButton;
    MaterialButton sendRecordButton;
    ViewGroup visualizerParent;
    VisualizerView visualizerView;
    EditMarkerView leftSideCutter;
    EditMarkerView rightSideCutter;
    AmplitudeSelector leftSelector;
    TextView hintText;
    TextView playRevertHint;
    TextView editApplyHint;
    TextView recordTime;
    TextView recordHeader;
    Handler timeTicker;


    private RecordVoicePresenter voicePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);

        // The presenter has to exist before initControls, because setLocalization inside it
        // already calls the presenter; the attach calls come after, since the views are only found
        // in initControls.
        voicePresenter = new RecordVoicePresenter(this);
        initControls();
        voicePresenter.attachVisualizer(visualizerView);
        voicePresenter.attachEditSelectors(leftSideCutter, rightSideCutter);
    }

    @Override
    public Activity getViewActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the superclass tears the activity down.
        voicePresenter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing lets the presenter tell a screen that is closing for good from one that is
        // merely going to the background.
        voicePresenter.stop(isFinishing());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so any menu item is consumed here, but only the home/up
        // item triggers an action.
        switch (item.getItemId()) {
            case android.R.id.home:
                voicePresenter.handleHomeButtonClick();
                break;
        }
        return true;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // getToolbarTitle falls back to an empty string, so the toolbar title is never set to
        // null.
        setToolbarTitle(getToolbarTitle());

    }

    private void initControls() {
        recordTime = findViewById(R.id.record_header_time);

        recordHeader = findViewById(R.id.record_header);
        recordHeader.setTag(HEADER_TEXT);
        timeTicker = new Handler();
        hintText = findViewById(R.id.start_record_info);
        hintText.setTag(FOOTER_TEXT);

        visualizerView = findViewById(R.id.visualizer);
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        sendRecordButton = findViewById(R.id.sendRecordButton);
        sendRecordButton.setOnClickListener(this);

        playRecordButton = findViewById(R.id.play_revert_recorded);
        playRecordButton.setOnClickListener(this);
        playRevertHint = findViewById(R.id.play_revert_record);
        playRevertHint.setTag(PLAY_REVERT_TEXT);
        editRecordButton = findViewById(R.id.cut_apply_record);
        editRecordButton.setOnClickListener(this);
        editApplyHint = findViewById(R.id.edit_apply_record);
        editApplyHint.setTag(EDIT_APPLY_TEXT);
        mainButtonsContainer = findViewById(R.id.record_buttons_container);

        recordPlaceHolder = findViewById(R.id.default_record_holder);
        visualizerParent = findViewById(R.id.wave_scale_holder);
        leftSideCutter = findViewById(R.id.left_cuter);
        // The activity registers itself as the marker's listener, so drags on either cutter arrive
        // in markerTouchStart, markerTouchMove and markerTouchEnd.
        leftSideCutter.setOnTouchListener(this);
        rightSideCutter = findViewById(R.id.right_cuter);
        rightSideCutter.setOnTouchListener(this);
        leftSelector = findViewById(R.id.left_selector);
        setLocalization();
    }

    private void setLocalization() {
        // The hint starts from whatever state the RecordButton reports right after inflation.
        voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
        voicePresenter.translateTitle(sendRecordButton);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_button:
                voicePresenter.handleRecordButtonClick(recordButton.getButtonState());
                break;
            case R.id.sendRecordButton:
                voicePresenter.openMessageDialog();
                break;
            case R.id.play_revert_recorded:
                voicePresenter.handlePlayRevertButton();
                break;
            case R.id.cut_apply_record:
                voicePresenter.handleEditApplyButton();
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void callPermissionsRequest(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void permissionsGranted(boolean gotPermission) {
        // A denied request changes nothing, leaving the screen in its current state.
        if (gotPermission) {
            setButtonState(RecordButton.RecordState.RECORDING);
            // Granting permission switches the layout from the idle placeholder to the live
            // waveform and timer, the reverse of what revertToInitial does.
            recordButton.downscale();
            recordPlaceHolder.setVisibility(View.GONE);
            visualizerParent.setVisibility(View.VISIBLE);
            recordTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateAmplitudeSelector(float startX, int width) {
        leftSelector.setDrawRect(startX, width);
    }

    @Override
    public void markerTouchEnd(EditMarkerView view) {

    }

    @Override
    public void onBackPressed() {
        // Back does not call the superclass, so the presenter alone decides whether the page
        // closes.
        voicePresenter.handleHomeButtonClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        voicePresenter.handlePermissionsResponse(requestCode, permissions, grantResults);
    }

    @Override
    public void markerTouchMove(EditMarkerView view, float x) {
        voicePresenter.moveEditRecord(view, x);
    }

    @Override
    public void markerTouchStart(EditMarkerView view, float x) {
        voicePresenter.startEditRecord(view, x);
    }

    @Override
    public void stopPlayer() {
        // Playback counts as active if the service instance reports playing or the helper reports
        // playing or buffering; only then is a stop sent, so an idle player is left alone.
        boolean needStop = (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) ||
                PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        if (needStop) {
            PlaybackServiceHelper.stop(this);
        }
    }

    @Override
    public void playRevertCallback(int imageResId, String text) {
        playRecordButton.setImageResource(imageResId);
        playRevertHint.setText(text);
    }

    @Override
    public void setButtonState(RecordButton.RecordState state) {
        // state is captured by the Runnable, so the button and every hint are updated on the UI
        // thread even when the presenter reports a state change from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(state);
                // The hints read the state back from the button after it has been set, so all four
                // views reflect the same new state.
                voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
                voicePresenter.setRecordHint(recordHeader, recordButton.getButtonState());
                voicePresenter.setRecordHint(playRevertHint, recordButton.getButtonState());
                voicePresenter.setRecordHint(editApplyHint, recordButton.getButtonState());
                // Only RECORDING and RECORD_PAUSED change visibility here; INITIAL and UPLOADED
                // leave the controls as they were, and revertToInitial hides them itself.
                switch (state) {
                    case RECORDING:
                        //hide edit functionality while recording
                        editRecordButton.setVisibility(View.INVISIBLE);
                        playRecordButton.setVisibility(View.INVISIBLE);
                        playRevertHint.setVisibility(View.INVISIBLE);
                        editApplyHint.setVisibility(View.INVISIBLE);
                        setSendRecordVisibility(View.INVISIBLE);
                        break;
                    case RECORD_PAUSED:
                        //show play/edit functionality and the send button
                        editRecordButton.setVisibility(View.VISIBLE);
                        playRecordButton.setVisibility(View.VISIBLE);
                        playRevertHint.setVisibility(View.VISIBLE);
                        editApplyHint.setVisibility(View.VISIBLE);
                        setSendRecordVisibility(View.VISIBLE);
                        break;
                }


            }
        });
    }

    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    private void setSendRecordVisibility(int visibility) {
        sendRecordButton.setVisibility(visibility);
        // The send button and the footer hint share a slot: showing the send button hides the
        // hint, and hiding it shows the hint again.
        hintText.setVisibility(visibility == View.VISIBLE
                ? View.INVISIBLE
                : View.VISIBLE);
    }

    @Override
    public void showToast(final String message, final boolean finishActivity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordVoiceActivity.this, message, Toast.LENGTH_LONG).show();
                if (finishActivity) {
                    finish();
                }
            }
        });

    }

    @Override
    public void closePage() {
        finish();
    }


    @Override
    public void revertToInitial() {
        // setButtonState queues its own Runnable before this one; runOnUiThread keeps that order,
        // so the state and hints are updated before the layout is reset.
        setButtonState(RecordButton.RecordState.INITIAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setVisibility(View.GONE);
                recordButton.upscale();
                recordPlaceHolder.setVisibility(View.VISIBLE);
                visualizerParent.setVisibility(View.GONE);
                leftSideCutter.setVisibility(View.GONE);
                rightSideCutter.setVisibility(View.GONE);
                mainButtonsContainer.setVisibility(View.VISIBLE);
                leftSelector.clear();
                editRecordButton.setVisibility(View.INVISIBLE);
                playRecordButton.setVisibility(View.INVISIBLE);
                playRevertHint.setVisibility(View.INVISIBLE);
                editApplyHint.setVisibility(View.INVISIBLE);
                // Hiding the send button here also makes the footer hint visible again.
                setSendRecordVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    public RecordButton.RecordState getButtonState() {
        return recordButton.getButtonState();
    }

    @Override
    public void onFailedUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button state is set directly rather than through setButtonState, so hints
                // and control visibility stay as they were before the upload.
                recordButton.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
            }
        });

    }

    @Override
    public void onSuccessUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(RecordButton.RecordState.UPLOADED);
                // After a successful upload the waveform is wiped so the old recording is no
                // longer shown.
                visualizerView.clear();
            }
        });
    }

    protected String getToolbarTitle() {
        // Without a features model, or without a page model of type RECORD, the title is an empty
        // string.
        final PageModel currentPageModel = SollavoDataStore.getInstance().getFeaturesModel() == null
                ? null
                : SollavoDataStore.getInstance().getFeaturesModel().getPageModel(getDrawerItemType());
        return currentPageModel != null ? currentPageModel.getTitle(this) : "";
    }

    @Override
    protected boolean isFloatingPage() {
        boolean isFloating = false;
        // The page is non-floating unless client features exist and the RECORD page model has its
        // floating-ad flag set.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            if (pageModel != null) {
                isFloating = pageModel.isFloatingAd();
            }
        }

        return isFloating;
    }

    @Override
    protected RecyclerView getScrollView() {
        // Null is returned because this screen has no RecyclerView to scroll.
        return null;
    }

    @Override
    public void updateTimeText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setText(text);
            }
        });

    }

    @Override
    public boolean isLiveActivity() {
        // Whether the live activity is running is decided by GcmRegisterUtils, with this activity
        // as its context.
        return GcmRegisterUtils.checkForLiveActivity(this);
    }

    @Override
    public void applyEditCallback(int imageResource, String hintResources, boolean cutHideSend) {
        editRecordButton.setImageResource(imageResource);
        editApplyHint.setText(hintResources);
        // When cutHideSend is true the send button is hidden and the footer hint shows instead, so
        // a recording cannot be sent while a cut is pending.
        setSendRecordVisibility(cutHideSend ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showCutScreen() {

        // Both markers become visible from wherever they were last placed; displayRecordAmplitude
        // is what resets them to the edges.
        leftSideCutter.setVisibility(View.VISIBLE);
        rightSideCutter.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayRecordAmplitude() {
        leftSideCutter.setVisibility(View.INVISIBLE);
        leftSideCutter.setX(0);
        rightSideCutter.setVisibility(View.INVISIBLE);
        // The right marker's x is set so its right edge meets the visualizer's right edge; for
        // example, a 1000 px visualizer and a 40 px marker give x = 960, while the left marker
        // sits at 0.
        float offsetRight = visualizerView.getWidth() - rightSideCutter.getWidth();
        rightSideCutter.setX(offsetRight);
        // With the send button out of the way, the footer hint is shown again.
        hintText.setVisibility(View.VISIBLE);
        leftSelector.clear();
        // Clearing the selector and the visualizer offsets removes any leftover cut selection, so
        // the full recording is shown again.
        visualizerView.clearOffsets();
    }
}
