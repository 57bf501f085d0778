/*
 * Four states an image load can report: loading, success, error or empty.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

enum class NetworkImageState {
    LOADING,
    SUCCESS,
    ERROR,
    EMPTY
}
