/*
 * Handles a time-sync result, where non-null means success. On success it reschedules all alarms
 * and redraws the list. A forced sync also shows a success or failure toast. Status and warnings
 * are redrawn in every case.
 */
package com.mk.skyalarms

import android.widget.Toast

class SyncNowCallback(
    private val force: Boolean,
    private val activity: MainActivity
) : (Long?) -> Unit {
    override fun invoke(result: Long?) {
        if (result != null) {
            if (force) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.time_synced),
                    Toast.LENGTH_SHORT
                ).show()
            }

            AlarmScheduler.scheduleAll(activity)
            activity.renderList()
        } else if (force) {
            Toast.makeText(
                activity,
                activity.getString(R.string.sync_failed),
                Toast.LENGTH_SHORT
            ).show()
        }

        activity.renderStatus()
        activity.renderWarnings()
    }
}
