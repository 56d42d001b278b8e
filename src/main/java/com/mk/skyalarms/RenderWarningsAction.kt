/*
 * Raises the alarm stream volume one step and shows the system volume UI, then redraws the
 * activity's warnings 400 ms later via the warnings view.
 */
package com.mk.skyalarms

import android.media.AudioManager

class RenderWarningsAction(
    private val am: AudioManager,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        am.adjustStreamVolume(
            AudioManager.STREAM_ALARM,
            AudioManager.ADJUST_RAISE,
            AudioManager.FLAG_SHOW_UI
        )

        activity.warnings.postDelayed({
            activity.renderWarnings()
        }, 400)
    }
}
