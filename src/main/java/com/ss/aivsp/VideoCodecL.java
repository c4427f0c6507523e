/*
 * Encodes raw frames from a VMCSource into H.264 with MediaCodec, fetching each input and output
 * buffer by its index. While mStatue is IsRuning, process() blocks for an input slot, fills it
 * with the next type-0 frame, and drains ready output to the source without blocking. A type-700
 * frame rebuilds the codec through readQosBuffer and reset, while changeBitrate and syncStream set
 * the bitrate on the running codec.
 */
package com.ss.aivsp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoCodecL extends VideoCodec {
  private static final String TAG = VideoCodecL.class.getSimpleName();

  public VideoCodecL(VMCSource source) {
    super(source);
  }

  @Override
  public int open() {
    return 0;
  }

  @Override
  public int startMediaCodec() {
    int ret = -1;
    try {
      mRate = mSource.getRate();
      mMediaCodec = MediaCodec.createEncoderByType(mMime);
      MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMime, mSource.getWidth(), mSource.getHeight());
      mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mSource.getBitrate() * 1000);
      mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mRate);
      mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
      mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mSource.getIFrameInterval());
      mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      mMediaCodec.start();

      // ret becomes 0 only when configure and start both succeed; on any exception the codec is
      // released and start() leaves the state unchanged.
      ret = 0;
    } catch (Exception e) {
      // a codec that could not be configured or started is let go, so that nothing uses it
      if (mMediaCodec != null) {
        mMediaCodec.release();
        mMediaCodec = null;
      }
    }

    return ret;
  }

  @Override
  public void stopMediaCodec() {
    if (mMediaCodec != null) {
      mMediaCodec.stop();
      mMediaCodec.release();
      // Nulling the field makes a repeated call a no-op, so the loop end and stop() can both call
      // it.
      mMediaCodec = null;
    }
  }

  @Override
  public int reset(AVBuffer qosBuffer) {
    stopMediaCodec();
    return startMediaCodec();
  }

  public void syncStream() {
    Bundle bundle = new Bundle();
    // This value is fixed and is not taken from the source, unlike the one in changeBitrate.
    bundle.putInt(MediaFormat.KEY_BIT_RATE, 300000);
    mMediaCodec.setParameters(bundle);
  }

  @Override
  public int isSupportVB() {
    return 1;
  }

  @Override
  public int changeBitrate() {
    Bundle bundle = new Bundle();
    // setParameters changes the bitrate without restarting the codec; a source value of 500
    // becomes 500000 bits per second.
    bundle.putInt(MediaFormat.KEY_BIT_RATE, mSource.getBitrate() * 1000);
    mMediaCodec.setParameters(bundle);
    return 0;
  }

  @Override
  public int process() {
    if (mStatue == IsRuning) {
      ByteBuffer inputBuffer = null;
      mExit = false;

      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      AVBuffer avBuffer = mSource.createBuffer(0);

      while (mStatue == IsRuning) {
        // A timeout of -1 blocks until an input slot is free.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
          int ret = 0;
          // A restart frame kept by readQosBuffer is not empty, so it skips the read and is
          // encoded.
          if (avBuffer.isEmpty()) {
            ret = mSource.readFillBuffer(avBuffer);
          }

          int type = avBuffer.getType();
          if (avBuffer.isEof()) {
            AVLogger.e(TAG, "buffe is eof");
            ret = -1;
            mStatue = IsExit;
          } else if (type == 700) {
            ret = readQosBuffer(avBuffer);
            if (ret == 0) {
              // No buffers need refreshing, because each one is fetched by index from the current
              // codec; the slot dequeued from the released codec is dropped.
              continue;
            }
            AVLogger.e(TAG, "read qos buffer is error.");
            mStatue = IsExit;
          }// end of else if

          if (ret == 0 && type == 0) {
            inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();
            inputBuffer.put(avBuffer.mBuffer, 0, avBuffer.mLength);
            // The timestamp is divided by mRate and scaled to microseconds: frame 45 at rate 15
            // gives 3000000, and the output side passes 3000 ms to the source.
            long time = 1000000 * avBuffer.getTimestamp() / mRate;
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, avBuffer.mLength, time, 0);
          } else {
            AVLogger.e(TAG, "buffe is not error.type:" + type);
            mStatue = IsExit;
          }
          mSource.writeEmptyBuffer(avBuffer);
        }

        if (mStatue != IsRuning) {
          break;
        }

        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        // Only non-negative indices, which name a filled output buffer, enter this loop; any
        // status code ends the draining until the next pass.
        while (outputBufferIndex >= 0 && mStatue == IsRuning) {
          switch (outputBufferIndex) {
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            break;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            break;
          default:
            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
            if (avBuffer.mSize < bufferInfo.size) {
              // A buffer smaller than the encoded frame is replaced by one of exactly that size.
              avBuffer = mSource.createBuffer(bufferInfo.size);
            }

            avBuffer.mLength = bufferInfo.size;
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(avBuffer.mBuffer, 0, avBuffer.mLength);
            mSource.writeBuffer(avBuffer, bufferInfo.presentationTimeUs / 1000);
            // Releasing the slot after the copy hands it back to the encoder for reuse.
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              break;
            }

            break;
          }

          outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
      }
      synchronized (mLocker) {
        // a stop() that asked for this end may have given up waiting: the loop stops the codec
        if (mStatue == IsStop) {
          stopMediaCodec();
        }
        // The codec is stopped before the state becomes IsExit, so a stop() that takes the lock
        // later sees a null codec.
        mStatue = IsExit;
      }
      mExit = true;
      return 0;
    }
    return 0;
  }
}
