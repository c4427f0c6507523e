/*
 * Finds the first encoder for a MIME type through the indexed MediaCodecList calls and reports its
 * color formats. It also encodes a run of raw frames using the buffer arrays that MediaCodec hands
 * out up front. encodecFrames feeds input frames and drains output in a single loop, appending
 * each output buffer to the caller's array. Once the codec exists, it is stopped and released in
 * finally. MCAPI calls this path on API 16 to 20.
 */
package com.ss.aivsp.mc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.ss.aivsp.AVLogger;

import java.nio.ByteBuffer;

public class MCAPI16 {

	private static final String TAG = MCAPI16.class.getSimpleName();
	
	/**
	 * Takes the first encoder that lists videoMime (case-insensitive) and returns its color formats.
	 * Returns null if no encoder matches or its name fails MCAPI.isSupport.
	 */
	public static final int[] getColorFormats(final String videoMime) {
		MediaCodecInfo ci = null;
		int[] cfs = null;
		
		int count = MediaCodecList.getCodecCount();
		int i, n, m;
		// The break inside the type loop only leaves that loop, so the ci check below is what ends
		// the codec scan at the first matching encoder.
		for (n=0; n<count; n++) {
			MediaCodecInfo tci = MediaCodecList.getCodecInfoAt(n);
			if (tci.isEncoder()) {
				String[] types = tci.getSupportedTypes();
				for (m=0; m<types.length; m++) {
					if (types[m].equalsIgnoreCase(videoMime)) {
						ci = tci;
						break;
					}
				}	// end for type
				
				if (ci != null)
					break;
			}	// end for encoder
		}	// end for codec
		
		// check MC name
		if (ci != null) {
			String mcname = ci.getName();
			if (! MCAPI.isSupport(mcname))
				return null;
			
			// Color formats come from the capabilities for exactly videoMime and are copied into a
			// new array, with each one logged in hex.
			MediaCodecInfo.CodecCapabilities caps = ci.getCapabilitiesForType(videoMime);
			int acount = caps.colorFormats.length;
			cfs = new int[acount];
			for (i=0; i<acount; i++) {
				cfs[i] = caps.colorFormats[i];
				AVLogger.k(TAG, String.format("0x%x", cfs[i]));
			}
		}
		
		return cfs;		
	}
	
	/**
	 * Reads framecount frames of width*height*3/2 bytes each, back to back, from frameBuffer and
	 * returns how many encoded bytes were written to h264Buffer. h264Buffer must hold all of the
	 * output. On any exception the count gathered so far is returned.
	 */
	protected static final int encodecFrames(final String videoMime, final int type, 
			final byte[] frameBuffer, int framecount, final int width, final int height, 
			final byte[] h264Buffer) {
		MediaCodec mc = null;
		int pos=0, offset=0, count = 0, count2 = 0;
		int frameIndex = 0, frameOffset = 0;
		// At 10 fps, frameSpan is 100000 microseconds, so frame n gets presentation time n*100000.
		// A 128x128 frame gives frameSize = 24576. time is a 5000 ms budget spent in 50 ms sleeps.
		int frameRate = 10;
		int frameSpan = 1000000 / frameRate;
		int frameSize = width * height * 3 / 2;
		int time = 5000;
		
		try {
			mc = MediaCodec.createEncoderByType(videoMime);
			MediaFormat mf = MediaFormat.createVideoFormat(videoMime, width, height);
			mf.setInteger(MediaFormat.KEY_BIT_RATE, 200 * 1024);
			mf.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, type);
			mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			
			mc.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mc.start();
			
			ByteBuffer[] inBuffers = mc.getInputBuffers();
			ByteBuffer[] outBuffers = mc.getOutputBuffers();
			
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean last = false;
			boolean bstop = false;
			
			while (! bstop) {
				// fill frame into encoder
				if (framecount > 0) {
					// A timeout of -1 blocks until an input buffer is free. Only the last frame
					// (framecount == 1) carries END_OF_STREAM, which makes the encoder flush.
					frameIndex = mc.dequeueInputBuffer(-1);
					if (frameIndex >= 0) {
						ByteBuffer bb = inBuffers[frameIndex];
						bb.clear();
						bb.put(frameBuffer, frameOffset, frameSize);
						
						mc.queueInputBuffer(frameIndex, 0, frameSize, 
								(frameSpan * (count)), (framecount == 1) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						frameOffset += frameSize;

						--framecount;
						++count;
					}
				}	// END Fill Frame
				
				// Drains every ready output buffer without waiting until the codec answers
				// try-again later. When the codec reports that its output buffers changed, the
				// array is re-read, because the old one no longer matches the indices.
				int index = mc.dequeueOutputBuffer(info, 0);
				while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
					switch (index) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						outBuffers = mc.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						break;
					default:
						ByteBuffer bb = outBuffers[index];
						pos = info.size;
						bb.position(info.offset);
						// Each chunk is appended at offset, so the returned total is the sum of
						// every info.size copied.
						bb.get(h264Buffer, offset, pos);
						offset += pos;
						++count2;
						
						mc.releaseOutputBuffer(index, false);
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
							last = true;
						break;
					}
					
					index = mc.dequeueOutputBuffer(info, 0);
				}
				
				// Stops on end-of-stream output, after five output buffers, or once 100 sleeps of
				// 50 ms have used up the budget, whichever comes first.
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
