/*
 * Holds a user schedule type together with the 24-hour place schedule derived from it through
 * DLogicScheduler. Changing the type regenerates the schedule, while setUserSchedule and
 * addUserSchedule edit the schedule directly without touching the type.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.io.Serializable;

class DUserDataInput implements Serializable {
    private static final long serialVersionUID = 10001;

    /*
     * userType
     *
     * getUserScheduler 를 이용하여 유저 타입 적용 기반.
     */
    private ClusterScheduleType userType;

    /*
     * userPlaceTimeSchedule : 각시간 별 사용자가 있는 위치
     * index: 0~23, 시간정보.
     * value : 해당 시간에 대한 사용자 장소 타입.
     *
     * 시간 별 사용자가 고정적으로 있는 위치 저장.
     */
    private ClusterPlaceType[] userPlaceTimeSchedule;

    DUserDataInput(){
        this.userType = ClusterScheduleType.DEFAULT;
        userPlaceTimeSchedule = DLogicScheduler.getInstance().getUserScheduler(userType);
    }


    ClusterScheduleType getUserType() {
        return userType;
    }

    void setUserType(ClusterScheduleType userType) {
        this.userType = userType;
        userPlaceTimeSchedule = DLogicScheduler.getInstance().getUserScheduler(userType);
    }

    void setUserSchedule(ClusterPlaceType[] placeSchedule){
        // Arrays that are null or not exactly 24 long are ignored, and the previous schedule is
        // kept.
        if(placeSchedule!=null && placeSchedule.length==24){
            userPlaceTimeSchedule=placeSchedule;
        }
    }

    void addUserSchedule(ClusterPlaceType placeType, int startHour, int endHour){
        int countEndHour=endHour;
        // A range that crosses midnight wraps: start 22 and end 6 give hours 22 and 23, then 0
        // through 5. Equal start and end set nothing.
        if (startHour>endHour) {
            countEndHour = 24 + endHour;
        }
        for(int count=startHour;count<countEndHour;count++){
            userPlaceTimeSchedule[count%24]=placeType;
        }
    }

    ClusterPlaceType[] getUserSchedule(){
        return userPlaceTimeSchedule;
    }

    String getInfo(){
        String returnValue ="{ ";
        if (userType != null)
            returnValue = returnValue + "UserType : " + userType.toString();
        returnValue = returnValue + " }";
        return returnValue;
    }
}
