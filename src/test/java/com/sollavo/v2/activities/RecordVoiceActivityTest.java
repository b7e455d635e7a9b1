/*
 * Tests of the shout-out recording screen with the recorder support installed. They cover record
 * and pause, the microphone permission flow, listening, trimming with the markers, uploading, and
 * pausing on lost audio focus. setUp loads the client and installs the recorder support. Every
 * test then calls open, which may grant the three permissions, builds the activity and drains the
 * main looper. The helpers click and then idle, so each state read sees the work the click posted.
 * tearDown pauses, stops and destroys the controller, destroys the driver, stops the playback
 * service and calls server() again. Because of that, a test that never calls open would fail there
 * on a null controller.
 */
package com.sollavo.v2.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.sollavo.testing.RecorderSupport.pcmSeconds;
import static com.sollavo.testing.RecorderSupport.run;
import static com.sollavo.testing.StationServerSupport.await;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.INITIAL;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.PAUSED_EDIT;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.RECORDING;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.RECORD_PAUSED;
import static com.sollavo.v2.view.visualizer.RecordButton.RecordState.UPLOADED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class RecordVoiceActivityTest {

    private final ServiceDriver driver = new ServiceDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen records into this file in the app's external music folder. pcmSeconds gives its
     * length in seconds, and whether it exists shows if a recording is kept or deleted.
     */
    private final File pcm = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "shoutout.pcm");
    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<RecordVoiceActivity> controller;
    private RecordVoiceActivity activity;

    @Before
    public void setUp() throws Exception {
        driver.loadClient();
        RecorderSupport.install();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        driver.destroy();
        new MainScreenTest().stopService();
        StationServerSupport.server();
    }

    private void open(boolean granted, Intent intent) {
        // When not granted, no permission is given, so the screen must ask for the microphone
        // before it records.
        if (granted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(RecordVoiceActivity.class, intent).setup();
        activity = controller.get();
        // Runs what setup posted to the main looper, so the first view reads see a settled screen.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every click is followed by idle, so a state read right after it sees the handlers the click
     * posted.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private RecordButton.RecordState state() {
        return ((RecordButton) activity.findViewById(R.id.record_button)).getButtonState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog; the cast assumes it is an appcompat AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Records for the time and pauses; answers the seconds recorded. */
    private double record(long millis) throws Exception {
        // Taken before the first click to give an upper bound on how long the take can be.
        long start = SystemClock.uptimeMillis();
        click(R.id.record_button);
        run(millis);
        click(R.id.record_button);
        assertEquals(RECORD_PAUSED, state());
        // the button's animation runs the clock while the recorder starts
        assertTrue(pcmSeconds(pcm) >= millis / 1000.0 - 0.05);
        // Upper bound: the take cannot be longer than the uptime that has passed since start, plus
        // the same 50 ms slack.
        assertTrue(pcmSeconds(pcm) <= (SystemClock.uptimeMillis() - start) / 1000.0 + 0.05);
        return pcmSeconds(pcm);
    }

    /**
     * A drag is faked as down at the marker's current x, then move and up at toX, all at y 10 with
     * both times 0.
     */
    private void drag(int markerId, float toX) {
        View marker = activity.findViewById(markerId);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Only the down event uses the marker's own position; move and up both go to the
            // target.
            float x = action == MotionEvent.ACTION_DOWN ? marker.getX() : toX;
            marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        }
    }

    @Test
    public void recordsOnceThePlayerStopsPausesResumesAndStopsAtTheLimit() throws Exception {
        driver.bind();
        // The main screen opens with live playback started, so the test can check that recording
        // stops it.
        TabsBaseActivity main = driver.open(TabsBaseActivity.class, null).get();
        await(() -> MainScreenTest.tabs(main).size() > 0);
        SollavoDataStore.getInstance().getCurrentShow();
        driver.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        PlaybackServiceHelper.playLive(app);
        driver.await(PlaybackServiceHelper::isPlaying);
        ListView drawer = main.findViewById(R.id.drawer_list);
        int record = 0;
        // Linear search for the drawer's RECORD page; if there is none, getItem runs past the end.
        while (((PageModel) drawer.getAdapter().getItem(record)).getType() != PageModel.Type.RECORD) {
            record++;
        }
        // Discards any screen already started, so the nextScreen after the drawer click is the
        // recording screen.
        MainScreenTest.nextScreen(main);
        drawer.performItemClick(null, record, record);
        open(true, MainScreenTest.nextScreen(main));
        assertEquals("Send a shout-out", text(R.id.toolbar_title));

        click(R.id.record_button);
        // Pressing record must bring playback to INITIAL as well as start recording.
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
        assertEquals(RECORDING, state());
        assertEquals(View.VISIBLE, visibility(R.id.wave_scale_holder));
        run(2000);
        click(R.id.record_button);
        // After the pause the file must not grow: it keeps the same length through 3 s more.
        double first = pcmSeconds(pcm);
        assertEquals(View.VISIBLE, visibility(R.id.sendRecordButton));
        run(3000);
        assertEquals(first, pcmSeconds(pcm), 0);

        click(R.id.record_button);
        assertEquals(RECORDING, state());
        // Resumed after 2 s were recorded, then run for 40 s more. The take must stop by itself in
        // RECORD_PAUSED at about 32 s within 1 s, well short of the 42 s of running.
        run(40_000);
        assertEquals(RECORD_PAUSED, state());
        assertEquals("Recording paused", text(R.id.record_header));
        assertEquals(32, pcmSeconds(pcm), 1.0);
    }

    @Test
    public void asksForTheMicrophoneWithItsRationaleAndDenialChangesNothing() throws Exception {
        // With the rationale flag set, pressing record shows the "Microphone" dialog before the
        // system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        open(false, null);
        // The first pass denies and the second grants; both passes go through the rationale
        // dialog.
        for (int grant : new int[]{PERMISSION_DENIED, PERMISSION_GRANTED}) {
            click(R.id.record_button);
            assertEquals("Microphone", dialogText(R.id.alertTitle));
            answer(BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Three permissions are asked at once; on the grant pass the same array is granted to
            // the app before the result is sent.
            assertEquals(3, request.requestedPermissions.length);
            if (grant == PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // The result is sent to the activity by hand with the request's own code, and the same
            // answer is given for all three permissions.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant, grant, grant});
            idle();
            // A denial must leave the screen untouched: the button stays INITIAL, the default
            // holder shows, the wave stays hidden and no file is written.
            if (grant == PERMISSION_DENIED) {
                assertEquals(INITIAL, state());
                assertEquals(View.VISIBLE, visibility(R.id.default_record_holder));
                assertEquals(View.GONE, visibility(R.id.wave_scale_holder));
                assertFalse(pcm.exists());
            }
        }
        // After the grant the recording starts with no further click, and 1 s of it comes to 1.0 s
        // within 0.4.
        assertEquals(RECORDING, state());
        run(1000);
        assertEquals(1.0, pcmSeconds(pcm), 0.4);
    }

    @Test
    public void listensToTheRecording() throws Exception {
        open(true, null);
        record(3000);
        // The header shows the play position and then the length; after a 3 s take it reads 00:00
        // / 00:03.
        assertEquals("00:00 / 00:03", text(R.id.record_header_time));

        click(R.id.play_revert_recorded);
        // While listening the button reads Stop. After 2.2 s the header reaches 00:02, and after
        // 3.7 s in all the 3 s take has ended and the label is back to Listen.
        assertEquals("Stop", text(R.id.play_revert_record));
        run(2200);
        assertEquals("00:02 / 00:03", text(R.id.record_header_time));
        run(1500);
        assertEquals("Listen", text(R.id.play_revert_record));
    }

    @Test
    public void trimsWithTheMarkersPreviewsAppliesAndDiscardsAPendingTrim() throws Exception {
        open(true, null);
        double seconds = record(4000);
        // The first press on apply enters trim editing, and the revert button then reads Undo.
        click(R.id.cut_apply_record);
        assertEquals(PAUSED_EDIT, state());
        assertEquals("Undo", text(R.id.play_revert_record));
        int width = activity.findViewById(R.id.visualizer).getWidth();
        // The left marker is dragged to a quarter of the visualizer's width, so three quarters of
        // the take remain.
        drag(R.id.left_cuter, width / 4f);

        AtomicLong played = new AtomicLong();
        // Counts every byte written to an audio track, so the preview's length can be checked
        // against the file.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        click(R.id.record_button);
        await(() -> state() == PAUSED_EDIT && played.get() > 0);
        // The preview must play 0.75 of the file's bytes within 3% of the file; for a 4 s take
        // that is about 3 s.
        assertEquals(0.75 * pcm.length(), played.get(), 0.03 * pcm.length());

        // The second press applies the trim: the file shrinks to 0.75 of the take, within 0.01 s,
        // and the marker is hidden.
        click(R.id.cut_apply_record);
        assertEquals(RECORD_PAUSED, state());
        assertEquals(0.75 * seconds, pcmSeconds(pcm), 0.01);
        assertEquals(View.INVISIBLE, visibility(R.id.left_cuter));
        double trimmed = pcmSeconds(pcm);

        // A new trim is started and its marker moved. Revert must ask "Discard the trim?", and yes
        // leaves the trimmed file as it was and back in RECORD_PAUSED.
        click(R.id.cut_apply_record);
        drag(R.id.left_cuter, width / 2f);
        click(R.id.play_revert_recorded);
        assertEquals("Discard the trim?", dialogText(R.id.alertTitle));
        answer(BUTTON_POSITIVE);
        assertEquals(trimmed, pcmSeconds(pcm), 0);
        assertEquals("Trim", text(R.id.edit_apply_record));
        assertEquals(RECORD_PAUSED, state());
    }

    @Test
    public void applyingWhileTheTrimPlaysStopsIt() throws Exception {
        open(true, null);
        record(2000);
        click(R.id.cut_apply_record);
        // The listener signals the first write and then blocks the audio thread until apply has
        // been pressed, so apply arrives while the preview is in the middle of a write.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch applied = new CountDownLatch(1);
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            writing.countDown();
            try {
                applied.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        click(R.id.record_button);
        // Fails if the preview writes nothing within 5 s.
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        long first = played.get();
        click(R.id.cut_apply_record);
        // The writer is released only after apply. Once 500 ms have passed, the byte count must
        // still equal the first write, so the preview stopped.
        applied.countDown();
        run(500);
        assertEquals(RECORD_PAUSED, state());
        assertEquals(first, played.get());
    }

    /**
     * Opens the send dialog, fills its message field and confirms.
     */
    private void send(String message) {
        click(R.id.sendRecordButton);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_to_send)).setText(message);
        answer(BUTTON_POSITIVE);
    }

    @Test
    public void sendsAnMp3WithAMessageAndAFailedUploadCanBeSentAgain() throws Exception {
        open(true, null);
        double seconds = record(3000);
        // With the server stopped, the first upload fails with a toast, and the take stays in
        // RECORD_PAUSED so it can be sent again.
        StationServerSupport.stop();
        send("first try");
        await(() -> "Sending failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RECORD_PAUSED, state());

        StationServer server = StationServerSupport.server();
        // Uploads are counted before sending, so index before is this test's upload.
        int before = server.uploads().size();
        send("Hello from the kitchen!");
        await(() -> server.uploads().size() > before && state() == UPLOADED);
        Map<String, Object> upload = server.uploads().get(before);
        assertEquals("RECORD", upload.get("type"));
        assertEquals("Hello from the kitchen!", upload.get("message"));
        // The uploaded bytes, read as MP3, must last as long as the take within 0.1 s.
        assertEquals(seconds, RecorderSupport.mp3Seconds((byte[]) upload.get("bytes")), 0.1);
        assertEquals("Your shout-out was sent", ShadowToast.getTextOfLatestToast());
        // After the upload the screen returns to INITIAL and deletes the recording file.
        await(() -> state() == INITIAL);
        assertFalse(pcm.exists());
    }

    @Test
    public void leavingAsksToDeleteAndLosingAudioFocusPausesTheRecording() throws Exception {
        open(true, null);
        click(R.id.record_button);
        run(1000);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the take and the file stops growing. Gain resumes it, and a full
        // loss pauses it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(RECORD_PAUSED, state());
        double paused = pcmSeconds(pcm);
        run(1000);
        assertEquals(paused, pcmSeconds(pcm), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(RECORDING, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertEquals(RECORD_PAUSED, state());

        // Back asks first: no keeps the screen and the file. The second back asks to leave and
        // delete, and yes finishes the screen and removes the file.
        activity.onBackPressed();
        answer(BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(pcm.exists());
        activity.onBackPressed();
        assertEquals("Leave and delete your recording?", dialogText(android.R.id.message));
        answer(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(pcm.exists());
    }
}
