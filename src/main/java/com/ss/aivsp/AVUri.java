/*
 * Pairs a stream address with a protocol code, and get() derives that code from the address
 * prefix.
 */
package com.ss.aivsp;

/**
 * 输入，输出Uri
 * 
 */
public class AVUri {
    public final static int RTMP = 0;
    public final static int RTSP = RTMP + 1;
    public final static int FILE = RTMP + 2;
    public final static int HTTP = RTMP + 3;

    private int mType;
    private String mUri;

    public AVUri(int type, String uri) {
        mType = type;
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    public int getType() {
        return mType;
    }

    public static AVUri get(String uri) {
        AVUri stream = null;
        int type;
        if (uri != null) {
            if (uri.startsWith("rtmp")) {
                type = RTMP;
            } else if (uri.startsWith("rtsp")) {
                type = RTSP;
            } else if (uri.startsWith("file")) {
                type = FILE;
            } else if (uri.startsWith("http")) {
                type = HTTP;
            } else {
                return stream;
            }
            stream = new AVUri(type, uri);
        }
        return stream;
    }
}
