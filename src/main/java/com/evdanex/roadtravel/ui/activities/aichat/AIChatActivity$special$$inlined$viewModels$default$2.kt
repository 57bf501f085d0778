/*
 * Each invoke returns the wrapped activity's ViewModelStore, read at call time rather than
 * captured at construction, so callers get the activity's store through a no-argument function.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class `AIChatActivity$special$$inlined$viewModels$default$2`(private val activity: ComponentActivity) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
