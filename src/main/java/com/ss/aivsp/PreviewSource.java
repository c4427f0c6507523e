package com.ss.aivsp;

/**
 * Where CameraSource shows its preview: it is told when the preview starts and stops, and gets
 * every preview frame.
 */
public interface PreviewSource {
    void onPreviewBuffer(byte[] buffer, int frameWidth, int frameHeight, int rotate);

    void onPreviewStart(CameraManager cm);

    void onPreviewStop();

    /**
     * @return true when it wants raw frames, so that a callback buffer is queued as soon as the
     *         preview starts
     */
    boolean getPrevBuffer();
}
