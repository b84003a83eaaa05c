/*
 * Keeps a timestamped log of detected place types, storing an entry only when the type changes.
 * The two lists are parallel: entry i of detectionTime is the moment detectionType entry i began.
 * getDetectionTime reads the latest timestamp, and getInfo prints the pairs in order.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class DUserDataDetectionHistory implements Serializable{
    private static final long serialVersionUID = 10005;

    private ArrayList<Long> detectionTime = new ArrayList<Long>();
    private ArrayList<ClusterPlaceType> detectionType = new ArrayList<ClusterPlaceType>();

    /**
     * Returns the time of the most recent type change, or 0 when nothing has been logged.
     */
    long getDetectionTime(){

        long returnValue = 0;
        if (detectionTime != null){
            int size =detectionTime.size();
            if(size != 0)
                returnValue = detectionTime.get(size-1);
        }
        return returnValue;
    }

    void addDetectionHistory(ClusterPlaceType type){
        // Invalid types are ignored and repeats are dropped. HOME, HOME, WORK leaves two entries,
        // and HOME keeps the time of its first report.
        if(ClusterPlaceType.isValied(type)) {
            if(detectionType == null)
                detectionType = new ArrayList<ClusterPlaceType>();
            if(detectionTime == null)
                detectionTime = new ArrayList<Long>();
            int detectionSize = detectionType.size();
            if ((detectionSize == 0) || (detectionType.get(detectionSize - 1) != type)) {
                detectionType.add(type);
                detectionTime.add(System.currentTimeMillis());
            }
        }
    }

    String getInfo(){
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("{ ");
        // Hyphens, not colons, separate the time fields.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        if ((detectionType != null) && (detectionTime != null)){
            for(int count = 0; count< detectionTime.size(); count++){
                returnValue.append(" ( ");
                returnValue.append(format.format(new Date(detectionTime.get(count))));
                returnValue.append(" : ");
                returnValue.append(detectionType.get(count).toString());
                returnValue.append(" ) ");
            }
        }
        returnValue.append(" }");

        return returnValue.toString();
    }

}
