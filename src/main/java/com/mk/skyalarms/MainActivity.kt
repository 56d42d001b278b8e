/*
 * Keeps an in-memory copy of the stored alarms, and renderList reloads it from AlarmStore. Each
 * edit (a switch, a snooze cancel, a dialog save, an undo or a crew-rest slot) changes that copy
 * and saves it with rescheduling, so AlarmManager follows the store; a delete instead cancels its
 * system alarm directly. While the screen is resumed, a one-second main-looper tick redraws the
 * clocks, the sync status and the next-alarm line. onResume first runs AlarmScheduler.scheduleAll,
 * which may disarm missed one-time alarms, and only then rebuilds the list. The bottom navigation
 * shows one of three panels, and the flight-time panel passes its take-off and landing times into
 * the crew-rest panel.
 */
package com.mk.skyalarms

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Main screen: clocks and sync status, warnings, the alarm list and the calculator panels. */
class MainActivity : AppCompatActivity() {
    lateinit var warnings: LinearLayout
    private lateinit var alarmContainer: LinearLayout
    private lateinit var clockLocal: TextView
    private lateinit var clockUtc: TextView
    private lateinit var syncStatus: TextView
    private lateinit var nextAlarmLine: TextView
    private lateinit var restPanel: CrewRestPanel

    /**
     * Replaced by each renderList; renderStatus reads it to find the next alarm, and row listeners
     * change its entries in place before saving the whole list.
     */
    private var alarms: MutableList<Alarm> = mutableListOf()
    /**
     * syncing and syncFailed come first in the status text, ahead of the sync age.
     */
    private var syncing = false
    private var syncFailed = false

    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            renderStatus()
            ticker.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        warnings = findViewById(R.id.warnings)
        alarmContainer = findViewById(R.id.alarmContainer)
        clockLocal = findViewById(R.id.clockLocal)
        clockUtc = findViewById(R.id.clockUtc)
        syncStatus = findViewById(R.id.syncStatus)
        nextAlarmLine = findViewById(R.id.nextAlarmLine)

        // The rest panel's callback turns a chosen slot into a one-time UTC alarm through
        // addRestAlarm.
        restPanel = CrewRestPanel(this, findViewById(R.id.restPanel)) { name, at -> addRestAlarm(name, at) }
        // Each take-off and landing pair the times panel reports is copied into restPanel's sector
        // fields.
        FlightTimePanel(this, findViewById(R.id.timesPanel)) { takeOff, landing ->
            restPanel.sectorTakeoff = takeOff
            restPanel.sectorLanding = landing
        }

        findViewById<Button>(R.id.btnAdd).setOnClickListener { showEditDialog(null) }
        findViewById<Button>(R.id.btnSync).setOnClickListener { sync(force = true) }
        val panels = mapOf(
            R.id.navAlarms to R.id.alarmsPanel,
            R.id.navTimes to R.id.timesPanel,
            R.id.navRest to R.id.restPanel,
        )
        // Shows only the panel mapped to the selected item; returning true keeps the item shown as
        // selected.
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            for ((nav, panel) in panels) {
                findViewById<View>(panel).visibility = if (nav == item.itemId) View.VISIBLE else View.GONE
            }
            true
        }
        // The automatic sync at start passes force = false; the Sync button passes true.
        sync(force = false)
        // A ringing alarm shows its ring screen through a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onResume() {
        super.onResume()
        // Runs before renderList, so rows show alarms that scheduleAll has just marked missed, and
        // system alarms match the store after the user returns from elsewhere.
        AlarmScheduler.scheduleAll(this)
        renderList()
        renderWarnings()
        tick.run()
    }

    override fun onPause() {
        super.onPause()
        ticker.removeCallbacks(tick)
    }

    private fun sync(force: Boolean) {
        // Status shows "syncing" at once; the callback clears it, and a null offset marks the sync
        // as failed.
        syncing = true
        renderStatus()
        TimeSync.syncAsync(this) { offset ->
            syncing = false
            syncFailed = offset == null
            SyncNowCallback(force, this).invoke(offset)
        }
    }

    fun renderStatus() {
        val now = TimeSync.trueNow(this)
        val instant = Instant.ofEpochMilli(now)
        clockLocal.text = getString(R.string.local_label, instant.atZone(ZoneId.systemDefault()).format(CLOCK_FMT))
        clockUtc.text = getString(R.string.utc_label, instant.atZone(ZoneOffset.UTC).format(CLOCK_FMT))

        val age = TimeSync.syncAge(this)
        // Turns the offset from ms into signed seconds with one decimal; for example, -400 ms
        // gives "-0.4 s".
        val offset = String.format(Locale.US, "%+.1f s", TimeSync.offset(this) / 1000.0)
        // Order matters: a running sync hides a failure, and a failure hides the age.
        // Long.MAX_VALUE shows the device-time status, and other ages fall into fresh (under
        // FRESH_MS), aging (under TimeSync.STALE_MS) or stale.
        syncStatus.text = when {
            syncing -> getString(R.string.syncing)
            syncFailed -> getString(R.string.sync_failed)
            age == Long.MAX_VALUE -> getString(R.string.device_time_status)
            age < FRESH_MS -> getString(R.string.synced_fresh, agoText(age), offset)
            age < TimeSync.STALE_MS -> getString(R.string.synced_aging, agoText(age), offset)
            else -> getString(R.string.synced_stale, agoText(age), offset)
        }

        // Pairs each alarm with its next ring, drops those with none, and keeps the earliest; a
        // pending snooze counts even on a disarmed alarm.
        val next = alarms.mapNotNull { a -> AlarmScheduler.nextRing(a, now)?.let { a to it } }
            .minByOrNull { it.second }
        nextAlarmLine.text = if (next == null) getString(R.string.no_alarm_set) else getString(
            R.string.next_alarm,
            next.first.name,
            Instant.ofEpochMilli(next.second).atZone(ZoneId.systemDefault()).format(DAY_TIME_FMT),
            untilText(next.second - now),
        )
    }

    fun renderList() {
        alarms = AlarmStore.load(this)
        val now = TimeSync.trueNow(this)
        alarmContainer.removeAllViews()
        // An empty list shows a placeholder row in place of alarm rows.
        if (alarms.isEmpty()) layoutInflater.inflate(R.layout.item_empty, alarmContainer, true)
        // compareBy applies the three comparators in order, each one breaking the ties of the one
        // before it.
        for (a in alarms.sortedWith(compareBy(SortByEnabled(), SortByNextTrigger(now), SortById()))) {
            // attachToRoot is false, so the row is added only by the addView at the end of the
            // loop.
            val row = layoutInflater.inflate(R.layout.item_alarm, alarmContainer, false)
            row.findViewById<TextView>(R.id.itemBadge).text = a.refBadge()
            row.findViewById<TextView>(R.id.itemName).text = a.name
            row.findViewById<TextView>(R.id.itemTime).text = a.timeDisplay()
            row.findViewById<TextView>(R.id.itemDate).text = a.dateString()
            row.findViewById<TextView>(R.id.itemRepeat).setText(
                if (a.repeat == Repeat.DAILY) R.string.daily else R.string.once
            )
            val next = AlarmScheduler.nextRing(a, now)
            val status = row.findViewById<TextView>(R.id.itemStatus)
            // Order matters: a live snooze is shown over a missed mark, a missed mark over the off
            // state, and the off state over the countdown.
            status.text = when {
                a.isSnoozed(now) -> getString(R.string.snoozed_until, localTime(a.snoozeUntil))
                a.missedAt > 0 -> getString(R.string.missed_at, localTime(a.missedAt))
                !a.enabled -> getString(R.string.saved_off)
                next != null -> getString(R.string.rings_in, untilText(next - now))
                else -> getString(R.string.in_past)
            }
            if (a.isSnoozed(now)) status.setOnClickListener {
                // Clearing the snooze and saving with rescheduling sends the alarm's normal
                // trigger, or a cancel, to AlarmManager.
                a.snoozeUntil = 0
                AlarmStore.save(this, alarms, reschedule = true)
                Toast.makeText(this, R.string.snooze_cancelled, Toast.LENGTH_SHORT).show()
                refresh()
            }
            row.findViewById<SwitchMaterial>(R.id.itemSwitch).apply {
                // The checked state is set before the listener is attached, so filling the row
                // does not fire a save.
                isChecked = a.enabled
                setOnCheckedChangeListener { _, on ->
                    a.enabled = on
                    // Clearing missedAt on arming lets scheduleAll mark the alarm missed again if
                    // its moment is still past; refresh then rebuilds every row, this one
                    // included.
                    if (on) a.missedAt = 0
                    AlarmStore.save(this@MainActivity, alarms, reschedule = true)
                    refresh()
                }
            }
            row.setOnClickListener { showEditDialog(a) }
            alarmContainer.addView(row)
        }
    }

    fun renderWarnings() {
        warnings.removeAllViews()
        val audio = getSystemService(AudioManager::class.java)
        // A silent alarm stream gets a warning row; tapping it runs RenderWarningsAction.
        if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            addWarning(R.string.volume_warning, RenderWarningsAction(audio, this))
        }
        val alarmManager = getSystemService(AlarmManager::class.java)
        // Without the exact-alarm permission, AlarmScheduler falls back to setAndAllowWhileIdle;
        // tapping the warning opens the system screen that grants it to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            addWarning(R.string.exact_warning) {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
                )
            }
        }
    }

    private fun addWarning(text: Int, action: () -> Unit) {
        // The cast relies on item_warning's root view being a TextView.
        val row = layoutInflater.inflate(R.layout.item_warning, warnings, false) as TextView
        row.setText(text)
        row.setOnClickListener { action() }
        warnings.addView(row)
    }

    private fun refresh() {
        renderList()
        renderStatus()
    }

    private fun save(alarm: Alarm) {
        // Removes any alarm with the same id and then appends, so a new alarm, an edited one and
        // an undo all go through the same path; the list is sorted again for display.
        alarms.removeAll(DeleteAlarmFilter(alarm.id))
        alarms.add(alarm)
        AlarmStore.save(this, alarms, reschedule = true)
        refresh()
    }

    private fun deleteAlarm(alarm: Alarm) {
        alarms.removeAll(DeleteAlarmFilter(alarm.id))
        // The cancel is explicit because the alarm is no longer in the list, so no schedule call
        // would reach it; the undo action saves the same object again, and that re-arms it.
        AlarmScheduler.cancel(this, alarm.id)
        AlarmStore.save(this, alarms)
        refresh()
        Snackbar.make(findViewById(android.R.id.content), R.string.deleted_alarm, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { save(alarm) }
            .show()
    }

    /** The crew-rest panel's slot alarm: a one-time UTC alarm at [atEpochMs]. */
    private fun addRestAlarm(name: String, atEpochMs: Long) {
        // The UTC fields are taken to the minute; for example, an instant at 02:30:45 UTC becomes
        // hour 2, minute 30.
        val at = Instant.ofEpochMilli(atEpochMs).atZone(ZoneOffset.UTC)
        save(
            Alarm(
                AlarmStore.nextId(this), name, true, TimeRef.UTC, "UTC", Repeat.ONCE,
                at.year, at.monthValue, at.dayOfMonth, at.hour, at.minute,
            )
        )
    }

    private fun showEditDialog(existing: Alarm?) {
        // Edits go to a copy, so Cancel leaves the stored alarm unchanged. A new alarm defaults to
        // the next hour at minute 0 (14:37 gives 15:00) and takes an id from AlarmStore.nextId as
        // soon as the dialog opens, even if it is then cancelled.
        val work = existing?.copy() ?: run {
            val at = Instant.ofEpochMilli(TimeSync.trueNow(this)).atZone(ZoneId.systemDefault()).plusHours(1)
            Alarm(
                AlarmStore.nextId(this), "", true, TimeRef.LOCAL, ZoneId.systemDefault().id, Repeat.ONCE,
                at.year, at.monthValue, at.dayOfMonth, at.hour, 0,
            )
        }
        val view = layoutInflater.inflate(R.layout.dialog_edit_alarm, null)
        val editName = view.findViewById<EditText>(R.id.editName)
        val zoneInput = view.findViewById<AutoCompleteTextView>(R.id.zoneInput)
        val btnPickTime = view.findViewById<Button>(R.id.btnPickTime)
        val btnPickDate = view.findViewById<Button>(R.id.btnPickDate)
        val previewText = view.findViewById<TextView>(R.id.previewText)
        // Redraws every dependent control from work; each control that changes work calls it
        // afterward.
        val refreshAll = {
            showEditDialogRefreshAll(zoneInput, work, btnPickTime, this, btnPickDate, previewText, DATE_FMT, TIME_FMT)
        }

        editName.setText(existing?.name.orEmpty())
        zoneInput.setAdapter(ZoneAdapter(this))
        // Passing false sets the text without opening the suggestion list.
        if (work.ref == TimeRef.ZONE) zoneInput.setText(ZoneCatalog.labelFor(work.zoneId), false)
        zoneInput.addTextChangedListener(
            ShowEditDialogWatcher(work, zoneInput, btnPickTime, this, btnPickDate, previewText, DATE_FMT, TIME_FMT)
        )
        view.findViewById<RadioGroup>(R.id.refGroup).apply {
            check(
                when (work.ref) {
                    TimeRef.LOCAL -> R.id.refLocal
                    TimeRef.UTC -> R.id.refUtc
                    TimeRef.ZONE -> R.id.refZone
                }
            )
            setOnCheckedChangeListener { _, id ->
                work.ref = when (id) {
                    R.id.refUtc -> TimeRef.UTC
                    R.id.refZone -> TimeRef.ZONE
                    else -> TimeRef.LOCAL
                }
                // On switching to ZONE, typed text is applied only if it resolves; otherwise
                // zoneId keeps its old value until Save checks it.
                if (work.ref == TimeRef.ZONE) showEditDialogApplyZoneFromInput(zoneInput, work)
                refreshAll()
            }
        }
        view.findViewById<RadioGroup>(R.id.repeatGroup).apply {
            check(if (work.repeat == Repeat.DAILY) R.id.repDaily else R.id.repOnce)
            setOnCheckedChangeListener { _, id ->
                work.repeat = if (id == R.id.repDaily) Repeat.DAILY else Repeat.ONCE
                refreshAll()
            }
        }
        btnPickTime.setOnClickListener {
            // The final true gives a 24-hour picker.
            TimePickerDialog(this, { _, h, m ->
                work.hour = h
                work.minute = m
                refreshAll()
            }, work.hour, work.minute, true).show()
        }
        btnPickDate.setOnClickListener {
            // DatePickerDialog counts months from 0 and Alarm counts them from 1; for example,
            // March arrives as 2 and is stored as 3.
            DatePickerDialog(this, { _, y, m, d ->
                work.year = y
                work.month = m + 1
                work.day = d
                refreshAll()
            }, work.year, work.month - 1, work.day).show()
        }
        refreshAll()

        val builder = AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.new_alarm else R.string.edit_alarm)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
        // Delete appears only for an existing alarm.
        if (existing != null) builder.setNeutralButton(R.string.delete) { _, _ -> deleteAlarm(existing) }
        val dialog = builder.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (work.ref == TimeRef.ZONE) {
                // An unresolved zone keeps the dialog open with a toast, and nothing is saved.
                val zone = ZoneCatalog.resolve(zoneInput.text.toString())
                if (zone == null) {
                    Toast.makeText(this, R.string.zone_unresolved, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                work.zoneId = zone
            }
            work.name = editName.text.toString().trim().ifEmpty { getString(R.string.default_alarm_name) }
            // Saving from the dialog always arms the alarm and clears any snooze or missed mark.
            work.enabled = true
            work.snoozeUntil = 0
            work.missedAt = 0
            save(work)
            dialog.dismiss()
        }
    }

    private fun localTime(epoch: Long): String =
        Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).format(DAY_TIME_FMT)

    private fun agoText(ms: Long): String {
        // Uses floor division at each step; for example, 119 minutes shows as 1 hour and 47 hours
        // shows as 1 day.
        val min = ms / 60_000L
        return when {
            min < 60 -> getString(R.string.ago_min, min.toInt())
            min < 24 * 60 -> getString(R.string.ago_hour, (min / 60).toInt())
            else -> getString(R.string.ago_day, (min / (24 * 60)).toInt())
        }
    }

    private fun untilText(ms: Long): String {
        if (ms < 60_000L) return getString(R.string.under_a_minute)
        val min = ms / 60_000L
        return when {
            // For example, 1505 minutes gives 1505 / 1440 = 1 day and 65 / 60 = 1 hour, "1 d 1 h";
            // 75 minutes gives "1 h 15 min".
            min >= 24 * 60 -> "%d d %d h".format(Locale.US, min / (24 * 60), min % (24 * 60) / 60)
            min >= 60 -> "%d h %02d min".format(Locale.US, min / 60, min % 60)
            else -> "%d min".format(Locale.US, min)
        }
    }

    companion object {
        /** A sync younger than this is fresh; older ones age until [TimeSync.STALE_MS]. */
        private const val FRESH_MS = 60L * 60 * 1000
        private val CLOCK_FMT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
        private val DAY_TIME_FMT = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.US)
        private val DATE_FMT = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.US)
        private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

        /** Sets the alarm's zone from the typed text when it resolves to one. */
        fun showEditDialogApplyZoneFromInput(zoneInput: AutoCompleteTextView, work: Alarm) {
            // Text that does not resolve leaves zoneId unchanged.
            ZoneCatalog.resolve(zoneInput.text.toString())?.let { work.zoneId = it }
        }

        /** Refreshes the dialog's time and date buttons and the preview of when the alarm rings. */
        fun showEditDialogRefreshAll(
            zoneInput: AutoCompleteTextView,
            work: Alarm,
            btnPickTime: Button,
            activity: MainActivity,
            btnPickDate: Button,
            previewText: TextView,
            dateFmt: DateTimeFormatter,
            timeFmt: DateTimeFormatter,
        ) {
            zoneInput.visibility = if (work.ref == TimeRef.ZONE) View.VISIBLE else View.GONE
            btnPickTime.text = activity.getString(R.string.pick_time, LocalTime.of(work.hour, work.minute).format(timeFmt))
            // A daily alarm has no date, so the date button shows the daily label.
            btnPickDate.text = if (work.repeat == Repeat.DAILY) activity.getString(R.string.date_daily)
                else activity.getString(R.string.pick_date, LocalDate.of(work.year, work.month, work.day).format(dateFmt))
            // Computed from true time; null means the chosen moment is already past.
            val at = work.scheduledTriggerEpoch(TimeSync.trueNow(activity))
            previewText.text = if (at == null) activity.getString(R.string.in_past) else {
                val instant = Instant.ofEpochMilli(at)
                // The first preview line shows the moment in the alarm's own zone with its offset;
                // the second shows the same instant in UTC and in the device's zone.
                val inZone = instant.atZone(work.zone())
                activity.getString(
                    R.string.preview_line1,
                    "${inZone.format(dateFmt)} ${inZone.format(timeFmt)}",
                    work.refBadge(),
                    work.offsetLabelAt(at),
                ) + "\n" + activity.getString(
                    R.string.preview_line2,
                    instant.atZone(ZoneOffset.UTC).format(timeFmt),
                    instant.atZone(ZoneId.systemDefault()).format(timeFmt),
                )
            }
        }
    }
}
