/*
 * Time helpers for the stay tables: getMidnight cuts a timestamp to local midnight by formatting
 * its date as text and parsing it back, and convertTimeTable_SumDayOfWeek adds up recent per-day
 * hour tables into a 7 by 24 grid by weekday and hour.
 */
package com.samsung.android.placedetection.engine.cluster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class DUtil_Time {
    static long getMidnight(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String textTime = sdf.format(new Date(time));
        Calendar cal = Calendar.getInstance();

        try {
            cal.setTime(sdf.parse(textTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return cal.getTimeInMillis();
    }

    static int[][] convertTimeTable_SumDayOfWeek(ArrayList<DUserDataStorage.UserDayTimeTable> stayTimeTable) {
        int[][] returnValue = new int[7][24];
        long nowTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();

        // only tables from the last 28 days
        for (DUserDataStorage.UserDayTimeTable table : stayTimeTable) {
            if (nowTime < table.stayStartTime + 2419200000L) {
                calendar.setTimeInMillis(table.stayStartTime);
                // Summing starts at the table's own start hour, so a day first recorded at 14:30
                // adds only hours 14 to 23; the row is DAY_OF_WEEK - 1, so Sunday is row 0.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);

                for (; hour < 24; ++hour) {
                    returnValue[calendar.get(Calendar.DAY_OF_WEEK) - 1][hour] += table.stayTimeTable[hour];
                }
            }
        }

        return returnValue;
    }
}
