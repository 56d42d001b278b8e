package com.mk.skyalarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Puts each armed alarm into AlarmManager as an exact alarm that reaches [AlarmReceiver]. */
object AlarmScheduler {

    /**
     * When [alarm] rings next after [now], or null. A pending snooze rings even for a disarmed
     * alarm; otherwise only an armed alarm rings.
     */
    fun nextRing(alarm: Alarm, now: Long): Long? =
        if (alarm.enabled || alarm.isSnoozed(now)) alarm.nextTriggerEpoch(now) else null

    fun schedule(context: Context, alarm: Alarm) {
        val am = context.getSystemService(AlarmManager::class.java)
        val now = TimeSync.trueNow(context)
        // Request code alarm.id gives each alarm its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras, so the name and is_snooze stay current on reschedule. Extras take
        // no part in matching, so [cancel] finds this one by id alone.
        val pi = PendingIntent.getBroadcast(
            context, alarm.id,
            Intent(context, AlarmReceiver::class.java)
                .putExtra("alarm_id", alarm.id)
                .putExtra("alarm_name", alarm.name)
                .putExtra("is_snooze", alarm.isSnoozed(now)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val at = nextRing(alarm, now)
        if (at == null) {
            // Disarmed and not snoozed: cancelling this matching PendingIntent removes any system
            // alarm set earlier for this id.
            am.cancel(pi)
            return
        }
        // The trigger is in true (network) time; AlarmManager counts on the device clock.
        val deviceAt = at - TimeSync.offset(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Without exact-alarm permission (Android 12+), only an inexact while-idle alarm is
            // allowed, and it may ring late.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deviceAt, pi)
        } else {
            val show = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(deviceAt, show), pi)
        }
    }

    fun cancel(context: Context, id: Int) {
        context.getSystemService(AlarmManager::class.java).cancel(
            PendingIntent.getBroadcast(
                context, id, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * Schedules every stored alarm. An armed one-time alarm whose moment passed without ringing is
     * disarmed and marked missed.
     */
    fun scheduleAll(context: Context) {
        val alarms = AlarmStore.load(context)
        val now = TimeSync.trueNow(context)
        val missed = alarms.filter {
            it.enabled && it.repeat == Repeat.ONCE && it.missedAt == 0L && it.nextTriggerEpoch(now) == null
        }
        for (a in missed) {
            // Asks with the earliest possible now to get the alarm's own set moment; when that
            // yields null, the missed time is the current time.
            a.missedAt = a.scheduledTriggerEpoch(Long.MIN_VALUE) ?: now
            a.enabled = false
        }
        // Saved without reschedule, since the loop below schedules every alarm anyway.
        if (missed.isNotEmpty()) AlarmStore.save(context, alarms)
        alarms.forEach { schedule(context, it) }
    }
}
