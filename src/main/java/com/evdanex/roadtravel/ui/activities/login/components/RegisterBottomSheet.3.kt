package com.evdanex.roadtravel.ui.activities.login.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// State readers and writers for the register form.
private fun readFirstField(state: MutableState<String>): String = state.value
private fun writeFirstField(state: MutableState<String>, value: String) { state.value = value }
private fun readSecondField(state: MutableState<String>): String = state.value
private fun writeSecondField(state: MutableState<String>, value: String) { state.value = value }
private fun readThirdField(state: MutableState<String>): String = state.value
private fun writeThirdField(state: MutableState<String>, value: String) { state.value = value }
private fun readFourthField(state: MutableState<String>): String = state.value
private fun writeFourthField(state: MutableState<String>, value: String) { state.value = value }
private fun readFifthField(state: MutableState<String>): String = state.value
private fun writeFifthField(state: MutableState<String>, value: String) { state.value = value }
private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagOne(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagFour(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagFour(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * intValue reads the Int without boxing.
 */
private fun readCounter(state: MutableIntState): Int = state.intValue
private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

// Requests a verification code and starts a 60 second countdown once it was sent.
private fun requestCode(
    onVerify: (String, (Boolean) -> Unit) -> Unit,
    sending: MutableState<Boolean>,
    target: MutableState<String>,
    countdown: MutableIntState
) {
    // Raised before onVerify so that a callback that runs synchronously clears it afterwards
    // rather than being overwritten.
    writeFlagThree(sending, true)
    // The target is read once here, so edits made while the request is pending do not change what
    // is sent.
    onVerify(readSecondField(target)) { ok ->
        writeFlagThree(sending, false)
        // On failure the countdown keeps its current value.
        if (ok) writeCounter(countdown, 60)
    }
}

/**
 * Checks neither validity nor agreement, so callers must gate it themselves.
 */
private fun submitRegistration(
    onSubmit: (String, String, String, String, () -> Unit, (String) -> Unit) -> Unit,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    first: MutableState<String>,
    second: MutableState<String>,
    third: MutableState<String>,
    fourth: MutableState<String>,
    onDone: () -> Unit
) {
    writeFlagTwo(loading, true)
    // Clears a previous failure so it does not stay visible during the new attempt.
    writeFlagFour(failed, false)
    onSubmit(
        readFirstField(first),
        readSecondField(second),
        readThirdField(third),
        readFourthField(fourth),
        { onDone() },
        { }
    )
}

// Submits only when the form is valid and the flag is set; otherwise raises the second flag.
private fun submitIfValid(
    valid: Boolean,
    onSubmit: (String, String, String, String, () -> Unit, (String) -> Unit) -> Unit,
    agreed: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    first: MutableState<String>,
    second: MutableState<String>,
    third: MutableState<String>,
    fourth: MutableState<String>,
    onDone: () -> Unit
) {
    // When the form is invalid nothing is written, so the failure flag keeps whatever value it
    // had.
    if (valid) {
        // Only this path sets the failure flag to true, and it does so when agreement is missing.
        if (!readFlagTwo(agreed)) writeFlagFour(failed, true)
        else onSubmit(
            readFirstField(first),
            readSecondField(second),
            readThirdField(third),
            readFourthField(fourth),
            { onDone() },
            { }
        )
    }
}
