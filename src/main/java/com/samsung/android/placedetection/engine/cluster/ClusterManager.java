/*
 * Builds ClusterData objects from ClusterResource lists: resources are grouped into per-place
 * storage parts, hourly stay times are summed by weekday, a user schedule is matched against them,
 * and a prediction is computed for each group. The schedule input is shared singleton state: it is
 * set through setUserScheduleType or setUserScheduleTime, or else derived from the summed table on
 * the first clustering run and reused afterwards, so schedule calls must come before that run to
 * take effect. getSimilarCluster then picks one cluster near a position.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.util.ArrayList;
import java.util.Calendar;

public class ClusterManager {
	private static ClusterManager mInstance = null;
	
	/**
	 * Every ClusterData built here references this same object, not a copy.
	 */
	private DUserDataInput userInputData;
	
	/**
	 * @return ClusterManager
	 */
	public static synchronized ClusterManager getInstance() {
		if( mInstance == null ) {
			mInstance = new ClusterManager();
		}
		
		return mInstance;
	}
	
	/**
	 * @param validTime
	 * @param resourceLists
	 * @param clusterData
	 * @return ArrayList<ClusterData>
	 */
	public ArrayList<ClusterData> getClusterData(long validTime, ArrayList<ClusterResource> resourceLists, ArrayList<ClusterData> clusterData) {
		ArrayList<ClusterData> clusterDataGroup = new ArrayList<ClusterData>();
		ArrayList<DUserDataStorage> userStorage = new ArrayList<DUserDataStorage>();
		ArrayList<DUserDataDetectionHistory> userDetectionHistories = new ArrayList<DUserDataDetectionHistory>();
		
		// Earlier clusters are trimmed by validTime and kept only if their remaining stay time
		// exceeds 5; the survivors are grouped again together with the new resources.
		if(clusterData != null) {
			DLogicGrouping logicGrouping = DLogicGrouping.getInstance();
			final int STAYTIME_UNKNOWN_THRESHOLD = 5;
			for(ClusterData data : clusterData) {
				DUserDataStorage tempUserData = logicGrouping.removeNonValidTime(validTime, data.getDataStorage());
				if(tempUserData != null && tempUserData.getStayTime() > STAYTIME_UNKNOWN_THRESHOLD)	{
					userStorage.add(tempUserData);
					userDetectionHistories.add(data.getDetectionHistory());
				}
			}
		}
		
		// make new user data
		DLogicGrouping logicGrouping = DLogicGrouping.getInstance();
		// Passes the surviving storages and true; the low-power path passes null and false
		// instead.
		userStorage = logicGrouping.resourceGrouping(resourceLists, userStorage, true);
		clusterDataGroup = getCluster(userStorage);
		
		// Histories are reattached by position: the i-th surviving history goes to the i-th new
		// cluster, and extra histories are dropped when fewer clusters come back.
		if(userDetectionHistories != null) {
			int index = 0;
			for(DUserDataDetectionHistory history : userDetectionHistories) {
				if(index < clusterDataGroup.size()) {
					clusterDataGroup.get(index).setDetectionHistoryData(history);
					index++;
				}
			}
		}
		
		return clusterDataGroup;
	}
	
	/**
	 * @param resourceLists
	 * @return ArrayList<ClusterData>
	 */
	public ArrayList<ClusterData> getLowPowerClusterData(ArrayList<ClusterResource> resourceLists) {
		ArrayList<ClusterData> clusterDataGroup = new ArrayList<ClusterData>();
		
		// make new user data
		DLogicGrouping logicGrouping = DLogicGrouping.getInstance();
		ArrayList<DUserDataStorage> userStorage = logicGrouping.resourceGrouping(resourceLists, null, false);
		clusterDataGroup = getCluster(userStorage);
		
		return clusterDataGroup;
	}
	
	/**
	 * @param userStorage
	 * @return ArrayList<ClusterData>
	 */
	private ArrayList<ClusterData> getCluster(ArrayList<DUserDataStorage> userStorage) {
		ArrayList<ClusterData> clusterDataGroup = new ArrayList<ClusterData>();
		
		if(userStorage != null) {
			// Rows are weekdays 0 (Sunday) to 6 and columns hours 0 to 23, summed over all groups.
			int[][] totalTimeTable = new int[7][24];
			// summary all time table
			for(DUserDataStorage data : userStorage) {
				totalTimeTable = addTimeTable(data.getTimeTable(), totalTimeTable);
			}
			
			// Derived only once; later runs keep this schedule until a setter replaces it.
			if(userInputData == null) {
				userInputData = DLogicScheduler.getInstance().getUserDataDefine(totalTimeTable);
			}
			
			// schedule grouping
			DKindPlaceType scheduleTotalStayTime = DLogicScheduler.getInstance().calculateScheduleStayTime(userInputData.getUserSchedule(), totalTimeTable);
			ArrayList<DKindPlaceType> userStayTimes = new ArrayList<DKindPlaceType>();
			ArrayList<DKindPlaceType> userNotStayDays = new ArrayList<DKindPlaceType>();
			ArrayList<DUserDataStorage> newUserData = new ArrayList<DUserDataStorage>();
			// The schedule-wide totals must absorb every group's adjustment before any prediction
			// is computed, which is why predictions come in a separate second loop.
			for(DUserDataStorage data : userStorage) {
				int[][] totalWeekStayTime = DUtil_Time.convertTimeTable_SumDayOfWeek(data.getTimeTable());
				DKindPlaceType userStayTime = DLogicScheduler.getInstance().calculateScheduleStayTime_MinimumStayTime(userInputData.getUserSchedule(), totalWeekStayTime);
				
				// The total is shifted using the group's unchanged values before the group
				// rebalances itself on the next line; in the other order the smaller value would
				// already be zero and the total would not shift.
				scheduleTotalStayTime = updateStayTime(scheduleTotalStayTime, userStayTime);
				
				userStayTimes.add(updateStayTime(userStayTime, userStayTime));
				DKindPlaceType userNotStayDay = DLogicScheduler.getInstance().calculateScheduleNotStayDay(userInputData.getUserSchedule(), data.getTimeTable());
				userNotStayDays.add(userNotStayDay);
				newUserData.add(data);
			}
			
			// Get prediction value
			DUserDataPrediction userPrediction;
			ClusterData clusterData;
			for(int i = 0; i < newUserData.size(); i++) {
				DKindPlaceType userStayTime = userStayTimes.get(i);
				DKindPlaceType userNotStayDay = userNotStayDays.get(i);
				userPrediction = DLogicPrediction.getInstance().getPrediction(userStayTime, userNotStayDay, scheduleTotalStayTime);
					
				// make cluster data
				clusterData = new ClusterData();
				clusterData.setInputData(userInputData);
				clusterData.setStorageData(newUserData.get(i));
				clusterData.setPredictionData(userPrediction);
				clusterDataGroup.add(clusterData);
			}
		}
		
		return clusterDataGroup;
	}
	
	/**
	 * Update StayTime
	 * @param targetStayTime
	 * @param updateStayTime
	 * @return DKindPlaceType
	 */
	private DKindPlaceType updateStayTime(DKindPlaceType targetStayTime, DKindPlaceType updateStayTime) {
		
		// All values are read before any write, so passing the same object as both arguments still
		// uses its original values.
		if(targetStayTime != null && updateStayTime != null) {
			int targetHomeValue = targetStayTime.getPlaceValue(ClusterPlaceType.HOME);
			int targetWorkValue = targetStayTime.getPlaceValue(ClusterPlaceType.WORK);
			int updateHomeValue = updateStayTime.getPlaceValue(ClusterPlaceType.HOME);
			int updateWorkValue = updateStayTime.getPlaceValue(ClusterPlaceType.WORK);
		
			// The smaller of HOME and WORK is moved onto the larger in the target only when both
			// exceed 480, they differ by at least 480 and one is more than four times the other.
			// Example with both arguments the same: HOME 3000 and WORK 600 differ by 2400 and 3000
			// > 2400, so HOME becomes 3600 and WORK 0.
			final int STANDARD = 480;
			if(Math.abs(updateHomeValue - updateWorkValue) >= STANDARD) {
				if(updateHomeValue > STANDARD && updateWorkValue > STANDARD) {
					// Home > Work
					if(updateHomeValue > updateWorkValue * 4) {
						targetStayTime.setPlaceValue(ClusterPlaceType.HOME, targetHomeValue + updateWorkValue);
						targetStayTime.setPlaceValue(ClusterPlaceType.WORK, targetWorkValue - updateWorkValue);
					// Work > Home
					} else if(updateStayTime.getPlaceValue(ClusterPlaceType.WORK) > updateHomeValue * 4) {
						targetStayTime.setPlaceValue(ClusterPlaceType.WORK, targetWorkValue + updateHomeValue);
						targetStayTime.setPlaceValue(ClusterPlaceType.HOME, targetHomeValue - updateHomeValue); 
					}
				}
			}
		}
		
		return targetStayTime;
	}
	
	/**
	 * @param latitude
	 * @param longitude
	 * @param clusterData
	 * @return ClusterData
	 */
	// Find cluster data
	public ClusterData getSimilarCluster(double latitude, double longitude, ArrayList<ClusterData> clusterData) {
		ClusterData targetClusterData = null;		
		// No nearby cluster gives null and one gives that cluster; with several, the highest
		// probability wins, the earliest wins ties, and null results if all are 0. Each
		// getProbability call also records a history entry on that candidate.
		ArrayList<ClusterData> results = DLogicGrouping.getInstance().getNearbyClusterData(latitude, longitude, clusterData);
		
		if(results.size() == 1) {
			targetClusterData = results.get(0);
		} else if(results.size() > 1) {
			if(targetClusterData == null) {
				int probability = 0;
				for(ClusterData data : results) {
					int dataProbability = data.getProbability();
					if(probability < dataProbability) {
						probability = dataProbability;
						targetClusterData = data;
					}
				}
			}
		}

		return targetClusterData;
	}
	
	/**
	* Add Time table
	*
	* @param addDay data we want to add.
	* @param timeTable current time table.
	* @return timeTable returnValue updated timetable.
	*/
	private int[][] addTimeTable(ArrayList<DUserDataStorage.UserDayTimeTable> addDay, int[][] timeTable) {
		// A null list or table is returned unchanged; otherwise the table is updated in place and
		// returned.
		if(addDay == null || timeTable == null) {
			return timeTable;
		}
		
		// The calendar is set once per day, so all 24 hours of a day land in the row for the
		// weekday of its stayStartTime; DAY_OF_WEEK runs 1 to 7 from Sunday, hence the minus one.
		Calendar cal = Calendar.getInstance();
		for(DUserDataStorage.UserDayTimeTable day : addDay) {
			cal.setTimeInMillis(day.stayStartTime);
			for(int h = 0; h < 24; h++) {
				int dayOfWeekType = cal.get(Calendar.DAY_OF_WEEK) - 1;	// sunday == 0
				timeTable[dayOfWeekType][h] += day.stayTimeTable[h];
			}
		}
		return timeTable;
	}
	
	/**
	* Set user schedule type.
	*
	* @param userType.
	*/
	public void setUserScheduleType(ClusterScheduleType userType) {
		// Replaces the whole input and discards schedule times added earlier, so call this before
		// setUserScheduleTime.
		userInputData = new DUserDataInput();
		userInputData.setUserType(userType);
	}
	
	/**
	* Set user schedule time.
	*
	*@param placeType.
	*@param startHour.
	*@param endHour.
	*/
	public void setUserScheduleTime(ClusterPlaceType placeType, int startHour, int endHour) { 
		// Creates the input if needed and appends to it; if called before the first clustering
		// run, it keeps the schedule from being derived from data.
		if(userInputData == null) {
			userInputData = new DUserDataInput();
		}
		userInputData.addUserSchedule(placeType, startHour, endHour);
	}
}
