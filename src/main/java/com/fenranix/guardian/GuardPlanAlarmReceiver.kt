/*
 * Handles plan alarms by passing them to GuardPlanScheduler.handleAlarm, and handles boot, time,
 * time zone and package-update broadcasts by rescheduling every plan through
 * GuardPlanScheduler.scheduleAll.
 */
package com.fenranix.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GuardPlanAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action ?: return) {
            "com.fenranix.guardian.ACTION_GUARD_PLAN_TRIGGER" -> {
                val planId = intent.getStringExtra("plan_id").orEmpty()
                val slotMillis = intent.getLongExtra("scheduled_at", 0L)
                // An alarm without a plan id or a positive scheduled time is ignored.
                if (planId.isBlank() || slotMillis <= 0L) return
                // goAsync keeps the broadcast alive while handleAlarm runs on a worker thread.
                // Calling finish in a finally block releases it even if the handler throws.
                val pending = goAsync()
                Thread {
                    try {
                        GuardPlanScheduler.handleAlarm(context, planId, slotMillis)
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> GuardPlanScheduler.scheduleAll(context)
        }
    }
}
