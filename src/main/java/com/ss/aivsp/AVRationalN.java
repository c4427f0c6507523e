package com.ss.aivsp;

/**
 * A rate as numerator and denominator, filled by AVSourceUtils.getValueOfRate.
 */
public class AVRationalN {
    public int num;
    public int den;
}
