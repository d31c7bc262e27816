/*
 * Computes the gap between two date texts parsed with one format supplied by the caller, in whole
 * minutes or in milliseconds.
 */
package com.renrivia.cheshangying.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtil {

    /**
     * The time from "from" to "to", both parsed with format. unit "minute" gives whole minutes;
     * any other unit gives milliseconds. Text the format cannot parse gives 0.
     */
    public static long getTimeDifference(String from, String to, SimpleDateFormat format, String unit) {
        try {
            long millis = format.parse(to).getTime() - format.parse(from).getTime();
            if ("minute".equals(unit)) {
                // Integer division truncates toward zero: 90000 ms gives 1 minute, and a "to"
                // earlier than "from" by 90000 ms gives -1.
                return millis / (60 * 1000);
            }
            return millis;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
