/*
 * Wraps the given activity so that each invoke returns its default ViewModelProvider.Factory,
 * giving view-model creation a no-argument function for obtaining its factory.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class `AIChatActivity$special$$inlined$viewModels$default$1`(
    private val activity: ComponentActivity,
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
