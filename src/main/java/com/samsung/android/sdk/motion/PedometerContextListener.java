/*
 * Turns SContext callbacks into SmotionPedometer.ChangeListener calls. Each pedometer event is
 * copied into a fresh SmotionPedometer.Info, stored as the pedometer's lastInfo and passed to the
 * listener. The listener shares state with the SmotionPedometer it was built with, through
 * lastInfo and the delivering and delivered flags that are set around each callback.
 */
package com.samsung.android.sdk.motion;

import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextPedometer;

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
      // A new Info is built for every event, so an Info a listener kept from an earlier call is
      // not overwritten by later events.
      SmotionPedometer.Info pedometerInfo = new SmotionPedometer.Info();
      // The timestamp comes from the monotonic System.nanoTime at handling time, not from the
      // event itself.
      pedometerInfo.timeStamp = System.nanoTime();
      SContextPedometer sPedometer = event.getPedometerContext();
      pedometerInfo.cumulativeDistance = sPedometer.getCumulativeDistance();
      pedometerInfo.cumulativeCalorie = sPedometer.getCumulativeCalorie();
      pedometerInfo.speed = sPedometer.getSpeed();

      // Each cumulative counter goes into its own numbered slot of the Info, and the slots do not
      // follow the getter order; for example, the run-down count goes to slot 5 and the walk-up
      // count to slot 1.
      pedometerInfo.setStepCount(0, sPedometer.getCumulativeTotalStepCount());
      pedometerInfo.setStepCount(5, sPedometer.getCumulativeRunDownStepCount());
      pedometerInfo.setStepCount(4, sPedometer.getCumulativeRunUpStepCount());
      pedometerInfo.setStepCount(6, sPedometer.getCumulativeRunStepCount());
      pedometerInfo.setStepCount(2, sPedometer.getCumulativeWalkDownStepCount());
      pedometerInfo.setStepCount(1, sPedometer.getCumulativeWalkUpStepCount());
      pedometerInfo.setStepCount(3, sPedometer.getCumulativeWalkStepCount());

      // translate the step status into the pedometer's action type
      switch (sPedometer.getStepStatus()) {
        // For example, status 7 gives action type 2 and status 4 gives 6, while status -1, status
        // 5 or any other unlisted value gives -1.
        case -1: pedometerInfo.actionType = -1; break;
        case 0:  pedometerInfo.actionType = 0; break;
        case 3:  pedometerInfo.actionType = 3; break;
        case 4:  pedometerInfo.actionType = 6; break;
        case 6:  pedometerInfo.actionType = 1; break;
        case 7:  pedometerInfo.actionType = 2; break;
        case 8:  pedometerInfo.actionType = 4; break;
        case 9:  pedometerInfo.actionType = 5; break;
        default:
          pedometerInfo.actionType = -1;
      }
      // The Info is stored on the pedometer before it is marked delivering, and onChanged runs
      // between setDelivering and setDelivered; keep this order.
      this.pedometer.lastInfo = pedometerInfo;
      SmotionPedometer.setDelivering(this.pedometer, true);
      // If onChanged throws, setDelivered is never reached and the pedometer stays marked as
      // delivering.
      this.listener.onChanged(pedometerInfo);
      SmotionPedometer.setDelivered(this.pedometer, true);
    }
  }
}
