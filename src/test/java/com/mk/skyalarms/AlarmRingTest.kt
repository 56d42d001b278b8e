/*
 * Follows one alarm from scheduling through firing, ringing, snooze and boot, using Robolectric's
 * AlarmManager, service and clock shadows. Trigger times are compared with the alarm's true moment
 * minus TimeSync.offset, because the app corrects the device clock by the network offset before it
 * hands a time to AlarmManager. Firing is simulated by sending the scheduled PendingIntent.
 * AlarmService is then built from the service-start intent the app produced, and the ring screen
 * from the notification's full-screen intent, so each step uses what the previous step emitted.
 */
package com.mk.skyalarms

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AlarmRingTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Exact-alarm permission is granted before each test, because the assertions expect an
     * alarm-clock entry with an exact trigger time.
     */
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Runs work posted to the main looper, so the effects of a sent PendingIntent are in place
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aSavedAlarmRingsWithNotificationAndRingScreenAndSnoozeReArmsIt() {
        val controller = launchMain()
        val activity = controller.get()
        activity.addAlarm("Crew bus", R.id.refUtc, date = LocalDate.of(2030, 1, 1), hour = 6)
        val id = AlarmStore.load(context).single().id

        val scheduled = alarmManager.scheduledAlarms.single()
        // An alarmClockInfo means the entry was set as an alarm clock, not as an ordinary alarm.
        assertNotNull(scheduled.alarmClockInfo)
        val moment = Instant.parse("2030-01-01T06:00:00Z").toEpochMilli()
        // If network time runs 90 s ahead of the device, the offset is +90000 and the trigger
        // lands 90 s before 06:00Z on the device clock.
        assertNear(moment - TimeSync.offset(context), scheduled.triggerAtTime)
        val fire = shadowOf(scheduled.operation).savedIntent
        assertEquals(id, fire.getIntExtra("alarm_id", -1))
        // The default is true, so the check also fails if the extra is missing, since a first
        // firing must not be flagged as a snooze.
        assertFalse(fire.getBooleanExtra("is_snooze", true))

        scheduled.operation!!.send()
        idle()
        // Sending the operation leads the app to start AlarmService with the START action, and
        // that started intent is fed to a service instance built here.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("com.mk.skyalarms.START", start.action)
        // startCommand delivers the intent as the first start, after which the service vibrates
        // and posts its foreground notification.
        val ringing = Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
        val service = ringing.get()
        val vibrator = shadowOf(service.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Crew bus", notification.extras.getString(Notification.EXTRA_TITLE))
        // A one-time alarm that rang is disarmed, and not shown as missed.
        assertFalse(AlarmStore.load(context).single().enabled)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())

        // The ring screen is built from the notification's full-screen intent, not from an intent
        // made by the test.
        val ring = Robolectric.buildActivity(
            AlarmRingActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent
        ).setup().get()
        assertEquals("Crew bus", ring.text(R.id.ringName))
        assertTrue(ring.text(R.id.ringUtc).endsWith("Z UTC"))
        // Snooze 9 finishes the ring screen and stops AlarmService, and destroying the built
        // service then checks that vibration stops with it.
        ring.findViewById<View>(R.id.snooze9).performClick()
        assertTrue(ring.isFinishing)
        assertEquals(AlarmService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        ringing.destroy()
        assertFalse(vibrator.isVibrating)

        val snoozed = AlarmStore.load(context).single()
        // Snooze counts from corrected true time, 9 × 60000 = 540000 ms on; equality is exact
        // because TimeSync anchors to Robolectric's elapsedRealtime, which does not move during
        // the test.
        assertEquals(TimeSync.trueNow(context) + 9 * 60_000L, snoozed.snoozeUntil)
        val again = alarmManager.scheduledAlarms.single()
        assertNear(snoozed.snoozeUntil - TimeSync.offset(context), again.triggerAtTime)
        // The re-armed entry is flagged as a snooze.
        assertTrue(shadowOf(again.operation).savedIntent.getBooleanExtra("is_snooze", false))

        // The list shows the snooze, and a tap on it cancels it.
        controller.pause().resume()
        val status = activity.rows().single().findViewById<View>(R.id.itemStatus)
        assertTrue(activity.rows().single().text(R.id.itemStatus).startsWith("Snoozed until"))
        // Tapping the status cancels only the snooze, so snoozeUntil returns to 0 and nothing
        // stays scheduled, since the one-time alarm itself was already disarmed.
        status.performClick()
        assertEquals(activity.getString(R.string.snooze_cancelled), ShadowToast.getTextOfLatestToast())
        assertEquals(0L, AlarmStore.load(context).single().snoozeUntil)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun aDailyAlarmReArmsForTheNextDayAndBootReschedules() {
        val activity = launchMain().get()
        val hour = Instant.ofEpochMilli(TimeSync.trueNow(context)).atZone(java.time.ZoneOffset.UTC).hour
        // Two hours ahead of true UTC, wrapped by % 24 so that hour 23 gives 1, keeps the first
        // ring in the near future whatever time the test runs.
        activity.addAlarm("Daily", R.id.refUtc, hour = (hour + 2) % 24, daily = true)
        val first = AlarmStore.load(context).single().nextTriggerEpoch(TimeSync.trueNow(context))!!
        // The Robolectric clock is moved one second past the first ring before firing, so the next
        // ring worked out at firing is the following day's.
        ShadowSystemClock.advanceBy(Duration.ofMillis(first - TimeSync.trueNow(context) + 1000))
        alarmManager.scheduledAlarms.single().operation!!.send()
        idle()
        val daily = AlarmStore.load(context).single()
        assertTrue(daily.enabled)
        // Re-armed 86400000 ms after the first ring on the true clock, then shifted back by the
        // offset for AlarmManager.
        assertNear(first + 24 * 3_600_000L - TimeSync.offset(context), alarmManager.scheduledAlarms.single().triggerAtTime)

        // A boot drops the time anchor; the alarm is rescheduled for when it next rings by then.
        ShadowAlarmManager.reset()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The expected time is recomputed from the current true time, since the boot drops the
        // anchor that the earlier schedule used.
        val next = AlarmStore.load(context).single().nextTriggerEpoch(TimeSync.trueNow(context))!!
        assertNear(next - TimeSync.offset(context), alarmManager.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun aOneTimeAlarmWhoseMomentPassedUnfiredShowsAsMissed() {
        // An enabled one-time alarm whose moment has passed is stored before any launch, so the
        // app only meets it at startup.
        AlarmStore.save(
            context,
            listOf(Alarm(1, "Old", true, TimeRef.UTC, "UTC", Repeat.ONCE, 2026, 1, 2, 3, 4))
        )
        val activity = launchMain().get()
        val missed = AlarmStore.load(context).single()
        assertFalse(missed.enabled)
        // missedAt holds the alarm's own moment, 03:04 UTC, not the time the app noticed it.
        assertEquals(Instant.parse("2026-01-02T03:04:00Z").toEpochMilli(), missed.missedAt)
        assertTrue(activity.rows().single().text(R.id.itemStatus).startsWith("Missed at"))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }
}
