/*
 * Tracks Bluetooth devices whose class is car audio or hands-free and decides whether one of them
 * is the user's car from how long the user was in a vehicle while it was nearby. ACL connect and
 * disconnect broadcasts and discovery results open and close time segments (BTLogModel) that are
 * tagged with the current motion status. Each closed segment goes into a log table and is added
 * into a per-device summary row (BTDeviceModel) that holds a confidence score. Motion changes from
 * BehaviorEventManager close and restart segments, start scans, and report through
 * OnCandidateDetectListener when the car is found or has been left. getInstance must run first,
 * because it creates the adapter and the two shared lists.
 */
package com.samsung.android.placedetection.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.common.util.Time;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.motion.detection.BehaviorEventManager;
import com.samsung.android.placedetection.motion.detection.BehaviorModel;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * This class checks bluetooth connectivity. If bluetooth is connected and CoD is car audio or hands-free,
 * we add the device which has same address on logTable DB. 
 * And we checks if it is exist on bluetooth device DB or not. if it exists, 
 * we check if it is connected current time and we send callback listener by interface. 
 */
public class BTManager {
    private static final String TAG = "BTManager";

    private static BTManager instance = null;
    /**
     * Filled lazily by getInstance; when it stays null, doDiscovery does nothing and the
     * disconnect-time adapter reset is skipped.
     */
    private static BluetoothAdapter mBtAdapter = null;
    /**
     * Open segments for car-class devices that are ACL-connected; each entry is closed and
     * recorded on disconnect or restarted on every motion change. Copy-on-write lets loops remove
     * entries while iterating without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<BTLogModel> mConnectedDeviceList = null;
    /**
     * Open segments for car-class devices seen only by discovery; the whole list is flushed to the
     * database on an ACL connect or when a motion change arrives with nothing connected.
     */
    private static CopyOnWriteArrayList<BTLogModel> mFoundDeviceList = null;

    /**
     * A single listener; setting a new one replaces the old one.
     */
    private OnCandidateDetectListener mOnCandidateDetectListener = null;

    private Context mContext;
    /**
     * Address of the device last judged to be the car in detect; the empty string means no car is
     * currently assumed.
     */
    private String mInMyCarAddress = "";
    /**
     * True when the car was judged from an ACL connection, false when it came from a scan result.
     */
    private boolean mCarIsConnected = false;
    /**
     * Pending "did we leave the car" check: it is set when the user walks or runs while the car is
     * not ACL-connected, cleared if a scan finds the car again, and turned into a leave event by
     * DISCOVERY_FINISHED otherwise.
     */
    private boolean mCarorNot = false;
    private MotionDetectionStatus mCurrentStatus = MotionDetectionStatus.UNKNOWN;
    /**
     * Last status that counts for transitions; it is not replaced when a vehicle trip pauses into
     * STATIONARY (see the end of onBehaviorChanged).
     */
    private MotionDetectionStatus mPrevStatus = MotionDetectionStatus.UNKNOWN;

    /**
     * The interface registration for listening to the result of the behavior
     * detection algorithm.
     */
    private BehaviorEventManager.BehaviorEvent mBehaviorEvent = new BehaviorEventManager.BehaviorEvent() {
        // Runs on each motion status change; it decides whether the car was left, splits open
        // segments at the change, and starts a scan on vehicle boundaries.
        @Override
        public void onBehaviorChanged(BehaviorModel behavior) {
            Log.v(TAG, "Mode Changed : " + behavior.getMotionStatus().toString());
            long currentTime = System.currentTimeMillis();
            mCurrentStatus = behavior.getMotionStatus();

            // The lists are null only before getInstance has run.
            if (mConnectedDeviceList == null || mFoundDeviceList == null) {
                Log.v(TAG, "Error : mConnectedDeviceList or mFoundDeviceList is null.");
            } else {
                // With no car-class device connected, leaving the car can only be judged from
                // motion plus a rescan.
                if (mConnectedDeviceList.size() == 0) {
                    if (!TextUtils.isEmpty(mInMyCarAddress)
                            && (mCurrentStatus == MotionDetectionStatus.WALK || mCurrentStatus == MotionDetectionStatus.RUN)) {

                        Log.v(TAG, "mInMyCarAddress : " + mInMyCarAddress + "result"
                                + TextUtils.isEmpty(mInMyCarAddress));

                        // When the car was ACL-connected, its disconnect plus walking is enough to
                        // report leaving at once; a car known only from a scan needs the pending
                        // check to be confirmed by the next scan.
                        if (mCarIsConnected) {
                            sendEvent(null, false);
                            mCarIsConnected = false;
                            mInMyCarAddress = "";
                        } else {
                            mCarorNot = true;
                        }
                    }
                    // Scan-found segments are closed at this change and dropped; a new scan will
                    // recreate them with the new status.
                    for (BTLogModel i : mFoundDeviceList) {
                        i.setEndTime(currentTime);
                        recordBluetoothState(mContext, i);
                        mFoundDeviceList.remove(i);
                    }
                    // Scans on entering a vehicle, to find the car, and on stepping out of one
                    // into WALK or RUN, to check whether the car is still near. Because
                    // mPrevStatus skips STATIONARY after VEHICLE, the sequence VEHICLE,
                    // STATIONARY, WALK still triggers the exit scan.
                    if ((mPrevStatus != MotionDetectionStatus.VEHICLE && mCurrentStatus == MotionDetectionStatus.VEHICLE)
                            || (mPrevStatus == MotionDetectionStatus.VEHICLE && mCurrentStatus == MotionDetectionStatus.WALK)
                            || (mPrevStatus == MotionDetectionStatus.VEHICLE && mCurrentStatus == MotionDetectionStatus.RUN)) {
                        doDiscovery();
                    }
                } else {
                    // Some car-class device is connected; when it is not the remembered car and
                    // the user walks or runs, the remembered car is reported as left.
                    for (BTLogModel i : mConnectedDeviceList) {
                        if (!TextUtils.isEmpty(mInMyCarAddress)
                                && (mCurrentStatus == MotionDetectionStatus.WALK || mCurrentStatus == MotionDetectionStatus.RUN)
                                && mCarIsConnected
                                && !i.getAddress().equals(mInMyCarAddress)) {
                            sendEvent(null, false);
                            mCarIsConnected = false;
                            mInMyCarAddress = "";

                        }
                        // Splits the segment at the change: the part with the old status is
                        // recorded, and the same object restarts at this time with the new status,
                        // so each log row carries a single status.
                        i.setEndTime(currentTime);
                        recordBluetoothState(mContext, i);
                        i.setStartTime(currentTime);
                        i.setStatus(mCurrentStatus);
                    }
                }

                // Keeps VEHICLE as the previous status while the vehicle is merely stopped.
                if (mPrevStatus != MotionDetectionStatus.VEHICLE
                        || mCurrentStatus != MotionDetectionStatus.STATIONARY) {
                    mPrevStatus = mCurrentStatus;
                }
            }
        }
    };

    /**
     * Creates the singleton and the static adapter and lists on first use; each later call only
     * returns the instance. Synchronized so that concurrent first calls build one of each.
     */
    public static synchronized BTManager getInstance() {
        if (instance == null) {
            instance = new BTManager();
        }
        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mConnectedDeviceList == null) {
            mConnectedDeviceList = new CopyOnWriteArrayList<BTLogModel>();
        }
        if (mFoundDeviceList == null) {
            mFoundDeviceList = new CopyOnWriteArrayList<BTLogModel>();
        }

        return instance;
    }

    /**
     * Registers the receiver for connect, disconnect, found and discovery-finished broadcasts on
     * the application context, and subscribes to motion changes. A null context changes nothing.
     */
    public void registerReceiver(Context context) {
        if (context == null) {
            Log.v(TAG, "Context is null");
        } else {
            // Unregistering first keeps repeated calls from leaving a second registration, and it
            // resets the car state.
            unregisterReceiver(context);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.getApplicationContext().registerReceiver(mReceiver, filter);

            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.getApplicationContext().registerReceiver(mReceiver, filter);

            filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            context.getApplicationContext().registerReceiver(mReceiver, filter);

            filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.getApplicationContext().registerReceiver(mReceiver, filter);

            // Registered under the class name, so a second registration with the same key is the
            // same subscription that unregisterReceiver removes.
            BehaviorEventManager.getInstance().registListener(getClass().getName(),
                    mBehaviorEvent);

            Log.v(TAG, "Bluetooth Broadcast Receiver registered.");

            // Stored for the motion callback, which has no context of its own and records segments
            // with this one.
            mContext = context;
        }
    }

    /**
     * Stops any scan, forgets the assumed car and removes both the broadcast and the motion
     * subscriptions.
     */
    public void unregisterReceiver(Context context) {
        if (context == null) {
            Log.v(TAG, "Context is null");
        } else {
            if (mBtAdapter != null) {
                mBtAdapter.cancelDiscovery();
                mInMyCarAddress = "";
                mCarIsConnected = false;
                mCarorNot = false;
            }
            // The platform throws IllegalArgumentException when this receiver was never
            // registered; the method then returns early, so the motion listener is not removed on
            // that path.
            try {
                context.getApplicationContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.v(TAG, "Error : Failed to unregister bluetooth broadcast receiver.");
                return;
            }

            BehaviorEventManager.getInstance().unregistListener(getClass().getName());

            Log.v(TAG, "Bluetooth broadcast receiver unregistered.");
        }
    }

    /**
     * Starts a Bluetooth scan, first stopping one already running. It can block the calling thread
     * while waiting for that scan to stop.
     */
    public void doDiscovery() {
        Log.v(TAG, "Starting bluetooth scanning.");
        if (mBtAdapter == null) {
            Log.v(TAG, "mContext is null");
        } else {
            if (mBtAdapter.isDiscovering()) {
                Log.v(TAG, "Cancelling current scanning.");
                cancelDiscovery();

                // Waits at most 6 × 500 ms = 3 s for the running scan to stop before calling
                // itself again.
                int timeoutCount = 0;
                while (mBtAdapter.isDiscovering() && timeoutCount < 6) {
                    Log.v(TAG, "Wait 0.5s");
                    try {
                        Thread.sleep(500);
                        timeoutCount++;
                    } catch (Exception e) {
                        Log.v(TAG, "Fail to sleep");
                        break;
                    }
                }

                // If the scan is still running after the wait, this call goes through the
                // cancel-and-wait branch again.
                doDiscovery();
            } else {
                // No scan is started while the radio is off or turning off.
                int deviceBTSetting = mBtAdapter.getState();
                if (deviceBTSetting != BluetoothAdapter.STATE_OFF
                        && deviceBTSetting != BluetoothAdapter.STATE_TURNING_OFF) {
                    if (!mBtAdapter.startDiscovery()) {
                        Log.v(TAG, "Fail to start scanning");
                    }
                }
            }
        }
    }

    private void cancelDiscovery() {
        if (mBtAdapter == null) {
            Log.v(TAG, "mBtAdapter is null");
        } else {
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * True only for the car-audio and hands-free device classes; a null device or one without a
     * class gives false.
     */
    private boolean checkCoD(BluetoothDevice device) {
        boolean result = false;
        if (device == null || device.getBluetoothClass() == null) {
            Log.v(TAG, "Error : Device is null.");
        } else {
            int cod = device.getBluetoothClass().getDeviceClass();
            // 1056 : car audio, 1032 : hands-free
            if (cod == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || cod == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                result = true;
            }
            Log.v(TAG, String.valueOf(result) + " (CoD : " + cod + ")");
        }
        return result;
    }

    /**
     * Saves a closed segment as a log row and then folds it into the device summary; null input is
     * only logged.
     */
    private void recordBluetoothState(Context context, BTLogModel model) {
        if (context == null || model == null) {
            Log.v(TAG, "Failed to record bluetooth state. Caused by null point exception.");
        } else {
            Log.v(
                    TAG,
                    "Insert into DB : " + model.getAddress() + "/"
                            + model.getIsBluetoothConnected() + "/" + model.getStatus().toString()
                            + "/" + (model.getDuration() / 1000) + "sec");

            DatabaseManager.getInstance(context).insertData(model);

            updateBluetoothDeviceDB(context, model);
        }
    }

    public boolean getCurrentState() {
        return false;
    }

    /**
     * Keeps the per-device summary row in step with a newly closed segment.
     */
    private void updateBluetoothDeviceDB(final Context context, final BTLogModel model) {
        BTDeviceModel device = getBTDevice(context, model.getAddress());

        if (device == null) {
            // Case : first logging the device
            DatabaseManager.getInstance(context).getAllLogData(model.getAddress(),
                    new DatabaseManager.BTDataCallback() {
                        @Override
                        public void readDone(ArrayList<BTLogModel> models) {
                            // No summary row yet, so the totals are rebuilt from every log row
                            // stored for this address, which includes the segment just inserted.
                            // The read is asynchronous, so the row is written in the callback.
                            long stationaryTime = 0, walkTime = 0, runTime = 0, vehicleTime = 0;

                            for (BTLogModel btLogModel : models) {
                                switch (btLogModel.getStatus()) {
                                    case STATIONARY:
                                        stationaryTime += btLogModel.getDuration();
                                        break;
                                    case VEHICLE:
                                        vehicleTime += btLogModel.getDuration();
                                        break;
                                    case WALK:
                                        walkTime += btLogModel.getDuration();
                                        break;
                                    case RUN:
                                        runTime += btLogModel.getDuration();
                                        break;
                                }
                            }

                            // the first day counts itself
                            int cumulativeDate = 1;

                            double confidence = calculateConfidence(stationaryTime, walkTime,
                                    runTime, vehicleTime, cumulativeDate);
                            DatabaseManager.getInstance(context).insertOrUpdateData(
                                    new BTDeviceModel(model.getAddress(), model.getName(),
                                            stationaryTime, walkTime, runTime, vehicleTime,
                                            confidence, model.getCoD(), model.getEndTime(),
                                            cumulativeDate));

                        }
                    });

        } else {
            // An existing row only gets this segment's duration added to the bucket of its status.
            switch (model.getStatus()) {
                case STATIONARY:
                    device.setStationaryTime(device.getStationaryTime() + model.getDuration());
                    break;
                case VEHICLE:
                    device.setVehicleTime(device.getVehicleTime() + model.getDuration());
                    break;
                case WALK:
                    device.setWalkTime(device.getWalkTime() + model.getDuration());
                    break;
                case RUN:
                    device.setRunTime(device.getRunTime() + model.getDuration());
                    break;
            }

            // The day count grows by one when the segment starts on a different day from the row's
            // last end time; this count weights the confidence.
            int cumulativeDate = device.getCumulativeDate();

            // when the day changed, +1 date count
            if (!Time.isSameDay(model.getStartTime(), device.getEndTime())) {
                cumulativeDate++;
                device.setCumulativeDate(cumulativeDate);
            }

            double confidence = calculateConfidence(device.getStationaryTime(),
                    device.getWalkTime(), device.getRunTime(), device.getVehicleTime(),
                    cumulativeDate);
            device.setConfidence(confidence);
            device.setEndTime(model.getEndTime());
            // A null name from the platform keeps the name stored before.
            if (model.getName() != null) {
                device.setName(model.getName());
            }

            DatabaseManager.getInstance(context).insertOrUpdateData(device);
        }
    }

    /**
     * Looks up the stored summary for a device that was just connected or found, and reports it as
     * the car when its confidence is above 50. An unknown device is ignored.
     */
    private void detect(Context context, String deviceAddress, long currentTime, boolean connection) {
        BTDeviceModel device = getBTDevice(context, deviceAddress);

        // On a new day the confidence is recomputed with one more day, and only the confidence is
        // written back; the stored day count is left unchanged here. For example, a score of 50
        // from one day becomes 75 with two days, which clears the threshold.
        if (device != null) {
            double confidence;

            // if the day changed, +1 date count
            if (!Time.isSameDay(currentTime, device.getEndTime())) {
                int cumulativeDate = device.getCumulativeDate() + 1;
                confidence = calculateConfidence(device.getStationaryTime(), device.getWalkTime(),
                        device.getRunTime(), device.getVehicleTime(), cumulativeDate);

                device.setConfidence(confidence);

                DatabaseManager.getInstance(context).insertOrUpdateData(device);
            } else {
                confidence = device.getConfidence();
            }

            Log.v(TAG, "Detect Confidence" + confidence);

            // Since a single day weighs 0.5, one day of pure vehicle time scores exactly 50, so at
            // least two days of history are needed to pass.
            if (confidence > 50) {
                sendEvent(device, true);
                mInMyCarAddress = device.getAddress();
                // A scan-found car sets false here, so a later walk away from it goes through the
                // pending scan check instead of an immediate leave event.
                mCarIsConnected = connection;
                Log.v(TAG, "**Detect Result : true - " + device.getName() + " / "
                        + device.getAddress());
            } else {
                Log.v(TAG, "Detect Result : false - " + device.getName() + " / "
                        + device.getAddress());
            }
        }
    }

    /**
     * Returns the summary row only when the query gives exactly one; none or several give null.
     */
    private BTDeviceModel getBTDevice(Context context, String deviceAddress) {
        ArrayList<BTDeviceModel> models = DatabaseManager.getInstance(context).getBTDeviceData(
                deviceAddress);
        BTDeviceModel model = null;
        if (models.size() != 1) {
            Log.v(TAG, "The device has not been profiled on BT Device DB");
        } else {
            model = models.get(0);
        }

        return model;
    }

    /**
     * Scores 0 to just under 100: the share of vehicle time not cancelled by walk and run time,
     * times a weight that grows with the number of days. Stationary time only appears in the log
     * output.
     */
    private double calculateConfidence(long stationaryTime, long walkTime, long runTime,
            long vehicleTime, int date) {
        double result = 0f;
        double multiply = 0f;

        // With no vehicle time the score is 0. For example, vehicle 100 s, walk 20 s and run 10 s
        // give (100 − 30) / 100 × 100 = 70.
        if (vehicleTime != 0) {
            result = (float) (vehicleTime - (runTime + walkTime)) / (float) vehicleTime * 100;
        }

        // The weight is 0.5 + 0.25 + … over the days: 1 day gives 0.5, 2 days give 0.75 and 3 days
        // give 0.875, so the example above scores 35, 52.5 and 61.25. A date of 0 or less gives 0.
        for (int i = 1; i <= date; i++) {
            multiply += Math.pow(0.5F, i);
        }
        result *= multiply;

        Log.v(TAG, "Confidence : " + result + " - stationaryTime : " + stationaryTime
                + ", walkTime : " + walkTime + ", runTime : " + runTime + ", vehicleTime : "
                + vehicleTime);

        // Walk plus run time above vehicle time would make the score negative, so it is clamped to
        // 0.
        if (result < 0) {
            result = 0;
        }

        return result;
    }

    /**
     * Does nothing without a listener; a null device with false means the car was left.
     */
    public void sendEvent(BTDeviceModel device, boolean inMyCar) {
        if (mOnCandidateDetectListener != null) {
            mOnCandidateDetectListener.onOnCandidateDetect(device, inMyCar);
        }
    }

    public void setOnBluetoothStateChangeListener(OnCandidateDetectListener listener) {
        this.mOnCandidateDetectListener = listener;
    }

    /**
     * Rebuilds every device summary from its full log history, counting the days again from the
     * log start times.
     */
    public void updateBTdeviceListDB(final Context context) {
        ArrayList<BTLogModel> logModel = DatabaseManager.getInstance(context).getAllBTData();

        if (logModel != null) {
            for (final BTLogModel i : logModel) {
                DatabaseManager.getInstance(context).getAllLogData(i.getAddress(),
                        new DatabaseManager.BTDataCallback() {
                            @Override
                            public void readDone(ArrayList<BTLogModel> models) {
                                long stationaryTime = 0, walkTime = 0, runTime = 0, vehicleTime = 0;
                                long temp = 0;
                                int day = 0;

                                for (BTLogModel btLogModel : models) {
                                    switch (btLogModel.getStatus()) {
                                        case STATIONARY:
                                            stationaryTime += btLogModel.getDuration();
                                            break;
                                        case VEHICLE:
                                            vehicleTime += btLogModel.getDuration();
                                            break;
                                        case WALK:
                                            walkTime += btLogModel.getDuration();
                                            break;
                                        case RUN:
                                            runTime += btLogModel.getDuration();
                                            break;
                                    }

                                    // The days are counted as the number of day changes between
                                    // consecutive start times, in the order the logs are returned.
                                    // For example, starts on Monday 09:00, Monday 18:00 and
                                    // Tuesday 08:00 give 2.
                                    if (day == 0) {
                                        day = 1;
                                        temp = btLogModel.getStartTime();
                                    } else {
                                        if (!Time.isSameDay(btLogModel.getStartTime(), temp)) {
                                            day++;
                                            temp = btLogModel.getStartTime();
                                        }
                                    }
                                }

                                // An address with no logs keeps day 0 and so gets confidence 0.
                                double confidence = calculateConfidence(stationaryTime, walkTime,
                                        runTime, vehicleTime, day);

                                DatabaseManager.getInstance(context).insertOrUpdateData(
                                        new BTDeviceModel(i.getAddress(), i.getName(),
                                                stationaryTime, walkTime, runTime, vehicleTime,
                                                confidence, i.getCoD(), i.getEndTime(), day));

                            }
                        });

            }
        }
    }

    /*
     * This interface is listener for informing connectivity of bluetooth car and connectivity of
     * the other device.
     */
    public interface OnCandidateDetectListener {
        /**
         * Called when a bluetooth car is detected or is judged to be left.
         * 
         * @param device detected device, or null when the car is left
         * @param isMyBtCar true if the device is judged to be the car
         */
        public void onOnCandidateDetect(BTDeviceModel device, boolean isMyBtCar);
    }

    /**
     * Handles the four registered broadcasts; every branch first reads the device from
     * EXTRA_DEVICE and skips null.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) {
                    Log.v(TAG, "Device is null ");
                } else {
                    Log.v(TAG, "Device connected. " + device.getAddress());

                    // Only car-class devices start a connected segment tagged with the current
                    // motion status.
                    if (checkCoD(device)) {
                        long currentTime = System.currentTimeMillis();

                        if (device.getBluetoothClass() != null) {
                            BTLogModel connectedDevice = new BTLogModel(device.getName(),
                                    device.getAddress(), currentTime, currentTime,
                                    mCurrentStatus, true, device.getBluetoothClass().getDeviceClass());
                            mConnectedDeviceList.add(connectedDevice);
                            detect(context, connectedDevice.getAddress(), currentTime, true);
                        }

                        // A connection to a car-class device ends any scan and closes all
                        // scan-found segments, because the connected segment now covers this
                        // device.
                        if (mBtAdapter.isDiscovering()) {
                            mBtAdapter.cancelDiscovery();
                        }

                        for (BTLogModel i : mFoundDeviceList) {
                            i.setEndTime(currentTime);
                            recordBluetoothState(context, i);
                            mFoundDeviceList.remove(i);
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) {
                    Log.v(TAG, "Device is null ");
                } else {
                    Log.v(TAG, "Device Disconnected. " + device.getAddress());
                    
                    // Closes and records each connected segment with the same address; the
                    // copy-on-write list allows removal inside the loop.
                    for (BTLogModel i : mConnectedDeviceList) {
                        if (i.getAddress().equals(device.getAddress())) {
                            i.setEndTime(System.currentTimeMillis());
                            recordBluetoothState(context, i);
                            mConnectedDeviceList.remove(i);
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) {
                    Log.v(TAG, "Device is null ");
                } else {
                    Log.v(TAG, "Found - " + device.getName() + " / " + device.getAddress());

                    if (checkCoD(device)) {
                        Log.v(TAG, "**CoD Matches.");

                        // The remembered car showing up in a scan cancels the pending leave check,
                        // so DISCOVERY_FINISHED will not report leaving.
                        if (mCarorNot && device.getAddress().equals(mInMyCarAddress)) {
                            mCarorNot = false;
                        }

                        long currentTime = System.currentTimeMillis();

                        if (device.getBluetoothClass() != null) {
                            BTLogModel foundDevice = new BTLogModel(device.getName(),
                                    device.getAddress(), currentTime, currentTime, mCurrentStatus,
                                    false, device.getBluetoothClass().getDeviceClass());

                            mFoundDeviceList.add(foundDevice);
                        }
                        // detect runs even when no segment was created, because it needs only the
                        // address.
                        detect(context, device.getAddress(), currentTime, false);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v(TAG, "Scanning Finised.");
                // The scan ended without finding the remembered car while a leave check was
                // pending, so the car is reported as left and forgotten.
                if (!TextUtils.isEmpty(mInMyCarAddress) && mCarorNot) {
                    Log.v(TAG, "Scanning Finised mInMyCarAddress : " + mInMyCarAddress);

                    sendEvent(null, false);
                    mCarorNot = false;
                    mInMyCarAddress = "";

                }
            }
        }
    };
}
