package com.mk.skyalarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    private companion object {
        /**
         * Caps the blocking sync so the goAsync window ends quickly.
         */
        const val BOOT_SYNC_TIMEOUT_MS = 2500
    }

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Only on a real boot; other actions reaching this receiver keep the previous time
            // sync.
            TimeSync.invalidate(appContext)
        }
        // Schedule right away, then again once a time sync has run on a
        // background thread (goAsync keeps the receiver alive meanwhile).
        AlarmScheduler.scheduleAll(appContext)
        val pending = goAsync()
        Thread {
            try {
                TimeSync.syncBlocking(appContext, BOOT_SYNC_TIMEOUT_MS)
                AlarmScheduler.scheduleAll(appContext)
            } catch (_: Exception) { // intentionally ignored
            } finally {
                // finish() must run even when the sync throws, or the broadcast stays pending
                // until the system gives up on it.
                pending.finish()
            }
        }.start()
    }
}
