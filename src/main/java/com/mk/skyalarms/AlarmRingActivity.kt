/*
 * Shows the ringing alarm's name from the launching intent, a local and a UTC clock read from
 * TimeSync.trueNow, and dismiss and snooze buttons. The tick runnable redraws the clocks every
 * second on the main looper, starting in onResume and removed in onPause, so it runs only while
 * the screen is visible. Both buttons end in stopRinging, which stops AlarmService and closes the
 * screen. Snooze first writes a snoozeUntil into the stored alarm that matches alarm_id and saves
 * with rescheduling, so that the snooze reaches AlarmManager.
 */
package com.mk.skyalarms

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The ring screen: the alarm's name, the time now in local and UTC, dismiss and snooze. */
class AlarmRingActivity : AppCompatActivity() {
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Renders the clocks and then reposts itself 1000 ms later, so once started it loops until
     * removeCallbacks takes it off the handler.
     */
    private val tick = object : Runnable {
        override fun run() {
            renderClock()
            ticker.postDelayed(this, 1000)
        }
    }
    /**
     * Stays -1 when the intent has no alarm_id; snooze then finds a stored alarm only if one holds
     * id -1, and otherwise it just stops ringing.
     */
    private var alarmId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_ring)
        alarmId = intent.getIntExtra("alarm_id", -1)
        findViewById<TextView>(R.id.ringName).text =
            intent.getStringExtra("alarm_name") ?: getString(R.string.default_alarm_name)
        findViewById<Button>(R.id.btnDismiss).setOnClickListener { stopRinging() }
        // Each pair is a button id and its snooze length, which also fills the button's label.
        for ((id, minutes) in listOf(R.id.snooze5 to 5, R.id.snooze9 to 9, R.id.snooze15 to 15)) {
            findViewById<Button>(id).apply {
                text = getString(R.string.snooze_min, minutes)
                setOnClickListener { snooze(minutes) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A direct call draws the clocks at once rather than after a one-second delay, and starts
        // the loop.
        tick.run()
    }

    override fun onPause() {
        super.onPause()
        ticker.removeCallbacks(tick)
    }

    private fun renderClock() {
        val now = Instant.ofEpochMilli(TimeSync.trueNow(this))
        findViewById<TextView>(R.id.ringLocal).text =
            getString(R.string.local_label, now.atZone(ZoneId.systemDefault()).format(CLOCK_FMT))
        findViewById<TextView>(R.id.ringUtc).text =
            getString(R.string.utc_label, now.atZone(ZoneOffset.UTC).format(CLOCK_FMT))
    }

    private fun snooze(minutes: Int) {
        val alarms = AlarmStore.load(this)
        // Example: a 9-minute snooze at true time T sets snoozeUntil to T + 540000 ms.
        alarms.firstOrNull { it.id == alarmId }?.let { a ->
            a.snoozeUntil = TimeSync.trueNow(this) + minutes * 60_000L
            // With reschedule, AlarmStore.save runs AlarmScheduler.schedule for every alarm, and
            // that arms the snoozed one even if it is disarmed.
            AlarmStore.save(this, alarms, reschedule = true)
        }
        stopRinging()
    }

    private fun stopRinging() {
        stopService(Intent(this, AlarmService::class.java))
        finish()
    }

    private companion object {
        val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    }
}
