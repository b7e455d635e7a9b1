/*
 * Drives a voice recording screen by turning record button states, play/revert and edit/apply
 * clicks, marker drags and audio focus changes into calls on a RecordingHelper, a MediaPlayer, an
 * AudioTrack and a RecordVoiceModel, and reports every result back through a RecordVoiceListener
 * that the hosting Context implements. Recording runs under a one-second Handler counter that
 * pauses the take once it passes 30 seconds. Each pause redraws the waveform and prepares the
 * MediaPlayer on the ".wav" output. In edit mode two markers over the visualizer pick a range
 * whose x positions are mapped to sample offsets, and a background thread streams that range
 * through an AudioTrack until the shared volatile isPlayingCut flag is cleared. Applying edits
 * goes through the model, and sending converts to MP3 and uploads on another thread, all after
 * storage and microphone permissions are granted.
 */
package com.sollavo.v2.presenters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordingHelper;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.nobexinc.v2.rc.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * Implements audio focus callbacks so recording and playback react to focus changes, and the
 * model's listener so RecordVoiceModel can ask for marker-based positions and trigger a cut.
 */
public class RecordVoicePresenter implements AudioManager.OnAudioFocusChangeListener,
        RecordVoiceModel.VoiceModelListener {

    private static final String TAG = "RecordVoicePresenter";
    /**
     * Sent with every permission request; handlePermissionsResponse ignores results carrying any
     * other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 111222;
    private Context context;
    private RecordVoiceListener listener;
    private RecordVoiceModel voiceModel;
    /**
     * PLAY means the recording is playing, PAUSE means it is stopped and can be played, and REVERT
     * is set in edit mode, where the same button offers to discard changes.
     */
    private PlayRevertState playRevertState;
    /**
     * EDIT until the user enters edit mode, APPLY while the markers are shown and a cut can be
     * applied; onPrepared skips its playback and time update while this is APPLY.
     */
    private ApplyEditState applyEditState;
    private EditMarkerView leftSideCutter;
    private EditMarkerView rightSideCutter;
    private TextInputEditText editText;
    private VisualizerView mVisualizerView;
    private MediaPlayer mediaPlayer;
    /**
     * Built anew for each selection playback in playEditedFile and stopped and released when that
     * loop ends.
     */
    private AudioTrack audioTrack;
    private RecordingHelper recordingHelper;

    /**
     * Bound to the constructing thread's Looper; carries both the recording counter ticks and the
     * playback position ticks posted by startTimer.
     */
    private Handler timeTicker;
    /**
     * Seconds counted by the recording ticker. startRecord resets it to 0, but resuming after a
     * pause keeps it, so the 30-second cap covers all segments of one take.
     */
    private long startRecordTime;
    /**
     * Set by getPermissionsToAskWithRationale when a denied permission needs an explanation;
     * askForPermissions then shows the dialog instead of requesting.
     */
    private boolean showRationale = false;
    /**
     * Only the most recent Runnable from startTimer is kept here, so removeCallbacks can cancel
     * only that one.
     */
    private Runnable ticker;
    /**
     * Read at the start of each recording tick; when true the tick returns without reposting,
     * which ends the counter.
     */
    private boolean shouldStopTimer = false;

    /**
     * Gap between a marker's x and the touch x, captured in startEditRecord so a drag moves the
     * marker by the finger's travel instead of snapping it to the finger.
     */
    private float xLeftDelta;
    private float xRightDelta;
    private float xLeftStart;
    private float xRightStart;
    /**
     * Last placed x of the left and right markers. Both stay 0 until set, and the position
     * calculators treat 0 as no limit on that side.
     */
    private float xLeftStop;
    private float xRightStop;
    /**
     * Set true only when a transient focus loss pauses a recording, so a later focus gain resumes
     * it; a permanent loss sets it false.
     */
    private boolean shouldResumeRecording;
    /**
     * True while the MediaPlayer plays the recording; the playback ticker reposts itself only
     * while this holds.
     */
    private boolean isPlayingRecord = false;
    /**
     * Shared by the UI thread and the selection playback worker: set before the worker starts,
     * cleared to make it stop after its current buffer.
     */
    private volatile boolean isPlayingCut = false;
    private boolean autoplay = true;  // start playback as soon as the player is prepared
    /**
     * Runs once the player has prepared the .wav file. Outside APPLY mode it always refreshes the
     * time text, and when autoplay is set it also updates the play/revert button, starts a
     * half-second position ticker and starts playback.
     */
    MediaPlayer.OnPreparedListener onPrepearedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (applyEditState != ApplyEditState.APPLY) {
                if(autoplay) {
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                    isPlayingRecord = true;
                    startTimer(false, 500);
                    mediaPlayer.start();
                }

                playerPositionUpdater();
            }
        }
    };
    /**
     * At the end of playback, releases audio focus and sets the play/revert button to PAUSE, so
     * the next press prepares a new player and plays again from the beginning.
     */
    MediaPlayer.OnCompletionListener onComplationListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            abandonAudioFocus();
            playRevertState = PlayRevertState.PAUSE;
            listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
            isPlayingRecord = false;
        }
    };

    /**
     * The listener is set only when the given context implements RecordVoiceListener, and most
     * other methods call it without a null check. The player is created here and recreated by
     * initPlayer after each release.
     */
    public RecordVoicePresenter(Context context) {
        voiceModel = new RecordVoiceModel(context, this);
        if (context instanceof RecordVoiceListener) {
            listener = (RecordVoiceListener) context;
        }

        this.context = context;
        playRevertState = PlayRevertState.PLAY;
        applyEditState = ApplyEditState.EDIT;
        timeTicker = new Handler();
        shouldResumeRecording = false;
        initPlayer();
    }

    private void abandonAudioFocus() {
        getAudioManager().abandonAudioFocus(this);
    }

    private boolean audioRecordPermissionDenied() {
        return checkPermissionDenied(android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Maps the left marker to a start offset in 16-bit samples: the marker's share of the
     * visualizer width is applied to the byte length and halved. Example: width 1000, xLeftStop
     * 250 and 400000 bytes give 25 percent, 100000 bytes, then 50000. Returns 0 when the marker is
     * still at 0.
     */
    private int calculateStartPlayPosition(int fileLenghth) {
        int position = 0;

        if (xLeftStop > 0) {
            // Float math keeps fractions, so 255 of 1000 pixels gives 25.5 percent; the visualizer
            // needs a non-zero width.
            float percent = xLeftStop * 100 / mVisualizerView.getWidth();
            position = Math.round(fileLenghth * percent / 100 / 2f);
        }

        return position;
    }

    /**
     * Maps the right marker's outer edge to a stop offset in samples. x is the space between that
     * edge and the visualizer's right side, and its whole percent of the byte length is removed
     * before halving. Example: width 1000, xRightStop 700 and marker width 50 give x 250, 25
     * percent, 100000 of 400000 bytes, then (400000 - 100000) / 2 = 150000. Returns 0, read as no
     * stop, when xRightStop is 0 or the marker sits at the right edge.
     */
    private int calculateStopPlayPosition(int fileLenghth) {
        int position = 0;
        if (xRightStop > 0) {
            int x = mVisualizerView.getWidth() - ((int) xRightStop + rightSideCutter.getWidth());
            // Integer division truncates, so 249 of 1000 pixels gives 24 percent.
            int percent = (x * 100 / mVisualizerView.getWidth());
            int calculatedPosition = Math.round((float) percent * fileLenghth / 100);
            if (calculatedPosition > 0) {
                position = (fileLenghth - calculatedPosition) / 2;
            }
        }

        return position;
    }

    /**
     * Forwarded only on Android 6.0 and above, where runtime permissions exist; on older versions
     * nothing is asked.
     */
    private void callPermissionsRequest(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listener.callPermissionsRequest(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Asks before discarding edits. Confirming redraws the waveform from the recorded audio,
     * returns to EDIT mode and refreshes the edit/apply button; declining only dismisses. Nothing
     * is shown once the activity is no longer live.
     */
    private void cancelChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        displayRecordedAmplitude(false);
                        applyEditState = ApplyEditState.EDIT;
                        listener.applyEditCallback(
                                voiceModel.getApplyEditSource(applyEditState),
                                voiceModel.getApplyEditCaption(applyEditState),
                                applyEditState == ApplyEditState.APPLY);
                        dialogInterface.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                    default:
                        break;
                }
            }
        };
        builder.setTitle(voiceModel.cancelChangesMessage());
        builder.setPositiveButton(voiceModel.getDeletePositive(), onClickListener);
        builder.setNegativeButton(voiceModel.getDeleteNegative(), onClickListener);
        if (listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Shared by the three permission checks; any result other than PERMISSION_GRANTED counts as
     * denied.
     */
    private boolean checkPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With any recording on disk, asks first and, on the positive button, clears the waveform,
     * deletes every recorded file and closes the page; the negative button only dismisses. With no
     * recording the page closes at once.
     */
    private void deleteRecordedFile() {
        if (voiceModel.checkForAnyRecordExists()) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mVisualizerView.clear();
                        voiceModel.removeAllRecordedFiles();
                        listener.closePage();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(voiceModel.getDeleteMessage())
                    .setPositiveButton(voiceModel.getDeletePositive(), onClickListener)
                    .setNegativeButton(voiceModel.getDeleteNegative(), onClickListener);
            if (listener.isLiveActivity()) {
                builder.show();
            }
        } else {
            listener.closePage();
        }
    }

    /**
     * Clears the view references set by attachVisualizer and attachEditSelectors; called from
     * destroy.
     */
    private void detachViews() {
        mVisualizerView = null;
        leftSideCutter = null;
        rightSideCutter = null;
    }

    /**
     * Puts the UI in the paused state and rebuilds the waveform from the recording. isSend, true
     * only right after applyFileChanges, reads the .wav output; otherwise the model's PCM
     * extension is used. The player is then prepared with autoplay off.
     */
    private void displayRecordedAmplitude(boolean isSend) {
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        playRevertState = PlayRevertState.PAUSE;
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
        if (applyEditState == ApplyEditState.APPLY) {
            listener.displayRecordAmplitude();
        }
        try {
            recordingHelper.generateWaveFromRecorded(isSend ? ".wav" : voiceModel.getCorrectPCMExtension());
            // Cleared so onPrepared only fills in the time text without starting playback;
            // handlePlayRevertButton sets it back to true before preparing.
            autoplay = false;
            preparePlayerToPlay();
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Collects the denied permissions in the order write storage, read storage, record audio. With
     * askWithRationale set, a denied permission that needs a rationale is left out and
     * showRationale is set instead. Example: write denied with a rationale and audio denied
     * without one give [RECORD_AUDIO] and showRationale true.
     */
    private List<String> getPermissionsToAskWithRationale(boolean askWithRationale) {
        // Reset on every call so a rationale found by an earlier call does not carry over.
        this.showRationale = false;

        List<String> permissionsToAskWithRationale = new ArrayList<>();
        if (writePermissionDenied()) {
            // Should we show an explanation?
            if (shouldShowWriteExternalRationale() && askWithRationale) {
                this.showRationale = true;
            } else {
                permissionsToAskWithRationale.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (readPermissionDenied()) {
            // Should we show an explanation?
            if (shouldShowReadExternalRationale() && askWithRationale) {
                this.showRationale = true;
            } else {
                permissionsToAskWithRationale.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (audioRecordPermissionDenied()) {
            // Should we show an explanation?
            if (shouldShowRecordAudioRationale() && askWithRationale) {
                this.showRationale = true;
            } else {
                permissionsToAskWithRationale.add(android.Manifest.permission.RECORD_AUDIO);
            }
        }

        return permissionsToAskWithRationale;
    }

    /**
     * Shows the length against 50 through the model's format on every change; while the text is
     * longer than 50 the last shown count stays.
     */
    private void handleEditTextEvent(TextInputEditText editText, final TextView characterCount) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() <= 50 && charSequence.length() >= 0) {
                    characterCount.setText(String.format(
                            Locale.getDefault(),
                            voiceModel.getSendFormat(),
                            charSequence.length(),
                            50
                    ));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Stops any stream playback first, then starts recording when every needed permission is held,
     * or begins the permission flow with rationales allowed.
     */
    private void handleInitialState() {
        //Stop streaming, if something started
        stopStreamPlayback();

        if (checkForPermissionsGranted()) {
            listener.permissionsGranted(true);
            initVoiceListener();
            startRecord();
            Logger.logD("RecordVoicePresenter:RecordButton.handleInitialState() - start recording");
        } else {
            askForPermissions(true);
        }
    }

    /**
     * Reached from the PAUSED_EDIT state. The flag is set before the worker starts so its loop
     * runs, the button moves to PLAYING_EDIT, and the selection streams on a background-priority
     * thread.
     */
    private void handlePauseEdit() {
        isPlayingCut = true;
        listener.setButtonState(RecordButton.RecordState.PLAYING_EDIT);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - play edit");
                playEditedFile();
            }
        });
        t.start();
    }

    /**
     * Pausing clears the flag and sets PAUSED_EDIT. The worker thread notices the flag after its
     * current buffer and stops.
     */
    private void handlePlayingEdit() {

        // The AudioTrack is left alone here; the worker stops and releases it once it sees the
        // cleared flag.
        isPlayingCut = false;
        listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - pause edit");
    }

    /**
     * Continues the take: capture resumes, focus is requested again and the counter restarts from
     * the current startRecordTime. The model's temporary PCM is removed.
     */
    private void handleRecordPausedState() {
        resumeRecording();
        requestAudioFocus();
        shouldStopTimer = false;
        startTimer(true, 1000);
        listener.setButtonState(RecordButton.RecordState.RECORDING);
        voiceModel.removeTempPCM();
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordPausedState() - resume recording");
    }

    /**
     * Pauses capture, releases focus and stops the counter both by flag and by removing the
     * pending tick, then redraws the waveform and prepares the player on the recording.
     */
    private void handleRecordingState() {
        pauseRecording();
        abandonAudioFocus();
        shouldStopTimer = true;
        if (ticker != null) {
            timeTicker.removeCallbacks(ticker);
        }
        displayRecordedAmplitude(false);
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordingState() - stop recording");
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Creates a player only when none exists; the partial wake lock keeps the CPU running during
     * playback while the screen is off.
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    /**
     * Sets the helper up once, with a sampling interval of 100, the attached visualizer and the
     * model's output path, so attachVisualizer must come first. If the recorder did not
     * initialize, only a toast is shown and the helper stays assigned, so later calls skip setup.
     */
    private void initVoiceListener() {
        if (recordingHelper == null) {
            Logger.logD("RecordVoicePresenter initVoiceListener. init recordingSampler");
            recordingHelper = new RecordingHelper();
            if (recordingHelper.isInitialized()) {
                recordingHelper.setSamplingInterval(100);
                recordingHelper.attachVisualizer(mVisualizerView);
                recordingHelper.setPath(voiceModel.getOutputFilePath());
                try {
                    recordingHelper.initFile(false);
                } catch (FileNotFoundException e) {
                    Logger.logE("RecordVoicePresenter: Could not get file to write with path = " + voiceModel.getOutputFilePath(), e);
                }
            } else {
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                listener.showToast(
                        LocaleUtils.getInstance().getString(R.string.shoutout_not_available),
                        true);
            }
        }
    }

    /**
     * Copies the list into an array in the same order for the permission request.
     */
    private String[] listToArray(List<String> permissionsList) {
        String[] permissions = new String[permissionsList.size()];
        for (int i = 0; i < permissionsList.size(); i++) {
            permissions[i] = permissionsList.get(i);
        }

        return permissions;
    }

    /**
     * Does nothing when the helper was never created or was released by destroy.
     */
    private void pauseRecording() {
        if (recordingHelper != null) {
            recordingHelper.stopRecording();
        }
    }

    /**
     * Runs on the worker thread from handlePauseEdit. It reads the recording in chunks of the
     * AudioTrack minimum buffer size, skips audio before the left marker's sample offset, stops at
     * the right marker's offset, and writes the rest to a streaming mono AudioTrack using the
     * helper's sample rate and encoding. Exceptions are only printed.
     */
    private void playEditedFile() {
        FileInputStream fileInputStream;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(
                    recordingHelper.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder());

            int bufferSize = minBufferSize;

            fileInputStream = new FileInputStream(voiceModel.getFile());
            long fileSize = fileInputStream.getChannel().size();

            int startPositionFix = 0;

            // Offsets are in 16-bit samples; an odd start moves up one and an odd stop down one,
            // so both stay even. Example: start 50001 becomes 50002 and stop 150001 becomes
            // 150000.
            int startPosition = calculateStartPlayPosition((int) fileSize);
            if (startPosition % 2 == 1) {
                startPositionFix = startPosition + 1;

            } else startPositionFix = startPosition;

            int stopPositionFix = 0;
            int stopPosition = calculateStopPlayPosition((int) fileSize);

            if (stopPosition % 2 == 1) {
                stopPositionFix = stopPosition - 1;
            } else stopPositionFix = stopPosition;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    recordingHelper.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder(),
                    bufferSize,
                    AudioTrack.MODE_STREAM);

            // In stream mode write blocks until its data is queued, so playback paces the loop and
            // the flag is checked about once per buffer.
            audioTrack.play();
            byte[] buffer;
            int read;
            int totalRead = 0;
            boolean acceptable = false;
            boolean isFinished = false;
            buffer = new byte[bufferSize];

            // Skip the data before the left marker and stop once the right marker is reached
            while ((read = fileInputStream.read(buffer)) != -1) {
                // Each pass adds half the bytes read, so totalRead counts 16-bit samples rather
                // than bytes. With a 4096-byte buffer, totalRead runs 2048, 4096, 6144 and so on.
                totalRead += read / 2;
                // The first buffer to reach the start offset writes only its tail from the start
                // sample. Example: start 3000 with 4096-byte reads: totalRead 2048 writes nothing,
                // then 4096 gives offset 4096 - (1096 * 2) = 1904 and writes 2192 bytes. With
                // start 0 the whole first buffer plays.
                if ((totalRead >= startPositionFix) && !acceptable) {
                    int offset = startPositionFix > 0
                            ? read - ((totalRead - startPositionFix) * 2)
                            : 0;
                    audioTrack.write(buffer, offset, read - offset);
                    acceptable = true;
                } else if (((stopPositionFix > 0) && (totalRead >= stopPositionFix)) && !isFinished) {
                    // The excess is a sample count, so it is doubled before it is taken from the
                    // bytes read.
                    int offset = stopPositionFix > 0
                            ? (totalRead - stopPositionFix) * 2
                            : 0;
                    // A stop reached before the start was ever passed writes nothing and still
                    // ends the loop.
                    if (acceptable) {
                        audioTrack.write(buffer, 0, read - offset);
                    }
                    isFinished = true;
                } else if (acceptable && !isFinished) {
                    // Buffers lying wholly between the markers are written unchanged.
                    audioTrack.write(buffer, 0, read);
                }
                // Ends at the stop marker, or as soon as the UI thread clears isPlayingCut.
                if (isFinished || !isPlayingCut) {
                    break;
                }
            }
            // Both endings reach here, so each play builds and releases its own AudioTrack.
            audioTrack.stop();
            audioTrack.release();
            // A pause or an apply has cleared the flag and set the button already; a play that
            // ran to its end sets it here.
            if (isPlayingCut) {
                isPlayingCut = false;
                listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
            }
            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows position and duration in whole seconds rounded from milliseconds, so 4600 ms gives 5.
     * Short values use fixed zero-padded patterns; for example position 3 with duration 25 takes
     * the second pattern and shows 00:03 / 00:25. Otherwise the model's format is used.
     */
    private void playerPositionUpdater() {
        if (mediaPlayer != null) {
            String timeFormat = voiceModel.getTimeFormat();
            int currentPosition = Math.round(mediaPlayer.getCurrentPosition() / 1000f);
            int duration = Math.round(mediaPlayer.getDuration() / 1000f);
            if (duration < 10) {
                timeFormat = "00:0%1$d / 00:0%2$d";
            } else if (currentPosition < 10) {
                timeFormat = "00:0%1$d / 00:%2$d";
            }
            listener.updateTimeText(String.format(Locale.getDefault(), timeFormat, currentPosition, duration));
        }
    }

    /**
     * Releases any current player and builds a new one on the output path plus .wav, prepared
     * asynchronously with both callbacks attached. Because the player is recreated each time,
     * playback always starts from the beginning.
     */
    private void preparePlayerToPlay() {
        //Stop player first
        releasePlayer();
        try {
            initPlayer();
            mediaPlayer.setDataSource(voiceModel.getOutputFilePath() + ".wav");
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(onPrepearedListener);
            mediaPlayer.setOnCompletionListener(onComplationListener);
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: preparePlayerToPlay(). Could not open recorded file", e);
        }
    }

    private boolean readPermissionDenied() {
        return checkPermissionDenied(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Callbacks are detached before stopping so none runs on a player being released, and the
     * field is nulled so initPlayer builds a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Asks for exclusive transient focus on KitKat and above, which asks other apps not to play
     * even ducked, and for plain gain on older versions.
     */
    private void requestAudioFocus() {
        getAudioManager().requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                        : AudioManager.AUDIOFOCUS_GAIN
        );
    }

    /**
     * Readies a new take after an upload: clears the waveform, points the helper at the model's
     * output path again and lets the listener reset the screen. Logs and returns when the helper
     * is gone, as after destroy.
     */
    private void restartRecording() {
        if (recordingHelper == null) {
            Logger.logE("RecordVoicePresenter restartRecording. recordingHelper is null for some reason");
            return;
        }
        mVisualizerView.clear();
        recordingHelper.setPath(voiceModel.getOutputFilePath());
        listener.revertToInitial();
    }

    /**
     * Shows the uploading state, then on a new thread passes the .pcm path to wavToMp3 and uploads
     * the .mp3 with the message. A conversion error reports a failed upload and stops there. On
     * success the listener is told first, and after a two-second sleep every recorded file is
     * deleted and the screen restarts.
     */
    private void sendRecordToServer(final String userMessage) {
        listener.setButtonState(RecordButton.RecordState.UPLOADING);

        Thread uploadMessageThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    recordingHelper.wavToMp3(voiceModel.getOutputFilePath() + ".pcm");
                } catch (IOException e) {
                    Logger.logE("RecordVoicePresenter: sendEditedFileToServer. Error convert Wav to Mp3");
                    listener.showToast(voiceModel.getUploadFailedMessage(), false);
                    listener.onFailedUpload();
                    return;
                }

                FilesUploader filesUploader = new FilesUploader(FilesUploader.Type.RECORD,
                        new FilesUploader.OnResponseListener() {

                            @Override
                            public void onFailure() {
                                listener.showToast(voiceModel.getUploadFailedMessage(), false);
                                listener.onFailedUpload();
                            }

                            @Override
                            public void onSuccess(Response response) {
                                listener.showToast(voiceModel.getUploadSuccessMessage(), false);
                                listener.onSuccessUpload();
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception ex) {
                                    Logger.logE("RecordVoicePresenter:sendRecordToServer().  cannot sleep thread", ex);
                                }
                                voiceModel.removeAllRecordedFiles();
                                restartRecording();
                            }
                        });
                filesUploader.sendRecord(voiceModel.getOutputFilePath() + ".mp3", userMessage);
            }
        });
        uploadMessageThread.start();
    }

    /**
     * Each rationale check asks the host activity whether the platform wants an explanation shown
     * for that permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                listener.getViewActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                listener.getViewActivity(),
                android.Manifest.permission.RECORD_AUDIO);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowWriteExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                listener.getViewActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void showKeyboard(View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts a fresh take: takes focus, opens the output file, starts capture and counts from 0. A
     * file error is printed and not rethrown.
     */
    private void startRecord() {
        requestAudioFocus();
        try {
            recordingHelper.initFile(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingHelper.startRecording();
        shouldStopTimer = false;
        startRecordTime = 0;
        startTimer(true, 1000);
    }

    /**
     * Posts a Runnable that reposts itself. In recording mode it ticks each second and shows
     * counts 1 through 31; the tick after 31 calls the RECORDING handler, which pauses as if the
     * button were pressed. In playback mode it refreshes the position every recheckTimer ms while
     * isPlayingRecord holds, then stops reposting.
     */
    private void startTimer(final boolean isRecording, final int recheckTimer) {
        ticker = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    if (startRecordTime <= 30) {
                        if (shouldStopTimer) {
                            return;
                        }
                        startRecordTime++;
                        // startRecordTime * 1000 turns seconds into the milliseconds Date expects,
                        // shown with the model's pattern.
                        listener.updateTimeText(new SimpleDateFormat(voiceModel.getRecordTimeFormat(), Locale.getDefault()).format(new Date(startRecordTime * 1000)));
                        timeTicker.postDelayed(this, 1000);
                    } else {
                        handleRecordButtonClick(RecordButton.RecordState.RECORDING);
                    }
                } else if (isPlayingRecord) {
                    playerPositionUpdater();
                    timeTicker.postDelayed(this, recheckTimer);
                }
            }
        };
        timeTicker.postDelayed(ticker, recheckTimer);
    }

    /**
     * Releases the player entirely instead of pausing it, so the next play starts over.
     */
    private void stopPlay() {
        abandonAudioFocus();
        isPlayingRecord = false;
        releasePlayer();
    }

    /**
     * Asks the host to stop any stream playback before recording takes over the audio.
     */
    private void stopStreamPlayback() {
        listener.stopPlayer();
    }

    private boolean writePermissionDenied() {
        return checkPermissionDenied(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Requests every listed permission, or, when any permission needs a rationale, shows the
     * rationale dialog and requests nothing yet. Nothing happens when all are granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void askForPermissions(boolean askWithRationale) {
        List<String> permissionsToAskWithRationale = getPermissionsToAskWithRationale(askWithRationale);

        if ((permissionsToAskWithRationale.size() > 0) && !showRationale) {
            callPermissionsRequest(listToArray(permissionsToAskWithRationale));
        } else if (showRationale) {
            showRationaleDialog();
        }
    }

    /**
     * Model callback: 0 asks for the start offset, any other value for the stop offset, both in
     * samples for the given byte length.
     */
    @Override
    public int askToCalculatePosition(int fileLegth, int typeOfCalculate) {
        if (typeOfCalculate == 0) {
            return calculateStartPlayPosition(fileLegth);
        } else {
            return calculateStopPlayPosition(fileLegth);
        }
    }

    /**
     * Markers are compared by reference in startEditRecord and moveEditRecord to tell left from
     * right, so these must be the instances the touch handling passes in.
     */
    public void attachEditSelectors(EditMarkerView leftSideCutter, EditMarkerView rightSideCutter) {
        this.leftSideCutter = leftSideCutter;
        this.rightSideCutter = rightSideCutter;
    }

    /**
     * Needed before recording, since initVoiceListener hands it to the helper, and before any
     * marker math, which divides by its width.
     */
    public void attachVisualizer(VisualizerView mVisualizerView) {
        this.mVisualizerView = mVisualizerView;
    }

    /**
     * Below Android 6.0 permissions are granted at install, so this is always true there;
     * otherwise all three must be granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkForPermissionsGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                !(writePermissionDenied() || readPermissionDenied() || audioRecordPermissionDenied());
    }

    /**
     * Model callback: writes the cut audio to the output path plus _temp.pcm; errors are only
     * logged.
     */
    @Override
    public void cut() {
        try {
            recordingHelper.getCutWavAudio(voiceModel.getOutputFilePath() + "_temp.pcm");
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: Cannot cut record.", e);
        }
    }

    /**
     * Files are deleted and views detached only if recording was ever set up. The player is
     * released either way.
     */
    public void destroy() {
        if (recordingHelper != null) {
            Logger.logD("RecordVoicePresenteronDestroy. Release recordSampler and set it null");
            recordingHelper.release();
            voiceModel.removeAllRecordedFiles();
            detachViews();
        }
        // Later calls that check for a helper, such as stop and pauseRecording, then do nothing.
        recordingHelper = null;
        releasePlayer();
    }

    /**
     * Switches between edit and apply modes
     */
    public void handleEditApplyButton() {
        // Analytics receives the mode as it was before the switch.
        AnalyticsHelper.shoutoutEditDoneClick(applyEditState);

        switch (applyEditState) {
            // Entering edit mode: the play/revert button becomes a revert button, and the record
            // button is set to PAUSED_EDIT, which a press turns into playing the selection.
            case EDIT:
                listener.showCutScreen();
                listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
                playRevertState = PlayRevertState.REVERT;
                applyEditState = ApplyEditState.APPLY;
                break;
            case APPLY:
                // Playback in progress, of the recording or of the cut selection, is stopped before
                // the file is rewritten by applyFileChanges.
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                if (isPlayingCut) {
                    handlePlayingEdit();
                }
                // The model applies the edit; displayRecordedAmplitude(true) then redraws from the
                // .wav output and prepares it for playback.
                voiceModel.applyFileChanges();

                displayRecordedAmplitude(true);
                listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);

                applyEditState = ApplyEditState.EDIT;
                playRevertState = PlayRevertState.PAUSE;
                break;
            default:
                break;
        }
        // Both buttons are refreshed after either switch so they match the new states; the
        // edit/apply flag is true only in APPLY.
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                voiceModel.getPlayRevertCaption(playRevertState));
        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                voiceModel.getApplyEditCaption(applyEditState),
                applyEditState == ApplyEditState.APPLY);
    }

    /**
     * Outside edit mode, stops playback and leaves through the delete confirmation; in edit mode
     * it only offers to discard the edits.
     */
    public void handleHomeButtonClick() {
        if (applyEditState != ApplyEditState.APPLY) {
            if (playRevertState == PlayRevertState.PLAY) {
                stopPlay();
            }
            deleteRecordedFile();
        } else {
            cancelChanges();
        }
    }

    /**
     * Handles permission response
     *
     * @param requestCode  - requested Code
     * @param permissions  permission requested
     * @param grantResults permission`s responses
     */
    public void handlePermissionsResponse(int requestCode,
                                          @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Counts as granted only when the result is non-empty and every entry is granted; the
        // empty result the platform gives for a cancelled request counts as denied.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            listener.permissionsGranted(granted);
            if (granted) {
                // On grant, recording starts straight away, as in handleInitialState.
                initVoiceListener();
                startRecord();
            }
        }
    }


    /**
     * PLAY stops and releases the player. PAUSE prepares it again with autoplay, and onPrepared
     * updates the button and starts from the beginning. REVERT asks to discard the edits.
     */
    public void handlePlayRevertButton() {
        AnalyticsHelper.shoutoutPlayRevertClick(playRevertState);

        switch (playRevertState) {
            case PLAY:
                playRevertState = PlayRevertState.PAUSE;
                stopPlay();
                listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                break;
            case PAUSE:
                playRevertState = PlayRevertState.PLAY;
                requestAudioFocus();
                autoplay = true;
                preparePlayerToPlay();
                break;
            case REVERT:
                cancelChanges();
                break;
            default:
                break;
        }
    }

    /**
     * Handles record button clicks according to the button's current state
     */
    public void handleRecordButtonClick(RecordButton.RecordState buttonState) {
        // Each state runs the action that leaves it, so PLAYING_EDIT pauses and PAUSED_EDIT plays
        // the selection. Any exception is logged and not rethrown.
        AnalyticsHelper.shoutoutRecordClick(buttonState);

        try {
            switch (buttonState) {
                case INITIAL:
                    handleInitialState();
                    break;
                case RECORDING:
                    handleRecordingState();
                    break;
                case RECORD_PAUSED:
                    handleRecordPausedState();
                    break;
                case PLAYING_EDIT:
                    handlePlayingEdit();
                    break;
                case PAUSED_EDIT:
                    handlePauseEdit();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Oops, something happened, when record button was pressed", e);
        }
    }

    /**
     * The left marker is clamped between 0 and the right marker. The right marker is clamped
     * between the left marker and the visualizer's right edge. xRightStop stores the right
     * marker's x, as startEditRecord does; its outer edge is that plus its width.
     */
    public void moveEditRecord(EditMarkerView editView, float currentX) {
        // The touch x plus the delta from startEditRecord gives the marker's new x.
        if (editView == leftSideCutter) {
            float xlStop = currentX + xLeftDelta;
            if (xlStop < 0) {
                xlStop = 0;
            }
            // Keeps the left marker at least one right-marker width left of the right marker's x.
            if (xlStop > (xRightStop - rightSideCutter.getWidth())) {
                xlStop = (xRightStop - rightSideCutter.getWidth());
            }
            editView.setX(xlStop);
            xLeftStop = xlStop;
            // 1 tells the listener this is the left selector; the right one uses 2.
            listener.updateAmplitudeSelector(xlStop, 1);
            mVisualizerView.setLeftOffset((int) xlStop);
        } else {
            float xRStop = currentX + xRightDelta;
            if (xRStop < (xLeftStop + leftSideCutter.getWidth())) {
                xRStop = (xLeftStop + leftSideCutter.getWidth());
            }
            // The right bound uses getRight(), the visualizer's right edge in its parent, rather
            // than its width.
            if (xRStop > (mVisualizerView.getRight() - rightSideCutter.getWidth())) {
                xRStop = (mVisualizerView.getRight() - rightSideCutter.getWidth());
            }
            editView.setX(xRStop);
            // The selector and the visualizer's right offset get the outer edge.
            xRStop = xRStop + rightSideCutter.getWidth();
            xRightStop = editView.getX();
            listener.updateAmplitudeSelector(xRStop, 2);
            mVisualizerView.setRightOffset((int) xRStop);
        }
    }

    /**
     * Gain resumes a recording only if a transient loss paused it. Every loss pauses an active
     * recording or selection playback and stops MediaPlayer playback; a permanent loss also clears
     * shouldResumeRecording, so a later gain leaves the recording paused. Ducking is handled like
     * a transient loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logD("RecordVoicePresenterAudio focus changed. New focus is " + PlaybackService.audioFocusChangeToString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (listener.getButtonState() == RecordButton.RecordState.RECORD_PAUSED
                        && shouldResumeRecording) {
                    handleRecordPausedState();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = false;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }

                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
        }
    }

    /**
     * Inflates the send dialog and keeps its text field in editText until a button is pressed.
     * Positive sends the text and logs the click; either button hides the keyboard, drops the
     * field and dismisses. Nothing is shown once the activity is not live.
     */
    public void openMessageDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    sendRecordToServer(editText.getText().toString());
                    AnalyticsHelper.shoutoutSendItemClick();
                }
                hideKeyboard(editText);
                editText = null;
                dialogInterface.dismiss();
            }
        };
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.send_recording, null, false);
        editText = view.findViewById(R.id.message_to_send);

        TextInputLayout til = view.findViewById(R.id.message_to_send_layout);
        til.setHint(voiceModel.getSendDialogTitle());

        // The keyboard is shown only if the field actually took focus.
        if (editText.requestFocus()) {
            showKeyboard(editText);
        }

        TextView characterCount = view.findViewById(R.id.characters_counter);
        characterCount.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), 0, 50));
        handleEditTextEvent(editText, characterCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(voiceModel.getTypeYourMessageCation())
                .setPositiveButton(voiceModel.getSendPositive(), onClickListener)
                .setNegativeButton(voiceModel.getSendNegative(), onClickListener);
        if (listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Reopens the output file with initFile(true), where startRecord passes false, and restarts
     * capture. Does nothing without a helper.
     */
    public void resumeRecording() {
        if (recordingHelper != null) {

            try {
                recordingHelper.initFile(true);
                recordingHelper.startRecording();
            } catch (FileNotFoundException e) {
                Logger.logE("RecordVoicePresenter: Could not resume recording. cannot get file to write");
            }
        }
    }

    /**
     * The view's tag, which must be an Integer, picks the caption: 0 header, 1 record button, 2
     * play/revert and 3 edit/apply, the last two set only in INITIAL. Other tags leave the text as
     * it is.
     */
    public void setRecordHint(TextView button, RecordButton.RecordState buttonState) {
        int tag = (int) button.getTag();
        switch (tag) {
            case 0:
                button.setText(voiceModel.getStateCaptions(buttonState).getHeaderCaption());
                break;
            case 1:
                button.setText(voiceModel.getStateCaptions(buttonState).getRecordButtonString());
                break;
            case 2:
                if (buttonState == RecordButton.RecordState.INITIAL) {
                    button.setText(voiceModel.getStateCaptions(buttonState).getPlayRevertCaption());
                }
                break;
            case 3:
                if (buttonState == RecordButton.RecordState.INITIAL) {
                    button.setText(voiceModel.getStateCaptions(buttonState).getEditApplyCaption());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Explains the permissions with one positive button, which asks again without the rationale
     * check so every denied permission is requested. Only here is listener checked for null.
     */
    public void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(voiceModel.getRationaleTitle());
        builder.setMessage(voiceModel.getRationaleMessage());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    askForPermissions(false);
                }

                dialogInterface.dismiss();
            }
        };
        builder.setPositiveButton(voiceModel.getPositiveTitle(), onClickListener);
        if (listener != null) {
            if (listener.isLiveActivity()) {
                builder.show();
            }
        }
    }

    /**
     * Starts a drag: stores how far the marker's x sits from the touch x and snapshots the other
     * marker's x, which moveEditRecord clamps against. Call it on touch down before any
     * moveEditRecord.
     */
    public void startEditRecord(EditMarkerView editView, float x) {
        if (editView == leftSideCutter) {
            xLeftStart = editView.getX();
            xLeftDelta = xLeftStart - x;
            xRightStop = rightSideCutter.getX();
        } else {
            xRightStart = editView.getX();
            xRightDelta = xRightStart - x;
            xLeftStop = leftSideCutter.getX();
        }
    }

    /**
     * With a helper present, a running recording is paused and its waveform shown, focus is
     * released and the counter is stopped; pending ticks are kept only while the selection plays.
     * When finishing, the player is released and the visualizer detached.
     */
    public void stop(boolean isFinishing) {
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + listener.getButtonState());

        if (recordingHelper != null) {
            if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();

                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }

            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");

            shouldStopTimer = true;
            if (listener.getButtonState() != RecordButton.RecordState.PLAYING_EDIT) {
                if (ticker != null) {
                    Log.d(TAG, "Remove timer's callback");
                    timeTicker.removeCallbacks(ticker);
                }
            }

            if (isFinishing) {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();

                recordingHelper.detachVisualizer();
            }
        }
    }

    public void translateTitle(MaterialButton titleButton) {
        titleButton.setText(voiceModel.getPostCaption());
    }

    public enum PlayRevertState {
        PLAY,
        PAUSE,
        REVERT
    }

    public enum ApplyEditState {
        EDIT,
        APPLY
    }

    /**
     * Implemented by the Context given to the constructor; the presenter drives all UI through it.
     * playRevertCallback and applyEditCallback get a resource from the model and a caption, and
     * updateAmplitudeSelector gets 1 for the left marker and 2 for the right.
     */
    public interface RecordVoiceListener {
        /**
         * Called only on Android 6.0 and above, always with PERMISSION_REQUEST_CODE.
         */
        @TargetApi(Build.VERSION_CODES.M)
        void callPermissionsRequest(String[] permissions, int appDetailsIntentId);

        RecordButton.RecordState getButtonState();

        void setButtonState(RecordButton.RecordState recordButtonState);

        void permissionsGranted(boolean granted);

        void updateTimeText(String time);

        void showCutScreen();

        boolean isLiveActivity();

        void closePage();

        void showToast(String message, boolean isLong);

        void playRevertCallback(int resLink, String hint);

        void applyEditCallback(int resLink, String hint, boolean isEnabled);

        void updateAmplitudeSelector(float x, int type);

        Activity getViewActivity();

        void displayRecordAmplitude();

        void onSuccessUpload();

        void onFailedUpload();

        void stopPlayer();

        void revertToInitial();

    }
}
