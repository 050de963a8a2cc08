package com.ixdefen.earalarm.android

/**
 * Always yields null, whatever item is passed in.
 */
object AlarmHomeDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
