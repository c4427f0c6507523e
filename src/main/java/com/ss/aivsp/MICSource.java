/*
 * Records PCM audio from the microphone on its own thread and writes each buffer into a native
 * sink through the base source's handle. open() sizes the read buffer from the recorder's minimum,
 * rounded up to whole blocks of 1024 samples per channel, publishes the audio format and builds
 * the AudioRecord. start() launches the capture thread, and stop() asks it to leave its loop and
 * waits until it has. While recording, each buffer read is checked against the shared sync clock,
 * written, and counted. mLocker keeps the count, start time and clock consistent between the
 * capture thread and onError.
 */
package com.ss.aivsp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class MICSource extends AVSource implements Runnable {

    private static final String TAG = MICSource.class.getSimpleName();

    public static final int IS_STOP = 0;
    public static final int IS_PAUSE = 1;
    public static final int IS_RUNNING = 2;
    public static final int IS_TOSTOP = 3;

    private Object mLocker = new Object();
    private AVMediaInfo mMediaInfo;
    private Thread mThread;
    private AudioRecord mAudioRecord;
    /**
     * Thread state: start sets IS_RUNNING, stop sets IS_TOSTOP and waits, and the capture thread
     * sets IS_STOP when it leaves its loop or fails to start. It is volatile so each side sees the
     * other's writes.
     */
    private volatile int mIsRunning;
    private boolean mIsRecording = false;
    private int mBufferSize;
    private byte[] mBuffer;
    private long mTotalFrames;
    private byte[] mMuteBuffer;
    private boolean mIsMute = false;

    private long mStartTimestamp;

    private SyncClock mSyncClock;

    public MICSource(AVMediaInfo avMediaInfo, SyncClock syncClock) {
        this.mSourceType = 202;
        this.mMediaInfo = avMediaInfo;
        mSyncClock = syncClock;

    }

    public void setMediaInfo(AVMediaInfo avMediaInfo) {
        this.mMediaInfo = avMediaInfo;
    }

    @Override
    public int open() {
        create();

        int sampleBytes = AVSampleUtils.getSamplePerBytes(mMediaInfo.getSampleFormat());

        int size;

        // default to 1024 samples
        int DEFAULT_BUFFCHANNEL_SIZE = 1024;

        int encoding = mMediaInfo.getSampleFormat() == 2 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        int cfg = mMediaInfo.getChannel() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;

        size = AudioRecord.getMinBufferSize(mMediaInfo.getSampleRate(),
                cfg, encoding);

        // samples per channel, rounded up to a multiple of 1024 below
        int buffchannel = (size >> ((mMediaInfo.getChannel() == 2) ? 1 : 0)) >> 1;

        // Example: a 3840-byte stereo minimum gives 3840>>1>>1 = 960, raised to 1024. A 7000-byte
        // mono minimum gives 3500, rounded up to 4096. The byte size is then channels times
        // samples times bytes per sample, e.g. 2*1024*2 = 4096 for stereo with two-byte samples.
        if (buffchannel < DEFAULT_BUFFCHANNEL_SIZE) {
            buffchannel = DEFAULT_BUFFCHANNEL_SIZE;
            // for stereo buffer size double
            mBufferSize = mMediaInfo.getChannel() * buffchannel * sampleBytes;
        } else {
            int multiple = buffchannel / DEFAULT_BUFFCHANNEL_SIZE;
            if (multiple * DEFAULT_BUFFCHANNEL_SIZE < buffchannel) {
                buffchannel = (multiple + 1) * DEFAULT_BUFFCHANNEL_SIZE;
            }
            mBufferSize = mMediaInfo.getChannel() * buffchannel * sampleBytes;
        }

        // The clock is told the sample rate and the number of samples per channel in one buffer.
        mSyncClock.setAudioSampleHz(mMediaInfo.getSampleRate(), buffchannel);
        setValue(AVSourceUtils.AudioSource_KeyIsSampleFormatSI, AVSampleUtils.getSampleFormat(mMediaInfo.getSampleFormat()));
        setValue(AVSourceUtils.AudioSource_KeyIsSampleRateSI, mMediaInfo.getSampleRate());
        setValue(AVSourceUtils.AudioSource_KeyIsSampleChannelSI, mMediaInfo.getChannel());
        // channels may 1 or 2
        if (setValue(AVSourceUtils.AudioSource_KeyIsBufferSampleRateSI, buffchannel) != 0) {
            return -1;
        }

        if (super.open() != 0) {
            return -1;
        }

        mBuffer = new byte[mBufferSize];

        // The zero-filled mute buffer is made here only if muting was set before open; otherwise
        // setIsMute makes it later.
        if (mIsMute) {
            mMuteBuffer = new byte[mBufferSize];
        }

        this.mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                mMediaInfo.getSampleRate(),
                cfg,
                encoding, mBufferSize);

        return 0;
    }

    @Override
    public void close() {
        // ends the capture thread before the recorder it uses goes
        stop();
        super.close();
        mIsRunning = IS_STOP;
        if (this.mAudioRecord != null) {
            this.mAudioRecord.release();
        }
        this.mAudioRecord = null;
        mTotalFrames = 0L;
    }

    @Override
    public int start() {

        // Fails if open has not run or close has released the recorder.
        if (mAudioRecord == null) {
            AVLogger.e(TAG, "audio record is null");
            return -1;
        }

        super.start();

        // A new thread is made on each start. Counters and the clock are reset before it starts,
        // so the first written buffer records the start time.
        this.mThread = new Thread(this);
        this.mStartTimestamp = 0L;
        this.mTotalFrames = 0L;
        this.mIsRunning = IS_RUNNING;
        this.mIsRecording = true;

        mSyncClock.clear();

        this.mThread.start();

        return 0;
    }

    @Override
    public void stop() {

        synchronized (mLocker) {
            // Only a running thread is asked to stop; in any other state the wait loop below ends
            // at once.
            if (this.mIsRunning == IS_RUNNING) {
                this.mIsRunning = IS_TOSTOP;
            }
        }

        // wait for the recording thread to leave its loop
        while (this.mIsRunning == IS_TOSTOP) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {

            }
        }

        super.stop();
    }

    /**
     * Turning recording on resets the count, start time and clock, so the next buffer restarts the
     * timeline. Turning it off only stops writes: the thread keeps reading and discarding audio.
     */
    public void setRecording(boolean recording) {
        this.mIsRecording = recording;
        if (mIsRecording) {
            this.mTotalFrames = 0L;
            this.mStartTimestamp = 0L;
            mSyncClock.clear();
        }
    }

    public int pause() {
        setRecording(false);
        return 0;
    }

    public boolean isRecording() {

        return mIsRecording;
    }

    public int resume() {
        setRecording(true);
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    public int getStatue() {
        return 0;
    }

    @Override
    public void run() {
        try {
            this.mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            // a recorder that is not initialized (say, without the microphone permission) can't
            // record: the thread ends at once, so that stop() does not wait for it
            AVLogger.e(TAG, "start recording failed: " + e.getMessage());
            this.mIsRunning = IS_STOP;
            return;
        }
        while (mIsRunning == IS_RUNNING) {

            // The read blocks until audio arrives. A non-positive result is skipped, and the loop
            // checks the state again.
            int size = this.mAudioRecord.read(mBuffer, 0, mBufferSize);


            if (size > 0) {
                int ret;
                synchronized (mLocker) {
                    if (mIsRecording) {

                        // The first written buffer fixes the start time, since mTotalFrames stays
                        // 0 until a write succeeds; a dropped or failed first buffer sets it again
                        // on the next read.
                        if (mTotalFrames == 0) {
                            mStartTimestamp = SystemClock.elapsedRealtime();
                            mSyncClock.setStartTime(mStartTimestamp);
                        }
                        // When muted, the zero-filled buffer is written with the length just read,
                        // so the timeline continues with silence.
                        byte[] audioBuffer = !mIsMute ? mBuffer : mMuteBuffer;

                        // A dropped buffer is read but not written, and it does not advance the
                        // count.
                        if (mSyncClock.isDropAudioFrame()) {
                            continue;
                        }

                        // As in CameraSource, 0 counts the buffer and 1 marks the clock's audio
                        // side full.
                        ret = _writeBuffer(mSafeHandle, audioBuffer, size, mTotalFrames);
                        if (ret == 0) {
                            // for timestamp
                            mTotalFrames++;
                            mSyncClock.setAudioFrames(mTotalFrames);
                        } else {
                            if (ret == 1) {
                                mSyncClock.setAudioFulled(true);
                            }
                        }
                    }
                }
            }
        }
        // The recorder is stopped on this thread, and setting IS_STOP last releases stop() from
        // its wait.
        this.mAudioRecord.stop();
        this.mIsRunning = IS_STOP;
    }

    public void onError(int error, int value) {
        // Code 7 restarts the audio timeline under the lock, so the next written buffer sets a new
        // start time.
        if (7 == error) {
            synchronized (mLocker) {
                mTotalFrames = 0L;
                mStartTimestamp = 0;
                mSyncClock.clear();
            }
        }
    }


    public void setIsMute(boolean mute) {
        this.mIsMute = mute;
        // Muting before open only sets the flag, because mBuffer is still null; open then makes
        // the mute buffer.
        if (mIsMute) {
            if (mMuteBuffer == null && mBuffer != null) {
                mMuteBuffer = new byte[mBufferSize];
            }
        }
    }

    public boolean isMute() {
        return mIsMute;
    }

    //for safe object
    @Override
    protected long createSafe() {
        return _createSafe();
    }

    @Override
    protected long getGeneral(long safeHandle) {
        return _getGeneral(safeHandle);
    }

    private static final native long _createSafe();
    private static final native long _getGeneral(long safeHandle);

    //natives
    private final native int _writeBuffer(long safeHandle, byte[] buffer, int size, long frames);

}
