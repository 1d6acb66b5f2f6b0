/*
 * Keeps a static offset between a server clock and the device clock in milliseconds, set from one
 * server timestamp and added to local time or to given values.
 */
package com.cyvenor.common;

public final class ServerTime {
    private static long timeOffset = 0;
    
    public static long getCurrentTime() {
        return System.currentTimeMillis() + timeOffset;
    }
    
    public static void setServerTime(long serverTime) {
        timeOffset = serverTime - System.currentTimeMillis();
    }
    
    public static long getCurrentTimeSeconds() {
        return (System.currentTimeMillis() + timeOffset) / 1000L;
    }
    
    public static long adjustMillis(long millis) {
        return timeOffset + millis;
    }
    
    public static long adjustSeconds(long seconds) {
        // The offset is cut to whole seconds first, so an offset of 1500 ms adds 1 second.
        return timeOffset / 1000L + seconds;
    }
}
