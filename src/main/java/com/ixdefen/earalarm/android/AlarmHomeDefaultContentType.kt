/*
 * A singleton function object that ignores its argument and always returns null.
 */
package com.ixdefen.earalarm.android

object AlarmHomeDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
