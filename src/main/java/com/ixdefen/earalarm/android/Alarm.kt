package com.ixdefen.earalarm.android

/**
 * One stored alarm. days holds java.util.Calendar DAY_OF_WEEK values; an empty set rings once.
 */
data class Alarm(val id: String, val hour: Int, val minute: Int, val days: Set<Int>, val enabled: Boolean)
