package com.mk.skyalarms

/** Splits an in-flight rest window into equal slots with a handover between consecutive slots. */
object RestPlanner {
    /** Margin left after take-off and before landing when a window is suggested from a sector. */
    const val SECTOR_MARGIN_MIN = 30
    /** A slot shorter than this is no rest at all: the plan gives no slots. */
    const val MIN_SLOT_MIN = 20
    /** A slot shorter than this is planned, with a warning. */
    const val SHORT_SLOT_MIN = 60

    data class Slot(val index: Int, val startEpoch: Long, val endEpoch: Long, val minutes: Int)

    data class Plan(
        val slots: List<Slot>,
        val warning: String?,
        val perSlotMinutes: Int,
        val usableMinutes: Int,
        val handoverMinutes: Int,
    )

    /** The sector less [SECTOR_MARGIN_MIN] at each end, or null when nothing is left. */
    fun suggestWindow(takeOffEpoch: Long, landingEpoch: Long): Pair<Long, Long>? {
        val start = takeOffEpoch + SECTOR_MARGIN_MIN * 60_000L
        val end = landingEpoch - SECTOR_MARGIN_MIN * 60_000L
        return if (end > start) start to end else null
    }

    fun plan(startEpoch: Long, endEpoch: Long, periods: Int, handoverMin: Int): Plan {
        // Whole minutes, truncated: a window of 90.9 minutes counts as 90.
        val windowMin = ((endEpoch - startEpoch) / 60_000L).toInt()
        val handovers = (periods - 1) * handoverMin
        val usable = windowMin - handovers
        // Example: a 600 min window, 3 periods and 15 min handovers give handovers 30, usable 570
        // and 190 min per slot. Any remainder minutes go unused at the end.
        val perSlot = if (usable > 0) usable / periods else 0
        // A slot under MIN_SLOT_MIN, or no usable time at all, gives an empty plan. The reported
        // usable minutes are clamped to 0 or more.
        if (perSlot < MIN_SLOT_MIN) {
            return Plan(
                emptyList(),
                "A $windowMin min window is too short to rest in $periods periods with $handoverMin min handovers.",
                perSlot, usable.coerceAtLeast(0), handovers,
            )
        }
        val slots = (0 until periods).map { i ->
            val start = startEpoch + i * (perSlot + handoverMin) * 60_000L
            Slot(i + 1, start, start + perSlot * 60_000L, perSlot)
        }
        val warning = if (perSlot < SHORT_SLOT_MIN) "Each period is only $perSlot min." else null
        return Plan(slots, warning, perSlot, usable, handovers)
    }
}
