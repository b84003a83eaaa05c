/*
 * Stand-in for the device vendor's framework interface android.hardware.scontext.SContextListener
 * (the listener of sensor hub events).
 */
package android.hardware.scontext;

public interface SContextListener {
    void onSContextChanged(SContextEvent event);
}
