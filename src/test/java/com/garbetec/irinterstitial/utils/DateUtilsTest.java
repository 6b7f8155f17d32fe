/*
 * Checks DateUtils.daysBetween for both the Calendar and Date overloads: the first argument minus
 * the second, counted in whole days.
 */
package com.garbetec.irinterstitial.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class DateUtilsTest {

    @Test
    public void countsWholeDaysFromTheSecondDateToTheFirst() {
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 36);

        // 36 hours apart counts as 1 from end to start and -1 from start to end, so the half day
        // is dropped toward zero.
        assertEquals(1, DateUtils.daysBetween(end, start));
        assertEquals(-1, DateUtils.daysBetween(start.getTime(), end.getTime()));
        assertEquals(0, DateUtils.daysBetween(new Date(0), new Date(0)));
    }
}
