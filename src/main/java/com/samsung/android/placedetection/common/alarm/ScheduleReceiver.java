/*
 * Passes each received broadcast, with its action, to the ScheduleManager singleton's
 * startTodoWork method, and ignores broadcasts that arrive with a null context or intent.
 */
package com.samsung.android.placedetection.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            ScheduleManager.getInstance().startTodoWork(context, intent, intent.getAction());
        }
    }
}
