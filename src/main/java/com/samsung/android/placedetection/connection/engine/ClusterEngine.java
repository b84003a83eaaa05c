/*
 * Turns logged behavior rows into stationary stays and merges them into the stored place clusters.
 * startCluster picks a start time and reads the logging rows up to now, then turns them into
 * ClusterResource spans with convertClusterResource. ClusterManager merges these spans with the
 * current clusters, the stored clusters are replaced by the result, and the result goes to an
 * optional callback. addSchedule registers an hourly alarm whose handler calls startCluster with
 * no callback. The stay behind the newest stored resource is carried into the next run as a
 * FAKE_DATA start point, so a stay still in progress can be closed.
 */
package com.samsung.android.placedetection.connection.engine;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.placedetection.common.alarm.ScheduleManager;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork.TodoWorkHandler;
import com.samsung.android.placedetection.common.alarm.ScheduleTodoWork.TriggerTime;
import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.connection.database.DatabaseManager.LoggingDataCallback;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.ClusterManager;
import com.samsung.android.placedetection.engine.cluster.ClusterResource;
import com.samsung.android.placedetection.main.PlaceDetectionListCallback;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum.BehaviorTag;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import java.util.ArrayList;

public class ClusterEngine
{
    private final String TAG = this.getClass().getName();

    private static final String TAG_NAME_CLUSTER = "com.samsung.android.placedetection.alarmtarget.cluster";

    /**
     * 28 days in milliseconds: 4 * 7 * 86,400,000 = 2,419,200,000. It is the lookback used when no
     * clusters exist and also sets validTime for ClusterManager.
     */
    private static final long prevLoadDate = 4 * 7 * 24 * 60 * 60 * 1000L;

    private static ClusterEngine mInstance;

    public static synchronized ClusterEngine getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ClusterEngine();
        }

        return mInstance;
    }

    private TodoWorkHandler todoClusterWork = new TodoWorkHandler()
    {
        @Override
        public void execute(Context context, Intent intent)
        {
            Log.v(TAG, "execute Cluster schedule");
            startCluster(context, null);
        }
    };

    public void addSchedule(Context context)
    {
        // RTC_WAKEUP wakes the device. The job first fires after TriggerTime.ONE_HOUR and then
        // repeats every AlarmManager.INTERVAL_HOUR (3,600,000 ms).
        ScheduleTodoWork todoWork = new ScheduleTodoWork(AlarmManager.RTC_WAKEUP, TriggerTime.ONE_HOUR, AlarmManager.INTERVAL_HOUR, true, TAG_NAME_CLUSTER, todoClusterWork);
        ScheduleManager.getInstance().addSchedule(context, todoWork);
    }

    /**
     * Largest getLastResourceTime over all clusters, or 0 for a null or empty list; negative times
     * never beat the starting 0.
     */
    private long getlastClusterTime(ArrayList<ClusterData> clusterData)
    {
        long returnValue = 0;

        if (clusterData != null)
        {
            for (ClusterData data : clusterData)
            {
                if (returnValue < data.getLastResourceTime())
                {
                    returnValue = data.getLastResourceTime();
                }
            }
        }

        return returnValue;
    }

    /**
     * Same scan as getlastClusterTime, but returns the last resource of the cluster with the
     * strictly greatest time. On a tie the first such cluster wins, and null comes back when no
     * cluster has a time above 0.
     */
    private ClusterResource getlastClusterResource(ArrayList<ClusterData> clusterData)
    {
        ClusterResource returnValue = null;
        long lastTime = 0;

        if (clusterData != null)
        {
            for (ClusterData data : clusterData)
            {
                if (lastTime < data.getLastResourceTime())
                {
                    lastTime = data.getLastResourceTime();

                    returnValue = data.getLastResource();
                }
            }
        }

        return returnValue;
    }

    public ArrayList<ClusterData> getClusterdata(Context context)
    {
        return DatabaseManager.getInstance(context).getClusterData();
    }

    public void startCluster(final Context context, final PlaceDetectionListCallback callback)
    {
        ArrayList<ClusterData> clusterData = getClusterdata(context);

        final long currentTime = System.currentTimeMillis();

        long loadTime;

        // With no clusters, rows from the last 28 days are read. Otherwise only rows from the
        // latest resource time onward are read, so each run picks up where the stored clusters
        // end.
        if (clusterData == null || clusterData.size() == 0)
        {
            loadTime = currentTime - prevLoadDate;
        }
        else
        {
            loadTime = getlastClusterTime(clusterData);
        }

        // Rows are delivered to readDone, where the rest of the run happens. currentTime is
        // captured once, so the read range, the cap on an open stay and validTime all share the
        // same now.
        DatabaseManager.getInstance(context).getLoggingData(loadTime, currentTime,
                new LoggingDataCallback()
                {
                    @Override
                    public void readDone(ArrayList<BehaviorModel> models)
                    {
                        ArrayList<DetectionData> returnValue = new ArrayList<>();

                        // Clusters are read again here rather than reusing clusterData from before
                        // the read.
                        ArrayList<ClusterData> nowClusterData = getClusterdata(context);

                        ClusterResource lastClusterResource = getlastClusterResource(nowClusterData);

                        BehaviorModel lastBehavior = null;

                        if (lastClusterResource != null)
                        {
                            // The rows behind the most recent stored resource are fetched
                            // synchronously. The last of them, moved to the resource's end time,
                            // becomes the carried-over start point for convertClusterResource.
                            ArrayList<BehaviorModel> behaviors
                                    = DatabaseManager.getInstance(context).getLoggingData(lastClusterResource.getStartTime(), lastClusterResource.getEndTime());

                            if (behaviors != null && behaviors.size() != 0)
                            {
                                lastBehavior = behaviors.get(behaviors.size() - 1);
                                lastBehavior.setTime(lastClusterResource.getEndTime());
                            }
                        }

                        long validTime = currentTime - prevLoadDate;

                        ArrayList<ClusterResource> resource = convertClusterResource(currentTime, lastBehavior, models);

                        nowClusterData = ClusterManager.getInstance().getClusterData(validTime, resource, nowClusterData);

                        // Stored clusters are deleted and the merged list is written back one by
                        // one. Each cluster is also wrapped as a DetectionData for the callback.
                        DatabaseManager.getInstance(context).removeClusterData();

                        for (ClusterData data : nowClusterData)
                        {
                            DatabaseManager.getInstance(context).insertClusterData(data);
                            returnValue.add(new DetectionData(data));
                        }

                        if (callback != null)
                        {
                            callback.placeDetectionList(returnValue);
                        }

                        Log.v(TAG, "Finish Cluster");
                    }
                });
    }

    /**
     * Walks models in list order and emits one span per stationary stay. A STATIONARY row that is
     * not SERVICE_STOP opens a stay at its position and time, and the next row with a location
     * closes it at that row's time. A STATIONARY lastBehavior opens the walk; it is retagged
     * FAKE_DATA, which changes the caller's object.
     */
    public ArrayList<ClusterResource> convertClusterResource(long currentTime, BehaviorModel lastBehavior, ArrayList<BehaviorModel> models)
    {
        ArrayList<ClusterResource> resGroup = new ArrayList<>();

        if (models != null && models.size() > 0)
        {
            BehaviorModel nowModel;
            BehaviorModel prevModel = null;

            if (lastBehavior != null && lastBehavior.getMotionStatus() == MotionDetectionStatus.STATIONARY
                    && lastBehavior.getBehaviorTag() != BehaviorTag.SERVICE_STOP)
            {
                prevModel = lastBehavior;
                prevModel.setBehaviorTag(BehaviorTag.FAKE_DATA.toString());
            }

            for (int i = 0; i < models.size(); i++)
            {
                nowModel = models.get(i);

                if (nowModel.getBehaviorTag() == BehaviorTag.SERVICE_START && prevModel != null && prevModel.getBehaviorTag() == BehaviorTag.SERVICE_STOP)
                {
                    prevModel = null;
                }

                // skip entries without a location fix
                if (nowModel.getLatitude() == 0.0 && nowModel.getLongitude() == 0.0)
                {
                    continue;
                }

                if (prevModel != null)
                {
                    long endTime = nowModel.getTime();

                    // a stay longer than 30 minutes that ends more than 150 m away is capped at 30 minutes
                    if (endTime - prevModel.getTime() > 1800000L)
                    {
                        if (getDistance(prevModel.getLatitude(), prevModel.getLongitude(), nowModel.getLatitude(), nowModel.getLongitude()) > 150)
                        {
                            endTime = prevModel.getTime() + 1800000L;
                        }
                    }

                    resGroup.add(makeResource(prevModel.getLatitude(), prevModel.getLongitude(), prevModel.getTime(), endTime));

                    prevModel = null;

                    // After closing a stay, a row that is itself STATIONARY and not SERVICE_STOP
                    // falls through and opens the next stay, so back-to-back stationary rows give
                    // adjacent spans.
                    if (nowModel.getMotionStatus() != MotionDetectionStatus.STATIONARY || nowModel.getBehaviorTag() == BehaviorTag.SERVICE_STOP)
                    {
                        continue;
                    }
                }

                if (nowModel.getMotionStatus() == MotionDetectionStatus.STATIONARY && nowModel.getBehaviorTag() != BehaviorTag.SERVICE_STOP)
                {
                    prevModel = nowModel;
                }
            }

            // A stay still open at the end is closed at currentTime if it began under 30 minutes
            // ago, otherwise at start + 30 min. For example, a stay opened 10 min ago ends now,
            // and one opened 2 h ago ends at start + 1,800,000. A FAKE_DATA start that no row
            // closed is skipped, since it comes from a resource already stored.
            if (prevModel != null && prevModel.getBehaviorTag() != BehaviorTag.FAKE_DATA)
            {
                long endTime;

                if (currentTime - prevModel.getTime() < 1800000L)
                {
                    endTime = currentTime;
                }
                else
                {
                    endTime = prevModel.getTime() + 1800000L;
                }

                resGroup.add(makeResource(prevModel.getLatitude(), prevModel.getLongitude(), prevModel.getTime(), endTime));
            }
        }

        return resGroup;
    }

    private ClusterResource makeResource(double latitude, double longitude, long startTime, long endTime)
    {
        ClusterResource returnValue = new ClusterResource();

        returnValue.setLatitude(latitude);
        returnValue.setLongitude(longitude);
        returnValue.setStartTime(startTime);
        returnValue.setEndTime(endTime);
        return returnValue;
    }

    // haversine distance in meters
    private int getDistance(double startLatitude, double startLongitude, double endLatitude,
                            double endLongitude)
    {
        // Angles are converted to radians for Math.sin and Math.cos.
        double startLatRad = Math.toRadians(startLatitude);
        double endLatRad = Math.toRadians(endLatitude);
        double latDiff = Math.toRadians(endLatitude) - Math.toRadians(startLatitude);
        double lonDiff = Math.toRadians(endLongitude) - Math.toRadians(startLongitude);

        double dis = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(startLatRad) * Math.cos(endLatRad) * Math.sin(lonDiff / 2) * Math.sin(lonDiff / 2);
        // This gives the central angle between the points. Multiplying by the mean Earth radius of
        // 6371 km and by 1000 gives meters, truncated to int; for example, 0.001 degrees of
        // latitude gives about 111 m.
        dis = 2 * Math.atan2(Math.sqrt(dis), Math.sqrt(1 - dis));

        return (int) Math.abs(6371 * dis * 1000);
    }

}
