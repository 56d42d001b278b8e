/*
 * Watches the zone text field of the alarm edit dialog. After each change, and only while the
 * working alarm's reference is ZONE, it applies the field's text to that alarm, then passes the
 * field, the buttons, the preview and both formatters to MainActivity's refresh. The before-change
 * and on-change callbacks do nothing.
 */
package com.mk.skyalarms

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import java.time.format.DateTimeFormatter

class ShowEditDialogWatcher(
    private val work: Alarm,
    private val zoneInput: AutoCompleteTextView,
    private val btnPickTime: Button,
    private val activity: MainActivity,
    private val btnPickDate: Button,
    private val previewText: TextView,
    private val dateFmt: DateTimeFormatter,
    private val timeFmt: DateTimeFormatter
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Typing is ignored while the alarm uses another time reference, so the zone field never
        // alters such an alarm.
        if (work.ref != TimeRef.ZONE) return

        // The zone is applied first so that the refresh below reads the updated alarm.
        MainActivity.showEditDialogApplyZoneFromInput(zoneInput, work)
        MainActivity.showEditDialogRefreshAll(
            zoneInput = zoneInput,
            work = work,
            btnPickTime = btnPickTime,
            activity = activity,
            btnPickDate = btnPickDate,
            previewText = previewText,
            dateFmt = dateFmt,
            timeFmt = timeFmt
        )
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
        // Not used
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Not used
    }
}
