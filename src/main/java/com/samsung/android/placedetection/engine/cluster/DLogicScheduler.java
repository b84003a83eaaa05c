/*
 * Builds a 24-slot hour-to-place schedule and uses it to score how much time a user spent at each
 * kind of place. getUserScheduler fills the schedule through setPlaceSchedule. The two
 * calculateScheduleStayTime variants sum a 7-by-24 stay table into per-place totals, and the
 * second damps short days. calculateScheduleNotStayDay adds a penalty for each day, up to today,
 * on which a place seen earlier got no stay. While removeLogicOtherTime is true, Saturday and
 * Sunday are left out of every WORK sum and WORK penalty.
 */
package com.samsung.android.placedetection.engine.cluster;

import android.text.format.DateUtils;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.util.ArrayList;
import java.util.Calendar;

class DLogicScheduler{
    private static final int startTimeIndex = 0;
    private static final int endTimeIndex = 1;
    /**
     * When true, WORK hours on Saturday or Sunday are skipped in the stay sums, and no WORK
     * penalty is added for those days.
     */
    private static final boolean removeLogicOtherTime = true;
    static DLogicScheduler mInstance;
    static synchronized DLogicScheduler getInstance() {
        if (mInstance == null)
            mInstance = new DLogicScheduler();
        return mInstance;
    }
    /*
     * getUserScheduler
     *
     * 장소 별 유저가 오고 가는 시간을 계산하기위하여, 각 시간벌(0~23시) 머무는 장소를 저장해놓는 함수.
     *
     * @param userType : DEFAULT 등 유저 타입을 넣어주면, 이를 기반으로 유저 시간 정보계산.
     * @return : 유저 타입에 따른 0시 ~ 23시 각 시간에 머무는 장소 타입 배열.
     */
    ClusterPlaceType[] getUserScheduler(ClusterScheduleType userType){
        ClusterPlaceType[] returnValue = new ClusterPlaceType[24];

        // Only DEFAULT fills the array; any other type gets 24 null slots.
        if (userType == ClusterScheduleType.DEFAULT){
            /*
             * @brief :
             *
             * 배열[0~23 시간]에 대해서 0~23 시간에 해당하는 장소를 입력하면 됨.
             *
             * 0시 ~ 7시 -> HOME
             * 9시 ~ 11시, 13시 ~ 17시 -> WORK
             */
            returnValue = setPlaceSchedule(ClusterPlaceType.HOME, new int[][]{{0,8}}, returnValue);
            returnValue = setPlaceSchedule(ClusterPlaceType.WORK, new int[][]{{9,12}, {13,18}}, returnValue);
            // The empty inner array fails the length-2 check in setPlaceSchedule, so this call
            // changes no slot.
            returnValue = setPlaceSchedule(ClusterPlaceType.OTHER, new int[][]{{}}, returnValue);

        }
        return returnValue;
    }

    /*
     * setPlaceSchedule
     *
     * 사용자 스케줄 정보를 결정하기 위한 함수.
     *
     * @param setPlaceType : 스케줄 정보 결정하기 위하여 설정하고자 하는 장소.
     * @param setTime : 스케줄 정보. 세팅하고자 하는 시간 리스트. (setTime[x][0] ~ setTime[x][1]). => x번째 시간 텀값 정보(시작시간, 끝 시간)
     * @param setValue : 유저 시간/장소 별 정보.
     * @return : 실제 정보 설정 완료 정보 리턴.
     */
    ClusterPlaceType[] setPlaceSchedule(ClusterPlaceType setPlaceType, int[][] setTime, ClusterPlaceType[] setValue){
        if (setValue == null)
            setValue = new ClusterPlaceType[24];
        // Only the first interval's length is checked. Each interval includes its start and
        // excludes its end, and an hour outside 0 to 23 throws ArrayIndexOutOfBoundsException.
        // Later calls overwrite earlier ones for the same hour.
        if ((ClusterPlaceType.isValied(setPlaceType))&&(setTime != null) && (setTime[0].length == 2))
            for(int loopTimeSet = 0; loopTimeSet <setTime.length; loopTimeSet++)
                for(int count = setTime[loopTimeSet][startTimeIndex]; count < setTime[loopTimeSet][endTimeIndex]; count++)
                    setValue[count] = setPlaceType;
        return setValue;
    }



    DUserDataInput getUserDataDefine(int[][] totalStayTimeTable){
        DUserDataInput userDefinde = new DUserDataInput();

        // The schedule comes from the input's own user type, which is DEFAULT right after
        // construction.
        userDefinde.setUserSchedule(getUserScheduler(userDefinde.getUserType()));
        return userDefinde;
    }

    /**
     * Expects a table of 7 rows by 24 hours. Each cell's value is added to the place the schedule
     * assigns to that hour.
     */
    DKindPlaceType calculateScheduleStayTime(ClusterPlaceType[] userSchedule, int[][] userStayTimeTable){

        DKindPlaceType totalStayTime = new DKindPlaceType();
        if (userStayTimeTable != null) {
            for (int count_day = 0; count_day < 7; count_day++) {
                for (int count_time = 0; count_time < 24; count_time++) {
                    int addTime = userStayTimeTable[count_day][count_time];
                    ClusterPlaceType type = userSchedule[count_time];
                    // Row count_day is compared as Calendar day-of-week count_day+1, so row 0 is
                    // Sunday and row 6 is Saturday, and those two rows add nothing to WORK.
                    if (removeLogicOtherTime && (type == ClusterPlaceType.WORK) && (((count_day+1) == Calendar.SATURDAY) || ((count_day+1) == Calendar.SUNDAY)))
                        continue;
                    totalStayTime.addPlaceValue(type, addTime);
                }
            }
        }
        return totalStayTime;
    }

    /**
     * Sums the same way as calculateScheduleStayTime, but per day first, so that short days can be
     * damped before they reach the total.
     */
    DKindPlaceType calculateScheduleStayTime_MinimumStayTime(ClusterPlaceType[] userSchedule, int[][] userStayTimeTable){
        final boolean isUseMinimumStayTime = true;
        final int minimumStayPlaceTime = 60*4;
        final int minimumStayOtherPlaceTime = 60*2;
        DKindPlaceType totalStayTime = new DKindPlaceType();
        if (userStayTimeTable != null) {
            for (int count_day = 0; count_day < 7; count_day++) {
                DKindPlaceType dayStayTime = new DKindPlaceType();
                for (int count_time = 0; count_time < 24; count_time++) {
                    int addTime = userStayTimeTable[count_day][count_time];
                    if (addTime != 0) {
                        ClusterPlaceType type = userSchedule[count_time];
                        if (removeLogicOtherTime && (type == ClusterPlaceType.WORK) && (((count_day+1) == Calendar.SATURDAY) || ((count_day+1) == Calendar.SUNDAY)))
                                continue;
                        dayStayTime.addPlaceValue(type, addTime);
                    }
                }

                //timeTable to TotalTimeTable
                for(ClusterPlaceType placeType: ClusterPlaceType.values()){
                    int dayValue = dayStayTime.getPlaceValue(placeType);
                    if (dayValue != 0){
                        boolean checkMinimumTime = false;
                        if(isUseMinimumStayTime) {
                            if (placeType == ClusterPlaceType.OTHER) {
                                if (dayValue < minimumStayOtherPlaceTime)
                                    checkMinimumTime = true;
                            } else {
                                if (dayValue < minimumStayPlaceTime)
                                    checkMinimumTime = true;
                            }
                        }
                        // A day below its threshold (120 for OTHER, 240 otherwise) is scaled to
                        // dayValue squared over 240. HOME 120 becomes 14400/240 = 60 and OTHER 60
                        // becomes 15, while HOME 300 passes unchanged. Both thresholds share the
                        // 240 divisor.
                        if (checkMinimumTime)
                            dayValue = (dayValue*dayValue)/(minimumStayPlaceTime);
                        totalStayTime.addPlaceValue(placeType, dayValue);
                    }
                }
            }
        }
        return totalStayTime;
    }

    /*
     *  사용자의 스케줄 정보를 기반으로 장소 별 머물지 않은 날에 대한 가중치를 계산하기 위한 함수
     */
    public DKindPlaceType calculateScheduleNotStayDay(ClusterPlaceType[] userSchedule, ArrayList<DUserDataStorage.UserDayTimeTable> arrayListStayTimeTable) {
        DKindPlaceType weightValue = new DKindPlaceType();
        long firstHomeTime = 0;
        long firstWorkTime = 0;
        long firstOtherTime = 0;

        long loadTime = 0;


        Calendar calendar = Calendar.getInstance();

        if ((calendar != null) && (arrayListStayTimeTable != null) && (arrayListStayTimeTable.size() != 0)) {
            for (DUserDataStorage.UserDayTimeTable timeTable : arrayListStayTimeTable) {
                // calendar keeps this table's start time, so its day of week drives the WORK
                // weekend test and its hour sets where the scan begins.
                calendar.setTimeInMillis(timeTable.stayStartTime);
                if (loadTime == 0)
                    loadTime = DUtil_Time.getMidnight(timeTable.stayStartTime);

                boolean stayHome = false, stayWork = false, stayOther = false;
                Calendar secCalendar = Calendar.getInstance();
                // Fills calendar gaps before this table's day, counting each missing day as no
                // stay for every place already seen. Example: a HOME stay on day D followed by the
                // next table on day D+3 adds 120 for D+1 and another 120 for D+2. The stay flags
                // are all still false in this loop.
                while (loadTime < DUtil_Time.getMidnight(timeTable.stayStartTime)) {
                    secCalendar.setTimeInMillis(loadTime);
                    if (firstHomeTime !=  0) {
                        if (!stayHome)
                            weightValue.addPlaceValue(ClusterPlaceType.HOME, 60 * 2);
                    }
                    if ((firstWorkTime != 0) && (!stayWork)){
                        int checkDay = secCalendar.get(Calendar.DAY_OF_WEEK);
                        if (!(removeLogicOtherTime && ((checkDay == Calendar.SATURDAY) || (checkDay == Calendar.SUNDAY))))
                            weightValue.addPlaceValue(ClusterPlaceType.WORK, 60 * 2);
                    }
                    if (firstOtherTime != 0 && (!stayOther))
                        weightValue.addPlaceValue(ClusterPlaceType.OTHER, 60);
                    loadTime += DateUtils.DAY_IN_MILLIS;
                }

                int checkHour = calendar.get(Calendar.HOUR_OF_DAY);


                // Scans from the start hour to 23. The else-if chain lets each hour with a nonzero
                // stay mark at most one place, and the first day a place is stayed at records its
                // first time.
                for (int count_total = checkHour; count_total < 24; count_total++) {
                    if (timeTable.stayTimeTable[count_total] != 0) {
                        ClusterPlaceType placeType = userSchedule[count_total];
                        if ((!stayHome) && (placeType == ClusterPlaceType.HOME)){
                            stayHome = true;
                            if(firstHomeTime ==0)
                                firstHomeTime = timeTable.stayStartTime;
                        }else if((!stayWork) && (placeType == ClusterPlaceType.WORK)){
                            stayWork = true;
                            if(firstWorkTime ==0)
                                firstWorkTime = timeTable.stayStartTime;
                        }else if((!stayOther) && (placeType == ClusterPlaceType.OTHER)){
                            stayOther = true;
                            if(firstOtherTime ==0)
                                firstOtherTime = timeTable.stayStartTime;
                        }
                    }
                }
                // A place first recorded on this same day has its stay flag set, so it is not
                // penalized here.
                if (firstHomeTime !=  0) {
                    if (!stayHome)
                        weightValue.addPlaceValue(ClusterPlaceType.HOME, 60*2);
                }
                if (firstWorkTime !=  0) {
                    boolean checkWeightWorkTime = true;
                    int checkDay = calendar.get(Calendar.DAY_OF_WEEK);
                    if (removeLogicOtherTime && ((checkDay == Calendar.SATURDAY) || (checkDay == Calendar.SUNDAY)))
                        checkWeightWorkTime = false;
                    if (checkWeightWorkTime) {
                        if (!stayWork)
                            weightValue.addPlaceValue(ClusterPlaceType.WORK, 60 * 2);
                    }

                }
                if (firstOtherTime !=  0) {
                    if (!stayOther)
                        weightValue.addPlaceValue(ClusterPlaceType.OTHER, 60);
                }
                // Each table advances loadTime by one day, so the list is read as successive days
                // in ascending time order.
                loadTime += DateUtils.DAY_IN_MILLIS;
            }
            // After the last table, every day from loadTime up to but not including today's
            // midnight counts as a missed day for each place already seen.
            loadTime = DUtil_Time.getMidnight(loadTime);
            long notTime = DUtil_Time.getMidnight(System.currentTimeMillis());
            while (loadTime < notTime) {
                calendar.setTimeInMillis(loadTime);
                if (firstHomeTime !=  0) {
                    weightValue.addPlaceValue(ClusterPlaceType.HOME, 60*2);
                }
                if (firstWorkTime !=  0) {
                    int checkDay = calendar.get(Calendar.DAY_OF_WEEK);
                    if (!(removeLogicOtherTime && ((checkDay == Calendar.SATURDAY) || (checkDay == Calendar.SUNDAY))))
                        weightValue.addPlaceValue(ClusterPlaceType.WORK, 60*2);

                }
                if (firstOtherTime !=  0) {
                    weightValue.addPlaceValue(ClusterPlaceType.OTHER, 60);
                }
                loadTime += DateUtils.DAY_IN_MILLIS;
            }
            return weightValue;
        }
        // A null or empty list returns all-zero weights.
        return weightValue;
    }
}
