package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.os.Environment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.nobexinc.v2.rc.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The voice recorder's texts, icons and files. The recording lives in {@code <base>.pcm}; the
 * player plays {@code <base>.wav}, the upload sends {@code <base>.mp3}, and a trim is cut into
 * {@code <base>_temp.pcm} before it replaces the recording.
 */
public class RecordVoiceModel {

    public interface VoiceModelListener {
        /** A marker's place in the PCM file, in 16-bit samples: type 0 the start, else the end (0: the file's end). */
        int askToCalculatePosition(int fileLength, int typeOfCalculate);

        /** Makes the trimmed part, cut into {@code <base>_temp.pcm}, the one the player plays. */
        void cut();
    }

    /** What the screen's four captions say in one state of the record button. */
    public static class StateCaptions {
        private final String headerCaption;
        private final String recordButtonString;
        private final String playRevertCaption;
        private final String editApplyCaption;

        StateCaptions(String headerCaption, String recordButtonString, String playRevertCaption, String editApplyCaption) {
            this.headerCaption = headerCaption;
            this.recordButtonString = recordButtonString;
            this.playRevertCaption = playRevertCaption;
            this.editApplyCaption = editApplyCaption;
        }

        public String getHeaderCaption() {
            return headerCaption;
        }

        public String getRecordButtonString() {
            return recordButtonString;
        }

        public String getPlayRevertCaption() {
            return playRevertCaption;
        }

        public String getEditApplyCaption() {
            return editApplyCaption;
        }
    }

    private static final String FILE_NAME = "shoutout";
    private static final String TEMP_PCM = "_temp.pcm";
    // in the order of RecordButton.RecordState
    private static final int[] HEADERS = {R.string.record_header_initial, R.string.record_header_recording,
            R.string.record_header_paused, R.string.record_header_playing_edit, R.string.record_header_paused_edit,
            R.string.record_header_uploading, R.string.record_header_uploaded};
    private static final int[] HINTS = {R.string.record_hint_initial, R.string.record_hint_recording,
            R.string.record_hint_paused, R.string.record_hint_playing_edit, R.string.record_hint_paused_edit,
            R.string.record_hint_uploading, R.string.record_hint_uploaded};

    private final VoiceModelListener listener;
    private final String outputFilePath;

    public RecordVoiceModel(Context context, VoiceModelListener listener) {
        this.listener = listener;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        outputFilePath = new File(dir, FILE_NAME).getPath();
    }

    private static String text(int resId) {
        return LocaleUtils.getInstance().getString(resId);
    }

    /** The recording's files without extension. */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    /** The raw recording (mono 16-bit PCM). */
    public File getFile() {
        return new File(outputFilePath + ".pcm");
    }

    /** The PCM file that holds the current clip: a pending cut, or else the recording. */
    public String getCorrectPCMExtension() {
        return new File(outputFilePath + TEMP_PCM).exists() ? TEMP_PCM : ".pcm";
    }

    public void removeTempPCM() {
        new File(outputFilePath + TEMP_PCM).delete();
    }

    /** Keeps only the part between the markers: it becomes the recording, and what the player plays. */
    public void applyFileChanges() {
        File recording = getFile();
        File cut = new File(outputFilePath + TEMP_PCM);
        try (DataInputStream in = new DataInputStream(new FileInputStream(recording))) {
            byte[] pcm = new byte[(int) recording.length()];
            in.readFully(pcm);
            int start = listener.askToCalculatePosition(pcm.length, 0) * 2;
            int end = listener.askToCalculatePosition(pcm.length, 1) * 2;
            if (end <= 0 || end > pcm.length) {
                end = pcm.length;
            }
            start = Math.min(start, end);
            try (OutputStream out = new FileOutputStream(cut)) {
                out.write(pcm, start, end - start);
            }
            listener.cut();
            if (!cut.renameTo(recording)) {
                Logger.logE("RecordVoiceModel: the trim could not replace the recording");
            }
        } catch (IOException e) {
            Logger.logE("RecordVoiceModel: cannot trim the recording", e);
        }
    }

    public boolean checkForAnyRecordExists() {
        return getFile().exists();
    }

    public void removeAllRecordedFiles() {
        for (String extension : new String[]{".pcm", ".wav", ".mp3", TEMP_PCM}) {
            new File(outputFilePath + extension).delete();
        }
    }

    /** The play button's icon: what a tap does while playing (stop), stopped (play) or trimming (undo). */
    public int getPlayRevertSource(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
                return R.drawable.ic_pause;
            case REVERT:
                return R.drawable.ic_record_revert;
            default:
                return R.drawable.ic_play;
        }
    }

    public String getPlayRevertCaption(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
                return text(R.string.record_stop);
            case REVERT:
                return text(R.string.record_revert);
            default:
                return text(R.string.record_play);
        }
    }

    public int getApplyEditSource(RecordVoicePresenter.ApplyEditState state) {
        return state == RecordVoicePresenter.ApplyEditState.APPLY ? R.drawable.ic_record_apply : R.drawable.ic_record_trim;
    }

    public String getApplyEditCaption(RecordVoicePresenter.ApplyEditState state) {
        return text(state == RecordVoicePresenter.ApplyEditState.APPLY ? R.string.record_apply : R.string.record_edit);
    }

    public StateCaptions getStateCaptions(RecordButton.RecordState state) {
        return new StateCaptions(text(HEADERS[state.ordinal()]), text(HINTS[state.ordinal()]),
                getPlayRevertCaption(RecordVoicePresenter.PlayRevertState.PAUSE),
                getApplyEditCaption(RecordVoicePresenter.ApplyEditState.EDIT));
    }

    /** Playing position and length in seconds, for lengths of 10 s and more. */
    public String getTimeFormat() {
        return text(R.string.record_time_format);
    }

    /** SimpleDateFormat pattern of the recorded time. */
    public String getRecordTimeFormat() {
        return text(R.string.record_elapsed_format);
    }

    /** Characters typed and allowed. */
    public String getSendFormat() {
        return text(R.string.record_send_format);
    }

    public String cancelChangesMessage() {
        return text(R.string.record_discard_trim);
    }

    public String getDeleteMessage() {
        return text(R.string.record_delete_message);
    }

    public String getDeletePositive() {
        return text(R.string.record_yes);
    }

    public String getDeleteNegative() {
        return text(R.string.record_no);
    }

    public String getRationaleTitle() {
        return text(R.string.record_rationale_title);
    }

    public String getRationaleMessage() {
        return text(R.string.record_rationale_message);
    }

    public String getPositiveTitle() {
        return text(R.string.record_rationale_ok);
    }

    public String getTypeYourMessageCation() {
        return text(R.string.record_send_title);
    }

    public String getSendDialogTitle() {
        return text(R.string.record_send_hint);
    }

    public String getSendPositive() {
        return text(R.string.record_send);
    }

    public String getSendNegative() {
        return text(R.string.record_cancel);
    }

    public String getPostCaption() {
        return text(R.string.record_post);
    }

    public String getUploadSuccessMessage() {
        return text(R.string.record_upload_success);
    }

    public String getUploadFailedMessage() {
        return text(R.string.record_upload_failed);
    }
}
