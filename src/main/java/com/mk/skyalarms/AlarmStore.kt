package com.mk.skyalarms

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the alarms as JSON in the app's SharedPreferences file, across restarts. */
object AlarmStore {
    private const val PREFS = "sky_alarms"
    private const val KEY_ALARMS = "alarms"
    // Next id to hand out; only ever grows, so a deleted alarm's id (kept for undo) is not reused.
    private const val KEY_NEXT_ID = "alarm_next_id"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): MutableList<Alarm> {
        // A missing key reads as an empty list. A stored entry that lacks a field makes org.json
        // throw, and the load fails.
        val arr = JSONArray(prefs(context).getString(KEY_ALARMS, null) ?: "[]")
        // List order is the stored order; no sorting happens here.
        return MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Alarm(
                id = o.getInt("id"),
                name = o.getString("name"),
                enabled = o.getBoolean("enabled"),
                ref = TimeRef.valueOf(o.getString("ref")),
                zoneId = o.getString("zoneId"),
                repeat = Repeat.valueOf(o.getString("repeat")),
                year = o.getInt("year"),
                month = o.getInt("month"),
                day = o.getInt("day"),
                hour = o.getInt("hour"),
                minute = o.getInt("minute"),
                snoozeUntil = o.getLong("snoozeUntil"),
                missedAt = o.getLong("missedAt"),
            )
        }
    }

    /** Stores [alarms]; with [reschedule], also (re)arms or cancels each one's system alarm. */
    fun save(context: Context, alarms: List<Alarm>, reschedule: Boolean = false) {
        val arr = JSONArray()
        for (a in alarms) {
            arr.put(
                JSONObject()
                    .put("id", a.id).put("name", a.name).put("enabled", a.enabled)
                    .put("ref", a.ref.name).put("zoneId", a.zoneId).put("repeat", a.repeat.name)
                    .put("year", a.year).put("month", a.month).put("day", a.day)
                    .put("hour", a.hour).put("minute", a.minute)
                    .put("snoozeUntil", a.snoozeUntil).put("missedAt", a.missedAt)
            )
        }
        // apply() writes in the background; a load in this process right after still sees the new
        // string.
        prefs(context).edit().putString(KEY_ALARMS, arr.toString()).apply()
        if (reschedule) alarms.forEach { AlarmScheduler.schedule(context, it) }
    }

    /** A fresh alarm id, never one that a stored alarm holds. */
    fun nextId(context: Context): Int {
        val p = prefs(context)
        // Takes the larger of the counter and the highest stored id plus one. For example, counter
        // 3 with stored ids up to 7 gives 8, and the counter then becomes 9.
        val id = maxOf(p.getInt(KEY_NEXT_ID, 1), (load(context).maxOfOrNull { it.id } ?: 0) + 1)
        p.edit().putInt(KEY_NEXT_ID, id + 1).apply()
        return id
    }
}
