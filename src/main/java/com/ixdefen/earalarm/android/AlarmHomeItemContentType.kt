/*
 * Turns a per-item content-type function into the index-based form a lazy list uses.
 */
package com.ixdefen.earalarm.android

class AlarmHomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
