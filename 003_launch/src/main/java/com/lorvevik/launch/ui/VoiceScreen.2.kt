/*
 * Runs the voice call screen: it watches the VoiceCall state flow, works out whether the call
 * counts as connected, and passes flags derived from that state to the pane composables. A join
 * goes through the local join function, which either calls VoiceCall.join at once or parks the
 * target in joining while the microphone permission prompt is shown; the permission result
 * callback then completes it. While idle and expanded, an effect polls VoiceApi for invitations,
 * and it restarts or stops whenever the conditions it is keyed on change.
 */
package com.lorvevik.launch.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.data.voiceErrorLabel
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoicePeerStatus
import com.lorvevik.launch.data.AccountApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun VoiceScreen(
    accountApi: AccountApi,
    call: VoiceCall,
    target: VoiceTarget?,
    canJoin: Boolean,
    onConnected: () -> Unit = {}
) {
    val appContext = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    // True from STARTED onward, so a screen that is started but
    // paused still allows joining and polling.
    val started = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    // A new VoiceApi is built only when a different AccountApi instance is passed in.
    val voiceApi = remember(accountApi) { VoiceApi(accountApi) }
    val state by call.state.collectAsStateWithLifecycle()
    // A group call counts as connected as soon as the room is joined; a direct
    // call also needs at least one connected peer.
    val remoteConnected =
        state.phase == VoiceCallPhase.IN_ROOM &&
            (state.target is VoiceTarget.Group ||
                state.peers.any { it.status == VoicePeerStatus.CONNECTED })
    // Holding the latest lambda lets the effect below call the current onConnected without being
    // restarted when the caller passes a new lambda.
    val currentOnConnected by rememberUpdatedState(onConnected)
    // Keyed on self id as well, so a rejoin that yields a new self id fires onConnected again even
    // though canJoin and remoteConnected stayed true; callers may therefore receive it more than
    // once.
    LaunchedEffect(canJoin, remoteConnected, state.self?.id) {
        if (canJoin && remoteConnected) currentOnConnected()
    }

    // Pending join and join error are cleared whenever the call or the target changes, while the
    // inbox state below is cleared only when the call changes.
    var joining by remember(call, target) { mutableStateOf<VoiceTarget?>(null) }
    var joinError by remember(call, target) { mutableStateOf<String?>(null) }
    var invitations by remember(call) { mutableStateOf<List<VoiceInvitation>?>(null) }
    var inboxError by remember(call) { mutableStateOf<String?>(null) }
    // Starts expanded only when there is no target.
    var statusExpanded by rememberSaveable(target?.id, target is VoiceTarget.Group) {
        mutableStateOf(target == null)
    }
    val joinIdle = state.phase == VoiceCallPhase.IDLE && joining == null
    val microphonePermission = ActivityResultContracts.RequestMultiplePermissions()
    val requestMicrophone = rememberLauncherForActivityResult(microphonePermission) { result ->
        // The pending target was stored before the permission prompt.
        val pending = joining
        joining = null
        // Conditions are read live (lifecycle.currentState, call.state.value) because they may
        // have changed while the prompt was open. A denial only clears joining and sets no error.
        if (result[Manifest.permission.RECORD_AUDIO] == true && canJoin && pending != null &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            call.state.value.phase == VoiceCallPhase.IDLE
        ) {
            joinError = null
            call.join(appContext, pending, microphoneActive = false)
        }
    }
    fun join(target: VoiceTarget) {
        // joining != null blocks a second tap while a permission prompt for the first is still
        // pending.
        if (!canJoin || !started || state.phase != VoiceCallPhase.IDLE || joining != null) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            joinError = null
            call.join(appContext, target, microphoneActive = false)
        } else {
            // The permission result handler finishes the join.
            joining = target
            requestMicrophone.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
    }

    val showsInbox = joinIdle
    // Polling needs the status section expanded and an idle phase, so placing a call or collapsing
    // the section cancels the loop below.
    val canPoll = canJoin && started && statusExpanded && state.phase == VoiceCallPhase.IDLE
    LaunchedEffect(voiceApi, canPoll) {
        if (!canPoll) return@LaunchedEffect
        // Results from an earlier polling run are dropped, so invitations stays null until the
        // first response arrives.
        invitations = null
        inboxError = null
        while (isActive) {
            try {
                invitations = voiceApi.invitations()
                inboxError = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                invitations = null
                inboxError = voiceErrorLabel(error)
            }
            // Poll less often while the inbox is failing.
            delay(if (inboxError == null) 2500L else 6000L)
        }
    }
    LauncherSectionPane(
        shape = {
            VoiceHeader(
                target = target,
                statusExpanded = statusExpanded,
                showsInbox = showsInbox
            )
        },
        sections = {
            val hasStatusNotice =
                state.callNotice != null ||
                    (state.target is VoiceTarget.Group && state.error != null)
            val showStatusSection =
                canJoin &&
                    (state.phase.callActive ||
                        joining != null ||
                        state.error != null ||
                        showsInbox ||
                        state.peers.isNotEmpty() ||
                        hasStatusNotice ||
                        target == null)

            Column {
                VoiceShape(
                    phase = state.phase,
                    context = appContext,
                    target = state.target ?: target,
                    detachedVoice = target == null,
                    showsInbox = showsInbox,
                    inboxAvailable = !state.phase.callActive,
                    inviteFriends = state.target is VoiceTarget.Group,
                    friendNotice = state.friendNotice,
                    prompt = target is VoiceTarget.Dm && state.incoming,
                    invitations = invitations,
                    inboxError = inboxError,
                    peers = state.peers,
                    callNotice = state.callNotice,
                    error = state.error,
                    statusExpanded = statusExpanded,
                    joining = joining != null,
                    canJoin = canJoin,
                    resumed = started,
                    selfMuted = state.self?.muted == true,
                    agoraInputProblem = joinError == "audio_input_not_delivering",
                    selfSpeaking = state.self?.speaking == true
                )

                if (showStatusSection) {
                    VoicePeerRows(
                        state = state,
                        target = state.target ?: target,
                        statusExpanded = statusExpanded,
                        onToggleStatusExpanded = {
                            statusExpanded = !statusExpanded
                        }
                    )
                }

                // Join, refresh and reset controls are offered only while no call is active.
                if (canJoin && !state.phase.callActive) {
                    VoicePlaceCallButtons(
                        canJoin = canJoin,
                        showsInbox = showsInbox,
                        joinIdle = joinIdle,
                        joining = joining,
                        target = target,
                        connectedTarget = state.target,
                        connectedFlag = remoteConnected,
                        translate = { it },
                        onJoin = ::join,
                        onRefreshPeers = { call.reconcileGroupIfIdle() },
                        onReset = { call.reset(appContext) }
                    )
                }
            }
        }
    )
}
