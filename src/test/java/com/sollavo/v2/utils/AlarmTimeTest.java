/*
 * Tests AlarmWakeUpManager.nextTime, which takes a current time, an hour, a minute and a day mask,
 * against a fixed Wednesday at 08:30. A mask of 0 is a one-off alarm: it rings today if the time
 * is still ahead, else tomorrow. Each mask bit is 1 shifted by a Calendar day-of-week constant.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmTimeTest {

    /** Wednesday 2026-12-16 08:30. */
    private static Calendar wednesday() {
        return new GregorianCalendar(2026, Calendar.DECEMBER, 16, 8, 30);
    }

    @Test
    public void aOneOffAlarmRingsTodayOrElseTomorrow() {
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 16, 9, 0).getTime(),
                AlarmWakeUpManager.nextTime(wednesday(), 9, 0, 0).getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 7, 0).getTime(),
                AlarmWakeUpManager.nextTime(wednesday(), 7, 0, 0).getTime());
    }

    @Test
    public void aRepeatingAlarmRingsOnItsNextDay() {
        // MONDAY is 2 and FRIDAY is 6, so the mask is 4 | 64 = 68; from Wednesday, the next of
        // those days is Friday the 18th.
        int mondayAndFriday = (1 << Calendar.MONDAY) | (1 << Calendar.FRIDAY);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 9, 0).getTime(),
                AlarmWakeUpManager.nextTime(wednesday(), 9, 0, mondayAndFriday).getTime());
        int wednesdays = 1 << Calendar.WEDNESDAY;
        // 08:00 has already passed on this Wednesday, so a Wednesday-only alarm rings a week
        // later, on the 23rd.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 23, 8, 0).getTime(),
                AlarmWakeUpManager.nextTime(wednesday(), 8, 0, wednesdays).getTime());
    }
}
