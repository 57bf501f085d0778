/*
 * Turns an item-based key function into a lookup by index into the list.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
