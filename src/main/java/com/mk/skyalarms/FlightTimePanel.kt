/*
 * Builds a flight-time screen. It parses typed clock times, reports the take-off and landing times
 * to a callback, and shows block, trip, day and night durations for a chosen UTC date. It also
 * runs two calculators. calculate turns the air window into epoch milliseconds on that date and
 * rolls the end past midnight when needed. It then gets the night overlap from either sunSplit or
 * fixedSplit, depending on the toggle. The keypad keeps its state in calcDigits, calcTotalMin,
 * calcOp and calcTape, which calcCommit and calcReset change and renderCalc redraws after every
 * key.
 */
package com.mk.skyalarms

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * The flight-time panel: block times + take-off/landing + day/night (fixed | sun) →
 * every format, plus two standalone calculators — an H:MM keypad and a running adder.
 */
class FlightTimePanel(
    private val ctx: Context,
    private val root: View,
    /** Called with the parsed take-off and landing times when the sector is pushed. */
    private val onSectorChanged: (takeOff: Int?, landing: Int?) -> Unit,
) {
    /** nightMillis is the night overlap in milliseconds; note is the explanation shown under the result. */
    private data class Split(val nightMillis: Long, val note: String)

    private val dateBtn: MaterialButton = root.findViewById(R.id.timesDate)
    private val blockOff: EditText = root.findViewById(R.id.blockOff)
    private val blockOn: EditText = root.findViewById(R.id.blockOn)
    private val takeOff: EditText = root.findViewById(R.id.takeOff)
    private val landing: EditText = root.findViewById(R.id.landing)

    private val basis: MaterialButtonToggleGroup = root.findViewById(R.id.nightBasis)
    private val sunGroup: LinearLayout = root.findViewById(R.id.sunGroup)
    private val fixedGroup: LinearLayout = root.findViewById(R.id.fixedGroup)
    private val position: EditText = root.findViewById(R.id.position)
    private val nightFrom: EditText = root.findViewById(R.id.nightFrom)
    private val nightTo: EditText = root.findViewById(R.id.nightTo)
    private val fixedZone: MaterialButtonToggleGroup = root.findViewById(R.id.fixedZone)

    private val calcBtn: Button = root.findViewById(R.id.timesCalc)
    private val resultView: TextView = root.findViewById(R.id.timesResult)
    private val noteView: TextView = root.findViewById(R.id.timesNote)

    // ── calculators ─────────────────────────────────────────────────────────────
    private val adderInput: EditText = root.findViewById(R.id.adderInput)
    private val adderTotal: Button = root.findViewById(R.id.adderTotal)
    private val adderClear: Button = root.findViewById(R.id.adderClear)
    private val adderResult: TextView = root.findViewById(R.id.adderResult)

    private val calcTotalView: TextView = root.findViewById(R.id.calcTotal)
    private val calcFormsView: TextView = root.findViewById(R.id.calcForms)
    private val calcTapeView: TextView = root.findViewById(R.id.calcTape)
    private val calcEntryView: TextView = root.findViewById(R.id.calcEntry)

    /** The keys typed for the current keypad entry. */
    private var calcDigits = ""
    /**
     * Running keypad total in minutes. It may go negative, because calcCommit subtracts without a
     * floor.
     */
    private var calcTotalMin = 0
    /**
     * Sign applied to the next committed entry. It is only ever '+' or '-', and calcCommit resets
     * it to '+' on equals.
     */
    private var calcOp = '+'
    /**
     * Display strings of the committed entries, in order, such as "+ 1:30".
     */
    private val calcTape = ArrayList<String>()

    private val dateFmt = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.US)
    /**
     * This device-clock default is replaced in init by the TimeSync date.
     */
    private var date: LocalDate = LocalDate.now(ZoneOffset.UTC)
    /**
     * Holds the last position that parsed, under KEY_POS, across panel instances.
     */
    private val prefs = ctx.getSharedPreferences("sky_alarms", Context.MODE_PRIVATE)

    init {
        // The picked date is a UTC calendar day, so epochFor treats every clock entry as UTC on
        // this day.
        date = Instant.ofEpochMilli(TimeSync.trueNow(ctx)).atZone(ZoneOffset.UTC).toLocalDate()
        renderDate()
        dateBtn.setOnClickListener {
            // DatePickerDialog uses zero-based months, hence monthValue - 1 here and m + 1 in the
            // callback.
            DatePickerDialog(ctx, { _, y, m, d ->
                date = LocalDate.of(y, m + 1, d)
                renderDate()
            }, date.year, date.monthValue - 1, date.dayOfMonth).show()
        }

        // Restores the position that sunSplit saved after its last successful parse.
        position.setText(prefs.getString(KEY_POS, "") ?: "")
        // Both groups are checked before the listener below is attached, so that listener does not
        // set the starting visibility of sunGroup and fixedGroup.
        basis.check(R.id.basisSun)
        fixedZone.check(R.id.fixedUtc)

        basis.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val sun = checkedId == R.id.basisSun
            sunGroup.visibility = if (sun) View.VISIBLE else View.GONE
            fixedGroup.visibility = if (sun) View.GONE else View.VISIBLE
        }

        calcBtn.setOnClickListener { calculate() }

        // ── adder ──
        adderTotal.setOnClickListener { totalUp() }
        adderClear.setOnClickListener {
            adderInput.setText("")
            adderResult.visibility = View.GONE
        }

        // ── keypad ──
        val digits = listOf(
            R.id.k0 to "0", R.id.k1 to "1", R.id.k2 to "2", R.id.k3 to "3", R.id.k4 to "4",
            R.id.k5 to "5", R.id.k6 to "6", R.id.k7 to "7", R.id.k8 to "8", R.id.k9 to "9",
            R.id.kDot to "."
        )
        digits.forEach { (id, key) ->
            root.findViewById<Button>(id).setOnClickListener {
                // Each key string is fed through keypadPush one character at a time, and the
                // display is redrawn after every press.
                key.forEach { c -> calcDigits = FlightTime.keypadPush(calcDigits, c) }
                renderCalc()
            }
        }
        root.findViewById<Button>(R.id.kBack).setOnClickListener {
            calcDigits = FlightTime.keypadBack(calcDigits)
            renderCalc()
        }
        root.findViewById<Button>(R.id.kClear).setOnClickListener { calcReset() }
        root.findViewById<Button>(R.id.kPlus).setOnClickListener { calcCommit('+') }
        root.findViewById<Button>(R.id.kMinus).setOnClickListener { calcCommit('-') }
        root.findViewById<Button>(R.id.kEquals).setOnClickListener { calcCommit(null) }
        renderCalc()

        // ── take-off / landing → alarm sector ──
        takeOff.onFocus { pushSector() }
        landing.onFocus { pushSector() }
    }

    private fun renderDate() { dateBtn.text = ctx.getString(R.string.pick_date, date.format(dateFmt)) }

    /** Reports the current take-off / landing times to the listener. */
    private fun pushSector() {
        onSectorChanged(
            FlightTime.parseClock(takeOff.text.toString()),
            FlightTime.parseClock(landing.text.toString())
        )
    }

    /**
     * Minutes after UTC midnight of the picked date. For example, 90 gives 01:30 UTC on that date.
     */
    private fun epochFor(minOfDay: Int): Long =
        date.atStartOfDay(ZoneOffset.UTC).plusMinutes(minOfDay.toLong()).toInstant().toEpochMilli()

    /** A time-of-day that lands before the window opened means the sector crossed midnight. */
    private fun rollForward(start: Long, end: Long): Long =
        if (end > start) end else end + 24 * 3_600_000L

    /**
     * Sums the free-text adder. Entries that cannot be read are listed after the total instead of
     * failing the whole sum.
     */
    private fun totalUp() {
        val entries = FlightTime.splitEntries(adderInput.text.toString())
        // With nothing to add, an earlier result is hidden so a stale total is not left on screen.
        if (entries.isEmpty()) {
            Toast.makeText(ctx, R.string.adder_nothing, Toast.LENGTH_SHORT).show()
            adderResult.visibility = View.GONE
            return
        }
        val sum = FlightTime.sum(entries)
        val text = StringBuilder(
            ctx.getString(R.string.adder_result, FlightTime.toAllForms(sum.totalMinutes), sum.counted)
        )
        if (sum.rejected.isNotEmpty()) {
            text.append(ctx.getString(R.string.adder_rejected, sum.rejected.joinToString(", ")))
        }
        adderResult.text = text.toString()
        adderResult.visibility = View.VISIBLE
    }

    // ── keypad logic ────────────────────────────────────────────────────────────

    /** Fold the entry in, then either remember a sign or close the sum (null = equals). */
    private fun calcCommit(next: Char?) {
        // An entry keypadMinutes cannot read leaves the total, tape and operator unchanged; only a
        // toast is shown.
        val m = FlightTime.keypadMinutes(calcDigits)
        if (m == null) {
            Toast.makeText(
                ctx, ctx.getString(R.string.calc_invalid, FlightTime.keypadDisplay(calcDigits)),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // With no digits typed, for example pressing plus twice, only the operator below changes
        // and nothing is added to the tape.
        if (calcDigits.isNotEmpty()) {
            // For example, a total of 90 with calcOp '-' and an entry of 45 minutes leaves 45 and
            // adds "− 0:45" to the tape.
            calcTotalMin = if (calcOp == '+') calcTotalMin + m else calcTotalMin - m
            calcTape.add("${if (calcOp == '+') "+" else "\u2212"} ${FlightTime.toColon(m)}")
            calcDigits = ""
        }
        // Equals closes the current step but keeps the total, so the next entry is added to it.
        calcOp = next ?: '+'
        renderCalc()
    }

    private fun calcReset() {
        calcTotalMin = 0
        calcDigits = ""
        calcOp = '+'
        calcTape.clear()
        renderCalc()
    }

    private fun renderCalc() {
        calcTotalView.text = FlightTime.toColon(calcTotalMin)
        calcFormsView.text = "${FlightTime.toHhmm(calcTotalMin)}   \u00b7   " +
            "${FlightTime.toDecimal(calcTotalMin)} h"
        calcEntryView.text = FlightTime.keypadDisplay(calcDigits)
        // The entry is drawn in the warning colour while keypadValid rejects it, before any commit
        // is tried.
        calcEntryView.setTextColor(
            ctx.getColor(if (FlightTime.keypadValid(calcDigits)) R.color.sky_text else R.color.sky_warn)
        )
        // The tape lists the committed entries; while an entry is being typed, the pending
        // operator is appended.
        val tape = calcTape.joinToString("   ").removePrefix("+ ")
        val nextOp = if (calcOp == '-') "\u2212" else "+"
        // The leading "+ " of the first committed entry is stripped, so a tape of "+ 1:30" and "−
        // 0:45" shows "1:30   − 0:45". The pending sign is appended only while digits are typed.
        calcTapeView.text = when {
            calcDigits.isEmpty() -> tape
            tape.isEmpty() -> nextOp
            else -> "$tape   $nextOp"
        }
    }

    private fun calculate() {
        val bOut = FlightTime.parseClock(blockOff.text.toString())
        val bIn = FlightTime.parseClock(blockOn.text.toString())
        val t0 = FlightTime.parseClock(takeOff.text.toString())
        val t1 = FlightTime.parseClock(landing.text.toString())
        val haveBlocks = bOut != null && bIn != null
        val haveTrip = t0 != null && t1 != null
        // One complete pair is enough; a lone block or take-off time counts as missing.
        if (!haveBlocks && !haveTrip) {
            Toast.makeText(ctx, R.string.times_need_input, Toast.LENGTH_LONG).show(); return
        }
        // The sector is reported even if the night split below aborts.
        pushSector()

        val lines = StringBuilder()
        if (haveBlocks) lines.append(
            ctx.getString(R.string.res_block, FlightTime.toAllForms(FlightTime.spanMinutes(bOut!!, bIn!!)))
        )
        if (haveTrip) {
            if (lines.isNotEmpty()) lines.append('\n')
            lines.append(
                ctx.getString(R.string.res_trip, FlightTime.toAllForms(FlightTime.spanMinutes(t0!!, t1!!)))
            )
        }

        // Take-off→landing when given, otherwise the block times.
        val airFrom = if (haveTrip) t0!! else bOut!!
        // Without a take-off/landing pair, haveBlocks must hold, so the block times become the air
        // window.
        val airTo = if (haveTrip) t1!! else bIn!!
        val start = epochFor(airFrom)
        // A take-off at 23:10 and a landing at 01:20 rolls the landing forward 24 h, giving 130
        // minutes. Equal times give 1440 minutes, because only an end strictly after the start is
        // kept.
        val end = rollForward(start, epochFor(airTo))
        val airMin = ((end - start) / 60_000L).toInt()

        // Any basis other than basisFixed uses the sun.
        val split = if (basis.checkedButtonId == R.id.basisFixed) fixedSplit(start, end)
        else sunSplit(start, end)
        // A null split means a toast was already shown, and the previous result and note stay as
        // they were.
        split ?: return
        val nightMin = (split.nightMillis / 60_000L).toInt()

        // The floor keeps day time from going negative if the night figure exceeds the air
        // minutes.
        lines.append('\n').append(
            ctx.getString(R.string.res_day, FlightTime.toAllForms((airMin - nightMin).coerceAtLeast(0)))
        ).append('\n').append(ctx.getString(R.string.res_night, FlightTime.toAllForms(nightMin)))

        resultView.text = lines.toString()
        resultView.visibility = View.VISIBLE
        noteView.text = split.note
        noteView.visibility = View.VISIBLE
    }

    /** Night time from the sun's position at the entered coordinates. */
    private fun sunSplit(start: Long, end: Long): Split? {
        val raw = position.text.toString().trim()
        // A position that cannot be parsed is not saved, so the stored value is always one that
        // parsed.
        val ll = SolarCalc.parseLatLon(raw) ?: run {
            Toast.makeText(ctx, R.string.times_need_position, Toast.LENGTH_LONG).show(); return null
        }
        prefs.edit().putString(KEY_POS, raw).apply()
        val (lat, lon) = ll
        val nightIv = SolarCalc.nightIntervals(start, end, lat, lon)
        val nightMillis = SolarCalc.overlapMillis(start, end, nightIv)
        val note = buildString {
            append(ctx.getString(R.string.note_night_basis_sun, prettyPos(lat, lon)))
            // No night intervals at all is reported as polar day. A window that is night from
            // start to end is reported as polar night, but only when the first case does not
            // apply.
            if (nightMillis == 0L && nightIv.isEmpty()) append("  ").append(ctx.getString(R.string.note_polar_day))
            else if (nightMillis == end - start) append("  ").append(ctx.getString(R.string.note_polar_night))
        }
        return Split(nightMillis, note)
    }

    private fun fixedSplit(start: Long, end: Long): Split? {
        val nightFromMin = FlightTime.parseClock(nightFrom.text.toString())
        val nightToMin = FlightTime.parseClock(nightTo.text.toString())
        if (nightFromMin == null || nightToMin == null) {
            Toast.makeText(ctx, R.string.times_need_night_window, Toast.LENGTH_LONG).show()
            return null
        }
        // Any selection other than fixedLocal, including none, is treated as UTC.
        val utc = fixedZone.checkedButtonId != R.id.fixedLocal
        val zone = if (utc) ZoneOffset.UTC else ZoneId.systemDefault()
        // The night window's clock times are read in the chosen zone, while start and end stay in
        // UTC epoch milliseconds.
        val nightIv = SolarCalc.fixedNightIntervals(start, end, zone, nightFromMin, nightToMin)
        val nightMillis = SolarCalc.overlapMillis(start, end, nightIv)
        // Falls back to "local" when the catalog has no city for the device zone.
        val city = if (utc) "UTC" else ZoneCatalog.cityFor(ZoneId.systemDefault().id) ?: "local"
        val note = ctx.getString(
            R.string.note_night_basis_fixed, FlightTime.clockHhmm(nightFromMin), FlightTime.clockHhmm(nightToMin), city
        )
        return Split(nightMillis, note)
    }

    /**
     * Formats as hemisphere letter, degrees and decimal minutes. For example, -33.5 and 151.25
     * give "S33 30.0  E151 15.0".
     */
    private fun prettyPos(lat: Double, lon: Double): String {
        fun part(v: Double, pos: String, neg: String): String {
            val h = if (v >= 0) pos else neg
            val a = abs(v)
            val d = a.toInt()
            val m = (a - d) * 60.0
            return String.format(Locale.US, "%s%02d %04.1f", h, d, m)
        }
        return "${part(lat, "N", "S")}  ${part(lon, "E", "W")}"
    }

    companion object {
        /**
         * Preference key read in init and written by sunSplit.
         */
        private const val KEY_POS = "times_last_position"
    }

}

/** Runs [block] when the view loses focus. */
private inline fun TextView.onFocus(crossinline block: () -> Unit) {
    // This replaces any focus listener already set on the view, and the block runs on every loss
    // of focus, even when the text is unchanged.
    setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) block() }
}
