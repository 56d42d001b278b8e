/*
 * Exercises the Times and Rest panels of MainActivity by typing into their fields, clicking their
 * buttons and reading the texts they render. A fresh activity is launched before each test, so no
 * input carries over. click idles the main looper after each press, so results rendered through
 * posted work are in place before the assertions. Rest results are read as the children of
 * restResults that contain a slotTimes view, which skips summary rows in the same container.
 */
package com.mk.skyalarms

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launchMain().get()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nav(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
    }

    private fun restCards() = activity.findViewById<LinearLayout>(R.id.restResults).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.filter { it.findViewById<View>(R.id.slotTimes) != null }
    }

    @Test
    fun flightTimesWithNightBySunAndByAFixedWindow() {
        nav(R.id.navTimes)
        click(R.id.timesDate)
        // The flight date feeds the sun-based night calculation, so it is set before any times.
        pickDate(LocalDate.of(2030, 3, 20))
        type(R.id.blockOff, "1650")
        type(R.id.blockOn, "2010")
        type(R.id.takeOff, "1700")
        type(R.id.landing, "2000")
        type(R.id.position, "0, 0")
        click(R.id.timesCalc)
        // Block 1650–2010 is 200 min, 3.3 h, and trip 1700–2000 is 3:00; day 1:32 plus night 1:28
        // adds up to the trip, so night is split over takeoff to landing, not over block time.
        assertEquals(
            "Block 3:20   ·   0320   ·   3.3 h\nTrip 3:00   ·   0300   ·   3.0 h\n" +
                "Day 1:32   ·   0132   ·   1.5 h\nNight 1:28   ·   0128   ·   1.5 h",
            activity.text(R.id.timesResult)
        )
        // The position 0, 0 is echoed as degrees and decimal minutes with hemisphere letters.
        assertEquals("Night by civil twilight at N00 00.0  E00 00.0.", activity.text(R.id.timesNote))
        // Degrees with decimal minutes and decimal degrees both normalise to the same form, since
        // 0.94 degrees is 56.4 minutes.
        for (pos in listOf("27 56.626N 82 28.856W", "27.94N 82.48W")) {
            type(R.id.position, pos)
            click(R.id.timesCalc)
            assertTrue(pos, activity.text(R.id.timesNote).startsWith("Night by civil twilight at N27 56."))
        }

        // Choosing the fixed basis reveals the night window fields.
        click(R.id.basisFixed)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fixedGroup).visibility)
        type(R.id.nightFrom, "1900")
        type(R.id.nightTo, "0500")
        click(R.id.timesCalc)
        // With night fixed at 1900–0500 UTC, the 1700–2000 trip has 2:00 of day before 1900 and
        // 1:00 of night after it.
        assertTrue(activity.text(R.id.timesResult).endsWith("Day 2:00   ·   0200   ·   2.0 h\nNight 1:00   ·   0100   ·   1.0 h"))
        assertEquals("Night 1900–0500 UTC.", activity.text(R.id.timesNote))
    }

    @Test
    fun keypadAddsAndSubtracts() {
        nav(R.id.navTimes)
        // The presses enter 130 + 45 − 20, read as 1:30, 0:45 and 0:20, for a total of 115 min,
        // shown as 1.9 h.
        listOf(R.id.k1, R.id.k3, R.id.k0, R.id.kPlus, R.id.k4, R.id.k5, R.id.kMinus, R.id.k2, R.id.k0, R.id.kEquals)
            .forEach(::click)
        assertEquals("1:55", activity.text(R.id.calcTotal))
        assertEquals("0155   ·   1.9 h", activity.text(R.id.calcForms))
        assertEquals("1:30   + 0:45   \u2212 0:20", activity.text(R.id.calcTape))
    }

    @Test
    fun adderTotalsAndListsRejectedEntries() {
        nav(R.id.navTimes)
        // 1:30, 45 and 2.5 count as 1:30, 0:45 and 2:30, 4.75 h in all shown as 4.8, while x9 is
        // listed as not counted.
        type(R.id.adderInput, "1:30, 45 2.5 x9")
        click(R.id.adderTotal)
        assertEquals("Total 4:45   ·   0445   ·   4.8 h from 3 entries\nNot counted: x9", activity.text(R.id.adderResult))
        // 1,5 is read with a decimal comma as 1:30 and 1 h 30 as a single 1:30 entry, so two
        // entries total 3:00 and no rejected line appears.
        type(R.id.adderInput, "1,5 1 h 30")
        click(R.id.adderTotal)
        assertEquals("Total 3:00   ·   0300   ·   3.0 h from 2 entries", activity.text(R.id.adderResult))
    }

    @Test
    fun restPlanOverMidnightInThreePeriodsAndASlotAlarmInTheList() {
        nav(R.id.navRest)
        type(R.id.restStart, "2300")
        type(R.id.restEnd, "0500")
        click(R.id.periods3)
        // 2300–0500 crosses midnight for 360 min; two 10-minute handovers leave 340, three periods
        // of 113 min (1:53) use 339, and the spare minute falls at the end, so the last period
        // ends 0459Z.
        click(R.id.restPlan)
        assertEquals(
            listOf("2300Z – 0053Z", "0103Z – 0256Z", "0306Z – 0459Z"),
            restCards().map { it.text(R.id.slotTimes) }
        )
        assertTrue(shownTexts(activity.findViewById(R.id.restResults))
            .contains("3 periods of 1:53 · rest 5:40 · handovers 0:20"))

        // A slot's alarm button adds a one-time UTC alarm at the end of that period, named after
        // it.
        restCards().first().findViewById<View>(R.id.slotAlarm).performClick()
        nav(R.id.navAlarms)
        val row = activity.rows().single()
        assertEquals(listOf("UTC", "Rest period 1 ends", "0053Z"),
            listOf(row.text(R.id.itemBadge), row.text(R.id.itemName), row.text(R.id.itemTime)))
        val alarm = AlarmStore.load(activity).single()
        assertTrue(alarm.enabled && alarm.ref == TimeRef.UTC && alarm.repeat == Repeat.ONCE)
        assertTrue(row.text(R.id.itemStatus).startsWith("Rings in"))
    }

    @Test
    fun aWindowSuggestedFromTheFlightSector() {
        nav(R.id.navTimes)
        // For a 2200–0400 sector the suggestion keeps 30 min clear after takeoff and before
        // landing, giving 2230–0330, and 290 usable minutes split into two 2:25 periods.
        type(R.id.takeOff, "2200")
        type(R.id.landing, "0400")
        type(R.id.position, "0, 0")
        click(R.id.timesCalc)
        nav(R.id.navRest)
        click(R.id.restFromSector)
        // The suggestion appears in a dialog, and only accepting it fills the start and end fields
        // and replans.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("2230", "0330"), listOf(activity.text(R.id.restStart), activity.text(R.id.restEnd)))
        assertEquals(listOf("2230Z – 0055Z", "0105Z – 0330Z"), restCards().map { it.text(R.id.slotTimes) })
    }

    @Test
    fun aBadHandoverIsRefused() {
        nav(R.id.navRest)
        type(R.id.restStart, "0100")
        type(R.id.restEnd, "0400")
        // A 200-minute handover is longer than the whole 180-minute window, so planning is refused
        // with a toast and no result views are added.
        type(R.id.restHandover, "200")
        click(R.id.restPlan)
        assertEquals(activity.getString(R.string.rest_bad_handover), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.restResults).childCount)
    }
}
