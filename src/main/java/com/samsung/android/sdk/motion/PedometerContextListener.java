package com.samsung.android.sdk.motion;

import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextPedometer;

/**
 * Bridges SContext pedometer events into SmotionPedometer.Info objects and hands each one to the
 * registered ChangeListener.
 */
final class PedometerContextListener implements SContextListener {
  private final SmotionPedometer.ChangeListener listener;
  private SmotionPedometer pedometer;

  PedometerContextListener(SmotionPedometer pedometer, SmotionPedometer.ChangeListener listener) {
    this.pedometer = pedometer;
    this.listener = listener;
  }

  public final void onSContextChanged(SContextEvent event) {
    // only pedometer context events are handled
    if (event.scontext.getType() == 2) {
      SmotionPedometer.Info pedometerInfo = new SmotionPedometer.Info();
      // Stamped with the monotonic clock on arrival, not with any time carried by the event.
      long ts = System.nanoTime();
      SContextPedometer sPedometer = event.getPedometerContext();
      pedometerInfo.l = ts;
      pedometerInfo.i = sPedometer.getCumulativeDistance();
      pedometerInfo.j = sPedometer.getCumulativeCalorie();
      pedometerInfo.h = sPedometer.getSpeed();

      pedometerInfo.a(0, sPedometer.getCumulativeTotalStepCount());
      pedometerInfo.a(5, sPedometer.getCumulativeRunDownStepCount());
      pedometerInfo.a(4, sPedometer.getCumulativeRunUpStepCount());
      pedometerInfo.a(6, sPedometer.getCumulativeRunStepCount());
      pedometerInfo.a(2, sPedometer.getCumulativeWalkDownStepCount());
      pedometerInfo.a(1, sPedometer.getCumulativeWalkUpStepCount());
      pedometerInfo.a(3, sPedometer.getCumulativeWalkStepCount());

      // translate the step status into the pedometer's action type
      switch (sPedometer.getStepStatus()) {
        // Codes -1, 0 and 3 keep their value; 4, 6, 7, 8 and 9 become 6, 1, 2, 4 and 5; any other
        // status becomes -1.
        case -1: pedometerInfo.k = -1; break;
        case 0:  pedometerInfo.k = 0; break;
        case 3:  pedometerInfo.k = 3; break;
        case 4:  pedometerInfo.k = 6; break;
        case 6:  pedometerInfo.k = 1; break;
        case 7:  pedometerInfo.k = 2; break;
        case 8:  pedometerInfo.k = 4; break;
        case 9:  pedometerInfo.k = 5; break;
        default:
          pedometerInfo.k = -1;
      }
      // The Info is stored on the pedometer before the static a call, and onChanged runs between a
      // and b; keep this order.
      this.pedometer.a = pedometerInfo;
      SmotionPedometer.a(this.pedometer, true);
      this.listener.onChanged(pedometerInfo);
      SmotionPedometer.b(this.pedometer, true);
    }
  }
}
