/*
 * Writes a text dump of the library's stored state to a PrintWriter. start_dump writes five
 * sections in a fixed order inside outer markers: preference flags, logged behavior rows,
 * clusters, the Bluetooth log and the Bluetooth device list. Each section reads its data through
 * SharedData or DatabaseManager, prints one line per record as comma-separated key=value pairs and
 * frames it with its own markers. Coordinates pass through converPOI, so they appear as hex-based
 * tokens instead of decimal degrees.
 */
package com.samsung.android.placedetection.util;

import android.content.Context;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.bluetooth.BTLogModel;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.connection.database.SharedData;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;

import java.io.PrintWriter;
import java.util.ArrayList;

public class LogDump {

    /**
     * A null context or writer returns before any output, so not even the outer markers are
     * written.
     */
    public void start_dump(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[PlaceDetection Library DumpLog Start]");
        if (context != null && writer != null) {
            dump_Preference(context, writer);
            dump_Behavior(context, writer);
            dump_Cluster(context, writer);
            dump_BluetoothLog(context, writer);
            dump_BluetoothDeviceList(context, writer);
        }
        writer.println("[PlaceDetection Library DumpLog End]");
    }

    private void dump_Preference(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[Preference Start]");

        // All flags are collected in one buffer and printed with a single println. Each entry ends
        // with a newline, so a blank line appears before the end marker.
        StringBuffer mBuffer = new StringBuffer();

        mBuffer.append("PlaceDetection Version : ").append(Log.VERSION).append("\n");

        // Each lookup is cast to Boolean and unboxed, so the call must return a Boolean for every
        // one of these keys.
        boolean Enable_Service = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.SERVICE_STATUS,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.SERVICE_STATUS.toString()).append(" : ").append(Enable_Service).append("\n");

        boolean Enable_GPS = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.COLLECTION_GPS,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.COLLECTION_GPS.toString()).append(" : ").append(Enable_GPS).append("\n");

        boolean Enable_NETWORK = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.COLLECTION_NETWORK,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.COLLECTION_NETWORK.toString()).append(" : ").append(Enable_NETWORK).append("\n");

        boolean Enable_WIFI = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.COLLECTION_WIFI,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.COLLECTION_WIFI.toString()).append(" : ").append(Enable_WIFI).append("\n");

        boolean Enable_BLUETOOTH = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.COLLECTION_BLUETOOTH,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.COLLECTION_BLUETOOTH.toString()).append(" : ").append(Enable_BLUETOOTH).append("\n");

        boolean Enable_SENSOR = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.COLLECTION_SENSOR,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.COLLECTION_SENSOR.toString()).append(" : ").append(Enable_SENSOR).append("\n");

        boolean Enable_Home = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_HOME,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.PLACE_HOME.toString()).append(" : ").append(Enable_Home).append("\n");

        boolean Enable_Work = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_WORK,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.PLACE_WORK.toString()).append(" : ").append(Enable_Work).append("\n");

        boolean Enable_Other = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_OTHER_ACTIVITY,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.PLACE_OTHER_ACTIVITY.toString()).append(" : ").append(Enable_Other).append("\n");

        boolean Enable_Car = (Boolean) SharedData.getInstance().getSharedPreference(context, SharedData.PreferenceValue.PLACE_CAR,
                SharedData.ValueClassType.BOOLEAN);
        mBuffer.append(SharedData.PreferenceValue.PLACE_CAR.toString()).append(" : ").append(Enable_Car).append("\n");

        writer.println(mBuffer.toString());
        writer.println("[Preference End]");
    }

    private void dump_Behavior(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[DataBase Behavior Start]");

        // A null list prints only the section markers, and an empty list gives the same output.
        ArrayList<BehaviorModel> mData = DatabaseManager.getInstance(context).getLoggingData();

        if (mData != null) {
            // One buffer serves every row and is emptied after each println, so each record gets
            // its own line and none of its text carries into the next.
            StringBuffer mBuffer = new StringBuffer();
            for (BehaviorModel model : mData) {
                mBuffer.append("id=").append(model.getDBIndex());
                // Enum fields are written as ordinal numbers, so these columns depend on each
                // enum's declaration order; reordering an enum changes how the dump must be read.
                mBuffer.append(",userMode=").append(model.getMotionStatus().ordinal());
                mBuffer.append(",provider=").append(model.getProvider().ordinal());
                mBuffer.append(",inout=").append(model.getDoor().ordinal());
                // Latitude and longitude pass through converPOI. The int cast truncates accuracy
                // toward zero, so 12.9 prints as 12.
                mBuffer.append(",poi0=").append(converPOI(model.getLatitude()));
                mBuffer.append(",poi1=").append(converPOI(model.getLongitude()));
                mBuffer.append(",accuracy=").append((int) model.getAccuracy());
                mBuffer.append(",time=").append(model.getTime());
                mBuffer.append(",behavior=").append(model.getBehaviorTag().ordinal());
                writer.println(mBuffer.toString());
                mBuffer.delete(0, mBuffer.length());
            }
        }

        writer.println("[DataBase Behavior End]");
    }

    private void dump_Cluster(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[DataBase Cluster Start]");

        // Each cluster line holds its encoded coordinates, the info data and the place type,
        // printed by string concatenation; a null list prints only the markers.
        ArrayList<ClusterData> mClusterData = DatabaseManager.getInstance(context).getClusterData();

        if (mClusterData != null) {
            StringBuffer mBuffer = new StringBuffer();

            for (ClusterData data : mClusterData) {
                mBuffer.append("poi0=").append(converPOI(data.getLatitude()));
                mBuffer.append(",poi1=").append(converPOI(data.getLongitude()));
                mBuffer.append(",info=").append(data.getInfoData());
                mBuffer.append(",definedPlace=").append(data.getPlaceType());
                writer.println(mBuffer.toString());
                mBuffer.delete(0, mBuffer.length());
            }
        }
        writer.println("[DataBase Cluster End]");
    }

    private void dump_BluetoothLog(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[DataBase BluetoothLog Start]");

        // Bluetooth log rows print name and address as stored, then start, end and duration, the
        // status ordinal, the connection flag and the getCoD value.
        ArrayList<BTLogModel> bluetoothModels = DatabaseManager.getInstance(context).getAllBTData();

        if (bluetoothModels != null) {
            StringBuffer mBuffer = new StringBuffer();
            for (BTLogModel data : bluetoothModels) {
                mBuffer.append("name=").append(data.getName());
                mBuffer.append(",address=").append(data.getAddress());
                mBuffer.append(",startTime=").append(data.getStartTime());
                mBuffer.append(",endTime=").append(data.getEndTime());
                mBuffer.append(",duration=").append(data.getDuration());
                mBuffer.append(",mode=").append(data.getStatus().ordinal());
                mBuffer.append(",connected=").append(data.getIsBluetoothConnected());
                mBuffer.append(",cod=").append(data.getCoD());
                writer.println(mBuffer.toString());
                mBuffer.delete(0, mBuffer.length());
            }
        }
        writer.println("[DataBase BluetoothLog End]");
    }

    private void dump_BluetoothDeviceList(Context context, PrintWriter writer) {
        if (context == null || writer == null) {
            return;
        }

        writer.println("[DataBase BluetoothDeviceList Start]");

        ArrayList<BTDeviceModel> bluetoothDeviceModels = DatabaseManager.getInstance(context).getBTDeviceData();

        if (bluetoothDeviceModels != null) {
            StringBuffer mBuffer = new StringBuffer();

            for (BTDeviceModel data : bluetoothDeviceModels) {
                mBuffer.append("address=").append(data.getAddress());
                mBuffer.append(",name=").append(data.getName());
                mBuffer.append(",stationary=").append(data.getStationaryTime());
                // The key written as work takes its value from getWalkTime.
                mBuffer.append(",work=").append(data.getWalkTime());
                mBuffer.append(",run=").append(data.getRunTime());
                mBuffer.append(",vehicle=").append(data.getVehicleTime());
                mBuffer.append(",confidence=").append(data.getConfidence());
                mBuffer.append(",cod=").append(data.getCoD());
                mBuffer.append(",endTime=").append(data.getEndTime());
                mBuffer.append(",cumulative=").append(data.getCumulativeDate());
                writer.println(mBuffer.toString());
                mBuffer.delete(0, mBuffer.length());
            }
        }
        writer.println("[DataBase BluetoothDeviceList End]");
    }

    /**
     * Builds a token from the hexadecimal form of the double. The text after the first '.' is
     * kept, and the sign becomes a leading 'm' for negative values or 'p' otherwise. For 3.0,
     * toHexString gives 0x1.8p1, so the result is p8p1; -3.0 gives m8p1. The digit before the
     * point is dropped. Both 0.0 and -0.0 compare equal to 0 and take the fixed branch.
     */
    private String converPOI(double poi) {
        String returnValue = null;

        if (poi == 0) {
            returnValue = "z0p0"; // dummy value
        } else {
            returnValue = Double.toHexString(poi);

            char flag = (returnValue.charAt(0) == '-') ? 'm' : 'p';

            // Infinity and NaN contain no '.', so indexOf returns -1 and the whole string follows
            // the flag: -Infinity becomes m-Infinity and NaN becomes pNaN.
            returnValue = new StringBuilder(String.valueOf(flag)).append(returnValue.substring((returnValue.indexOf('.') + 1), returnValue.length())).toString();
        }

        return returnValue;
    }
}
