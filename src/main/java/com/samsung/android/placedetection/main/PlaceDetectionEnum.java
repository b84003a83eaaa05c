package com.samsung.android.placedetection.main;

public class PlaceDetectionEnum {
    public static final int aaas = 0;

    /* 위치 검출의 결과 타입 */
    public enum ResultType {
        RESULT_OK, // 성공
        RESULT_ERROR_INITIALIZE, // 초기화 오류
        RESULT_ERROR_NOT_SUPPORTED, // 미지원 오류
    }

    /* 분류 데이터 정확도 타입 */
    public enum AccuracyType {
        UNKNOWN,
        LOW,
        NOMAL,
        HIGH,
    }

    /* 정보 데이터 타입 */
    public enum CollectionDataType {
        UNKNOWN,
        GPS,
        NETWORK,
        WIFI,
        BLUETOOTH,
        SENSOR,
    }

    /* 정보 데이터 요청 주기 타입 */
    public enum IntervalType {
        UNKNOWN,
    }
}
