/*
 * Builds 128x128 test frames in four YUV 4:2:0 layouts, filled with constant luma and chroma
 * bytes, for MCDetector's format check. Each fill method writes one FRAME_SIZE frame starting at
 * offset and returns the offset just past it, so chained calls place frames back to back.
 */
package com.ss.aivsp.mc;

import android.media.MediaCodecInfo;

public class MCFrame {

	public static final int WIDTH = 128;
	public static final int HEIGHT = WIDTH;
	/**
	 * 16384 luma bytes plus 8192 chroma bytes make 24576 bytes per frame, and 98304 for COUNT
	 * frames.
	 */
	public static final int FRAME_SIZE = WIDTH * HEIGHT * 3 / 2;
	public static final int COUNT = 4;
	public static final byte YVALUE = 0x4C;
	public static final byte UVALUE = 0x54;
	public static final byte VVALUE = (byte)0xFF;
	
	public static final int[] ColorFormats = {
			0,
			1,
			8,
			2
	};	// END COLOR FORMATS
    /**
     * Platform constants for planar, semi-planar, packed planar and packed semi-planar YUV 4:2:0.
     */
    public static final int[] OSColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
    };
	
	// START I M P L
	
	// planar
	public static final int fillYUV420p(final byte[] frameBuffer, int offset) {
		// Writes the luma plane, then a 64x64 U plane, then a 64x64 V plane; from offset 0 it
		// returns 16384 + 4096 + 4096 = 24576.
		int i, j;
		int ysize = WIDTH * HEIGHT;
		int uvsize = (WIDTH>>1) * (HEIGHT>>1);
		
		// y
		for (i=0; i<HEIGHT; i++) {
			for (j=0; j<WIDTH; j++) {
				// Rows have a stride of exactly WIDTH with no padding. frameBuffer needs at least
				// offset + FRAME_SIZE bytes, or an ArrayIndexOutOfBoundsException is thrown.
				frameBuffer[i*WIDTH+offset+j] = YVALUE;
			}
		}	// END Y
		
		offset += ysize;
		
		// u
		for (i=0; i<(HEIGHT>>1); i++) {	
			for (j=0; j<(WIDTH>>1); j++) {
				frameBuffer[i*(WIDTH>>1)+offset+j] = UVALUE;
			}
		}
		
		offset += uvsize;
		
		// v
		for (i=0; i<(HEIGHT>>1); i++) {
			for (j=0; j<(WIDTH>>1); j++) {
				frameBuffer[i*(WIDTH>>1)+offset+j] = VVALUE;
			}
		}
		
		offset += uvsize;
		
		return offset;
	}
	
	// semi planar 1
	public static final int fillNV21(final byte[] frameBuffer, int offset) {
		// Writes 64 chroma rows of 128 bytes after the luma plane, with V at even positions and U
		// at odd ones.
		int i, j;
		int ysize = WIDTH * HEIGHT;
		int uvsize = WIDTH * (HEIGHT>>1);
		
		// y
		for (i=0; i<HEIGHT; i++) {
			for (j=0; j<WIDTH; j++) {
				frameBuffer[i*WIDTH+offset+j] = YVALUE;
			}
		}	// END Y
		
		offset += ysize;
		
		// u & v , from v to u
		for (i=0; i<(HEIGHT>>1); i++) {	
			for (j=0; j<WIDTH; j+=2) {
				frameBuffer[i*WIDTH+offset+j] = VVALUE;
				frameBuffer[i*WIDTH+offset+j+1] = UVALUE;
			}
		}
		
		offset += uvsize;
		
		return offset;
	}
	
	// semi planar 2
	public static final int fillNV12(final byte[] frameBuffer, int offset) {
		// Same sizes as fillNV21, but each chroma pair starts with U and then V.
		int i, j;
		int ysize = WIDTH * HEIGHT;
		int uvsize = WIDTH * (HEIGHT>>1);
		
		// y
		for (i=0; i<HEIGHT; i++) {
			for (j=0; j<WIDTH; j++) {
				frameBuffer[i*WIDTH+offset+j] = YVALUE;
			}
		}	// END Y
		
		offset += ysize;
		
		// u & v , from u to v
		for (i=0; i<(HEIGHT>>1); i++) {	
			for (j=0; j<WIDTH; j+=2) {
				frameBuffer[i*WIDTH+offset+j] = UVALUE;
				frameBuffer[i*WIDTH+offset+j+1] = VVALUE;
			}
		}
		
		offset += uvsize;
		
		return offset;
	}
	
	// planar, v before u
	public static final int fillYUV12(final byte[] frameBuffer, int offset) {
		// Same plane sizes as fillYUV420p, with the V plane written before the U plane.
		int i, j;
		int ysize = WIDTH * HEIGHT;
		int uvsize = (WIDTH>>1) * (HEIGHT>>1);
		
		// y
		for (i=0; i<HEIGHT; i++) {
			for (j=0; j<WIDTH; j++) {
				frameBuffer[i*WIDTH+offset+j] = YVALUE;
			}
		}	// END Y
		
		offset += ysize;
		
		// v
		for (i=0; i<(HEIGHT>>1); i++) {	
			for (j=0; j<(WIDTH>>1); j++) {
				frameBuffer[i*(WIDTH>>1)+offset+j] = VVALUE;
			}
		}
		
		offset += uvsize;
		
		// u
		for (i=0; i<(HEIGHT>>1); i++) {
			for (j=0; j<(WIDTH>>1); j++) {
				frameBuffer[i*(WIDTH>>1)+offset+j] = UVALUE;
			}
		}
		
		offset += uvsize;
		
		return offset;
	}

}
