/*
 * Bundles the four data parts of one place cluster (input schedule, stored visit data, prediction
 * and detection history) and derives the reported place type, probability, position and visit
 * statistics from them, falling back to zero, empty or UNKNOWN when a part is null. ClusterManager
 * fills the parts through the package-private setters. The whole object can be serialized to a
 * byte array and later restored into an existing instance. Reading the place type, directly or
 * through getProbability, appends to the detection history on every call, so these getters change
 * state.
 */
package com.samsung.android.placedetection.engine.cluster;

import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClusterData implements Serializable {
	/**
	 * Stored blobs are read back with Java serialization, so changing this number makes previously
	 * written blobs fail to deserialize.
	 */
	private static final long serialVersionUID = 10000L;

	/**
	 * Stays -1 until setDBIndex is called.
	 */
	private int DBIndxe = -1;	
	private DUserDataInput userInput = null;
	private DUserDataStorage userStorage = null;
	private DUserDataPrediction userPrediction = null;
	private DUserDataDetectionHistory userDetectionHistory = null;
	
	/**
	 * All four parts start non-null, but the setters and setBlobUserData can replace them with
	 * null, which is why every getter checks.
	 */
	public ClusterData() {
		this.userInput = new DUserDataInput();
		this.userStorage = new DUserDataStorage();
		this.userPrediction = new DUserDataPrediction();
		this.userDetectionHistory = new DUserDataDetectionHistory();
	}
	
	public int getDBIndex() {
		return DBIndxe;
	}
	
	public void setDBIndex(int index) {
		DBIndxe = index;
	}
	
	/**
	* Get latitude.
	*
	* @return returnValue latitude.
	*/
	public double getLatitude() {
		// Falls back to 0.0 when there is no storage part.
		double returnValue = 0.0;
		if(userStorage != null) {
			returnValue = userStorage.getCenterLatitude();
		}
		return returnValue;
	}
	
	/**
	* Get longitude.
	*
	* @return returnValue get longitude.
	*/
	public double getLongitude() {
		double returnValue = 0.0;
		if(userStorage != null) {
			returnValue = userStorage.getCenterLongitude();
		}
		return returnValue;
	}
	
	void setInputData(DUserDataInput userInput) {
		this.userInput = userInput;
	}
	
	void setStorageData(DUserDataStorage userStorage) {
		this.userStorage = userStorage;
	}
	
	void setPredictionData(DUserDataPrediction userPrediction) {
		this.userPrediction = userPrediction;
	}
	
	void setDetectionHistoryData(DUserDataDetectionHistory userDetectionHis) {
		this.userDetectionHistory = userDetectionHis;
	}
	
	/**
	* Returns the most probable place, or OTHER / UNKNOWN when its probability is too low.
	* The result is also recorded in the detection history.
	*
	* @return most probable place.
	*/
	public ClusterPlaceType getPlaceType() {
		ClusterPlaceType returnValue = ClusterPlaceType.UNKNOWN;
		// Without a prediction part and a storage part that passes its expiration check, the
		// result stays UNKNOWN.
		if (userStorage != null && userStorage.checkExpirationDate() && userPrediction != null) {
			returnValue = userPrediction.getPlaceType();
			
			// Example: if the prediction's top place is HOME at 25, then 25 is below 30, so the
			// result becomes OTHER when the storage's checkOther passes and UNKNOWN otherwise.
			final int PLACE_PROBABILITY_THRESHOLD = 30;
			if(userPrediction.getPlaceProbability(returnValue) < PLACE_PROBABILITY_THRESHOLD) {
				if(userStorage.checkOther()) {
					returnValue = ClusterPlaceType.OTHER;
				} else {
					returnValue = ClusterPlaceType.UNKNOWN;
				}
			}
		}
		// The history is created on demand so that every call records its result, even on a
		// cluster restored without a history part.
		if (userDetectionHistory == null) {
			userDetectionHistory = new DUserDataDetectionHistory();
		}	
		userDetectionHistory.addDetectionHistory(returnValue);
		
		return returnValue;
	}
	
	/**
	* Returns the probability on the most probable place.
	*
	* @return probability of most probable place.
	*/
	public int getProbability() {
		int returnValue = 0;
		// This call records another history entry. The probability is looked up for the adjusted
		// type, so when a low-scoring place was replaced by OTHER or UNKNOWN, the prediction's
		// value for that replacement type is returned.
		ClusterPlaceType base = getPlaceType();
		if(userPrediction != null && base != null) {
			returnValue = userPrediction.getPlaceProbability(base);
		}
		return returnValue;
	}
	
	/**
	* Get information as String.
	*
	* @return returnValue current information.
	*/
	public String getInfoData() {
		// Null parts are skipped, so with no parts the result is "[  ]".
		String returnValue = "[ ";
		
		if(userInput != null) {
			returnValue += userInput.getInfo();
		} 
		if(userPrediction != null) {
			returnValue += userPrediction.getInfo();
		}
		if(userDetectionHistory != null) {
			returnValue += userDetectionHistory.getInfo();
		}
		returnValue += " ]";
		return returnValue;
	}
	
	public byte[] getBlobUserData() {
		byte[] returnValue = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			// Serializes the whole object, DB index included; on any exception the method returns
			// null.
			oos.writeObject(this);
			oos.flush();
			returnValue = bos.toByteArray();
		} catch(Exception e) {
			e.printStackTrace();
		} finally { 
			try {
				oos.close();
				bos.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		return returnValue;
	}
	
	public void setBlobUserData(byte[] data) {
		ClusterData returnValue = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		// A null array, or bytes that fail to deserialize or are not a ClusterData, leave this
		// object unchanged.
		if(data != null) {
			try {
				bis = new ByteArrayInputStream(data);
				ois = new ObjectInputStream(bis);
				returnValue = (ClusterData) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(ois != null) {
						ois.close();
					}
					if(bis != null) {
						bis.close();
					}
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		
		// Only the four data parts are copied; this object's DB index is kept.
		if (returnValue != null) {
			this.userInput = returnValue.userInput;
			this.userStorage = returnValue.userStorage;
			this.userPrediction = returnValue.userPrediction;
			this.userDetectionHistory = returnValue.userDetectionHistory;
		}
	}
	/**
	* Get pre-information data as String
	* 
	* @param isStayTime stay time data or not.
	* @return Stay time data or probability data as String.
	*/
	public String debugInfoPre(boolean isStayTime) {
		StringBuffer returnValue = new StringBuffer();
		// UNKNOWN is skipped, and nothing is appended when there is no prediction part, giving an
		// empty string.
		for(ClusterPlaceType type : ClusterPlaceType.values()) {
			if(type != ClusterPlaceType.UNKNOWN && userPrediction != null) {
				if(isStayTime) {
					returnValue.append(type.toString());
					returnValue.append(" : ");
					returnValue.append(userPrediction.getPlaceStayTime(type));
					returnValue.append(" Min\n");
				} else {
					returnValue.append(type.toString());
					returnValue.append(" : ");
					returnValue.append(userPrediction.getPlaceProbability(type));
					returnValue.append(" %\n");
				}
			}
		}
		return returnValue.toString();
	}
	
	public int[][] getTimeTable(){
		int[][] returnValue = null;
		// Returns an empty 0-by-0 array when there is no storage part.
		if(userStorage == null) {
			returnValue = new int[0][0];
		} else {
			returnValue = DUtil_Time.convertTimeTable_SumDayOfWeek(userStorage.getTimeTable());
		}
		return returnValue;
	}
	
	public ClusterPlaceType[] getUserSchedule() {
		ClusterPlaceType[] returnValue = new ClusterPlaceType[0];
		// Returns an empty array when there is no input part.
		if(userInput == null) {
			returnValue = new ClusterPlaceType[0];
		} else {
			returnValue = userInput.getUserSchedule();
		}
		return returnValue;
	}
	
	public long getDetectionDefinedTime() {
		long returnValue = 0;
		if(userDetectionHistory == null) {
			returnValue = 0;
		} else {
			returnValue = userDetectionHistory.getDetectionTime();
		}
		return returnValue;
	}
	
	public long getFirstResourceTime() {
		long returnValue = 0;
		// Returns 0 when there is no storage part or it has no first resource; the last-resource
		// time below follows the same rule.
		if(userStorage != null) {
			ClusterResource firstResource = userStorage.getFirstResource();
			if(firstResource != null) {
				returnValue = firstResource.getCutStartTime();
			}
		}
		return returnValue;
	}
	
	public long getLastResourceTime() {
		long returnValue = 0;
		if(userStorage != null) {
			ClusterResource lastResource = userStorage.getLastResourece();
			if(lastResource != null) {
				returnValue = lastResource.getCutEndTime();
			}
		}
		return returnValue;
	}
	
	public ClusterResource getLastResource() {
		ClusterResource returnValue = null; 
		if(userStorage != null) {
			returnValue = userStorage.getLastResourece();
		}
		return returnValue;
	}
	
	DUserDataStorage getDataStorage() {
		return userStorage;
	}
	
	DUserDataDetectionHistory getDetectionHistory() {
		return userDetectionHistory;
	}
	
	/**
	* Get count of days visited.
	*
	* @return visited count.
	*/
	public int getDayVisitedCount() {
		int returnValue = 0;
		if(userStorage != null) {
			returnValue = userStorage.getVisitedCount();
		}
		return returnValue;
	}
	
	/**
	* Get total stay time.
	* 
	* @return returnValue total stay time.
	*/
	public int getTotalStayTime() {
		int returnValue = 0;
		if(userStorage != null) {
			returnValue = userStorage.getStayTime();
		}
		return returnValue;
	}
}
