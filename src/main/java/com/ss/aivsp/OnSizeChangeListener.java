package com.ss.aivsp;

/**
 * Receives the preview size, as MediaLiver unpacks it from the camera's report.
 */
public interface OnSizeChangeListener {
    void onSizeChange(int width, int height);
}
