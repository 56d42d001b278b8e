package com.mk.skyalarms

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A single alarm. The user thinks in wall-clock time of the chosen zone. */
data class Alarm(
    val id: Int,
    var name: String,
    var enabled: Boolean,
    var ref: TimeRef,
    var zoneId: String,      // IANA zone id, used when ref == ZONE
    var repeat: Repeat,
    // Local wall-clock components in the alarm's zone.
    var year: Int,
    var month: Int,   // 1..12
    var day: Int,
    var hour: Int,
    var minute: Int,
    var snoozeUntil: Long = 0,   // epoch millis; 0 = no active snooze
    var missedAt: Long = 0,      // epoch millis; 0 = not missed
) {
    fun zone(): ZoneId = when (ref) {
        TimeRef.UTC -> ZoneOffset.UTC
        TimeRef.LOCAL -> ZoneId.systemDefault()
        // An unparsable or blank zoneId falls back to the device zone instead of throwing, so
        // scheduling and display keep working.
        TimeRef.ZONE -> try { ZoneId.of(zoneId) } catch (e: Exception) { ZoneId.systemDefault() }
    }

    /**
     * Next epoch-millis to fire strictly after [nowEpoch], or null if a
     * one-time alarm's moment is not after [nowEpoch]. An active snooze wins
     * over the regular schedule.
     */
    fun nextTriggerEpoch(nowEpoch: Long): Long? {
        // A snooze only counts while it lies in the future; a stale snoozeUntil is ignored and the
        // regular schedule applies.
        if (snoozeUntil > nowEpoch) return snoozeUntil
        return scheduledTriggerEpoch(nowEpoch)
    }

    /** Next regular (non-snooze) scheduled fire strictly after [nowEpoch], or null. */
    fun scheduledTriggerEpoch(nowEpoch: Long): Long? {
        val z = zone()
        return when (repeat) {
            Repeat.ONCE -> try {
                // A wall-clock time that falls in a DST gap is shifted forward by
                // ZonedDateTime.of; an invalid date such as 31 February throws and yields null.
                val t = ZonedDateTime.of(year, month, day, hour, minute, 0, 0, z).toInstant()
                    .toEpochMilli()
                if (t > nowEpoch) t else null
            } catch (e: Exception) { null }
            Repeat.DAILY -> {
                // First occurrence in local calendar terms; advance a day at a
                // time until strictly after now (DST safe).
                var cand = Instant.ofEpochMilli(nowEpoch).atZone(z).toLocalDate()
                    .atTime(hour, minute).atZone(z)
                // Stepping in local days keeps the wall-clock time across offset changes, e.g.
                // 07:00 stays 07:00 after a DST switch even though that day is 23 or 25 hours
                // long.
                while (cand.toInstant().toEpochMilli() <= nowEpoch) {
                    cand = cand.toLocalDate().plusDays(1).atTime(hour, minute).atZone(z)
                }
                cand.toInstant().toEpochMilli()
            }
        }
    }

    fun isSnoozed(nowEpoch: Long): Boolean = snoozeUntil > nowEpoch

    fun refBadge(): String = when (ref) {
        TimeRef.UTC -> "UTC"
        TimeRef.LOCAL -> "LCL"
        TimeRef.ZONE -> cityLabel()
    }

    fun cityLabel(): String =
        ZoneCatalog.cityFor(zoneId) ?: zoneId.substringAfterLast('/').replace('_', ' ')

    fun timeString(): String = "%02d:%02d".format(Locale.US, hour, minute)

    /**
     * Hero time line: HH:MM normally. For a UTC alarm the displayed
     * wall-clock IS the target UTC instant, so show the Zulu compact
     * form ("0700Z") — the Z is only for UTC.
     */
    fun timeDisplay(): String {
        // Hour 7, minute 0 gives "0700Z"; other refs fall through to "07:00".
        if (ref == TimeRef.UTC) return "%02d%02dZ".format(Locale.US, hour, minute)
        return timeString()
    }

    fun dateString(): String {
        if (repeat == Repeat.DAILY) return "Every day"
        return try {
            val zdt = ZonedDateTime.of(year, month, day, hour, minute, 0, 0, zone())
            zdt.format(DATE_FMT)
        } catch (e: Exception) {
            "$day/$month/$year"
        }
    }

    /** "UTC+07:00" style offset label for the zone, at the given instant. */
    fun offsetLabelAt(epoch: Long): String {
        val zdt = Instant.ofEpochMilli(epoch).atZone(zone())
        val off = zdt.offset.id // "Z" or "+07:00"
        // ZoneOffset.UTC reports its id as "Z", so it is rewritten to keep the "UTC+hh:mm" shape.
        return "UTC" + (if (off == "Z") "+00:00" else off)
    }

    companion object {
        private val DATE_FMT = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.US)
    }
}
