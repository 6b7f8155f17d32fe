/*
 * Counts whole days between two dates; the Calendar overload converts to Date and delegates.
 */
package com.garbetec.irinterstitial.utils

import java.util.Calendar
import java.util.Date

class DateUtils {
    companion object {
        @JvmStatic
        fun daysBetween(lastCalendar: Calendar?, endCalendar: Calendar?): Long {
            return daysBetween(lastCalendar?.time, endCalendar?.time)
        }

        @JvmStatic
        fun daysBetween(lastDate: Date?, firstDate: Date?): Long {
            // lastDate minus firstDate, so negative when lastDate is earlier; null if either is
            // null.
            val diffInMs = firstDate?.time?.let { lastDate?.time?.minus(it) }
            val diffInSec =  diffInMs?.div(1000)
            // Truncates toward zero, so 36 hours gives 1; a null difference throws here.
            return  diffInSec?.div(86400)!!
        }
    }
}
