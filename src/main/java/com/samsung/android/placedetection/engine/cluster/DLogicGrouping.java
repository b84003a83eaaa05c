/*
 * Clusters location resources into per-place storages and prunes stale data. resourceGrouping
 * attaches each resource to the storage whose center is nearest within 400 meters, or opens a new
 * storage. removeNonValidTime trims a storage's old resources and day tables and drops the storage
 * when nothing remains. getNearbyClusterData picks the clusters within 150 meters of a point. All
 * distances come from getDistance, a haversine great-circle formula that returns whole meters, and
 * one shared instance is handed out by getInstance.
 */
package com.samsung.android.placedetection.engine.cluster;

import java.util.ArrayList;

class DLogicGrouping
{
    private static final int clusterGroupRadiusEvent = 150; //meter
    private static final int clusterGroupRadius = 400; //meter
    static DLogicGrouping mInstance = null;
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized DLogicGrouping getInstance(){
        if (mInstance == null)
            mInstance = new DLogicGrouping();
        return mInstance;
    }

    /**
     * Pops resources from the front while their end time is before validTime and stops at the
     * first one ending at or after it, so only a leading run of expired resources is removed.
     * Returns null when the storage's day time table ends up empty, which tells the caller to
     * discard the storage.
     */
    DUserDataStorage removeNonValidTime(long validTime, DUserDataStorage storage){
        //기간이 초과된 데이터 삭제
        if (storage != null) {
            ClusterResource res = storage.getFirstResource();
            while((res != null) && (res.getEndTime()<validTime)) {
                storage.deleteResource(res);
                res = storage.getFirstResource();
            }
            storage.removeDayTimeTable(validTime);
            if (storage.getTimeTable().size() == 0)
                storage = null;
        }
        return storage;
    }


    ArrayList<DUserDataStorage> resourceGrouping(ArrayList<ClusterResource> clusterResource, ArrayList<DUserDataStorage> storageDataGroup, boolean filterMinimumTimeLimite){
        if (storageDataGroup == null)
            storageDataGroup = new ArrayList<DUserDataStorage>();
        if (clusterResource != null)
            for(ClusterResource res:clusterResource){
                // With the filter on, resources whose weight time is below 5 are skipped.
                if ((res != null) && ((!filterMinimumTimeLimite) || (res.getWeightTime()>=5))){
                    int addIndex=-1;
                    // Starting the search at the radius means only storages strictly closer than
                    // 400 meters qualify. On equal distances the earlier storage is kept, because
                    // the comparison is strict.
                    int neardistance = clusterGroupRadius;
                    for(int count = 0; count < storageDataGroup.size(); count++){
                        DUserDataStorage storage = storageDataGroup.get(count);
                        int distance = getDistance(res.getLatitude(),res.getLongitude(), storage.getCenterLatitude(), storage.getCenterLongitude());
                        if(distance<neardistance){
                            addIndex = count;
                            neardistance = distance;
                        }
                    }
                    if (addIndex == -1){//not found grouping data
                        DUserDataStorage data = new DUserDataStorage();
                        data.addResource(res);
                        storageDataGroup.add(data);
                    }else{
                        storageDataGroup.get(addIndex).addResource(res);
                    }
                }
            }
        return storageDataGroup;
    }
    ArrayList<ClusterData> getNearbyClusterData(double latitude, double longitude, ArrayList<ClusterData> clusterData){
        ArrayList<ClusterData> candidateData = new ArrayList<ClusterData>();
        for(ClusterData cdata:clusterData) {
            int distance = getDistance(latitude, longitude, cdata.getLatitude(), cdata.getLongitude());
            // Only clusters strictly under 150 meters away are kept.
            if ((distance < clusterGroupRadiusEvent)){
                candidateData.add(cdata);
            }
        }
        return candidateData;
    }


    /**
     * Haversine on a 6371 km sphere, truncated to int meters. For example, two points 0.001
     * degrees of latitude apart give about 111 meters.
     */
    private int getDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        final double EARTH_RADIUS = 6371; // Earth's radius in kilometers
        double latDiff    = Math.toRadians(endLatitude) - Math.toRadians(startLatitude);
        double lonDiff    = Math.toRadians(endLongitude) - Math.toRadians(startLongitude);
        double a          = Math.sin(latDiff / 2) * Math.sin(latDiff / 2)
                + Math.cos(Math.toRadians(startLatitude)) * Math.cos(Math.toRadians(endLatitude)) * Math.sin(lonDiff / 2) * Math.sin(lonDiff / 2);
        double c          = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance   = EARTH_RADIUS * c * 1000;  // convert to meters
        return (int)Math.abs(distance);
    }

}
