package com.mk.skyalarms

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.NtpStub
import java.time.LocalDate

/** One stand-in NTP server on this machine's clock for the tests that need no other. */
val sharedNtp: NtpStub by lazy { NtpStub() }

/** Runs the main looper until [done] holds, letting background threads (the NTP sync) post back. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        // Idling first lets a result already posted end the wait without sleeping.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Throws IllegalStateException once the deadline passes.
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts MainActivity as the launcher does, with TimeSync on [ntpServer], and waits for its sync. */
fun launchMain(ntpServer: String = sharedNtp.address): ActivityController<MainActivity> {
    // Set before setup() creates the activity, so its sync uses this server.
    System.setProperty("skyalarms.ntp.server", ntpServer)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.get().awaitSync()
    return controller
}

fun MainActivity.awaitSync() {
    val status = findViewById<TextView>(R.id.syncStatus)
    // The status leaves "syncing" on success and on failure alike, so this also waits out a failed
    // sync.
    idleUntil { status.text != getString(R.string.syncing) }
}

/**
 * The device clock runs on while Robolectric's elapsedRealtime, which TimeSync anchors to, stands
 * still, so device-clock moments are compared to within a second or so.
 */
fun assertNear(expected: Long, actual: Long, withinMs: Long = 1000) =
    org.junit.Assert.assertEquals(expected.toDouble(), actual.toDouble(), withinMs.toDouble())

/** The texts of every shown TextView under [view], in layout order. */
fun shownTexts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, even children marked visible.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun android.app.Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.rows(): List<View> = findViewById<LinearLayout>(R.id.alarmContainer).let { c ->
    (0 until c.childCount).map { c.getChildAt(it) }
}

/**
 * The cast throws if the latest dialog is a picker rather than an AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Fills the open alarm dialog; [ref] is refLocal, refUtc or refZone. */
fun AlertDialog.fill(
    name: String? = null, ref: Int? = null, zone: String? = null,
    date: LocalDate? = null, hour: Int? = null, minute: Int = 0, daily: Boolean = false,
) {
    name?.let { findViewById<EditText>(R.id.editName)!!.setText(it) }
    ref?.let { findViewById<View>(it)!!.performClick() }
    zone?.let { findViewById<AutoCompleteTextView>(R.id.zoneInput)!!.setText(it) }
    if (daily) findViewById<View>(R.id.repDaily)!!.performClick()
    hour?.let {
        findViewById<Button>(R.id.btnPickTime)!!.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // minute defaults to 0, so a bare hour gives HH:00.
            updateTime(it, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }
    date?.let {
        findViewById<Button>(R.id.btnPickDate)!!.performClick()
        pickDate(it)
    }
    // Idles so picker callbacks have updated the dialog before it is saved.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks [date] in the open date picker. */
fun pickDate(date: LocalDate) {
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
        // DatePicker months are 0-based and LocalDate months are 1-based, so March is passed as 2.
        updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the add dialog, fills it and saves. */
fun MainActivity.addAlarm(
    name: String, ref: Int, zone: String? = null, date: LocalDate? = null, hour: Int, minute: Int = 0,
    daily: Boolean = false,
) {
    findViewById<Button>(R.id.btnAdd).performClick()
    // Idles so the dialog is shown before latestDialog() reads it.
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = latestDialog()
    dialog.fill(name, ref, zone, date, hour, minute, daily)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
