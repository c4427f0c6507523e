/*
 * Picks the MediaCodec helper by SDK level, so API 21 and up use MCAPI21 and API 16 to 20 use
 * MCAPI16, and it filters encoder names. Below API 16 neither helper runs: the color-format lookup
 * yields null and the encoder yields 0 bytes.
 */
package com.ss.aivsp.mc;

import android.os.Build;

public class MCAPI {
	
	public static final int[] getColorFormat(final String videoMime) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? MCAPI21.getColorFormats(videoMime) : 
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? MCAPI16.getColorFormats(videoMime) : 
				null;
	}
	
	public static final int encodecFrames(final String videoMime, final int type, 
			final byte[] frameBuffer, final int framecount, final int width, final int height, 
			final byte[] h264Buffer) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? MCAPI21.encodecFrames(videoMime, type, frameBuffer, framecount, width, height, h264Buffer) : 
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? MCAPI16.encodecFrames(videoMime, type, frameBuffer, framecount, width, height, h264Buffer) : 
				0;
	}
	
	/**
	 * Accepts only a non-null name that starts with "OMX." but not with "OMX.google."; null or any
	 * other prefix gives false.
	 */
	public static final boolean isSupport(final String mcname) {
		if (mcname != null && mcname.startsWith("OMX.") && ! mcname.startsWith("OMX.google."))
			return true;
		return false;
	}

}
