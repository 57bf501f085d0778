package com.evdanex.roadtravel.ui.activities.aichat

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class `AIChatActivity$special$$inlined$viewModels$default$3`(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Falls back to the activity's default extras when no producer is given or it yields null
        val invoke: CreationExtras? = extrasProducer?.invoke()
        // Only a null result falls back; a non-null extras object from the producer is returned
        // unchanged, never merged with defaults.
        return invoke ?: activity.defaultViewModelCreationExtras
    }
}
