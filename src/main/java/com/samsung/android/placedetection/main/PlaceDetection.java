package com.samsung.android.placedetection.main;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.placedetection.common.util.Log;
import com.samsung.android.placedetection.connection.bluetooth.BTDeviceModel;
import com.samsung.android.placedetection.connection.bluetooth.BTManager;
import com.samsung.android.placedetection.connection.database.DatabaseFile;
import com.samsung.android.placedetection.connection.database.DatabaseManager;
import com.samsung.android.placedetection.connection.database.SharedData;
import com.samsung.android.placedetection.connection.engine.ClusterEngine;
import com.samsung.android.placedetection.detection.module.DetectionData;
import com.samsung.android.placedetection.detection.module.DetectionListener;
import com.samsung.android.placedetection.detection.module.DetectionMode;
import com.samsung.android.placedetection.detection.module.DetectionType;
import com.samsung.android.placedetection.engine.cluster.ClusterData;
import com.samsung.android.placedetection.engine.cluster.type.ClusterPlaceType;
import com.samsung.android.placedetection.main.PlaceDetectionEnum.ResultType;
import com.samsung.android.placedetection.main.service.ServiceManager;
import com.samsung.android.placedetection.motion.detection.BehaviorManager;
import com.samsung.android.placedetection.motiondetection.MotionDetectionStatus;
import com.samsung.android.placedetection.util.PDLEnumConvert;

import java.util.ArrayList;

/**
 * This is the public entry point. Each call is passed on to a service, a manager or the database.
 */
public class PlaceDetection {
    private static final String TAG = "PlaceDetection";

    private static PlaceDetection instance = null;

    /* PlaceDetection Instance */
    public static PlaceDetection getInstance() {
        if (instance == null) {
            instance = new PlaceDetection();
        }
        return instance;
    }

    /************************************************************
     * 서비스 시작
     * : ServiceManager 서비스를 시작하고 서비스 상태를 저장한다.
     *
     * @param context : Application context
     * : PlaceDetection에서 사용하는 작업에 대한 처리를 위해 필요한 Context
     *
     * @return : 초기화 결과 값
     * - context가 null이면 RESULT_ERROR_INITIALIZE
     *
     ***********************************************************/
    public ResultType startService(Context context) {
        ResultType result = null;
        // application context 검증
        if (context == null) {
            Log.v(TAG, "Error : mContext is null.");
            result = ResultType.RESULT_ERROR_INITIALIZE;
        } else {
            // The service is started first, and only then is the running status stored. With a
            // null context nothing is started or stored.
            Intent serviceIntent = new Intent(context, ServiceManager.class);
            context.startService(serviceIntent);
            Log.v(TAG, "Service started.");

            // 서비스 상태 저장
            SharedData.getInstance().setSharedPreference(context, SharedData.PreferenceValue.SERVICE_STATUS, true);
            result = ResultType.RESULT_OK;
        }

        return result;
    }

    /************************************************************
     * 서비스 종료
     * : ServiceManager 서비스를 종료하고 서비스 상태를 저장한다.
     *
     * @param context : Application context
     * : PlaceDetection에서 사용하는 작업에 대한 처리를 위해 필요한 Context
     *
     * @return : 종료 결과 값
     * - context가 null이면 RESULT_ERROR_INITIALIZE
     *
     ***********************************************************/
    public ResultType stopService(Context context) {
        // Mirrors startService: stops the service and stores false as the status.
        ResultType returnType = null;

        if (context == null) {
            returnType = ResultType.RESULT_ERROR_INITIALIZE;
        } else {
            Intent serviceIntent = new Intent(context, ServiceManager.class);
            context.stopService(serviceIntent);
            Log.v(TAG, "Service stopped.");
            SharedData.getInstance().setSharedPreference(context, SharedData.PreferenceValue.SERVICE_STATUS, false);
            returnType = ResultType.RESULT_OK;
        }

        return returnType;
    }

    /************************************************************
     * DB 데이터 삭제
     * : 자체 DB에 저장되어 있는 데이터 전체 삭제
     *
     * @param context : Application context
     * : PlaceDetection에서 사용하는 작업에 대한 처리를 위해 필요한 Context
     *
     ***********************************************************/
    public void deleteAllData(Context context) {
        DatabaseManager.getInstance(context).deleteAllData();
    }

    public boolean dataBaseExport(Context context, String exportFilePath) {
        Log.v(TAG, "Exporting DB to " + exportFilePath);
        // Returns the result of the export. dataBaseImport below reports no result.
        return DatabaseFile.exportAsPlainDB(context, exportFilePath);
    }

    public void dataBaseImport(Context context, String importFilePath) {
        Log.v(TAG, "Importing DB from " + importFilePath);
        DatabaseFile.importPlainDB(context, importFilePath);
    }

    public void dataBaseClear() {
        Log.v(TAG, "Database cleared.");
    }

    /* PlaceDetection Listener 설정 */
    public void setPlaceDetectionListener(DetectionListener listener) {
        Log.v(TAG, "PlaceDetectionListener set.");
        // Only one listener is held by PlaceDetectionManager, and it is removed by
        // removePlaceDetectionListener.
        PlaceDetectionManager.getInstance().setDetectionListener(listener);
    }

    public void removePlaceDetectionListener() {
        PlaceDetectionManager.getInstance().removeDetectionListener();
    }

    /* Detection Type Enable */
    public ResultType setEnableDetection(Context context, DetectionType type) {
        Log.v(TAG, "PlaceType " + type + " enabled.");
        return PlaceDetectionManager.getInstance().setChangeDetector(context, type, true);
    }

    /************************************************************
     * 감지 비활성화
     * : 특정 타입 감지 Off
     *
     * @param context : Application context
     * : PlaceDetection에서 사용하는 작업에 대한 처리를 위해 필요한 Context
     *
     * @param type: detection 감지 종류 모듈
     *
     * @return : disable 결과 값
     *
     ***********************************************************/
    /* Detection Type Disable */
    public ResultType setDisableDetection(Context context, DetectionType type) {
        Log.v(TAG, "PlaceType " + type + " disabled.");
        return PlaceDetectionManager.getInstance().setChangeDetector(context, type, false);
    }

    /************************************************************
     * Detection 모드 설정
     *
     * @param context : Application context
     * : PlaceDetection에서 감지에 대한 작업을 위해 필요한 Context
     *
     * @param type: detection 감지 종류 모듈
     *
     * @return : detection mode set 설정 성공/실패 결과
     *
     ***********************************************************/
    /* Detection Mode Set */
    public ResultType setDetectionMode(Context context, DetectionType type, DetectionMode mode) {
        return PlaceDetectionManager.getInstance().setChangeDetectionMode(context, type, mode);
    }

    /************************************************************
     * Cluster(클러스터링된) List 정보 요청
     * : DB에 저장된 클러스터링 데이터를 요청한다.
     *
     * @param context : Application context
     * : PlaceDetection에서 감지에 대한 작업을 위해 필요한 Context
     *
     * @return : Cluster List
     *
     ***********************************************************/
    /* Cluster List 요청 */
    public ArrayList<ClusterData> getClusterList(Context context) {
        ArrayList<ClusterData> result = DatabaseManager.getInstance(context).getClusterData();
        for (ClusterData clusterData : result) {
            Log.v(TAG, "PlaceType : " + clusterData.getPlaceType() + " / Probability : " + clusterData.getProbability() + " / LatLng : " + clusterData.getLatitude() + "," + clusterData.getLongitude() + " / info : " + clusterData.getInfoData());
        }
        return result;
    }

    /* Detection List 요청 */
    public ArrayList<DetectionData> getDetectionList(Context context, DetectionType detectionType) {
        ArrayList<DetectionData> returnValue = new ArrayList<>();

        // Detection types with a cluster place type are read from cluster data. Of the others,
        // only MYCAR is served, from the stored Bluetooth devices, and any other type gives an
        // empty list.
        ClusterPlaceType placeType = PDLEnumConvert.getInstance().convertPlaceType(detectionType);

        if (placeType != null) {
            ArrayList<ClusterData> result = DatabaseManager.getInstance(context).getClusterData(placeType);

            for (ClusterData clusterData : result) {
                returnValue.add(new DetectionData(clusterData));
            }
        } else if (detectionType == DetectionType.MYCAR) {
            // MYCAR는 저장된 Bluetooth 디바이스 목록으로 구성
            ArrayList<BTDeviceModel> Alldevices = DatabaseManager.getInstance(context).getBTDeviceData();
            DetectionData data;

            for(BTDeviceModel device: Alldevices) {
                data = new DetectionData();
                data.setDetectionType(DetectionType.MYCAR);
                // The confidence is narrowed to int for the probability field.
                data.setProbability((int)device.getConfidence());
                data.setBluetoothName(device.getName());
                data.setBluetoothAddress(device.getAddress());
                returnValue.add(data);
            }
        }

        for(DetectionData data: returnValue){
            Log.v(TAG, "PlaceType : "+data.getDetectionType().toString()+" / Probability : "+data.getProbability()+" / LatLng : "+data.getLatitude()+","+data.getLongitude() + " / ");
                    }

        return returnValue;
    }

    /************************************************************
     * 클러스터링 유도
     * : 저장된 데이터를 기반으로 클러스터링을 유도한다.
     *
     * @param context : Application context
     * : PlaceDetection에서 감지에 대한 작업을 위해 필요한 Context
     *
     * @param callback : Cluster Detection Callback Listener 이벤트 수신
     *
     * @return : callback이 null이면 RESULT_ERROR_NOT_SUPPORTED
     *
     ***********************************************************/
    /* Cluster 요청 */
    public ResultType startCluster(Context context, PlaceDetectionListCallback callback) {

        // The clustering result arrives through the callback. The return value only tells whether
        // the request was passed on.
        ResultType result;
        // 클러스터링 요청 CallBack 설정
        if (callback == null) {
            Log.v(TAG, "Error : callback is null.");
            result = ResultType.RESULT_ERROR_NOT_SUPPORTED;
        } else {
            // 클러스터링 실행
            ClusterEngine.getInstance().startCluster(context, callback);
            result = ResultType.RESULT_OK;
        }

        return result;
    }

    /* BT 디바이스 리스트 업데이트 */
    public ResultType startBTDeviceListUpdate(Context context) {

        // BT Device List Update 실행
        BTManager.getInstance().updateBTdeviceListDB(context);

        // RESULT_OK is returned whatever the update does.
        return ResultType.RESULT_OK;
    }

    /**
     * DEBUG 용 fake event call 함수
     *
     * @param status push 원하는 이벤트 단순 이벤트 전송
     */
    public void debugFakeEvent(Context context, MotionDetectionStatus status) {
        Log.v(TAG,"fake event call : " + status);
        // The ordinal is shifted down by one before it is sent, so the first constant becomes -1
        // and ordinal 3 becomes 2.
        BehaviorManager.getInstance().debug_fake(context, status.ordinal()-1);
    }

    /************************************************************
     *
     * 개발 버전 정보
     *
     * @return : PlaceDetection 버전
     *
     ***********************************************************/
    public String getVersionName() {
        // The string has a leading and a trailing space, so trim it before comparing.
        return Log.VERSION;
    }
}
