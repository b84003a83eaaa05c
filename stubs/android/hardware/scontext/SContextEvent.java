/*
 * Stand-in for the device vendor's framework class android.hardware.scontext.SContextEvent (an
 * event of the sensor hub): its context and pedometer data; without a sensor hub none is ever
 * delivered.
 */
package android.hardware.scontext;

public class SContextEvent {
    public SContext scontext;

    private SContextPedometer mPedometer;

    public SContextPedometer getPedometerContext() {
        return mPedometer;
    }
}
