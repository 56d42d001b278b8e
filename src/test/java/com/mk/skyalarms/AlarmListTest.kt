/*
 * Drives the alarm list of MainActivity through the shared test helpers. Each test launches the
 * activity with launchMain, which waits for the network time sync. It then adds, edits or deletes
 * alarms through the alarm dialog and checks both the rendered rows and what AlarmStore.load reads
 * back. Rows are read in the child order of the alarm container, so list assertions also pin the
 * sort order. Stored alarms outlive the activity, which the last test relies on when it builds a
 * new one.
 */
package com.mk.skyalarms

import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AlarmListTest {
    /**
     * A fixed day far enough ahead that one-time alarms set on it are still in the future when the
     * tests run, so they stay armed and show a countdown.
     */
    private val day = LocalDate.of(2030, 1, 1)

    @Test
    fun zoneAlarmByAirportCodeAndUtcAlarmAreListedInRingingOrder() {
        val activity = launchMain().get()
        // The UTC alarm is added first at 06:00Z, yet the Doha alarm sorts ahead of it because
        // 08:00 in Doha rings at 05:00Z, so rows follow the ringing moment and not the order of
        // entry or the clock time shown.
        activity.addAlarm("Wake", R.id.refUtc, date = day, hour = 6)
        activity.findViewById<View>(R.id.btnAdd).performClick()
        val dialog = latestDialog()
        // The lowercase airport code is typed into the zone field, and the check on zoneId below
        // shows it is stored as the resolved zone id and not as typed.
        dialog.fill("Pickup", R.id.refZone, zone = "doh", date = day, hour = 8)
        // 08:00 in Doha is 05:00Z; the preview says so before saving.
        assertTrue(dialog.findViewById<TextView>(R.id.previewText)!!.text.toString()
            .contains("Doha (UTC+03:00)\n= 05:00 UTC"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val rows = activity.rows()
        assertEquals(listOf("Doha", "UTC"), rows.map { it.text(R.id.itemBadge) })
        assertEquals(listOf("Pickup", "Wake"), rows.map { it.text(R.id.itemName) })
        // A zone alarm shows the wall-clock time of its zone with a colon, while a UTC alarm shows
        // four digits with a Z suffix.
        assertEquals(listOf("08:00", "0600Z"), rows.map { it.text(R.id.itemTime) })
        assertEquals("Tue 01 Jan 2030", rows[0].text(R.id.itemDate))
        assertTrue(rows[0].text(R.id.itemStatus).startsWith("Rings in"))
        assertEquals("Asia/Qatar", AlarmStore.load(activity).single { it.name == "Pickup" }.zoneId)
        // The next-alarm line names the earliest enabled alarm, here Pickup at 05:00Z.
        assertTrue(activity.text(R.id.nextAlarmLine).startsWith("Next: Pickup"))
    }

    @Test
    fun aZoneThatDoesNotResolveIsReportedAndNotSaved() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.btnAdd).performClick()
        val dialog = latestDialog()
        dialog.fill(ref = R.id.refZone, zone = "Atlantis")
        // A zone that does not resolve leaves the dialog open with a toast and writes nothing, so
        // the entry can be corrected in place.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.zone_unresolved), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertTrue(AlarmStore.load(activity).isEmpty())
    }

    @Test
    fun editDisarmDeleteAndUndo() {
        val activity = launchMain().get()
        // An empty name falls back to the default_alarm_name string, and a daily repeat shows
        // Every day where a date would be.
        activity.addAlarm("", R.id.refLocal, daily = true, hour = 7)
        assertEquals(activity.getString(R.string.default_alarm_name), activity.rows().single().text(R.id.itemName))
        assertEquals("Every day", activity.rows().single().text(R.id.itemDate))

        // Tapping a row reopens the dialog prefilled from that alarm, and the time button carries
        // a Time: prefix.
        activity.rows().single().performClick()
        latestDialog().apply {
            assertEquals("07:00", findViewById<TextView>(R.id.btnPickTime)!!.text.removePrefix("Time: "))
            // Only the name and the time change here, and saving replaces the single row instead
            // of adding a second one.
            fill(name = "Report", hour = 5, minute = 30)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val edited = activity.rows().single()
        assertEquals(listOf("Report", "05:30"), listOf(edited.text(R.id.itemName), edited.text(R.id.itemTime)))

        // Turning the switch off is stored at once, with no dialog, and empties the next-alarm
        // line because no enabled alarm is left.
        edited.findViewById<SwitchMaterial>(R.id.itemSwitch).performClick()
        assertFalse(AlarmStore.load(activity).single().enabled)
        assertEquals(activity.getString(R.string.saved_off), activity.rows().single().text(R.id.itemStatus))
        assertEquals(activity.getString(R.string.no_alarm_set), activity.text(R.id.nextAlarmLine))

        activity.rows().single().performClick()
        // The edit dialog's neutral button deletes the alarm, and idling the main looper lets the
        // deletion and its snackbar post before the store and the rows are checked.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AlarmStore.load(activity).isEmpty())
        // With no alarms, the container holds a single hint row in place of alarm rows.
        assertEquals(activity.getString(R.string.empty_hint), shownTexts(activity.rows().single()).single())
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals("Report", AlarmStore.load(activity).single().name)
        assertEquals(listOf("Report"), activity.rows().map { it.text(R.id.itemName) })
    }

    @Test
    fun newIdsAreNotThoseOfStoredOrDeletedAlarms() {
        val activity = launchMain().get()
        activity.addAlarm("A", R.id.refUtc, hour = 1, daily = true)
        activity.addAlarm("B", R.id.refUtc, hour = 2, daily = true)
        // B's id is kept before deletion so the test can check that C, added while B could still
        // be undone, does not take it.
        val idB = AlarmStore.load(activity).single { it.name == "B" }.id
        activity.rows().single { it.text(R.id.itemName) == "B" }.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        activity.addAlarm("C", R.id.refUtc, hour = 3, daily = true)
        // The ?. lets the test go on if the snackbar is no longer shown after C is added, and
        // either way the stored ids must all differ.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.performClick()
        val ids = AlarmStore.load(activity).map { it.id }
        assertEquals(ids.distinct(), ids)
        assertFalse(AlarmStore.load(activity).single { it.name == "C" }.id == idB)
    }

    @Test
    fun alarmsSurviveRecreationAndARestart() {
        val controller = launchMain()
        controller.get().addAlarm("Kept", R.id.refZone, zone = "Asia/Tokyo", date = day, hour = 9)
        controller.recreate()
        assertEquals(listOf("Kept"), controller.get().rows().map { it.text(R.id.itemName) })
        // The old activity is torn down fully and a fresh one is built, as at a cold start, so
        // awaitSync is called here because launchMain is bypassed.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        again.awaitSync()
        val row = again.rows().single()
        // The Tokyo zone alarm shows Tokyo Narita as its badge, while the stored zone id stays
        // Asia/Tokyo.
        assertEquals(listOf("Tokyo Narita", "09:00"), listOf(row.text(R.id.itemBadge), row.text(R.id.itemTime)))
        assertEquals("Asia/Tokyo", AlarmStore.load(again).single().zoneId)
    }
}
