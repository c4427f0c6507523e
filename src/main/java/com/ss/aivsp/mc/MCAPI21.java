/*
 * Runs the same encoder lookup and test encoding as the API 16 path, but with API 21 calls. Codecs
 * come from a REGULAR_CODECS list, and buffers are fetched per index with getInputBuffer and
 * getOutputBuffer instead of cached arrays. MCAPI uses this path on Lollipop and later.
 * encodecFrames returns the number of encoded bytes it copied into the caller's output array.
 */
package com.ss.aivsp.mc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.ss.aivsp.AVLogger;

import java.nio.ByteBuffer;

public class MCAPI21 {

    private static final String TAG = MCAPI21.class.getSimpleName();

    /**
     * API 21 variant that walks REGULAR_CODECS and takes the first encoder listing videoMime
     * (case-insensitive). Returns null if none matches or its name fails MCAPI.isSupport;
     * otherwise returns its color formats, each logged in hex.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static final int[] getColorFormats(final String videoMime) {
        MediaCodecInfo ci = null;
        int[] cfs = null;

        MediaCodecList mdcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] rcis = mdcl.getCodecInfos();
        // The scan ends at the first encoder whose supported types include videoMime; the
        // type-loop break alone would not stop the codec loop, hence the ci check.
        for (MediaCodecInfo tci : rcis) {
            if (tci.isEncoder()) {
                String[] types = tci.getSupportedTypes();
                for (int m = 0; m < types.length; m++) {
                    if (types[m].equalsIgnoreCase(videoMime)) {
                        ci = tci;
                        break;
                    }
                }   // end for type

                if (ci != null)
                    break;
            }   // end for encoder
        }   // end for codec

        // check MC name
        if (ci != null) {
            String mcname = ci.getName();
            if (! MCAPI.isSupport(mcname))
                return null;

            // Capabilities are queried for exactly videoMime, and their color formats are copied
            // into a fresh array.
            MediaCodecInfo.CodecCapabilities caps = ci.getCapabilitiesForType(videoMime);
            int acount = caps.colorFormats.length;
            cfs = new int[acount];
            for (int i = 0; i < acount; i++) {
                cfs[i] = caps.colorFormats[i];
                AVLogger.k(TAG, String.format("0x%x", cfs[i]));
            }
        }

        return cfs;
    }

    /**
     * Encodes framecount raw frames, taken consecutively from frameBuffer, with the given color
     * format. It returns the number of encoded bytes appended to h264Buffer, or the partial count
     * if an exception is thrown.
     */
    protected static final int encodecFrames(final String videoMime, final int type,
                                             final byte[] frameBuffer, int framecount, final int width, final int height,
                                             final byte[] h264Buffer) {
        MediaCodec mc = null;
        int pos=0, offset=0, count = 0, count2 = 0;
        int frameIndex = 0, frameOffset = 0;
        int frameRate = 10;
        // 1000000 / 10 = 100000 microseconds between frames, so presentation times run 0, 100000,
        // 200000 and so on.
        int frameSpan = 1000000 / frameRate;
        // Assumes 4:2:0 sampling: a full luma plane plus chroma at a quarter of its size. A
        // 128x128 frame gives 16384 + 8192 = 24576 bytes, and frame k starts at k*frameSize.
        int frameSize = width * height * 3 / 2;
        int time = 5000;

        try {
            mc = MediaCodec.createEncoderByType(videoMime);
            MediaFormat mf = MediaFormat.createVideoFormat(videoMime, width, height);
            // Fixes the bit rate at 200 * 1024 = 204800 and asks for one key frame per second; the
            // color format comes from the caller's type argument.
            mf.setInteger(MediaFormat.KEY_BIT_RATE, 200 * 1024);
            mf.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, type);
            mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // Configures with no surface and no crypto and sets the encoder flag. start must
            // follow before any buffer can be dequeued.
            mc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mc.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean last = false;
            boolean bstop = false;

            while (! bstop) {
                // fill frame into encoder
                if (framecount > 0) {
                    // Blocks with no timeout for a free input slot. The frame is copied from
                    // frameOffset, which advances by frameSize after each queued frame.
                    frameIndex = mc.dequeueInputBuffer(-1);
                    if (frameIndex >= 0) {
                        ByteBuffer bb = mc.getInputBuffer(frameIndex);
                        bb.clear();
                        bb.put(frameBuffer, frameOffset, frameSize);

                        // The final frame is flagged END_OF_STREAM so the encoder emits everything
                        // it still holds.
                        mc.queueInputBuffer(frameIndex, 0, frameSize,
                                (frameSpan * (count)), (framecount == 1) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        frameOffset += frameSize;

                        --framecount;
                        ++count;
                    }
                }	// END Fill Frame

                int index = mc.dequeueOutputBuffer(info, 0);
                // Only non-negative indices are drained here; any negative status from
                // dequeueOutputBuffer ends this pass, and draining resumes on the next outer
                // iteration.
                while (index >= 0) {
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        default:
                            ByteBuffer bb = mc.getOutputBuffer(index);
                            pos = info.size;
                            bb.position(info.offset);
                            // Output lands at offset in h264Buffer, so successive chunks sit end
                            // to end.
                            bb.get(h264Buffer, offset, pos);
                            offset += pos;
                            ++count2;

                            // Returns the buffer to the codec without rendering; the codec needs
                            // it back before it can reuse that slot.
                            mc.releaseOutputBuffer(index, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                                last = true;
                            break;
                    }

                    index = mc.dequeueOutputBuffer(info, 0);
                }

                // Ends on end-of-stream output, after five output buffers, or once the 5000 ms
                // budget runs out through 50 ms sleeps.
                if (last || count2 == 5 || time<=0)
                    bstop = true;
                else {
                    Thread.sleep(50);
                    time -= 50;
                }
            }	// end while support stop
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stop and release run whenever the codec was created, even after a failure; any error
            // they raise is only printed.
            try {
                if (mc != null) {
                    mc.stop();
                    mc.release();
                    mc = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return offset;
    }	// end method

}
