/*
 * Wraps reads and writes of Compose state values in private typed helpers that hold no state of
 * their own, and writes through MutableState let Compose recompose the readers.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.game.VoiceCallState

/**
 * Part of the voice screen's file. It holds small state helpers that read and write
 * the Compose state used by the voice call screens: the call state, the callback,
 * the consent, the text fields, the invitations and the participant's bitmap.
 */
private fun readCallState(s: State<VoiceCallState>) = s.value

/**
 * Returns the stored lambda without invoking it, so the caller must call it.
 */
private fun readCallback(s: State<() -> Unit>) = s.value

private fun setConsent(s: MutableState<VoiceConsent>, value: VoiceConsent) {
    s.value = value
}

private fun setDraftText(s: MutableState<String>, value: String) {
    s.value = value
}

/**
 * Replaces the whole list reference instead of changing it in place.
 */
private fun setInvitations(s: MutableState<List<VoiceInvitation>>, value: List<VoiceInvitation>) {
    s.value = value
}

private fun setNoteText(s: MutableState<String>, value: String) {
    s.value = value
}

/**
 * The result is nullable, so callers must handle a missing bitmap.
 */
private fun readAvatar(s: State<Bitmap?>) = s.value
