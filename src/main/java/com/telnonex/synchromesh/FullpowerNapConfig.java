/*
 * Plain holder of a default and a maximum nap duration in seconds, with SIZE 4.
 */
package com.telnonex.synchromesh;

public class FullpowerNapConfig {
    public static final int SIZE = 4;
    public int defaultDurationSecs;
    public int maxDurationSecs;
};
