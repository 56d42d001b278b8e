/*
 * Tests the network time sync and the warnings row of MainActivity. The sync tests launch against
 * an NtpStub or a closed local port, then check the status text, the toast, the UTC clock and a
 * scheduled trigger. The warning test sets Robolectric's alarm volume and exact-alarm permission
 * and re-renders the row to see the warnings appear and clear.
 */
package com.mk.skyalarms

import android.app.AlarmManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import stubs.NtpStub
import java.net.DatagramSocket
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    @Test
    fun syncAgainstAServer90sAheadMovesClocksAndAlarms() {
        // Exact alarms are allowed so that a scheduled entry exists to compare at the end.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        NtpStub(offsetMs = 90_000).use { ntp ->
            val activity = launchMain(ntp.address).get()
            activity.findViewById<View>(R.id.btnSync).performClick()
            // The status reads syncing right after the tap, before the background sync posts back.
            assertEquals(activity.getString(R.string.syncing), activity.text(R.id.syncStatus))
            activity.awaitSync()
            assertEquals(activity.getString(R.string.time_synced), ShadowToast.getTextOfLatestToast())

            val status = activity.text(R.id.syncStatus)
            assertTrue(status, status.startsWith("Network time · synced 0 min ago"))
            // The signed offset is parsed from the status text and must be 90 s to within 1 s,
            // matching the server built with offsetMs = 90000.
            val offset = Regex("device clock ([+-][0-9.]+) s").find(status)!!.groupValues[1].toDouble()
            assertEquals(90.0, offset, 1.0)
            val utc = Instant.now().plusSeconds(90).atZone(ZoneOffset.UTC)
            val shown = java.time.LocalTime.parse(activity.text(R.id.clockUtc).removeSuffix("Z UTC"))
            // The UTC clock follows network time, so it must match the host clock plus 90 s to
            // within two seconds.
            assertEquals(0.0, Duration.between(utc.toLocalTime(), shown).seconds.toDouble(), 2.0)

            activity.addAlarm("Synced", R.id.refUtc, date = LocalDate.of(2030, 1, 1), hour = 6)
            val at = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
            // With the device 90 s behind network time, a 06:00Z alarm reaches AlarmManager 90000
            // ms earlier on the device clock, and 5 s covers error in the measured offset.
            assertNear(Instant.parse("2030-01-01T06:00:00Z").toEpochMilli() - 90_000, at.triggerAtTime, 5000)
        }
    }

    @Test
    fun withNoServerTheSyncFails() {
        // Opening and closing a socket yields a local port with nothing listening, so the launch
        // sync gets no reply and fails.
        val closedPort = DatagramSocket().use { it.localPort }
        val activity = launchMain("127.0.0.1:$closedPort").get()
        assertEquals(activity.getString(R.string.sync_failed), activity.text(R.id.syncStatus))
        activity.findViewById<View>(R.id.btnSync).performClick()
        activity.awaitSync()
        assertEquals(activity.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.sync_failed), activity.text(R.id.syncStatus))
    }

    @Test
    fun warningsForZeroAlarmVolumeAndDeniedExactAlarms() {
        // Exact alarms are denied and the alarm volume is set to 0 before renderWarnings, so both
        // warnings show, the volume warning first.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = launchMain().get()
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        activity.renderWarnings()
        val warnings = activity.findViewById<LinearLayout>(R.id.warnings)
        fun texts() = (0 until warnings.childCount).map { (warnings.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(activity.getString(R.string.volume_warning), activity.getString(R.string.exact_warning)), texts())

        // The exact-alarm warning opens the system request page for this package.
        warnings.getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.action)
        assertEquals("package:com.mk.skyalarms", opened.dataString)

        // Robolectric's AudioManager ignores ADJUST_RAISE from zero, so the raise the tap asks for
        // is made here; the tap's delayed re-render then clears the warning.
        warnings.getChildAt(0).performClick()
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        // Straight after the tap both warnings are still listed, because the re-render is delayed
        // and only runs once the looper is advanced.
        assertEquals(2, texts().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(activity.getString(R.string.exact_warning)), texts())

        // Once exact alarms are allowed, a fresh render leaves the warnings list empty.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.renderWarnings()
        assertEquals(emptyList<String>(), texts())
    }
}
