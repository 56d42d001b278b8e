/*
 * Calls RestPlanner directly, without Android: plan with a window in epoch milliseconds, a period
 * count and a handover in minutes, and suggestWindow with a sector's start and end.
 */
package com.mk.skyalarms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RestPlannerTest {
    private val min = 60_000L

    @Test
    fun aWindowTooShortToRestInGivesNoSlotsButAWarning() {
        val plan = RestPlanner.plan(0, 45 * min, 2, 10)
        assertTrue(plan.slots.isEmpty())
        assertNotNull(plan.warning)
        assertTrue(RestPlanner.plan(0, 15 * min, 2, 20).slots.isEmpty())
    }

    @Test
    fun shortSlotsArePlannedWithAWarningAndTheRemainderIsLeftAtTheEnd() {
        // 101 min minus one 10-minute handover leaves 91, split into two 45-minute periods, so the
        // spare minute stays after the last period, which ends at 100.
        val plan = RestPlanner.plan(0, 101 * min, 2, 10)
        assertEquals(listOf(1 to (0L to 45 * min), 2 to (55 * min to 100 * min)),
            plan.slots.map { it.index to (it.startEpoch to it.endEpoch) })
        assertEquals(listOf(45, 91, 10), listOf(plan.perSlotMinutes, plan.usableMinutes, plan.handoverMinutes))
        assertNotNull(plan.warning)
        assertNull(RestPlanner.plan(0, 130 * min, 2, 10).warning)
    }

    @Test
    fun aSectorWithNothingLeftAfterItsMarginsSuggestsNoWindow() {
        // With 30 min cut from each end, a 60-minute sector leaves nothing, while a 61-minute one
        // leaves one minute.
        assertNull(RestPlanner.suggestWindow(0, 60 * min))
        assertEquals(31 * min to 32 * min, RestPlanner.suggestWindow(min, 62 * min))
    }
}
