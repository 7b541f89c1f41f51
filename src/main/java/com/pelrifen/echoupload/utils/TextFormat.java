/*
 * Provides date formatters and helpers that turn durations into clock strings. Durations of an
 * hour or more print as hours:minutes:seconds and shorter ones as minutes:seconds, each part
 * zero-padded.
 */
package com.pelrifen.echoupload.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TextFormat {
    /**
     * Pads whole numbers to at least two digits: 5 becomes "05", and 125 stays "125".
     */
    private final static DecimalFormat doubleZeros = new DecimalFormat("00");

    public static SimpleDateFormat getGmtFormat(){
        // Uses literal T and Z around a GMT time in the default locale, for example
        // "2000-01-02T03:04:05Z".
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    public static SimpleDateFormat getSimpleTimeFormat(){
        return new SimpleDateFormat( "HH:mm:ss", Locale.getDefault());
    }

    public static SimpleDateFormat getVideoTimeFormat(){
        return new SimpleDateFormat( "MMM d, hh:mm aaa", Locale.getDefault());
    }

    public static String convertToTime( int totalSeconds ){

        // Only values above 86400 or below zero fall back to "00:00:00". Exactly 86400 gives
        // "24:00:00".
        if( totalSeconds > 60 * 60 * 24){
            return "00:00:00";
        }else if( totalSeconds < 0){
            return "00:00:00";
        }

        // Integer division already truncates, so floor does not change the value. For example,
        // 3725 gives 1 hour, 2 minutes and 5 seconds, which prints "01:02:05", and 125 prints
        // "02:05".
        long hours = (long) Math.floor(  totalSeconds / 3600);
        long minutes = (long)Math.floor( (totalSeconds % 3600)  / 60);
        long seconds = (long)Math.floor( totalSeconds % 60);

        if( hours > 0){
            return doubleZeros.format(hours) + ":" + doubleZeros.format(minutes) + ":" + doubleZeros.format(seconds);
        }else{
            return doubleZeros.format(minutes) + ":" + doubleZeros.format(seconds);
        }
    }
    /**
     * Milliseconds are truncated to whole seconds. For example, 3725500 becomes 3725 seconds,
     * which prints "01:02:05". Negative input such as -61000 gives minutes and seconds of -1,
     * which DDTime prints as "00:00".
     */
    public static String mediaDisplayTime(int milliseconds) {

        int totalSeconds = milliseconds / 1000;

        double dHours = Math.floor(totalSeconds / 3600);
        double dMinutes = Math.floor((totalSeconds % 3600) / 60);
        double dSeconds = Math.floor(totalSeconds % 60);

        double hours = Double.isNaN(dHours) ? 0 : dHours;
        double minutes = Double.isNaN(dMinutes) ? 0 : dMinutes;
        double seconds = Double.isNaN(dSeconds) ? 0 : dSeconds;

        if (hours > 0) {
            return DDTime((int) hours) + ":" + DDTime((int) minutes) + ":" + DDTime((int) seconds);
        } else {
            return DDTime((int) minutes) + ":" + DDTime((int) seconds);
        }
    }

    /**
     * Zero-pads values from 0 to 9, turns any negative value into "00" and leaves 10 and above
     * unchanged.
     */
    private static String DDTime(int value) {
        String strValue = String.valueOf(value);

        if (value < 10) {
            if (value >= 0) {
                strValue = "0" + strValue;
            } else {
                strValue = "00";
            }
        }
        return strValue;
    }
}
