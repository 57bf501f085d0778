/*
 * A key function that returns null for every item, whatever its value.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
