/*
 * Keeps the running state of one place candidate, built from ClusterResource visits: weight-minute
 * sums of latitude and longitude that give a weighted center, and one 24-hour minute table per
 * calendar day. addResource and deleteResource change both through calculatePosition and
 * calculateTimeTable, adding or subtracting the same amounts, and calculateTimeTable writes each
 * hour's minutes through addTime. getVisitedCount and checkOther read the day tables to decide how
 * many days count as real visits. The whole object is Serializable, so its fields are its
 * persisted form.
 */
package com.samsung.android.placedetection.engine.cluster;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class DUserDataStorage implements Serializable {

    private static final long serialVersionUID = 10002L;
    /**
     * Sum of latitude times weightTime over every stored resource with nonzero weight; divided by
     * totalMinuteTime it gives the center.
     */
    private double totalLatitudeWeight = 0;
    private double totalLongitudeWeight = 0;
    /**
     * Sum of weightTime over the same resources, used as the divisor for both center coordinates.
     */
    private int totalMinuteTime = 0;
    /**
     * One UserDayTimeTable per calendar day, appended the first time a day receives positive
     * minutes, so the list is in the order days were first touched.
     */
    private ArrayList<UserDayTimeTable> userStayTimeTable = new ArrayList<>();
    /**
     * Resources in insertion order; the first entry drives checkExpirationDate.
     */
    private ArrayList<ClusterResource> userResourece = new ArrayList<>();

    ClusterResource getFirstResource() {
        ClusterResource returnValue = null;

        if (userResourece != null && userResourece.size() != 0) {
            returnValue = userResourece.get(0);
        }

        return returnValue;
    }

    ClusterResource getLastResourece() {
        ClusterResource returnValue = null;

        if (userResourece != null && userResourece.size() != 0) {
            returnValue = userResourece.get(userResourece.size() - 1);
        }

        return returnValue;
    }

    double getCenterLatitude() {
        // A zero or negative total divides by 1, so an empty store yields 0; e.g. lat 37.0
        // weighted 30 and 37.2 weighted 10 give (1110 + 372) / 40 = 37.05.
        return this.totalLatitudeWeight / (totalMinuteTime <= 0 ? 1 : totalMinuteTime);
    }

    double getCenterLongitude() {
        return this.totalLongitudeWeight / (totalMinuteTime <= 0 ? 1 : totalMinuteTime);
    }

    ArrayList<UserDayTimeTable> getTimeTable() {
        return userStayTimeTable;
    }

    int getStayTime() {
        return totalMinuteTime;
    }

    boolean checkExpirationDate() {
        boolean returnValue = false;

        // expired when the first resource is older than one day
        if (userResourece != null && userResourece.size() != 0) {
            returnValue = (userResourece.get(0).getStartTime() + DateUtils.DAY_IN_MILLIS <
                    System.currentTimeMillis());
        }

        return returnValue;
    }

    void addResource(ClusterResource resource) {
        if (resource != null) {
            if (userResourece == null) {
                userResourece = new ArrayList<>();
            }

            // Resources already in the list (by equals) are ignored, so a repeat add cannot count
            // the same minutes twice.
            if (!userResourece.contains(resource)) {
               // A zero-weight resource is still stored but leaves the center and the day tables
               // unchanged.
               if(resource.getWeightTime() != 0) {
                   calculatePosition(resource.getLatitude(), resource.getLongitude(), resource.getWeightTime(), false);
                   calculateTimeTable(resource.getCutStartTime(), resource.getCutEndTime(), false);
               }

                userResourece.add(resource);
            }
        }
    }

    void deleteResource(ClusterResource resource) {
        if (resource != null && userResourece != null) {
            if (userResourece.contains(resource)) {
                userResourece.remove(resource);

                // Subtracting mirrors the add only while the resource's weight and cut times are
                // the same as when it was added.
                if(resource.getWeightTime() != 0) {
                    calculatePosition(resource.getLatitude(), resource.getLongitude(), resource.getWeightTime(), true);
                    calculateTimeTable(resource.getCutStartTime(), resource.getCutEndTime(), true);
                }
            }
        }
    }

    /**
     * Drops every day table whose day is on or before prevTime's day, stopping at the first later
     * day, so it relies on the list being in day order.
     */
    void removeDayTimeTable(long prevTime) {
        if (userStayTimeTable != null) {
            long midnight = DUtil_Time.getMidnight(prevTime);
            ArrayList<UserDayTimeTable> removeTimeTable = new ArrayList<>();

            for (UserDayTimeTable timeTable : userStayTimeTable) {
                long stayStartTime = DUtil_Time.getMidnight(timeTable.stayStartTime);

                if (midnight < stayStartTime) {
                    break;
                }

                removeTimeTable.add(timeTable);
            }

            if (removeTimeTable.size() != 0) {
                userStayTimeTable.removeAll(removeTimeTable);
            }
        }
    }

    private void calculatePosition(double latitude, double longitude, int weightTime, boolean isMinus) {
        //userLocation
        double latitudeValue = (latitude * weightTime);
        double longitudeValue = (longitude * weightTime);

        // Negating all three terms lets the same accumulation undo an earlier add.
        if (isMinus) {
            latitudeValue = -latitudeValue;
            longitudeValue = -longitudeValue;
            weightTime = -weightTime;
        }

        totalLatitudeWeight += latitudeValue;
        totalLongitudeWeight += longitudeValue;
        totalMinuteTime += weightTime;
    }

    private void calculateTimeTable(long startTime, long endTime, boolean isMinus) {
        //timeTable
        if (userStayTimeTable == null) {
            userStayTimeTable = new ArrayList<>();
        }

        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startTime);
        endCalendar.setTimeInMillis(endTime);

        // Hours are counted as dayOfYear * 24 + hourOfDay so a span across midnight gives
        // consecutive numbers; e.g. 10:50 to 12:20 adds 10, 60 and 20 minutes to hours 10, 11 and
        // 12.
        int startHour = startCalendar.get(Calendar.DAY_OF_YEAR) * 24 + startCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = startCalendar.get(Calendar.MINUTE);
        int endHour = endCalendar.get(Calendar.DAY_OF_YEAR) * 24 + endCalendar.get(Calendar.HOUR_OF_DAY);
        int endMin = endCalendar.get(Calendar.MINUTE);
        int hour = 60;

        // end falls in the next year
        if (endHour < startHour) {
            endHour += startCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) * 24;
        }

        // Every amount later passed to addTime becomes negative, which turns the walk into a
        // removal.
        if (isMinus) {
            hour = -hour;
            startMin = -startMin;
            endMin = -endMin;
        }

        // Within one hour only the difference counts, e.g. 10:05 to 10:40 adds 35 minutes.
        if (startHour == endHour) {
            addTime(startTime, startHour, endMin - startMin);
        } else {
            addTime(startTime, startHour, hour - startMin);
        }

        for (++startHour; startHour <= endHour; ++startHour) {
            // A multiple of 24 marks hour 0 of a new day, so startTime moves to that day's
            // midnight and later minutes go to the next day's table.
            if (startHour % 24 == 0) {
                startTime = DUtil_Time.getMidnight(startTime) + DateUtils.DAY_IN_MILLIS;
            }

            if (startHour != endHour) {
                addTime(startTime, startHour, hour);
            } else {
                addTime(startTime, startHour, endMin);
            }
        }
    }

    private void addTime(long time, int hour, int addTime) {
        // Zero amounts return early, so no empty day table is created.
        if (addTime == 0)
            return;

        if (userStayTimeTable == null) {
            userStayTimeTable = new ArrayList<>();
        }

        long midNightTime = DUtil_Time.getMidnight(time);
        boolean isFind = false;

        int index = -1;

        for (UserDayTimeTable timeTable : userStayTimeTable) {
            index++;

            // A table with a zero start time ends the search, so the minutes go to a newly
            // appended table instead.
            if (timeTable.stayStartTime == 0) {
                isFind = false;
                break;
            }

            if (DUtil_Time.getMidnight(timeTable.stayStartTime) == midNightTime) {
                // hour % 24 turns the absolute hour count back into the clock hour used as the
                // array index.
                userStayTimeTable.get(index).stayTimeTable[(hour % 24)] += addTime;
                isFind = true;
                break;
            }
        }

        // A negative amount for a day with no table is dropped; a new table is stamped with the
        // given time rather than with midnight.
        if (!isFind && addTime > 0) {
            UserDayTimeTable timeTable = new UserDayTimeTable();
            timeTable.stayStartTime = time;
            timeTable.stayTimeTable[(hour % 24)] = addTime;
            userStayTimeTable.add(timeTable);
        }
    }

    boolean checkOther() {
        boolean returnValue = false;

        // Needs at least two qualifying days, as counted by getVisitedCount.
        if (getVisitedCount() >= 2) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * A day counts when any hour has more than 30 minutes or when its hours of 30 minutes or less
     * add up to more than 60; e.g. hours of 20, 25 and 20 give 65 and count.
     */
    int getVisitedCount() {
        int dayCount = 0;

        if (userStayTimeTable != null) {
            for (UserDayTimeTable timeTable : userStayTimeTable) {
                boolean countUp = false;
                int dayStayTime = 0;

                for (int hourValue : timeTable.stayTimeTable) {
                    if (hourValue == 0) {
                    } else if (hourValue > 60 / 2) {
                        countUp = true;
                        break;
                    } else {
                        dayStayTime += hourValue;

                        if (dayStayTime > 60) {
                            countUp = true;
                            break;
                        }
                    }
                }

                if (countUp) {
                    dayCount++;
                }
            }
        }

        return dayCount;
    }

    @Override
    public String toString() {
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("lat : ");
        returnValue.append(totalLatitudeWeight);
        returnValue.append(" , lon : ");
        returnValue.append(totalLongitudeWeight);
        returnValue.append(" , time : ");
        returnValue.append(totalMinuteTime);
        returnValue.append("\n");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (userStayTimeTable != null) {
            returnValue.append("tableSize : ");
            returnValue.append(userStayTimeTable.size());
            returnValue.append("\n");

            for (UserDayTimeTable table : userStayTimeTable) {
                returnValue.append(format.format(new Date(table.stayStartTime)));
                returnValue.append(" > [");

                for (int hour = 0; hour < table.stayTimeTable.length; hour++) {
                    returnValue.append(table.stayTimeTable[hour]);

                    // The comma is left off after index 23, which matches the 24-slot array.
                    if (hour != 23) {
                        returnValue.append(",");
                    }
                }

                returnValue.append("]");
                returnValue.append("\n");
            }
        }

        if (userResourece != null && userResourece.size() != 0) {
            returnValue.append("resourceSize : " + userResourece.size());
            returnValue.append("\n");
            returnValue.append("startTime : ");
            returnValue.append(format.format(new Date(userResourece.get(0).getStartTime())));
            returnValue.append("\n");
            returnValue.append("endTime : ");
            returnValue.append(format.format(new Date(userResourece.get(userResourece.size() - 1).getStartTime())));
            returnValue.append("\n");
        }

        return returnValue.toString();
    }

    /**
     * One day's record: the time of the first minutes written that day, and the minutes stayed in
     * each clock hour 0 to 23.
     */
    static class UserDayTimeTable implements Serializable {
        private static final long serialVersionUID = 10003L;

        long stayStartTime = 0;
        int[] stayTimeTable = new int[24];
    }
}
