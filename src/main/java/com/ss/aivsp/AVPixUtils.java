package com.ss.aivsp;

/**
 * The SDK's pixel format codes (see MCFrame.ColorFormats and CameraManager.getImageFormat) and the
 * core's image-format numbers for them, which are FourCC codes.
 */
public class AVPixUtils {
    public final static int YUV420P = 0;
    public final static int NV21 = 1;
    public final static int NV12 = 2;
    public final static int YV12 = 8;

    /**
     * @param pixFormat one of the codes above
     * @return the core's image format, or -1 for an unset (-1) or unknown code
     */
    public final static int getImageFormat(int pixFormat) {
        switch (pixFormat) {
            case YUV420P:
                return fourcc("I420");
            case NV21:
                return fourcc("NV21");
            case NV12:
                return fourcc("NV12");
            case YV12:
                return fourcc("YV12");
            default:
                return -1;
        }
    }

    private static int fourcc(String code) {
        return code.charAt(0) | code.charAt(1) << 8 | code.charAt(2) << 16 | code.charAt(3) << 24;
    }
}
