package com.mk.skyalarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires when an exact alarm goes off. Updates the stored alarm and starts the
 * foreground AlarmService.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing id, which skips the store update but still starts the service.
        val id = intent.getIntExtra("alarm_id", -1)
        var name = intent.getStringExtra("alarm_name") ?: "Alarm"
        val isSnooze = intent.getBooleanExtra("is_snooze", false)

        // Either the regular schedule or a snooze re-fire has now happened.
        // Clear the snooze flag; a snooze re-fire of an enabled alarm or a
        // regular fire of a DAILY alarm re-arms its next occurrence.
        if (id >= 0) {
            val alarms = AlarmStore.load(context)
            alarms.firstOrNull { it.id == id }?.let { a ->
                name = a.name
                // Cleared before any save so the stored copy never keeps a snooze that has already
                // fired.
                a.snoozeUntil = 0L
                if (isSnooze) {
                    AlarmStore.save(context, alarms, reschedule = true)
                    // Saving happens before scheduling; a disabled alarm's snooze still rings now
                    // but is not re-armed.
                    if (a.enabled) AlarmScheduler.schedule(context, a)
                } else if (a.repeat == Repeat.DAILY) {
                    AlarmStore.save(context, alarms, reschedule = true)
                    AlarmScheduler.schedule(context, a)
                } else {
                    // One-time alarm that just fired: consume it so it does not
                    // resurrect or become tappable as a missed alarm.
                    a.enabled = false
                    // Zeroing missedAt keeps the consumed alarm from being offered as missed.
                    a.missedAt = 0L
                    AlarmStore.save(context, alarms, reschedule = true)
                }
            }
        }

        val svc = Intent(context, AlarmService::class.java).apply {
            action = "com.mk.skyalarms.START"
            putExtra("alarm_id", id)
            putExtra("alarm_name", name)
        }
        // Runs even when the id was unknown, using the intent's name or "Alarm".
        context.startForegroundService(svc)
    }
}
