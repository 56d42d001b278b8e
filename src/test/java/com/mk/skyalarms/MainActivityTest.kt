/*
 * Checks the main screen right after launch: the local and UTC clocks, the empty-list hint and the
 * next-alarm line. It then checks that each bottom navigation item shows one of the three panels
 * and hides the other two.
 */
package com.mk.skyalarms

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheMainScreenAndTheBottomNavigationSwitchesPanels() {
        val activity = launchMain().get()
        assertTrue(activity.text(R.id.clockLocal).matches(Regex("\\d\\d:\\d\\d:\\d\\d LCL")))
        assertTrue(activity.window.decorView.let(::shownTexts).contains(activity.getString(R.string.empty_hint)))
        assertTrue(activity.text(R.id.clockUtc).endsWith("Z UTC"))
        assertEquals(activity.getString(R.string.no_alarm_set), activity.text(R.id.nextAlarmLine))

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        val panels = listOf(R.id.alarmsPanel, R.id.timesPanel, R.id.restPanel)
        // Collects the panels whose visibility is VISIBLE, so a one-item result proves that the
        // other two are hidden.
        fun shown() = panels.filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(R.id.alarmsPanel), shown())
        nav.selectedItemId = R.id.navTimes
        assertEquals(listOf(R.id.timesPanel), shown())
        nav.selectedItemId = R.id.navRest
        assertEquals(listOf(R.id.restPanel), shown())
        nav.selectedItemId = R.id.navAlarms
        assertEquals(listOf(R.id.alarmsPanel), shown())
    }
}
