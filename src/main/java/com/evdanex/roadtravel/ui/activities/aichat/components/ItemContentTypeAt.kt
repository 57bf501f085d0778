/*
 * Adapts an item-based content-type function into one taking an index into the given list.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
