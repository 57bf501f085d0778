/*
 * Four placeholder kinds: loading, error, empty, and a custom one.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

enum class PlaceholderType {
    LOADING,
    ERROR,
    EMPTY,
    CUSTOM
}
