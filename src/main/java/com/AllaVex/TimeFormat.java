package com.AllaVex;

/** Formats a play time for the time labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss for a time in ms; -1 (unknown) gives a placeholder. */
    public static String format(int ms) {
        if (ms == -1) {
            return "-:--";
        }
        // Drops partial seconds and never rolls minutes into hours: 10999 ms gives "0:10", 3725000
        // ms gives "62:05".
        int seconds = ms / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
