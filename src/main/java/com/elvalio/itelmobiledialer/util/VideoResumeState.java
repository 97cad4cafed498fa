package com.elvalio.itelmobiledialer.util;

/**
 * Carries the packetizer's base timestamp over a paused video stream, so a resumed one goes on
 * with the same RTP timestamps.
 */
public class VideoResumeState {
    /**
     * Static, so the state outlives any one packetizer instance and lasts as long as the process.
     */
    public static boolean isResuming = false;
    /** -1 while no stream has started. */
    public static long savedBaseTimestamp = -1;
}
