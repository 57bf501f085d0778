/*
 * Lists the one-shot UI actions a screen can be asked to perform: messages as toast, snackbar or
 * dialog, keyboard show and hide, and a phone-binding dialog.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.state

/**
 * 一次性UI事件
 */
sealed class UiEvent {
    data class ShowToast(val message: String) : UiEvent()
    /**
     * A null actionLabel means a snackbar with no action button.
     */
    data class ShowSnackbar(val message: String, val actionLabel: String? = null) : UiEvent()
    data class ShowDialog(val title: String, val message: String) : UiEvent()
    data object HideKeyboard : UiEvent()
    data object ShowKeyboard : UiEvent()
    /**
     * reason defaults to the empty string, so the event can be sent without one.
     */
    data class ShowBindPhoneDialog(val reason: String = "") : UiEvent()
}
