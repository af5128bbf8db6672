package com.mivorio.dev763908.app1073451;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up.
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = ms <= 0 ? 0 : ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
