package com.mk.skyalarms

import java.util.Locale
import kotlin.math.abs

/**
 * Flight times: the user types digits and always sees the complete value
 * in colon form. No format switching — "7" shows 0:07, "930" shows 9:30.
 */
object FlightTime {

    // --- Parsing ---------------------------------------------------------

    /**
     * Parses typed flight times into minutes. Accepts:
     *  - "90m" / "90min" / "90mins" → 90   (explicit minutes)
     *  - "1h" / "1h30" / "1h30m"    → 60 / 90 / 90
     *  - "1:30"                     → colon form
     *  - "1.50" / "1,5"             → decimal hours (max. 2 fractional digits)
     *  - "90"                       → 90 (up to 2 digits: minutes)
     *  - "230"                      → 2 h 30 (3–4 digits: hhmm)
     * Returns null if the value is invalid.
     */
    fun parseMinutes(raw: String): Int? {
        // Spaces are removed everywhere, so "1 h 30" parses like "1h30"; lowercasing lets "1H" and
        // "90MIN" match the patterns below.
        val s = raw.trim().lowercase(Locale.US).replace(" ", "")
        if (s.isEmpty()) return null

        // Explicit minutes are not capped at 59, so "90m" gives 90 and "9999min" gives 9999.
        Regex("^(\\d{1,4})(m|min|mins)$").find(s)?.let { return it.groupValues[1].toInt() }

        // The minutes part allows at most 59 and an optional trailing "m"; "1h" leaves group 2
        // empty, which counts as 0.
        Regex("^(\\d{1,2})h(?:([0-5]?\\d)m?)?$").find(s)?.let {
            val h = it.groupValues[1].toInt()
            val mStr = it.groupValues[2].ifEmpty { "0" }
            return h * 60 + mStr.toInt()
        }

        // Hours take up to three digits, so "120:00" gives 7200 minutes.
        Regex("^(\\d{1,3}):([0-5]\\d)$").find(s)?.let {
            return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()
        }

        // Must run after the colon check; "1,5" and "1.5" both mean 1.5 h, so 90 minutes. "1.50"
        // gives 1.5 × 60 = 90, while "15.3" gives 918.
        Regex("^(\\d{1,3})[.,](\\d{1,2})$").find(s)?.let {
            val hours = "${it.groupValues[1]}.${it.groupValues[2]}".toDouble()
            return Math.round(hours * 60.0).toInt()
        }

        // Up to two digits are minutes; three or four digits are read as hhmm.
        Regex("^(\\d{1,4})$").find(s)?.let {
            val d = it.groupValues[1]
            if (d.length <= 2) return d.toInt()
            val hh = d.substring(0, d.length - 2).toInt()
            val mm = d.substring(d.length - 2).toInt()
            // "975" is rejected because 75 is more than 59; "930" gives 9×60+30 = 570.
            return if (mm > 59) null else hh * 60 + mm
        }

        return null
    }

    // --- Keypad ----------------------------------------------------------

    /** Max digits accepted without a dot (hhmm). */
    const val KEYPAD_MAX_DIGITS = 4

    /** The keypad display: colon format, or "x h" with a dot. "" → "0:00". */
    fun keypadDisplay(digits: String): String {
        if (digits.isEmpty()) return "0:00"
        if (digits.contains('.')) return "$digits h"
        // Padding to three characters splits "7" into hours "0" and minutes "07", which shows as
        // 0:07.
        val s = digits.padStart(3, '0')
        val h = s.substring(0, s.length - 2).trimStart('0').ifEmpty { "0" }
        return "$h:${s.substring(s.length - 2)}"
    }

    /** Whether the keypad input converts to minutes. */
    fun keypadValid(digits: String): Boolean = keypadMinutes(digits) != null

    /**
     * Without a dot: the last two digits are minutes, the rest hours.
     * With a dot: decimal hours (at most 2 fractional places). "" = 0.
     * Examples: "7"→7, "12"→12, "930"→570, "15.3"→15.3h=918.
     */
    fun keypadMinutes(digits: String): Int? {
        // Empty keypad input counts as zero minutes and is valid, which differs from parseMinutes,
        // where empty gives null.
        if (digits.isEmpty()) return 0
        if (digits.contains('.')) {
            if (digits.endsWith('.')) return null // "12." is invalid
            // Dotted input goes through the decimal-hours pattern, so the integer part can have at
            // most three digits and the fraction at most two.
            return parseMinutes(digits)           // decimal hours
        }
        val s = digits.padStart(3, '0')
        // With a dot ruled out and digits only, these conversions succeed in practice; the null
        // fallback only covers non-digit characters.
        val hours = s.substring(0, s.length - 2).toIntOrNull() ?: return null
        val mm = s.substring(s.length - 2).toIntOrNull() ?: return null
        if (mm > 59) return null
        return hours * 60 + mm
    }

    /** Push a key. Without a dot, at most KEYPAD_MAX_DIGITS digits (leading
     *  zeros dropped); a further digit is ignored. At most 2 digits after
     *  the dot; a second dot is ignored. */
    fun keypadPush(digits: String, d: Char): String = when {
        // A leading dot becomes "0." so the display reads "0. h" and not ". h".
        d == '.' ->
            if (digits.contains('.')) digits
            else if (digits.isEmpty()) "0." else "$digits."

        d.isDigit() -> when {
            digits.contains('.') ->
                if (digits.substringAfter('.').length < 2) digits + d else digits
            else -> (digits + d).trimStart('0')
                .takeIf { it.length <= KEYPAD_MAX_DIGITS } ?: digits
        }
        else -> digits
    }

    /** Delete last character. */
    fun keypadBack(digits: String): String =
        if (digits.isEmpty()) digits else digits.dropLast(1)

    // --- Output ----------------------------------------------------------

    /** 1:50, 0:07 — colon form. */
    fun toColon(minutes: Int): String {
        val a = abs(minutes)
        // The sign is added separately so -67 shows as "-1:07" and not "-1:-07".
        return "%s%d:%02d".format(Locale.US, if (minutes < 0) "-" else "", a / 60, a % 60)
    }

    /** 0150, 0007 — hhmm form. */
    fun toHhmm(minutes: Int): String {
        val a = abs(minutes)
        return "%s%02d%02d".format(Locale.US, if (minutes < 0) "-" else "", a / 60, a % 60)
    }

    /** 1.8 — decimal hours, one place. */
    fun toDecimal(minutes: Int): String =
        String.format(Locale.US, "%.1f", minutes / 60.0)

    /** "1:50   ·   0150   ·   1.8 h" — all forms at once. */
    fun toAllForms(minutes: Int): String =
        "${toColon(minutes)}   ·   ${toHhmm(minutes)}   ·   ${toDecimal(minutes)} h"

    // --- Summation (list) -------------------------------------------------

    data class Sum(val totalMinutes: Int, val counted: Int, val rejected: List<String>)

    /** Sums the entries; unparseable ones are collected as rejected. */
    fun sum(entries: List<String>): Sum {
        var total = 0
        var counted = 0
        val rejected = mutableListOf<String>()
        for (entry in entries) {
            val e = entry.trim()
            // Blank entries are skipped, so they are neither counted nor rejected.
            if (e.isEmpty()) continue
            val m = parseMinutes(e)
            if (m == null) rejected.add(e) else { total += m; counted++ }
        }
        return Sum(total, counted, rejected)
    }

    /**
     * Splits at spaces, tabs, commas, semicolons and line breaks into individual entries. A decimal
     * comma ("1,5") and the spaces of a spaced value ("1 h 30", "1h 30", "90 min") don't split.
     */
    fun splitEntries(raw: String): List<String> =
        raw.split(ENTRY_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }

    private val ENTRY_SEPARATOR = Regex(
        "[\\n;\\t]" +
            "|(?<!(?<![^\\s,;])\\d{1,3}),|,(?!\\d{1,2}(?![^\\s,;]))" +    // a comma, not a decimal one
            "|(?<![ h])(?<!(?<![^\\s,;])\\d{1,4}) +|(?<=\\d) +(?![ hm])" + // spaces, not "1 h" or "90 min"
            "|(?<=h) +(?!\\d{1,2}m?(?![^\\s,;]))",                         // nor the minutes of "1h 30"
        RegexOption.IGNORE_CASE
    )

    // --- Clock times -----------------------------------------------------

    /** Clock strings: "930", "9:30", "0930", optional trailing "Z" → minutes since midnight. */
    fun parseClock(raw: String): Int? {
        // A lowercase "z" is also removed, so "0930z" is accepted.
        val s = raw.trim().replace(" ", "").removeSuffix("z").removeSuffix("Z")
        if (s.isEmpty()) return null
        Regex("^(\\d{1,2}):([0-5]\\d)$").find(s)?.let {
            val h = it.groupValues[1].toInt()
            if (h > 23) return null
            return h * 60 + it.groupValues[2].toInt()
        }
        Regex("^(\\d{3,4})$").find(s)?.let {
            // "930" pads to "0930", which gives 9:30; "2400" is rejected by the h > 23 check.
            val d = it.groupValues[1].padStart(4, '0')
            val h = d.substring(0, 2).toInt(); val m = d.substring(2).toInt()
            if (h > 23 || m > 59) return null
            return h * 60 + m
        }
        return null
    }

    /** Clock string, e.g. 0930, 1700. */
    fun clockHhmm(minOfDay: Int): String =
        "%02d%02d".format(Locale.US, (minOfDay / 60) % 24, minOfDay % 60)

    /** Distance between two times of day — overnight if end <= start. */
    fun spanMinutes(startMinOfDay: Int, endMinOfDay: Int): Int {
        val d = endMinOfDay - startMinOfDay
        // Equal start and end give a full 24 hours, not 0.
        return if (d <= 0) d + 24 * 60 else d
    }
}
