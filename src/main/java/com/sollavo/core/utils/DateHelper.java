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
