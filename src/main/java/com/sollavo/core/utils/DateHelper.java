package com.sollavo.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the server writes them (ISO-8601) and the tense of a show's time span.
 */
public class DateHelper {

    public enum Tense { PAST, ONGOING, FUTURE }

    public static final Iso8601 iso8601 = new Iso8601();

    public static class Iso8601 {
        private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

        public String fromCalendar(Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            return format.format(calendar.getTime());
        }

        public Calendar getCalendar(String iso) throws ParseException {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(PATTERN, Locale.US).parse(iso));
            return calendar;
        }
    }

    /** A duration as mm:ss, or h:mm:ss from an hour up. */
    public static String formatMillisToString(long millis) {
        long seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The date a post was added, as the player shows it. */
    public static String getPlayerTime(Calendar calendar) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    /** Where now lies against the span; an unknown bound leaves that side open. */
    public static Tense getTense(Calendar start, Calendar end) {
        Calendar now = Calendar.getInstance();
        if (end != null && !end.after(now)) {
            return Tense.PAST;
        }
        if (start != null && start.after(now)) {
            return Tense.FUTURE;
        }
        return Tense.ONGOING;
    }
}
