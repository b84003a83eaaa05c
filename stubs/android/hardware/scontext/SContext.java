/*
 * Stand-in for the device vendor's framework class android.hardware.scontext.SContext (a sensor
 * hub context): only its type; without a sensor hub none is ever delivered.
 */
package android.hardware.scontext;

public class SContext {
    private int mType;

    public int getType() {
        return mType;
    }
}
