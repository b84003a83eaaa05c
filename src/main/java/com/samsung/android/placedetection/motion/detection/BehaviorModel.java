/*
 * Holds one behavior record: a motion status, location fix fields, a timestamp and a behavior tag,
 * plus a database row index. Status, provider, door and tag are kept as raw strings and parsed
 * into enums only when read, so null or unknown text reads back as UNKNOWN instead of failing. The
 * object travels between components as a Parcel, where the field order in writeToParcel and the
 * Parcel constructor must match, and it can also be rendered as a JSONObject or logged.
 */
package com.samsung.android.placedetection.motion.detection;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum.BehaviorTag;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum.INOUTDOOR;
import com.samsung.android.placedetection.motion.detection.BehaviorEnum.PROVIDER;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is parcelable data model, including location, motion status, etc.
 * BehaviorModel holds the result of the user's movement detection.
 * <p>User for:</br>{@link BehaviorManager}
 */
public class BehaviorModel implements Parcelable {
	private static final String TAG = "BehaviorModel";
	
	/**
	 * -1 marks a record with no database row; only the twelve-argument constructor sets a real
	 * index, and the Parcel path leaves it at -1 because it is neither written nor read.
	 */
	private int dbIndex = -1;
	/**
	 * Defaults are the UNKNOWN constants' names, so a fresh or cleared model reads back UNKNOWN
	 * from every enum getter.
	 */
	private String motionStatus = MotionDetectionStatus.UNKNOWN.toString();
	
	private String userProvider = BehaviorEnum.PROVIDER.UNKNOWN.toString();
	private String userDoor = BehaviorEnum.INOUTDOOR.UNKNOWN.toString();
	
	/**
	 * Location fields stay zero until setLocation or a setter fills them, so a zero latitude and
	 * longitude looks the same as no fix at all.
	 */
	private double userLatitude = 0.0;
	private double userLongitude = 0.0;
	private double userAltitude = 0.0;
	private float userBearing = 0f;
	private float userAccuracy = 0f;
	private float userSpeed = 0f;
	private long userTime = 0L;
	
	private String behaviorTag = BehaviorTag.UNKNOWN.toString();
	
	/** Constructor. */
	public BehaviorModel() {
	}
	
	/** Constructor to set a data from an outside source. */
	public BehaviorModel(Parcel in) {
		// Reads must follow the exact order writeToParcel writes: three strings, three doubles,
		// three floats, a long, then the tag string; swapping any two shifts every later value.
		setMotionStatus(in.readString());
		setProvider(in.readString());
		setDoor(in.readString());
		
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		setAltitude(in.readDouble());
		
		setBearing(in.readFloat());
		setAccuracy(in.readFloat());
		setSpeed(in.readFloat());
		
		setTime(in.readLong());
		setBehaviorTag(in.readString());
	}
	
	/** Constructor to set a data from an outside source. */
	public BehaviorModel(Integer dbIndex, String mode, String provider,	String inoutdoor, double latitude, double longitude, double altitude, 
			float bearing, float accuracy, float speed, long time, String status) {
		// dbIndex is unboxed here, so a null Integer throws NullPointerException; the strings are
		// stored as given and the getters turn null or unknown text into UNKNOWN.
		this.dbIndex = dbIndex;
		this.motionStatus = mode;

		this.userProvider = provider;
		this.userDoor = inoutdoor;

		this.userLatitude = latitude;
		this.userLongitude = longitude;
		this.userAltitude = altitude;
		
		this.userBearing = bearing;
		this.userAccuracy = accuracy;
		this.userSpeed = speed;
		
		this.userTime = time;
		this.behaviorTag = status;
	}
	
	/*
	 * for Database management (internal use method)
	 */
	public int getDBIndex() {
		return dbIndex;
	}
	
	/*
	 * 	
	 * Setter/Getter and Time calculatos
	 * 
	 * */
	/**
	 * Set the user status.
	 *
	 * @param userStatus User user status
	 */
	public void setMotionStatus(String userStatus) {  
		motionStatus = userStatus; 
	}
	/**
	 * 
	 *
	 * @return MotionDetectionStatus a user status
	 */
	public MotionDetectionStatus getMotionStatus() {  
		// Enum.valueOf is case-sensitive: "STATIONARY" yields STATIONARY, while "stationary" or
		// any other unlisted name throws and falls back to UNKNOWN.
		MotionDetectionStatus myMode = MotionDetectionStatus.UNKNOWN;
		if ( motionStatus == null ) 
			return myMode;
		
		try {
			myMode = MotionDetectionStatus.valueOf(motionStatus);
		} catch (IllegalArgumentException e) {
			myMode = MotionDetectionStatus.UNKNOWN;
		}
		
		return myMode;
	}
	
	/** Set provider for datebase */
	public void setProvider(String userProvider) {this.userProvider = userProvider; }
	public PROVIDER getProvider() {
		PROVIDER myProvider = PROVIDER.UNKNOWN;
		if ( userProvider == null ) 
			return myProvider;
		
		try {
			// Location providers report lowercase names that match the lowercase constants: "gps"
			// maps to PROVIDER.gps, whereas a name such as "fused" has no constant and yields
			// UNKNOWN.
			myProvider = PROVIDER.valueOf(userProvider);
		} catch (IllegalArgumentException e) {
			myProvider =  PROVIDER.UNKNOWN;
		}
		
		return myProvider;
	}
	/** Set door for datebase */
	public void setDoor(String userDoor) {this.userDoor = userDoor ; }
	public INOUTDOOR getDoor() {
		INOUTDOOR myDoor = INOUTDOOR.UNKNOWN;
		if ( userDoor == null ) 
			return myDoor;
		
		try {
			myDoor = INOUTDOOR.valueOf(userDoor);
		} catch (IllegalArgumentException e) {
			myDoor =  INOUTDOOR.UNKNOWN;
		}
		
		return myDoor;
	}
	
	/**
	 * Set the user's location latitude.
	 * @param userLatitude latitude of User 
	 */
	public void setLatitude(double userLatitude) {this.userLatitude = userLatitude; }
	public double getLatitude() {return this.userLatitude; }
	
	/**
	 * Set the user's location longitude.
	 * @param userLongitude longitude of User 
	 */
	public void setLongitude(double userLongitude) {this.userLongitude = userLongitude; }
	public double getLongitude() {return this.userLongitude; }
	
	/**
	 * Set the user's location altitude.
	 * @param userAltitude altitude of User 
	 */
	public void setAltitude(double userAltitude) {this.userAltitude = userAltitude; }
	public double getAltitude() {return this.userAltitude; }
	
	/** Set the bearing - Heading */
	public void setBearing(float userBearing) {this.userBearing = userBearing; }
	public float getBearing() {return this.userBearing; }
	
	/** Set the accuracy - GPS accuracy */
	public void setAccuracy(float userAccuracy) {this.userAccuracy = userAccuracy ;}
	public float getAccuracy() { return this.userAccuracy ;}
	
	/** Setting the user's movement speed - GPS speed */
	public void setSpeed(float userSpeed) {this.userSpeed = userSpeed ;}
	public float getSpeed() {return this.userSpeed ;}
	
	/** Set the time in milliseconds */
	public void setTime(long userTime) { this.userTime = userTime ;}
	public long getTime() { return this.userTime ;}
	/**
	 * Formats the stored millisecond time with this pattern through the Time helper; a model whose
	 * time was never set still holds 0.
	 */
	public String getTimeText() { return Time.changeTimeText(this.userTime, "yyyy. MM. dd HH:mm:ss"); }
	
	/** Set the behavior tag */
	public void setBehaviorTag(String behaviorTag) { this.behaviorTag = behaviorTag ; }
	public BehaviorTag getBehaviorTag() {
		BehaviorTag myTag = BehaviorTag.UNKNOWN;
		if ( behaviorTag == null )
			return myTag;

		try {
			// Parsed on every call, so callers can compare the result with == against constants;
			// text such as "status_check" reads as UNKNOWN.
			myTag = BehaviorTag.valueOf(behaviorTag);
		} catch (IllegalArgumentException e) {
			myTag = BehaviorTag.UNKNOWN;
		}
		
		return myTag;
	}
	
	/** Copy the values of the given location */
	public void setLocation(Location location) {
		// location must be non-null, since each getter is called on it directly; time and
		// indoor/outdoor state are not copied, so BehaviorManager sets the time separately.
		this.setAccuracy(location.getAccuracy());
		this.setAltitude(location.getAltitude());
		this.setBearing(location.getBearing());
		this.setLatitude(location.getLatitude());
		this.setLongitude(location.getLongitude());
		this.setProvider(location.getProvider());
		this.setSpeed(location.getSpeed());	
	}
	
	
	/*
	 * Parcelable (data share)
	 */
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format the Parcel constructor reads back; dbIndex is not part of
		// it, so an unparceled copy carries no database index.
		dest.writeString(motionStatus);
		dest.writeString(userProvider);
		dest.writeString(userDoor);
		
		dest.writeDouble(userLatitude);
		dest.writeDouble(userLongitude);
		dest.writeDouble(userAltitude);
		
		dest.writeFloat(userBearing);
		dest.writeFloat(userAccuracy);
		dest.writeFloat(userSpeed);
		
		dest.writeLong(userTime);
		dest.writeString(behaviorTag);
	}

	/**
	 * Logs the contents of the model.
	 */
	public void getLog() {
		Log.v(TAG, "[Insert DB] motion status : "+ motionStatus
					+ " , provider : "+ userProvider
					+ " , time : "+ getTimeText()
					+ "\naccur : "+ getAccuracy()
					+ " , altit : " + getAltitude()
					+ " , brear : " + getBearing()
					+ " , behavior status : "+ behaviorTag);
	}
	
	/** Variable clear */
	public void clear() {
		// Resets every field to the same defaults the field initializers use, including dbIndex
		// back to -1.
		dbIndex = -1;
		motionStatus = MotionDetectionStatus.UNKNOWN.toString();
		
		userProvider = BehaviorEnum.PROVIDER.UNKNOWN.toString();
		userDoor = BehaviorEnum.INOUTDOOR.UNKNOWN.toString();
		
		userLatitude = 0.0;
		userLongitude = 0.0;
		userAltitude = 0.0;
		
		userBearing = 0f;
		userAccuracy = 0f;
		userSpeed = 0f;
		
		userTime = 0L;
		behaviorTag = BehaviorTag.UNKNOWN.toString();
	}
	
	/**
	 * Returns the JSON data for the transfer of user information.
	 *
	 * @return JSONObject
	 */
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			// Keys mirror the field names and all twelve fields are written; putting a null string
			// removes its key rather than storing a null value.
			result.put("dbIndex", dbIndex);
			result.put("motionStatus", motionStatus);

			result.put("userProvider", userProvider);
			result.put("userDoor", userDoor);

			result.put("userLatitude", userLatitude);
			result.put("userLongitude", userLongitude);
			result.put("userAltitude", userAltitude);
			result.put("userBearing", userBearing);
			result.put("userAccuracy", userAccuracy);
			result.put("behaviorTag", behaviorTag);
			result.put("userSpeed", userSpeed);
			result.put("userTime", userTime);
		} catch (JSONException e) {
			// JSONObject rejects NaN and infinite numbers with JSONException; keys put before the
			// failing one remain, so the returned object may be partial.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * createFromParcel delegates to the Parcel constructor, which ties unparceling to
	 * writeToParcel's field order.
	 */
	public static final Parcelable.Creator<BehaviorModel> CREATOR = new Parcelable.Creator<BehaviorModel>() {

		@Override
		public BehaviorModel createFromParcel(Parcel source) {
			return new BehaviorModel(source);
		}

		@Override
		public BehaviorModel[] newArray(int size) {
			return new BehaviorModel[size];
		}
	};

}
