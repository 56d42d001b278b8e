package com.mk.skyalarms

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Minimal NOAA-style sunrise/sunset.
 */
object SolarCalc {
    sealed class Event {
        data class At(val epochMillis: Long) : Event()
        /** alwaysUp = true → midnight sun (no sunset); false → polar night (no sunrise). */
        data class Never(val alwaysUp: Boolean) : Event()
    }

    const val ZENITH_CIVIL = 96.0        // ~6° below horizon
    const val ZENITH_OFFICIAL = 90.833   // sunrise/sunset disc

    fun event(date: LocalDate, latDeg: Double, lonDeg: Double, sunrise: Boolean, zenith: Double = ZENITH_CIVIL): Event {
        val n = date.dayOfYear
        val lngHour = lonDeg / 15.0
        // Approximate day-of-year fraction at the event: 6h local for rise, 18h for set, shifted
        // by longitude hours.
        val t = n + ((if (sunrise) 6.0 else 18.0) - lngHour) / 24.0
        val M = 0.9856 * t - 3.289
        var L = M + 1.916 * sinDeg(M) + 0.020 * sinDeg(2 * M) + 282.634
        L = norm(L, 360.0)
        var RA = atanDeg(0.91764 * tanDeg(L))
        RA = norm(RA, 360.0)
        // Puts RA in the same 90° quadrant as L, since atan only returns -90..90. Dropping this
        // shifts events by up to 12 hours.
        RA += Math.floor(L / 90.0) * 90.0 - Math.floor(RA / 90.0) * 90.0
        RA /= 15.0
        val sinDec = 0.39782 * sinDeg(L)
        val cosDec = cosDeg(asinDeg(sinDec))
        // cosH is the cosine of the sun's hour angle when it reaches the zenith; outside [-1, 1]
        // the sun never crosses that altitude that day.
        val cosH = (cosDeg(zenith) - sinDec * sinDeg(latDeg)) / (cosDec * cosDeg(latDeg))
        // Sun stays below the zenith all day, so there is no sunrise or sunset, only darkness.
        if (cosH > 1) return Event.Never(false)
        if (cosH < -1) return Event.Never(true)
        var H = if (sunrise) 360.0 - acosDeg(cosH) else acosDeg(cosH)
        H /= 15.0
        val T = H + RA - 0.06571 * t - 6.622
        // Wrapping to [0,24) keeps the result on the same UTC date, so at far east or west
        // longitudes the event may fall a day before or after the solar day it belongs to.
        val ut = norm(T - lngHour, 24.0)
        // ut in [0,24) → midnight UTC of `date` + ut hours.
        val base = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // The result is always rounded to whole milliseconds.
        return Event.At(base + Math.round(ut * 3600.0 * 1000.0))
    }

    private fun sinDeg(d: Double) = Math.sin(Math.toRadians(d))
    private fun cosDeg(d: Double) = Math.cos(Math.toRadians(d))
    private fun tanDeg(d: Double) = Math.tan(Math.toRadians(d))
    private fun asinDeg(x: Double) = Math.toDegrees(Math.asin(x))
    private fun acosDeg(x: Double) = Math.toDegrees(Math.acos(x))
    private fun atanDeg(x: Double) = Math.toDegrees(Math.atan(x))
    private fun norm(v: Double, rng: Double): Double { val r = v % rng; return if (r < 0) r + rng else r }

    /**
     * Real (sun) night intervals overlapping [fromEpoch..toEpoch], computed on UTC days.
     * Night runs from one day's sunset to the next day's sunrise, so it sizes itself to the
     * season (short in summer, long in winter). Returns merged [start,end) millis ranges.
     */
    fun nightIntervals(fromEpoch: Long, toEpoch: Long, latDeg: Double, lonDeg: Double, zenith: Double = ZENITH_CIVIL): List<LongRange> {
        val out = ArrayList<LongRange>()
        // One extra day on each side, so a night that starts before fromEpoch or ends after
        // toEpoch is still found.
        val startDate = Instant.ofEpochMilli(fromEpoch).atZone(ZoneOffset.UTC).toLocalDate().minusDays(1)
        val endDate = Instant.ofEpochMilli(toEpoch).atZone(ZoneOffset.UTC).toLocalDate().plusDays(1)
        var d = startDate
        while (!d.isAfter(endDate)) {
            val set = event(d, latDeg, lonDeg, sunrise = false, zenith = zenith)
            // Night is paired with the following day's sunrise, so each interval ends the next
            // morning.
            val nextR = event(d.plusDays(1), latDeg, lonDeg, sunrise = true, zenith = zenith)
            when {
                set is Event.Never && !set.alwaysUp -> {
                    // polar night: whole UTC day is sun-dark
                    val a = d.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                    out.add(a until (a + 86_400_000L))
                }
                set is Event.Never && set.alwaysUp -> { /* midnight sun: no sun-dark window */ }
                set is Event.At && nextR is Event.At ->
                    out.add(set.epochMillis until nextR.epochMillis)
                set is Event.At && nextR is Event.Never && !nextR.alwaysUp -> {
                    // polar night ahead: dark until the day after the next
                    val a = d.plusDays(2).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                    out.add(set.epochMillis until a)
                }
                else -> { /* midnight-sun stretch: skip */ }
            }
            d = d.plusDays(1)
        }
        // Adjacent polar-night days and overlapping evening intervals collapse into single ranges
        // here.
        return mergeOverlaps(out)
    }

    /**
     * Fixed manual night window in the picked zone every night. If start>end it crosses midnight
     * (e.g. 22:00→06:30). Returns merged [start,end) millis ranges across [fromEpoch..toEpoch].
     */
    fun fixedNightIntervals(fromEpoch: Long, toEpoch: Long, zone: ZoneId, startMinOfDay: Int, endMinOfDay: Int): List<LongRange> {
        val out = ArrayList<LongRange>()
        var d = Instant.ofEpochMilli(fromEpoch).atZone(zone).toLocalDate().minusDays(1)
        val last = Instant.ofEpochMilli(toEpoch).atZone(zone).toLocalDate().plusDays(1)
        while (!d.isAfter(last)) {
            // Offsets are added to zoned midnight, so on DST-change days the wall-clock result can
            // differ from startMinOfDay by the shift.
            val a = d.atStartOfDay(zone).plusMinutes(startMinOfDay.toLong())
            // Equal start and end goes to the else branch and yields a full 24-hour window.
            val b = if (endMinOfDay > startMinOfDay)
                d.atStartOfDay(zone).plusMinutes(endMinOfDay.toLong())
            else
                d.plusDays(1).atStartOfDay(zone).plusMinutes(endMinOfDay.toLong())
            out.add(a.toInstant().toEpochMilli() until b.toInstant().toEpochMilli())
            d = d.plusDays(1)
        }
        return mergeOverlaps(out)
    }

    /** Total millis of [fromEpoch..toEpoch] that overlap any interval. */
    fun overlapMillis(fromEpoch: Long, toEpoch: Long, intervals: List<LongRange>): Long {
        var total = 0L
        for (r in intervals) {
            val s = maxOf(fromEpoch, r.first)
            // Ranges are inclusive in LongRange, so last + 1 turns them back into exclusive ends.
            val e = minOf(toEpoch, r.last + 1)
            if (e > s) total += e - s
        }
        return total
    }

    /** Parses a latitude/longitude pair from decimal degrees or degrees + decimal minutes. */
    fun parseLatLon(raw: String): Pair<Double, Double>? {
        // Uppercased so lowercase hemisphere letters match the N/S/E/W classes.
        val s = raw.trim().uppercase(Locale.US)
        if (s.isEmpty()) return null
        // "lat, lon" as decimal degrees.
        val dec = Regex("^(-?\\d{1,2}(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d{1,3}(?:\\.\\d+)?)$").find(s)
        if (dec != null) {
            val la = dec.groupValues[1].toDouble()
            val lo = dec.groupValues[2].toDouble()
            if (kotlin.math.abs(la) <= 90 && kotlin.math.abs(lo) <= 180) return la to lo
            return null
        }
        // Degrees + minutes, each axis marked by a hemisphere letter: N27 56.626 W82 28.856
        val latH = parseOneAxis(s, isLat = true) ?: return null
        val lonH = parseOneAxis(s, isLat = false) ?: return null
        return latH to lonH
    }

    /** Parse one axis from a DDM string. Accepts a leading/trailing hemi letter and either
     *  decimal degrees ("27.94" = 27° + 56.4 min), packed DDMM ("2756.626") or space-separated
     *  ("27 56.626") minutes. Returns signed degrees. */
    private fun parseOneAxis(s: String, isLat: Boolean): Double? {
        val hemis = if (isLat) "NS" else "EW"
        // A letter leads its value only in a string that opens with one; otherwise "27 56.6N 82 28.9W"
        // would pair the latitude letter with the longitude.
        val hemiFirst = s.first() in "NSEW"
        // "DEG MIN" with the hemi letter before or after it.
        if (hemiFirst) Regex("([$hemis])\\s*(\\d{1,3})\\s+(\\d{1,2}(?:\\.\\d+)?)").find(s)?.let {
            return build(it.groupValues[1], it.groupValues[2].toInt(), it.groupValues[3].toDouble(), isLat)
        }
        Regex("(\\d{1,3})\\s+(\\d{1,2}(?:\\.\\d+)?)\\s*([$hemis])").find(s)?.let {
            return build(it.groupValues[3], it.groupValues[1].toInt(), it.groupValues[2].toDouble(), isLat)
        }
        // Packed/decimal-minutes: 2756.626 (hemi first) or 27.94E (hemi last)
        if (hemiFirst) Regex("([$hemis])\\s*(\\d+(?:\\.\\d+)?)").find(s)?.let {
            val (d, m) = splitPacked(it.groupValues[2]) ?: return null
            return build(it.groupValues[1], d, m, isLat)
        }
        Regex("(\\d+(?:\\.\\d+)?)\\s*([$hemis])").find(s)?.let {
            val (d, m) = splitPacked(it.groupValues[1]) ?: return null
            return build(it.groupValues[2], d, m, isLat)
        }
        return null
    }

    /** A bare numeric like "2756.626" or "0628.341" → (deg, minutes). Follows the DDMM layout. */
    private fun splitPacked(numeric: String): Pair<Int, Double>? {
        val dot = numeric.indexOf('.')
        val intPart = if (dot >= 0) numeric.substring(0, dot) else numeric
        val frac = if (dot >= 0) numeric.substring(dot) else ""
        if (intPart.isEmpty()) return null
        // Four or more integer digits means DDMM or DDDMM; fewer means decimal degrees, e.g.
        // "27.94" → 27 and 56.4 minutes.
        return if (intPart.length >= 4) {
            // degrees = all but last 2 digits, minutes = last 2 digits + fraction
            val degS = intPart.substring(0, intPart.length - 2)
            val d = degS.toIntOrNull() ?: return null
            val minS = intPart.substring(intPart.length - 2) + frac
            val m = minS.toDoubleOrNull() ?: return null
            d to m
        } else {
            // plain decimal degrees, e.g. "27.94" → 27° + 56.4'
            val v = numeric.toDoubleOrNull() ?: return null
            val deg = v.toInt()
            deg to (v - deg) * 60.0
        }
    }

    private fun build(hemi: String, deg: Int, min: Double, isLat: Boolean): Double? {
        // Minutes must lie in [0, 60).
        if (min >= 60 || min < 0) return null
        var v = deg + min / 60.0
        if (isLat && v > 90) return null
        if (!isLat && v > 180) return null
        // Southern and western hemispheres are negative; N and E stay positive.
        if (hemi == "S" || hemi == "W") v = -v
        return v
    }

    /** Merge overlapping [a,b) millis intervals. */
    private fun mergeOverlaps(list: List<LongRange>): List<LongRange> {
        if (list.isEmpty()) return list
        val sorted = list.sortedBy { it.first }
        val out = ArrayList<LongRange>()
        var cur = sorted[0]
        for (i in 1 until sorted.size) {
            val n = sorted[i]
            // Ranges that touch, with the next first equal to cur.last + 1, also merge.
            if (n.first <= cur.last + 1) cur = cur.first..maxOf(cur.last, n.last)
            else { out.add(cur); cur = n }
        }
        out.add(cur)
        return out
    }
}
