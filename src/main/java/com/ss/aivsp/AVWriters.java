package com.ss.aivsp;

/**
 * The core's stream wrappers, through which a writer sends one stream: 1 video, 0 audio.
 */
public class AVWriters {
    static {
        System.loadLibrary("aivsp");
    }

    public final static native long createWriter(int streamType);

    public final static native int addWriter(int writerType, long writer, int streamType, long wrapper);
}
