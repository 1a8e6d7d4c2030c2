package com.bralavan.arenaregen.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between seconds and texts such as 90, 30s, 5m, 1h30m or "2h 30m".
 */
public final class TimeUtil {
    // Hours, minutes and seconds in that order, each optional; nine digits a part keep the sum
    // inside a long.
    private static final Pattern UNITS = Pattern.compile("(?:(\\d{1,9})\\s*h)?\\s*(?:(\\d{1,9})\\s*m)?\\s*(?:(\\d{1,9})\\s*s)?");

    private TimeUtil() {
    }

    /**
     * Returns the seconds, or -1 when the text is not a time (callers check for a negative
     * result). "disabled", which arena.yml holds for an arena with no timer, is -1 too.
     */
    public static int parseTime(String text) {
        if (text == null) {
            return -1;
        }
        String time = text.trim().toLowerCase(Locale.ROOT);
        if (time.matches("\\d{1,10}")) {
            long seconds = Long.parseLong(time);
            return seconds <= Integer.MAX_VALUE ? (int) seconds : -1;
        }
        Matcher matcher = UNITS.matcher(time);
        if (time.isEmpty() || !matcher.matches()) {
            return -1;
        }
        long seconds = part(matcher, 1) * 3600 + part(matcher, 2) * 60 + part(matcher, 3);
        return seconds <= Integer.MAX_VALUE ? (int) seconds : -1;
    }

    private static long part(Matcher matcher, int group) {
        return matcher.group(group) != null ? Long.parseLong(matcher.group(group)) : 0;
    }

    /**
     * Leaves out zero parts, e.g. 45s, 1m 30s, 1h 30m, 2h; zero is 0s. parseTime reads every
     * result back to the same number.
     */
    public static String formatTime(int seconds) {
        List<String> parts = new ArrayList<>();
        if (seconds >= 3600) {
            parts.add(seconds / 3600 + "h");
        }
        if (seconds % 3600 >= 60) {
            parts.add(seconds % 3600 / 60 + "m");
        }
        if (seconds % 60 > 0 || parts.isEmpty()) {
            parts.add(seconds % 60 + "s");
        }
        return String.join(" ", parts);
    }
}
