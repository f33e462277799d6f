package com.brasavel.capsule.ui.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * Records the microphone as AMR (narrow band) into a file. States: 0 idle, 1 recording, -1 a limit
 * or error stopped it. While recording, the level is reported every MIC_INTERVAL ms.
 */
public class AmrRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;

    private static final int MIC_INTERVAL = 200;
    /**
     * Amplitude taken as 0 dB for the level; louder input gives about 0 to 30.
     */
    private static final double MIC_BASE = 1000;

    public interface RecordListener {
        void onRecordStateChanged(int oldState, int newState);

        void onRecordMicStatusUpdate(int db);
    }

    private final RecordListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mRecorder;
    private int mState = STATE_IDLE;
    /**
     * The file the next recording goes to.
     */
    private String mFilePath;
    /**
     * The file of the current or last recording; null when none was started.
     */
    private String mRecordPath;

    private final Runnable mMicTask = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_RECORDING && mRecorder != null) {
                int amplitude = mRecorder.getMaxAmplitude();
                int db = 0;
                if (amplitude > MIC_BASE) {
                    db = (int) (20 * Math.log10(amplitude / MIC_BASE));
                }
                mListener.onRecordMicStatusUpdate(db);
                mHandler.postDelayed(this, MIC_INTERVAL);
            }
        }
    };

    public AmrRecorder(String filePath, RecordListener listener) {
        mFilePath = filePath;
        mListener = listener;
    }

    /**
     * Stops whatever is going on and makes the recorder ready. After a recording the next one gets
     * a new file in the same folder, so a sent message keeps its own file.
     */
    public void reset() {
        stopRecord();
        if (mRecorder != null) {
            mRecorder.reset();
        }
        if (mRecordPath != null) {
            mFilePath = new File(new File(mRecordPath).getParentFile(),
                    System.currentTimeMillis() + ".amr").getAbsolutePath();
            mRecordPath = null;
        }
        setState(STATE_IDLE);
    }

    public void startRecord() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        try {
            new File(mFilePath).getParentFile().mkdirs();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.setOnErrorListener(this);
            mRecorder.setOnInfoListener(this);
            mRecorder.prepare();
            mRecorder.start();
            mRecordPath = mFilePath;
            setState(STATE_RECORDING);
            mHandler.postDelayed(mMicTask, MIC_INTERVAL);
        } catch (Exception e) {
            // No microphone, no permission or a busy recorder.
            LogUtils.e("start record failed: " + e);
            mRecorder.reset();
            setState(STATE_ERROR);
        }
    }

    /**
     * Ends a running recording; the file stays. A recorder that cannot finish the file reports -1.
     */
    public void stopRecord() {
        mHandler.removeCallbacks(mMicTask);
        if (mState != STATE_RECORDING) {
            return;
        }
        try {
            mRecorder.stop();
            setState(STATE_IDLE);
        } catch (RuntimeException e) {
            LogUtils.e("stop record failed: " + e);
            mRecorder.reset();
            setState(STATE_ERROR);
        }
    }

    public String getRecordPath() {
        return mRecordPath;
    }

    public void release() {
        stopRecord();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * The recorder stopped by itself on its duration or size limit.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            mHandler.removeCallbacks(mMicTask);
            mr.reset();
            setState(STATE_ERROR);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        mHandler.removeCallbacks(mMicTask);
        mr.reset();
        setState(STATE_ERROR);
    }

    private void setState(int state) {
        if (state != mState) {
            int old = mState;
            mState = state;
            mListener.onRecordStateChanged(old, state);
        }
    }
}
