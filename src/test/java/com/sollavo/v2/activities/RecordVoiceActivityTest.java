package com.sollavo.v2.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.sollavo.testing.RecorderSupport.pcmSeconds;
import static com.sollavo.testing.RecorderSupport.run;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.INITIAL;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.PAUSED_EDIT;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.RECORDING;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.RECORD_PAUSED;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.UPLOADED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.RecorderSupport;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.view.visualizer.RecordButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class RecordVoiceActivityTest {

    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO};

    private final ServiceDriver driver = new ServiceDriver();
    private Application app;
    private ActivityController<? extends Activity> controller;
    private RecordVoiceActivity activity;
    private File pcm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        driver.loadClient();
        RecorderSupport.install();
        pcm = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "shoutout.pcm");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        driver.destroy();
        StationServerSupport.server();
    }

    /** Opens the recorder as the drawer's RECORD page does. */
    private void open(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(PageModel.Type.RECORD.getActivityClass()).setup();
        activity = (RecordVoiceActivity) controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordButton.RecordState state() {
        return ((RecordButton) activity.findViewById(R.id.record_button)).getButtonState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Records for the given time and pauses; answers the seconds recorded. */
    private double record(long millis) throws Exception {
        long start = SystemClock.uptimeMillis();
        click(R.id.record_button);
        run(millis);
        click(R.id.record_button);
        assertEquals(RECORD_PAUSED, state());
        // the button's animation runs the clock while the recorder starts
        assertTrue(pcmSeconds(pcm) >= millis / 1000.0 - 0.05);
        assertTrue(pcmSeconds(pcm) <= (SystemClock.uptimeMillis() - start) / 1000.0 + 0.05);
        return pcmSeconds(pcm);
    }

    private void drag(int markerId, float toX) {
        View marker = activity.findViewById(markerId);
        long now = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, marker.getX(), 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void recordsOnceThePlayerStopsPausesResumesAndStopsAtTheLimit() throws Exception {
        SollavoDataStore.getInstance().getCurrentShow();
        driver.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);
        open(true);
        assertEquals("Send a shout-out", text(R.id.toolbar_title));

        click(R.id.record_button);
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertEquals(RECORDING, state());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wave_scale_holder).getVisibility());
        run(2000);
        click(R.id.record_button);
        double first = pcmSeconds(pcm);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendRecordButton).getVisibility());
        run(3000);
        assertEquals(first, pcmSeconds(pcm), 0);

        click(R.id.record_button);
        assertEquals(RECORDING, state());
        run(40_000);
        assertEquals(RECORD_PAUSED, state());
        assertEquals("Recording paused", text(R.id.record_header));
        assertEquals(32, pcmSeconds(pcm), 1.0);
    }

    @Test
    public void asksForTheMicrophoneWithItsRationaleAndDenialChangesNothing() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        open(false);
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(R.id.record_button);
            assertEquals("Microphone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
            answer(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(3, request.requestedPermissions.length);
            if (grant == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(PERMISSIONS);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant, grant, grant});
            shadowOf(Looper.getMainLooper()).idle();
            if (grant == PackageManager.PERMISSION_DENIED) {
                assertEquals(INITIAL, state());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.default_record_holder).getVisibility());
                assertEquals(View.GONE, activity.findViewById(R.id.wave_scale_holder).getVisibility());
                assertFalse(pcm.exists());
            }
        }
        assertEquals(RECORDING, state());
        run(1000);
        assertEquals(1.0, pcmSeconds(pcm), 0.3);
    }

    @Test
    public void listensToTheRecording() throws Exception {
        open(true);
        record(3000);
        assertEquals("00:00 / 00:03", text(R.id.record_header_time));

        click(R.id.play_revert_recorded);
        assertEquals("Stop", text(R.id.play_revert_record));
        run(2200);
        assertEquals("00:02 / 00:03", text(R.id.record_header_time));
        run(1500);
        assertEquals("Listen", text(R.id.play_revert_record));
    }

    @Test
    public void trimsWithTheMarkersPreviewsAppliesAndDiscardsAPendingTrim() throws Exception {
        open(true);
        double seconds = record(4000);
        click(R.id.cut_apply_record);
        assertEquals(PAUSED_EDIT, state());
        assertEquals("Undo", text(R.id.play_revert_record));
        int width = activity.findViewById(R.id.visualizer).getWidth();
        drag(R.id.left_cuter, width / 4f);

        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        click(R.id.record_button);
        StationServerSupport.await(() -> state() == PAUSED_EDIT && played.get() > 0);
        assertEquals(0.75 * pcm.length(), played.get(), 0.03 * pcm.length());

        click(R.id.cut_apply_record);
        assertEquals(RECORD_PAUSED, state());
        assertEquals(0.75 * seconds, pcmSeconds(pcm), 0.01);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.left_cuter).getVisibility());
        double trimmed = pcmSeconds(pcm);

        click(R.id.cut_apply_record);
        drag(R.id.left_cuter, width / 2f);
        click(R.id.play_revert_recorded);
        assertEquals("Discard the trim?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(trimmed, pcmSeconds(pcm), 0);
        assertEquals("Trim", text(R.id.edit_apply_record));
        assertEquals(RECORD_PAUSED, state());
    }

    private void send(String message) {
        click(R.id.sendRecordButton);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.message_to_send)).setText(message);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sendsAnMp3WithAMessageAndAFailedUploadCanBeSentAgain() throws Exception {
        open(true);
        double seconds = record(3000);
        StationServerSupport.stop();
        send("first try");
        StationServerSupport.await(() -> "Sending failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RECORD_PAUSED, state());

        StationServer server = StationServerSupport.server();
        int before = server.uploads().size();
        send("Hello from the kitchen!");
        StationServerSupport.await(() -> server.uploads().size() > before && state() == UPLOADED);
        Map<String, Object> upload = server.uploads().get(before);
        assertEquals("RECORD", upload.get("type"));
        assertEquals("Hello from the kitchen!", upload.get("message"));
        assertEquals(seconds, RecorderSupport.mp3Seconds((byte[]) upload.get("bytes")), 0.1);
        assertEquals("Your shout-out was sent", ShadowToast.getTextOfLatestToast());
        StationServerSupport.await(() -> state() == INITIAL);
        assertFalse(pcm.exists());
    }

    @Test
    public void leavingAsksToDeleteAndLosingAudioFocusPausesTheRecording() throws Exception {
        open(true);
        click(R.id.record_button);
        run(1000);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RECORD_PAUSED, state());
        double paused = pcmSeconds(pcm);
        run(1000);
        assertEquals(paused, pcmSeconds(pcm), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RECORDING, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RECORD_PAUSED, state());

        activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(pcm.exists());
        activity.onBackPressed();
        assertEquals("Leave and delete your recording?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(pcm.exists());
    }
}
