/*
 * Turns a typed rest window into evenly split rest slots and can hand each slot's end time to an
 * alarm callback. Clock fields are read as minutes after UTC midnight on the chosen duty date and
 * converted to UTC epoch milliseconds, with the end moved to the next day when it is not after the
 * start. The window, selected split count and handover minutes go to RestPlanner.plan, and the
 * results list is rebuilt with a summary, any warning and one card per slot. The sector button
 * needs sectorTakeoff and sectorLanding to be set by the owner first; it fills both fields from
 * RestPlanner.suggestWindow and then plans.
 */
package com.mk.skyalarms

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Rest-period planner. Takes a rest window and a split count, shows each slot's times
 * (UTC + local) and length, and can set an alarm at each slot end.
 */
class CrewRestPanel(
    private val ctx: Context,
    /** Layout the panel's views are found in. */
    private val root: View,
    /** Called when the user taps "set alarm" on a slot. Provides a display name and a UTC epoch-ms. */
    private val onSetAlarm: (name: String, atEpochMs: Long) -> Unit,
) {
    private val dateBtn = root.findViewById<MaterialButton>(R.id.restDate)
    private val startField = root.findViewById<EditText>(R.id.restStart)
    private val endField = root.findViewById<EditText>(R.id.restEnd)
    private val fromSector = root.findViewById<MaterialButton>(R.id.restFromSector)
    private val periods = root.findViewById<MaterialButtonToggleGroup>(R.id.restPeriods)
    private val handover = root.findViewById<EditText>(R.id.restHandover)
    private val planBtn = root.findViewById<Button>(R.id.restPlan)
    private val results = root.findViewById<LinearLayout>(R.id.restResults)

    /**
     * HHmm text is what gets written back into the start and end fields and shown on cards;
     * hmColon is used only for the local-time line.
     */
    private val hmFmt = DateTimeFormatter.ofPattern("HHmm", Locale.US)
    private val hmColon = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    private val dateFmt = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.US)

    /** UTC date the duty begins on. */
    private var date: LocalDate = LocalDate.now(ZoneOffset.UTC)

    /** Current sector's takeoff and landing (minutes since UTC midnight), if any. */
    var sectorTakeoff: Int? = null
    var sectorLanding: Int? = null

    init {
        // Overwrites the initializer's device-clock date with the UTC date of the instant
        // TimeSync.trueNow returns.
        date = Instant.ofEpochMilli(TimeSync.trueNow(ctx)).atZone(ZoneOffset.UTC).toLocalDate()
        renderDate()
        dateBtn.setOnClickListener {
            // The picker's months are zero-based, hence monthValue - 1 going in and m + 1 coming
            // back.
            DatePickerDialog(
                ctx,
                { _, y, m, d -> date = LocalDate.of(y, m + 1, d); renderDate() },
                date.year, date.monthValue - 1, date.dayOfMonth,
            ).show()
        }
        // Two periods is the default, matching the fallback in periodCount.
        periods.check(R.id.periods2)
        planBtn.setOnClickListener { plan() }
        fromSector.setOnClickListener { suggestFromSector() }
    }

    private fun renderDate() {
        dateBtn.text = ctx.getString(R.string.pick_date, date.format(dateFmt))
    }

    /**
     * Any other id, including no checked button, counts as 2.
     */
    private fun periodCount(): Int = when (periods.checkedButtonId) {
        R.id.periods3 -> 3
        R.id.periods4 -> 4
        else -> 2
    }

    private fun suggestFromSector() {
        val take = sectorTakeoff
        val land = sectorLanding
        if (take == null || land == null) {
            Toast.makeText(ctx, R.string.rest_need_sector, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.rest_sector_title)
            .setMessage(R.string.rest_sector_msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val start = epochFor(date, take)
                // Both sector times are placed on the same duty date, so a landing after midnight
                // needs rolling; e.g. takeoff 1380 (23:00) and landing 300 (05:00) give a 6-hour
                // sector.
                val end = rollForward(start, epochFor(date, land))
                // A null result is treated as the sector being too short to rest in.
                val w = RestPlanner.suggestWindow(start, end)
                if (w == null) {
                    Toast.makeText(ctx, R.string.rest_sector_too_short, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // The suggestion is written back as clock text and re-read by plan(), so it uses
                // the same parsing path as manual entry.
                startField.setText(Instant.ofEpochMilli(w.first).atZone(ZoneOffset.UTC).format(hmFmt))
                endField.setText(Instant.ofEpochMilli(w.second).atZone(ZoneOffset.UTC).format(hmFmt))
                plan()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * minOfDay is minutes after UTC midnight of day, e.g. 90 on any date is 01:30 UTC.
     */
    private fun epochFor(day: LocalDate, minOfDay: Int): Long =
        day.atStartOfDay(ZoneOffset.UTC).plusMinutes(minOfDay.toLong()).toInstant().toEpochMilli()

    /** If the end clock-time is not after the start (landing after midnight), roll it forward a day. */
    private fun rollForward(start: Long, end: Long): Long =
        if (end > start) end else end + 24 * 3_600_000L

    private fun plan() {
        // Clearing first means any early return leaves an empty list instead of an old plan.
        results.removeAllViews()
        val s = FlightTime.parseClock(startField.text.toString())
        val e = FlightTime.parseClock(endField.text.toString())
        if (s == null || e == null) {
            Toast.makeText(ctx, R.string.rest_need_window, Toast.LENGTH_LONG).show()
            return
        }
        val startEpoch = epochFor(date, s)
        // E.g. start 2200 and end 0400 give a 6-hour window across midnight; equal start and end
        // give a full 24 hours, because equal is not treated as after.
        val endEpoch = rollForward(startEpoch, epochFor(date, e))

        val ho = handover.text.toString().trim()
        // Blank input uses 10 minutes, while 0 through 120 are accepted as typed; anything else
        // shows a toast and the return inside the inline let leaves plan() itself.
        val handoverMin = if (ho.isEmpty()) DEFAULT_HANDOVER_MIN
            else ho.toIntOrNull().let { n ->
                if (n == null || n < 0 || n > MAX_HANDOVER_MIN) {
                    Toast.makeText(ctx, R.string.rest_bad_handover, Toast.LENGTH_LONG).show()
                    return
                }
                n
            }

        val out = RestPlanner.plan(startEpoch, endEpoch, periodCount(), handoverMin)

        // With no slots, the planner's warning, or the generic window message if it gave none, is
        // the only output.
        if (out.slots.isEmpty()) {
            addNote(out.warning ?: ctx.getString(R.string.rest_need_window), warn = true)
            return
        }

        addNote(
            ctx.getString(
                R.string.rest_summary,
                out.slots.size,
                FlightTime.toColon(out.perSlotMinutes),
                FlightTime.toColon(out.usableMinutes),
                FlightTime.toColon(out.handoverMinutes),
            ),
            warn = false,
        )
        // A warning is shown below the summary and above the slot cards.
        out.warning?.let { addNote(it, warn = true) }

        val inflater = LayoutInflater.from(ctx)
        for (slot in out.slots) {
            // Inflating with attachToRoot false lets the card pick up layout params from results
            // while it is still added explicitly at the end of the loop.
            val card = inflater.inflate(R.layout.item_rest_slot, results, false)
            card.findViewById<TextView>(R.id.slotTitle).text =
                ctx.getString(R.string.rest_slot, slot.index)
            val fmtSlotStart = Instant.ofEpochMilli(slot.startEpoch).atZone(ZoneOffset.UTC).format(hmFmt)
            val fmtSlotEnd = Instant.ofEpochMilli(slot.endEpoch).atZone(ZoneOffset.UTC).format(hmFmt)
            card.findViewById<TextView>(R.id.slotTimes).text =
                ctx.getString(R.string.rest_slot_times, fmtSlotStart, fmtSlotEnd)
            // Local times use the device's default zone at the moment the plan is drawn, so they
            // do not update if the zone changes later.
            val fmtLocalStart = Instant.ofEpochMilli(slot.startEpoch).atZone(ZoneId.systemDefault()).format(hmColon)
            val fmtLocalEnd = Instant.ofEpochMilli(slot.endEpoch).atZone(ZoneId.systemDefault()).format(hmColon)
            card.findViewById<TextView>(R.id.slotLocal).text =
                ctx.getString(R.string.rest_slot_local, fmtLocalStart, fmtLocalEnd)
            card.findViewById<TextView>(R.id.slotLength).text =
                FlightTime.toAllForms(slot.minutes)

            card.findViewById<MaterialButton>(R.id.slotAlarm).setOnClickListener {
                val name = ctx.getString(R.string.rest_alarm_name, slot.index)
                // The slot's end, in UTC epoch ms, is the alarm time; each tap calls the callback
                // again.
                onSetAlarm(name, slot.endEpoch)
                Toast.makeText(
                    ctx,
                    ctx.getString(R.string.rest_alarm_set, fmtSlotEnd, slot.index),
                    Toast.LENGTH_LONG,
                ).show()
            }
            results.addView(card)
        }
    }

    /**
     * Notes are plain TextViews appended in call order, and warn only changes their colour.
     */
    private fun addNote(text: String, warn: Boolean) {
        results.addView(
            TextView(ctx).apply {
                this.text = text
                textSize = 12f
                setPadding(4, 4, 4, 12)
                setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (warn) R.color.sky_warn else R.color.sky_text_dim,
                    ),
                )
            },
        )
    }

    /**
     * The handover limits are in minutes and both bounds are inclusive.
     */
    private companion object {
        const val DEFAULT_HANDOVER_MIN = 10
        const val MAX_HANDOVER_MIN = 120
    }
}
