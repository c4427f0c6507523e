package com.ss.aivsp;

/**
 * The SDK's sample format codes: 2 is 16-bit PCM, anything else 8-bit, as MICSource reads them.
 */
public class AVSampleUtils {
    public final static int getSamplePerBytes(int sampleFormat) {
        return sampleFormat == 2 ? 2 : 1;
    }

    /**
     * @return the core's sample format: its bits per sample
     */
    public final static int getSampleFormat(int sampleFormat) {
        return getSamplePerBytes(sampleFormat) * 8;
    }
}
