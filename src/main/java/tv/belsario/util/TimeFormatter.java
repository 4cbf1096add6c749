package tv.belsario.util;

public class TimeFormatter {

    /**
     * Hours appear only when non-zero and are not padded; minutes are padded only when hours show.
     * Example: 3725000 ms gives "1:02:05", 65000 ms gives "1:05".
     */
    public static String formatTime(int timeInMillis) {
        String strMsg = "";

        // Integer division drops leftover milliseconds, so 59999 ms counts as 59 seconds.
        int ts = timeInMillis / 1000; // convert to seconds
        int tm = ts / 60; // convert to minutes
        int tmin = ts - (tm * 60); // get seconds remaining
        int tHours = tm / 60; // get hours
        int tMins = tm - (tHours * 60); // get minutes
        if (tHours > 0) {
            String strMin = padTwoDigits(tMins);
            String strSec = padTwoDigits(tmin);
            strMsg = String.valueOf(tHours) + ":" + strMin + ":" + strSec;
        } else {
            String strSec = padTwoDigits(tmin);
            strMsg = String.valueOf(tMins) + ":" + strSec;
        }

        return strMsg;
    }


    /**
     * Pads values below 10 with one leading zero.
     */
    public static String padTwoDigits(int i){
        return (i > 9) ? ("" + i) : ("0" + i);
    }

    /**
     * return truncated string in case of overflow
     */
    public static String truncate(String s, int limit) {
        return s.substring(0, Math.min(s.length(), limit));
    }

}
