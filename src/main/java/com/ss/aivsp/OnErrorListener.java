package com.ss.aivsp;

/**
 * Receives the core's errors and reports: MediaLiver passes each one on, after stopping the push
 * for a fatal one.
 */
public interface OnErrorListener {
    void onError(int error, int value);
}
