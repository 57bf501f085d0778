/*
 * Tells LoginTabItem which side of the header a tab sits on.
 */
package com.evdanex.roadtravel.ui.activities.login.components

enum class TabSide { Left, Right }
