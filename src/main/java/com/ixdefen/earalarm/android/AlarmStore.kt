/*
 * Keeps the alarm list in SharedPreferences as one JSON array.
 */
package com.ixdefen.earalarm.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AlarmStore {
    /**
     * A missing key reads as an empty list; every element needs id, hour, minute, days and
     * enabled, or the JSON getters throw.
     */
    fun load(context: Context): List<Alarm> {
        val json = JSONArray(prefs(context).getString("alarms", null) ?: "[]")
        return List(json.length()) { i ->
            val o = json.getJSONObject(i)
            val days = o.getJSONArray("days")
            Alarm(o.getString("id"), o.getInt("hour"), o.getInt("minute"), List(days.length(), days::getInt).toSet(), o.getBoolean("enabled"))
        }
    }

    /**
     * Overwrites the whole list; apply updates the in-memory preferences at once, so a load
     * straight after sees the new list.
     */
    fun save(context: Context, alarms: List<Alarm>) {
        val json = JSONArray(alarms.map {
            JSONObject().put("id", it.id).put("hour", it.hour).put("minute", it.minute)
                .put("days", JSONArray(it.days)).put("enabled", it.enabled)
        })
        prefs(context).edit().putString("alarms", json.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("alarms", Context.MODE_PRIVATE)
}
