package com.mk.skyalarms

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Network-time (NTP) support for the schedule.
 *
 * The phone's own clock can be wrong. We fix that by querying a public NTP server and
 * anchoring "true now" to the monotonic clock ([SystemClock.elapsedRealtime]), which keeps
 * counting reliably even when the wall clock is garbage.
 */
object TimeSync {
    private const val PREFS = "sky_alarms"
    /**
     * Stores true epoch at elapsedRealtime zero, so true now equals this value plus
     * elapsedRealtime.
     */
    private const val KEY_BOOT_TRUE = "ntp_boot_true"
    private const val KEY_LAST = "ntp_last_sync"
    private const val KEY_SYNCED = "ntp_synced"
    private const val KEY_SYNC_ELAPSED = "ntp_sync_elapsed"

    // Plausibility window for an NTP result (epoch ms).
    private const val MIN_PLAUSIBLE_MS = 1767225600000L   // 2026-01-01
    private const val MAX_PLAUSIBLE_MS = 4102444800000L   // 2100-01-01
    /**
     * A full day in milliseconds.
     */
    const val UNTRUSTED_MS = 24L * 60 * 60 * 1000 // 1 day
    // Anchor age at which isStale reports true.
    const val STALE_MS = 4L * 60 * 60 * 1000

    // Several independent servers, tried in order. The system property "skyalarms.ntp.server"
    // ("host" or "host:port") replaces them with one server, such as a stand-in on this machine.
    private val HOSTS: List<String>
        get() = System.getProperty("skyalarms.ntp.server")?.let { listOf(it) }
            ?: listOf("time.google.com", "pool.ntp.org", "time.cloudflare.com")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once we have an NTP anchor that's still anchored to the current boot. */
    fun isSynced(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (!p.getBoolean(KEY_SYNCED, false)) return false
        val stamped = p.getLong(KEY_SYNC_ELAPSED, -1L)
        if (stamped < 0L) return false
        // elapsedRealtime resets on reboot -> if we're "before" the stamped value, the anchor
        // is from a prior boot and is meaningless. Invalidate and report unsynced.
        if (SystemClock.elapsedRealtime() < stamped) { invalidate(ctx); return false }
        return true
    }

    /** Best-known current time in epoch millis (NTP-anchored if we have one, else system). */
    fun trueNow(ctx: Context): Long =
        if (isSynced(ctx)) prefs(ctx).getLong(KEY_BOOT_TRUE, 0L) + SystemClock.elapsedRealtime()
        else System.currentTimeMillis()

    /** ntp_now - system_now (ms). Positive means the device clock is behind true time. */
    fun offset(ctx: Context): Long =
        trueNow(ctx) - System.currentTimeMillis()

    fun lastSync(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST, 0L)

    /** Age of the current anchor in millis; [Long.MAX_VALUE] if never synced. */
    fun syncAge(ctx: Context): Long {
        val last = lastSync(ctx)
        // A zero or missing last-sync time counts as never synced.
        if (last <= 0 || !isSynced(ctx)) return Long.MAX_VALUE
        val a = trueNow(ctx) - last
        // Clamped to 0 so a clock moving backwards can't yield a negative age.
        return if (a < 0) 0 else a
    }

    /**
     * True when the anchor is too old to count on: never verified over the network, invalidated
     * by a reboot, or older than [STALE_MS].
     */
    fun isStale(ctx: Context): Boolean = syncAge(ctx) >= STALE_MS

    /** Drop the anchor (e.g. after a reboot changes elapsedRealtime's reference). */
    fun invalidate(ctx: Context) {
        // KEY_LAST is kept, but syncAge still reports MAX_VALUE because isSynced is now false.
        prefs(ctx).edit().putBoolean(KEY_SYNCED, false).remove(KEY_BOOT_TRUE).remove(KEY_SYNC_ELAPSED).apply()
    }

    private fun saveAnchor(ctx: Context, trueNowMs: Long, elapsed: Long) {
        prefs(ctx).edit()
            .putLong(KEY_BOOT_TRUE, trueNowMs - elapsed)
            .putLong(KEY_SYNC_ELAPSED, elapsed)
            .putBoolean(KEY_SYNCED, true)
            .putLong(KEY_LAST, trueNowMs)
            .apply()
    }

    /**
     * Query NTP servers (blocking; call off the main thread). Returns the resulting clock
     * offset in millis on success, null on failure. Tries multiple servers for reliability.
     */
    fun syncBlocking(ctx: Context, timeoutMs: Int = 5000): Long? {
        for (host in HOSTS) {
            val client = SntpClient()
            if (client.requestTime(host, timeoutMs)) {
                val elapsed = SystemClock.elapsedRealtime()
                // Advances the NTP time by how long ago it was measured, using the same monotonic
                // clock as the anchor.
                val trueMs = client.ntpTime + (elapsed - client.ntpTimeReference)
                // Sanity check: a real NTP reply should land in plausible range. It is not
                // compared against the current (suspect) device clock.
                if (trueMs !in MIN_PLAUSIBLE_MS..MAX_PLAUSIBLE_MS) continue
                saveAnchor(ctx, trueMs, elapsed)
                // Offset is computed against the device clock right after saving; positive means
                // the device is behind.
                return trueMs - System.currentTimeMillis()
            }
        }
        return null
    }

    /** Fire-and-forget background sync; callback runs on the main thread with offset or null. */
    fun syncAsync(ctx: Context, callback: (Long?) -> Unit) {
        // Application context avoids holding an Activity for the life of the thread.
        val app = ctx.applicationContext
        Thread {
            val r = syncBlocking(app)
            Handler(Looper.getMainLooper()).post { callback(r) }
        }.start()
    }
}
