/*
 * Holds one prediction result as two per-place-type tables, a probability in percent and a stay
 * time, and derives a single place type from the stay times. DLogicPrediction fills it through the
 * table setters. The per-type setters create a table when it is null, and the getters return 0
 * when it is null.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.io.Serializable;

public class DUserDataPrediction implements Serializable{
    private static final long serialVersionUID = 10004;

    /*
     *  장소 정보 예측값.
     *  확률로 표시됨. 100%가 만점
     */
    private DKindPlaceType placeInfoProbability;

    /*
     *  현재 입장에서 사용자가 있는 장소 별 얼마나 머물러있는지 계산.
     */
    private DKindPlaceType placeInfoStayTime;

    /**
     * Prints only the types whose ordinal fits both tables, pairing the percent and the stay time
     * of each type.
     */
    String getInfo(){
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("{ ");
        if((placeInfoProbability != null) && (placeInfoStayTime != null)){
            for(ClusterPlaceType type: ClusterPlaceType.values()){
                int index = type.ordinal() ;
                if ((index < placeInfoProbability.getlength()) && (index < placeInfoStayTime.getlength())) {
                    returnValue.append(type.toString());
                    returnValue.append("(");
                    returnValue.append(placeInfoProbability.getPlaceValue(type));
                    returnValue.append("% : ");
                    returnValue.append(placeInfoStayTime.getPlaceValue(type));
                    returnValue.append(" minute )");
                }
            }
        }
        returnValue.append(" }");
        return returnValue.toString();
    }

    DUserDataPrediction(){
        placeInfoProbability = new DKindPlaceType();
        placeInfoStayTime = new DKindPlaceType();
    }
//Probability
    void setPlaceProbability(DKindPlaceType infoSet){
        placeInfoProbability = infoSet;
    }

    void setPlaceProbability(ClusterPlaceType placeType, int probability){
        if (placeInfoProbability==null)
            placeInfoProbability = new DKindPlaceType();
        placeInfoProbability.setPlaceValue(placeType, probability);
    }

    /**
     * Picks the type with the largest stay time. The strict comparison keeps the earlier enum
     * constant on ties and leaves UNKNOWN when no stay time is positive.
     */
    ClusterPlaceType getPlaceType(){
        ClusterPlaceType returnValue = ClusterPlaceType.UNKNOWN;
        if(placeInfoStayTime != null){
                int bestStayTime = 0;
                for(ClusterPlaceType type: ClusterPlaceType.values()){
                    if(type.ordinal() < placeInfoStayTime.getlength())
                        if(bestStayTime < placeInfoStayTime.getPlaceValue(type)){
                            bestStayTime = placeInfoStayTime.getPlaceValue(type);
                            returnValue = type;
                        }
                }
            // When HOME or WORK wins and the two are within 480 of each other, the result is HOME.
            // HOME 1000 and WORK 1300 differ by 300, so HOME wins even though WORK stayed longer.
            if ((bestStayTime!=0)&&((returnValue==ClusterPlaceType.HOME)||(returnValue==ClusterPlaceType.WORK))){
                int totalStayTime_Home = getPlaceStayTime(ClusterPlaceType.HOME);
                int totalStayTime_Work = getPlaceStayTime(ClusterPlaceType.WORK);
                if(Math.abs(totalStayTime_Home - totalStayTime_Work)<480)
                    returnValue = ClusterPlaceType.HOME;
            }
        }
        return returnValue;
    }

    int getPlaceProbability(ClusterPlaceType placeType){
        int returnValue = 0;
        if(placeInfoProbability != null)
            returnValue = placeInfoProbability.getPlaceValue(placeType);
        return returnValue;
    }

//Stay Time
    void setPlaceStayTime(DKindPlaceType infoSet){
        placeInfoStayTime = infoSet;
    }

    void setPlaceStayTime(ClusterPlaceType placeType, int stayTime){
        if (placeInfoStayTime==null)
            placeInfoStayTime = new DKindPlaceType();
        placeInfoStayTime.setPlaceValue(placeType, stayTime);
    }

    int getPlaceStayTime(ClusterPlaceType placeType){
        int returnValue = 0;
        if(placeInfoStayTime != null)
            returnValue = placeInfoStayTime.getPlaceValue(placeType);
        return returnValue;
    }
}
