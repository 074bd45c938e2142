package de.zentevex.mqttfx.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between java.time and java.util.Date.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * @param localDateTime a local date-time, read in the system default time zone
     * @return the same instant as a Date
     */
    public static Date asDate(LocalDateTime localDateTime) {
        // A local time in a clock-change gap moves forward by the gap; in an overlap the earlier
        // offset is used.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
