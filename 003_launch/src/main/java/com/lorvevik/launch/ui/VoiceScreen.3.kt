/*
 * Composes the voice screen and gates joining a voice call behind runtime permissions. A join
 * request goes through joinVoiceCall, which either starts the call at once or parks the consent in
 * pendingConsent and launches a permission request. onPermissionResult later takes that parked
 * consent back and starts the call only if the microphone is granted. pendingConsent therefore
 * acts as a one-slot lock shared by both steps, so a second join is ignored while a request is
 * outstanding. The layout places the list content in a padded LazyColumn, and a pair of section
 * buttons toggle one boolean between the active target and incoming invitations.
 */
package com.lorvevik.launch.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoiceCallState

/**
 * Thin readers and one writer over MutableState, so callers pass the state holders themselves
 * instead of snapshot values.
 */
private fun consentOf(state: MutableState<VoiceConsent?>) =
    state.value

private fun messageOf(state: MutableState<String?>) =
    state.value

private fun invitationsOf(
    state: MutableState<List<VoiceInvitation>>
) = state.value

private fun statusOf(
    state: MutableState<String?>
) = state.value

private fun expandedOf(
    state: MutableState<Boolean>
) = state.value

private fun setExpanded(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

// Clears the pending consent and starts the call once the microphone has been granted.
private fun onPermissionResult(
    hasStarted: Boolean,
    lifecycle: Lifecycle,
    context: Context,
    call: VoiceCall,
    pendingConsent: MutableState<VoiceConsent?>,
    permissionMessage: MutableState<String?>,
    result: Map<String, Boolean>
) {
    // The consent is taken and cleared before any check, so every result frees the slot for a
    // later join, including a denial or a result that arrives while the screen is stopped.
    val consent = consentOf(pendingConsent).also {
        setConsent(pendingConsent, null)
    }
    if (!hasStarted || consent == null) return
    // A result that arrives after the screen dropped below STARTED is discarded without starting
    // the call, and the user has to join again.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // Only the microphone is checked again here and the result map is not read, so a refused
    // notification permission never blocks the call.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        call.start(consent.target, consent.inviteId)
    } else {
        setMessage(permissionMessage, "Mikrofon izni verilmedi. İzni Android uygulama ayarlarından da açabilirsin.")
    }
}

@Suppress("LongParameterList")
private fun joinVoiceCall(
    hasStarted: Boolean,
    lifecycle: Lifecycle,
    context: Context,
    call: VoiceCall,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingConsent: MutableState<VoiceConsent?>,
    callState: State<VoiceCallState>,
    permissionMessage: MutableState<String?>,
    consent: VoiceConsent
) {
    // Each of these guards ignores the join without feedback: the screen has not started, the
    // lifecycle is below STARTED, a permission request is already pending, or the call phase is
    // not IDLE.
    if (!hasStarted) return
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    if (consentOf(pendingConsent) != null) return
    if (callStateOf(callState).phase != VoiceCallPhase.IDLE) return
    // Clears any earlier denial message so that a new attempt does not show a stale one.
    setMessage(permissionMessage, null)
    val missing = mutableListOf<String>()
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        missing += Manifest.permission.RECORD_AUDIO
    }
    // The notification permission is asked for only once.
    if (
        Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // The flag is written before the request is launched, so POST_NOTIFICATIONS is not
        // requested again even if the dialog is dismissed. Below SDK 33 this block is skipped,
        // because that permission is only a runtime permission from API 33 on.
        val preferences = context.getSharedPreferences("voice-permissions", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("notifications-requested", false)) {
            preferences.edit().putBoolean("notifications-requested", true).apply()
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
    }
    // For example, if the microphone is granted and notifications were already asked once, missing
    // is empty and the call starts without any dialog.
    if (missing.isEmpty()) {
        call.start(consent.target, consent.inviteId)
    } else {
        // The consent must be parked before the launch, so that onPermissionResult finds it when
        // the result comes back.
        setConsent(pendingConsent, consent)
        permissionLauncher.launch(missing.toTypedArray())
    }
}

@Composable
private fun ColumnScope.LauncherSectionContent(
    activeTarget: VoiceTarget?,
    incomingSelected: MutableState<Boolean>,
    enabled: Boolean
) {
    // The target button appears only while there is an active target, and its label depends on
    // whether that target is a friend or a group. Both buttons write the same flag, so exactly one
    // is shown selected, and the remembered click lambdas stay stable across recompositions.
    if (activeTarget != null) {
        LauncherSectionButton(
            icon = if (activeTarget is VoiceTarget.Friend) "Ara" else "Grup",
            selected = !expandedOf(incomingSelected),
            onClick = remember(incomingSelected) { { setExpanded(incomingSelected, false) } },
            enabled = enabled
        )
    }
    LauncherSectionButton(
        icon = "Gelen",
        selected = expandedOf(incomingSelected),
        onClick = remember(incomingSelected) { { setExpanded(incomingSelected, true) } },
        enabled = enabled
    )
}

@Suppress("LongMethod", "LongParameterList")
@Composable
private fun BoxWithConstraintsScope.VoiceScreenContent(
    callState: State<VoiceCallState>,
    leaveMessage: MutableState<String?>,
    target: VoiceTarget?,
    connected: Boolean,
    groupConnected: Boolean,
    online: Boolean,
    lifecycle: Lifecycle,
    pendingConsent: MutableState<VoiceConsent?>,
    invitations: MutableState<List<VoiceInvitation>>,
    context: Context,
    call: VoiceCall,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionMessage: MutableState<String?>,
    incomingSelected: MutableState<Boolean>,
    locked: Boolean
) {
    // All list items are built by voiceListContent, which receives every parameter unchanged; this
    // function only adds full size, 8dp side padding and 8dp spacing between items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            voiceListContent(
                callState = callState,
                leaveMessage = leaveMessage,
                target = target,
                connected = connected,
                groupConnected = groupConnected,
                online = online,
                lifecycle = lifecycle,
                pendingConsent = pendingConsent,
                invitations = invitations,
                context = context,
                call = call,
                permissionLauncher = permissionLauncher,
                permissionMessage = permissionMessage,
                incomingSelected = incomingSelected,
                locked = locked
            )
        }
    )
}
