/*
 * Encodes raw frames from a VMCSource into H.264 with a MediaCodec encoder, reaching buffers
 * through the arrays from getInputBuffers and getOutputBuffers. After start() succeeds, process()
 * runs a loop: each pass blocks for a free input slot, fills it with the next source frame, then
 * drains the encoded output that is ready back to the source. A type-700 frame rebuilds the codec
 * through readQosBuffer and reset. stop() ends the loop by changing mStatue, which the loop checks
 * after each step.
 */
package com.ss.aivsp;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoCodecJ extends VideoCodec {
  private static final String TAG = VideoCodecJ.class.getSimpleName();

  public VideoCodecJ(VMCSource source) {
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
      // The source bitrate is multiplied by 1000, so a value of 800 configures 800000 bits per
      // second. mRate is kept because process() divides input timestamps by it.
      mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mSource.getBitrate() * 1000);
      mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mRate);
      mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
      mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mSource.getIFrameInterval());
      mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      mMediaCodec.start();

      // This is reached only when configure and start both succeed; any exception leaves ret at
      // -1, so start() does not mark the state running.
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
      // Nulling the field makes a second call do nothing, so the loop's end and stop() can both
      // call this without stopping the codec twice.
      mMediaCodec = null;
    }
  }

  @Override
  public int reset(AVBuffer qosBuffer) {
    stopMediaCodec();
    return startMediaCodec();
  }

  @Override
  public int isSupportVB() {
    return 1;
  }

  @Override
  public int changeBitrate() {
    return 0;
  }

  @Override
  public int process() {
    if (mStatue == IsRuning) {
      ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
      ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      AVBuffer avBuffer = mSource.createBuffer(0);
      mExit = false;
      while (mStatue == IsRuning) {
        // A timeout of -1 blocks until the encoder frees an input slot, so the loop waits here
        // while the encoder holds every input buffer.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
          int ret = 0;
          // A frame held over from readQosBuffer is not empty, so it is encoded without another
          // read.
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
              // readQosBuffer created a new codec, so the old arrays refer to the released one.
              inputBuffers = mMediaCodec.getInputBuffers();
              outputBuffers = mMediaCodec.getOutputBuffers();
              // The input slot dequeued from the released codec is dropped; the next pass dequeues
              // a slot from the new one.
              continue;
            }
            AVLogger.e(TAG, "read qos buffer is error.");
            mStatue = IsExit;
          }// end of else if

          // Only a type-0 frame with a good read is encoded. End of stream, a failed read, a
          // failed restart and any other type all reach the else branch and end the loop, but the
          // buffer is still returned below.
          if (ret == 0 && type == 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(avBuffer.mBuffer, 0, avBuffer.mLength);
            // Timestamps are scaled to microseconds: frame 30 at rate 15 gives 2000000, which the
            // output side divides back to 2000 ms.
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

        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && mStatue == IsRuning) {
          switch (outputBufferIndex) {
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            break;
          case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            // Later output indices refer to the new array, so it must be fetched before the next
            // default case reads from it.
            outputBuffers = mMediaCodec.getOutputBuffers();
            break;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            break;
          default:
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // A buffer too small for the encoded frame is replaced by one of exactly that size;
            // smaller frames reuse the current buffer.
            if (avBuffer.mSize < bufferInfo.size) {
              avBuffer = mSource.createBuffer(bufferInfo.size);
            }

            avBuffer.mLength = bufferInfo.size;
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(avBuffer.mBuffer, 0, avBuffer.mLength);
            mSource.writeBuffer(avBuffer, bufferInfo.presentationTimeUs / 1000);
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
        // stopMediaCodec runs before the state becomes IsExit, so a stop() that takes the lock
        // afterwards finds a null codec and does nothing more.
        mStatue = IsExit;
      }
      mExit = true;
      return 0;
    }
    return 0;
  }
}
