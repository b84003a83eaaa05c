/*
 * Stand-in for the device vendor's framework class android.hardware.scontext.SContextPedometer (the
 * pedometer data of a sensor hub event): plain getters; without a sensor hub none is ever
 * delivered.
 */
package android.hardware.scontext;

/**
 * No field is ever assigned in this stub, so every getter returns zero, unlike the vendor class,
 * whose values are the sensor hub's pedometer readings.
 */
public class SContextPedometer {
    private double mCumulativeDistance;
    private double mCumulativeCalorie;
    private double mSpeed;
    private long mCumulativeTotalStepCount;
    private long mCumulativeWalkStepCount;
    private long mCumulativeWalkUpStepCount;
    private long mCumulativeWalkDownStepCount;
    private long mCumulativeRunStepCount;
    private long mCumulativeRunUpStepCount;
    private long mCumulativeRunDownStepCount;
    private int mStepStatus;

    public double getCumulativeDistance() {
        return mCumulativeDistance;
    }

    public double getCumulativeCalorie() {
        return mCumulativeCalorie;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public long getCumulativeTotalStepCount() {
        return mCumulativeTotalStepCount;
    }

    public long getCumulativeWalkStepCount() {
        return mCumulativeWalkStepCount;
    }

    public long getCumulativeWalkUpStepCount() {
        return mCumulativeWalkUpStepCount;
    }

    public long getCumulativeWalkDownStepCount() {
        return mCumulativeWalkDownStepCount;
    }

    public long getCumulativeRunStepCount() {
        return mCumulativeRunStepCount;
    }

    public long getCumulativeRunUpStepCount() {
        return mCumulativeRunUpStepCount;
    }

    public long getCumulativeRunDownStepCount() {
        return mCumulativeRunDownStepCount;
    }

    public int getStepStatus() {
        return mStepStatus;
    }
}
