/*
 * Pairs a reply option's text with an optional value that defaults to null.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

data class ReplyOption(
    val text: String,
    val value: String? = null,
)
