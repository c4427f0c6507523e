package com.ss.aivsp;

import android.media.MediaCodec;

/*
 * Video encoder base on MediaCodec.
 */
public abstract class VideoCodec {
  /**
   * Loop states read by process() and set by start(), stop() and process(); IsRestart is not set
   * anywhere in these classes.
   */
  public static final int IsRuning = 0;
  public static final int IsStop = 1;
  public static final int IsExit = 2;
  public static final int IsRestart = 0XFF;
  public static final int JELLY_BEAN = 16;
  public static final int KITKAT = 19;
  private static final String TAG = VideoCodec.class.getSimpleName();
  protected final static String mMime = "video/avc";
  /**
   * Static, so one value is shared by every encoder instance; it stays -1 until setColorFormat is
   * called, and the subclasses pass it straight to the encoder format.
   */
  protected static int mColorFormat = -1;
  protected static int mFormat = -1;
  protected VMCSource mSource;
  protected MediaCodec mMediaCodec;
  protected long mFrameNB;
  protected long mPrevPts;
  protected volatile int mStatue = IsExit;
  /**
   * True while no processing loop runs: process() clears it as its loop begins.
   */
  protected volatile boolean mExit = true;
  protected int mRate;
  protected Object mLocker = new Object();

  public VideoCodec(VMCSource source) {
    mSource = source;
  }

  public static final int getFormat() {
    return mFormat;
  }

  public static void setFormat(int format) {
    mFormat = format;
  }

  public static void setColorFormat(int colorFormat) {
    mColorFormat = colorFormat;
  }

  public static int getColorFormat() {
    return mColorFormat;
  }

  public abstract int open();

  public void close() {
    try {
      // a loop still inside the codec stops it as it ends
      if (mMediaCodec != null && (mStatue == IsExit || mExit)) {
        mMediaCodec.stop();
        mMediaCodec.release();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int start() {
    int ret = startMediaCodec();
    // The state becomes IsRuning only when the codec started, so that process() does not run on
    // a codec that failed.
    synchronized (mLocker) {
      if (ret == 0) {
        mStatue = IsRuning;
      }
    }

    return ret;
  }

  public void stop() {
    int timeout = 3000;

    // An already exited codec stays IsExit, which skips the wait below.
    synchronized (mLocker) {
      if (mStatue != IsExit)
        mStatue = IsStop;
    }

    // wait up to 3 seconds for the processing loop to exit
    while (timeout > 0 && mStatue != IsExit && !mExit) {
      try {
        Thread.sleep(10);
      } catch (Exception ex) {
      }
      timeout -= 10;
    }

    // The codec is stopped here only when no loop is inside it; a loop still running after the
    // wait stops it as it ends.
    synchronized (mLocker) {
      if (mStatue == IsExit || mExit) {
        stopMediaCodec();
      }
    }
  }

  public abstract int startMediaCodec();

  public abstract void stopMediaCodec();

  public abstract int process();

  public abstract int reset(AVBuffer qosBuffer);

  public abstract int isSupportVB();

  public abstract int changeBitrate();

  /**
   * Sub-type is read from slot 0, defaulting to -1. Sub-type 1 restarts the encoder and waits for
   * the first frame of the new stream. Sub-type 2 restarts it and releases the buffer. A restart
   * that fails, and any other sub-type, return -1.
   */
  public int readQosBuffer(AVBuffer qosBuffer) {
    int qosSubType = qosBuffer.getValue(0, -1);
    if (qosSubType == 1) {
      mSource.readQosInfo(qosBuffer);
      if (reset(qosBuffer) != 0) {
        return -1;
      }
      mSource.writeQosBuffer(qosBuffer);
      mSource.sendState(IsExit);
      int ret = 0;
      // drop buffers until the first frame of the restarted stream arrives
      while (mStatue == IsRuning) {
        ret = mSource.readFillBuffer(qosBuffer);
        if (ret != 0 || qosBuffer == null) {
          return -1;
        }

        // The matching frame stays in qosBuffer and is not given back, so the caller encodes it
        // next.
        if (qosBuffer.getTimestamp() == 0 && qosBuffer.getType() == 0) {
          mPrevPts = 0;
          mFrameNB = 0;
          return 0;
        }

        mSource.writeEmptyBuffer(qosBuffer);
      }

      // Reached only when the state leaves IsRuning while waiting.
      return -1;
    } else if (qosSubType == 2) {
      mSource.readQosInfo(qosBuffer);
      if (reset(qosBuffer) != 0) {
        return -1;
      }
      mSource.writeEmptyBuffer(qosBuffer);
      return 0;
    }

    return -1;
  }
}
