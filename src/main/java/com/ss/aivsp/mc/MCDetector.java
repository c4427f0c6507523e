/*
 * Checks how an encoder lays out raw frames for a given color format. Four test frames in
 * different YUV layouts are encoded with that format and then decoded by a native routine. Each
 * decoded frame is compared against the first original frame. The native libraries load once, when
 * the class initializes.
 */
package com.ss.aivsp.mc;

import com.ss.aivsp.AVLogger;

public class MCDetector {

	/**
	 * testColorFormat treats the return value as the number of decoded bytes written to outBuffer.
	 */
	private native static final int _decodecVideoBuffer(final byte[] h264Buffer, final int bufferSize, final byte[] outBuffer);
	
	static {
		// The static block runs at class initialization, so both libraries are loaded before the
		// native method can be called.
		System.loadLibrary("aivsp");
		System.loadLibrary("mcservice");
	}	// END LOAD VAR
	
	private static final String TAG = MCDetector.class.getSimpleName();
	public static final String mVideoMime = "video/avc";
	
	private byte[] mOrigBuffer = null;
	private byte[] mOutBuffer = null;
	private byte[] mH264Buffer = null;

	// color format is one color format from MCAPI, return -1 if failed
	public static final int testColorFormat(final int colorFormat, final String videoMime) {
		// Returns the index (0 to 3) of the first decoded frame matching the planar test frame, or
		// -1 if encoding or decoding fails or nothing matches.
		int idx = 0;
		int bsize = MCFrame.FRAME_SIZE * MCFrame.COUNT;
		byte[] origBuffer = new byte[bsize];
		byte[] outBuffer = new byte[bsize];
		byte[] h264Buffer = new byte[bsize];
		
		int size, osize;
		
		// step 1: fill original buffer
		idx = MCFrame.fillYUV420p(origBuffer, idx);
		// Frames are placed back to back, so index 0 is planar, 1 is V/U interleaved, 2 is planar
		// with V before U, and 3 is U/V interleaved.
		idx = MCFrame.fillNV21(origBuffer, idx);
		idx = MCFrame.fillYUV12(origBuffer, idx);
		idx = MCFrame.fillNV12(origBuffer, idx);
		
		// step 2: encodec yuv buffer
		size = MCAPI.encodecFrames(videoMime, colorFormat, origBuffer, MCFrame.COUNT, MCFrame.WIDTH, MCFrame.HEIGHT, h264Buffer);
		// Zero bytes means the encoder produced nothing, or the SDK level is below 16.
		if (size <= 0)
			return -1;
		
		// step 3: decodec h264 buffer
		osize = MCDetector._decodecVideoBuffer(h264Buffer, size, outBuffer);
		// Decoding must give exactly COUNT * FRAME_SIZE = 98304 bytes.
		if (osize != bsize)
			return -1;
		
		// step 4: check
		return MCDetector.checkColorFormat(origBuffer, outBuffer);
	}
	
	/**
	 * m restarts at 0 for every frame, so each decoded frame is compared byte by byte with the
	 * first original frame only. The first match wins, and more than one match is just logged.
	 */
	private static final int checkColorFormat(final byte[] origBuffer, final byte[] outBuffer) {
		int otime = 0, ostart = -1;
		
		for (int i=0; i<MCFrame.COUNT; i++) {
			int ooffset = i * MCFrame.FRAME_SIZE;
			int same = 1;
			int m = 0;
			for (int k=0; k<MCFrame.FRAME_SIZE; k++) {
				if (origBuffer[m] != outBuffer[ooffset]) {
					same = 0;
					break;
				}
				++ooffset;
				++m;
			}	// end for m - Dest Size
			
			if (same == 1) {
				++otime;
				if (ostart == -1)
					ostart = i;
			}
		}	// end for - P
		
		if (otime>1)
			AVLogger.e(TAG, "get to more same format");
		
		return ostart;
	}
	
	public static int[] getVideoEncoderColorFormat(final String videoMime) {
		return MCAPI.getColorFormat(videoMime);
	}

}
