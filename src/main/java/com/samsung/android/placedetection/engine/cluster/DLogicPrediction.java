/*
 * Turns per-place-type stay, not-stay and schedule-total values into a prediction. The prediction
 * holds the raw stay times and, for each type, a percentage equal to stay time times 100 divided
 * by the sum of total and not-stay time.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

class DLogicPrediction{
    private static DLogicPrediction mInstance;
    static synchronized DLogicPrediction getInstance() {
        if (mInstance == null)
            mInstance = new DLogicPrediction();
        return mInstance;
    }

    DUserDataPrediction getPrediction(DKindPlaceType userStayTime, DKindPlaceType userNotStayTime, DKindPlaceType scheduleTotalStayTime){
        //예측하기
        DKindPlaceType probability = calculateProbability(userStayTime, userNotStayTime, scheduleTotalStayTime);


        DUserDataPrediction returnValue = new DUserDataPrediction();
        returnValue.setPlaceStayTime(userStayTime);
        returnValue.setPlaceProbability(probability);

        return returnValue;
    }

    /**
     * Integer division truncates: stay 600, total 900 and not-stay 300 give 600*100/1200 = 50. A
     * zero denominator yields 0 instead of throwing.
     */
    private DKindPlaceType calculateProbability(DKindPlaceType scheduleStayTime, DKindPlaceType  scheduleNotStayTime, DKindPlaceType scheduleTotalStayTime){
        DKindPlaceType probability = new DKindPlaceType();
        for(ClusterPlaceType placeType:ClusterPlaceType.values()){
            int deno = scheduleTotalStayTime.getPlaceValue(placeType) +scheduleNotStayTime.getPlaceValue(placeType);
            probability.setPlaceValue(placeType, (deno ==0)? 0: scheduleStayTime.getPlaceValue(placeType)*100 / deno);
        }
        return probability;
    }
}
