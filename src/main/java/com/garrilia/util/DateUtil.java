package com.garrilia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
    /** Returns null when the text does not match the pattern. */
    public static Date parseString2Date(String sDate, String sPattern)
    {
        try {
            return new SimpleDateFormat(sPattern).parse(sDate);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Now plus the given number of days; with bStartOfDay the time is set to 00:00:00. */
    public static Date getCurrent_addDays(int iDays, boolean bStartOfDay)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, iDays);
        if (bStartOfDay) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTime();
    }
}
