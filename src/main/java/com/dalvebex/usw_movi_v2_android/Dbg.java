/*
 * Static debug helpers that send output to Log.d, all gated by the D flag. Besides plain messages,
 * they cover a simple start/elapsed timer, a hex dump of packets, and a log of the screen density
 * bucket.
 */
package com.dalvebex.usw_movi_v2_android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class Dbg {
    /**
     * One shared start time: a second logStartTime before the measure overwrites the first.
     */
    private static long timeTest;

    /**
     * Checked inside log and logPacket, so false silences every method here.
     */
    public static boolean D = true;    //enables debug logging

    static public void logStartTime(String id, String s)
    {
    	
        timeTest = System.currentTimeMillis();
        log(id, s + "[TIMED]");
    }

    static public void logMeasureTime(String id, String s)
    {
        // Integer division gives whole seconds, e.g. 2999 ms logs 2.
        long tm = (System.currentTimeMillis()-timeTest)/1000;

        log(id, s + " [ELAPSED="+ tm+"]");

    }


    static public void log(String s)
    {

            log("DEBUG", s);
    }
    

    static public void log(String id, String s)
    {
    	
            if (D)Log.d(id, s);
    }


    static public void logPacket(String title, byte[] XBPacket)
    {
        if (D) {

            //---find index of last non-zero byte; the start index stays within the packet
            int len = Math.min(1, XBPacket.length - 1);
            // After the loop len is the index of the last non-zero byte. An all-zero 8-byte packet
            // keeps the start value 1, so two bytes are dumped; an empty array gives -1 and dumps
            // nothing.
            for (int x = 0; x < XBPacket.length; x++) {
                if (XBPacket[x] != 0) { len = x; }
            }

            //---hex dump up to that byte
            String line = "";
            // Bytes are not zero-padded and negatives print as unsigned, e.g. 5 gives "5" and -1
            // gives "FF".
            for (int x = 0; x <= len; x++) { line = line + String.format("%01X ", XBPacket[x]); }

            Log.d(title, line + " (packet len="+XBPacket.length+")");
        }
    }


    public static void showScreenDensity(Context c)
    {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();

        int density = dm.densityDpi;
        // Only these six buckets are named; any other value, such as 420 dpi, logs "SCREEN DENSITY
        // NOT KNOWN".
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                log("LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                log("MDPI");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                log("HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                log("XHDPI");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                log("XXHDPI");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                log("XXXHDPI");
                break;

            default:
                log("SCREEN DENSITY NOT KNOWN");
        }
    }
}
