/*
 * Voice calls in the launcher: the incoming-call strip of the shell, the voice screen (route
 * "voice") with its permission gate and invitation list, and the drawer shown during a call with
 * participants, controls and audio settings.
 *
 * The strip shows the most recent incoming friend invitation from VoiceApi as a one-row strip whose
 * button calls onOpenInbox. The composable checks, in order, that the user is signed in, that
 * presence is not DND and that an invitation exists, and it polls invitations only while the
 * lifecycle is at least STARTED.
 */
package com.lorvevik.launch.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorvevik.launch.LauncherViewModel
import com.lorvevik.launch.R
import com.lorvevik.launch.UiState
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialPresence
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.data.VoiceMember
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.data.voiceErrorLabel
import com.lorvevik.launch.game.VoiceAudioDevice
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoiceCallState
import com.lorvevik.launch.game.VoicePeerStatus
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * A thin inline strip that surfaces one incoming friend invitation, with a button to open the inbox.
 *
 * Renders nothing while signed out, while the user is in do-not-disturb, or while there is no
 * invitation to show.
 */
@Composable
fun VoiceIncomingInvite(api: AccountApi, signedIn: Boolean, onOpenInbox: () -> Unit) {
    if (!signedIn) return
    // Hide while the user's presence is do-not-disturb.
    val presence by api.socialPresence.status.collectAsStateWithLifecycle()
    // Because these returns come before the remember calls, leaving the signed-in, non-DND state
    // drops the remembered VoiceApi and invitation, so the strip starts empty again on return.
    if (presence == SocialPresence.DND) return

    val voiceApi = remember(api) { VoiceApi(api) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on voiceApi, so a new api yields a fresh VoiceApi and resets the invitation to null.
    val invitation = remember(voiceApi) { mutableStateOf<VoiceInvitation?>(null) }

    // Collect invitations only while the lifecycle is at least started.
    LaunchedEffect(voiceApi, lifecycle) {
        // Polling is cancelled below STARTED, which clears the invitation, and starts anew on each
        // restart.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { voiceIncomingInvite(voiceApi, invitation) }
    }

    val invite = invitation.value ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover width so the button keeps its natural size.
        Text(
            text = "${invite.friend.label} seni arıyor",
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onOpenInbox, shape = LauncherButtonShape, content = VoiceScreenTexts.incomingCallsLabel)
    }
}

/*
 * Composes the voice screen and gates joining a voice call behind runtime permissions. A join
 * request goes through joinVoiceCall, which either starts the call at once or parks the consent in
 * pendingConsent and launches a permission request. onPermissionResult later takes that parked
 * consent back and starts the call only if the microphone is granted. pendingConsent therefore
 * acts as a one-slot lock shared by both steps, so a second join is ignored while a request is
 * outstanding. The layout places the list content in a padded LazyColumn, and a pair of section
 * buttons toggle one boolean between the active target and incoming invitations.
 */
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
    online: Boolean,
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
    if (!online || consent == null) return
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
internal fun joinVoiceCall(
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
    if (readCallState(callState).phase != VoiceCallPhase.IDLE) return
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
            label = if (activeTarget is VoiceTarget.Friend) "Ara" else "Grup",
            selected = !expandedOf(incomingSelected),
            onClick = remember(incomingSelected) { { setExpanded(incomingSelected, false) } },
            enabled = enabled
        )
    }
    LauncherSectionButton(
        label = "Gelen",
        selected = expandedOf(incomingSelected),
        onClick = remember(incomingSelected) { { setExpanded(incomingSelected, true) } },
        enabled = enabled
    )
}

@Suppress("LongMethod", "LongParameterList")
@Composable
private fun BoxWithConstraintsScope.VoiceScreenContent(
    callState: State<VoiceCallState>,
    inboxError: MutableState<String?>,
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
                inboxError = inboxError,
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

/**
 * The voice screen, route "voice": the call with the page's target (or the running call's), and
 * the incoming invitations, which are checked on entry, at each change of the call's phase and every
 * ten seconds. Back returns to the page the screen was opened from.
 */
@Composable
fun VoiceScreen(state: UiState, model: LauncherViewModel) {
    val call = model.voiceCall
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val callState = call.state.collectAsStateWithLifecycle()
    val voiceApi = remember(model.api) { VoiceApi(model.api) }
    val target = callState.value.target ?: state.voiceTarget
    val online = state.user != null
    val pendingConsent = remember { mutableStateOf<VoiceConsent?>(null) }
    val permissionMessage = remember { mutableStateOf<String?>(null) }
    // The status line of the invitation check: why the last one failed.
    val inboxError = remember { mutableStateOf<String?>(null) }
    val invitations = remember { mutableStateOf(emptyList<VoiceInvitation>()) }
    val incomingSelected = rememberSaveable(target == null) { mutableStateOf(target == null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onPermissionResult(online, lifecycle, context, call, pendingConsent, permissionMessage, it)
    }
    LaunchedEffect(voiceApi, callState.value.phase) {
        while (isActive) {
            try {
                setInvitations(invitations, voiceApi.invitations())
                setMessage(inboxError, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setMessage(inboxError, voiceErrorLabel(e))
            }
            delay(10_000)
        }
    }
    LaunchedEffect(state.user?.id, state.voiceReturnRoute) { model.recordVoicePage(state.user?.id, state.voiceReturnRoute ?: "friends") }
    BackHandler(onBack = model::closeVoice)
    val locked = consentOf(pendingConsent) != null
    LauncherSectionPane(
        navigation = { LauncherSectionContent(target, incomingSelected, !locked) },
        content = {
            VoiceScreenContent(
                callState, inboxError, target,
                connected = callState.value.peers.any { it.status == VoicePeerStatus.CONNECTED },
                groupConnected = callState.value.phase == VoiceCallPhase.IN_ROOM && target is VoiceTarget.Group,
                online, lifecycle, pendingConsent, invitations, context, call, permissionLauncher, permissionMessage, incomingSelected, locked,
            )
        },
    )
}

/**
 * The screen's list: the invitations while the incoming section is chosen (or there is no target)
 * and no call runs, else the call with the target by its phase; then any permission, check or call
 * message.
 */
@Suppress("LongParameterList")
private fun LazyListScope.voiceListContent(
    callState: State<VoiceCallState>,
    inboxError: MutableState<String?>,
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
    locked: Boolean,
) {
    val state = readCallState(callState)
    val foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    if (target == null || state.phase == VoiceCallPhase.IDLE && expandedOf(incomingSelected)) {
        val list = invitationsOf(invitations)
        item { Text(if (list.isEmpty()) "Gelen çağrı yok." else "${list.size} gelen çağrı", style = MaterialTheme.typography.titleMedium) }
        items(list.size, key = VoiceScreenItemKey({ it.id }, list)) { index ->
            VoiceScreenItemContent(list, online, foreground, !locked, lifecycle, pendingConsent, callState, permissionMessage, context, call, permissionLauncher)(this, index)
        }
    } else {
        item { Text(target.label, style = MaterialTheme.typography.titleMedium) }
        when (state.phase) {
            VoiceCallPhase.IDLE -> item {
                Button(
                    { joinVoiceCall(online, lifecycle, context, call, permissionLauncher, pendingConsent, callState, permissionMessage, VoiceConsent(target, null)) },
                    enabled = online && foreground && !locked,
                    shape = LauncherButtonShape,
                ) { Text(if (target is VoiceTarget.Friend) "Ara" else "Grup sesine katıl") }
            }
            VoiceCallPhase.JOINING -> item {
                Text("Görüşme açılıyor…")
                OutlinedButton({ call.stop() }, shape = LauncherButtonShape, content = VoiceScreenTexts.cancelJoinLabel)
            }
            // Until someone answers, the call can be called off here; after that the drawer leaves it.
            VoiceCallPhase.IN_ROOM -> item {
                Text(
                    when {
                        connected || groupConnected -> "Görüşme açık."
                        state.peers.any { it.status == VoicePeerStatus.FAILED } -> "Bağlantı kurulamadı."
                        state.peers.isEmpty() -> "Yanıt bekleniyor…"
                        else -> "Karşı tarafa bağlanılıyor…"
                    }
                )
                if (!connected && !groupConnected) {
                    OutlinedButton({ call.stop() }, shape = LauncherButtonShape, content = VoiceScreenTexts.cancelCallLabel)
                }
            }
            VoiceCallPhase.LEAVING -> item(content = VoiceScreenTexts.leavingHint)
        }
    }
    (messageOf(permissionMessage) ?: statusOf(inboxError) ?: state.message)?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error) }
    }
}

/*
 * Shows a drawer at the right edge of the screen for an active voice call: a narrow toggle tab
 * and, while it is open, a panel with the participant content. The call state is collected from
 * VoiceCall, and nothing is drawn unless the user has a self entry and the phase is IN_ROOM. The
 * open flag, the audio-settings flag and a map cache are all keyed to the account id, so switching
 * accounts resets them. The panel content gets the audio-settings state holder itself, so it can
 * read or change the flag that composes VoiceAudioSettings.
 */
@Composable
fun VoiceCallDrawer(
    api: AccountApi,
    call: VoiceCall,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new VoiceCallState triggers
    // a recomposition.
    val state by call.state.collectAsStateWithLifecycle()
    // Only shown while connected to a room.
    if (state.self == null || state.phase != VoiceCallPhase.IN_ROOM) return
    // Only built after the early return, so leaving the room drops this instance and re-entering
    // builds a new one.
    val voiceApi = remember(api) { VoiceApi(api) }

    // Keyed to the API and this account.
    val accountId = state.self!!.id
    // A plain map, not Compose state, so writing to it never causes a recomposition.
    val skins = remember(voiceApi, accountId) { mutableMapOf<String, Bitmap?>() }

    // Whether the participant panel is open; saved per account.
    var expanded by rememberSaveable(accountId) { mutableStateOf(false) }
    // Uses remember rather than rememberSaveable, so unlike expanded it resets on configuration
    // change. The MutableState is kept whole so it can be passed down to the panel.
    val showAudioSettingsState = remember(accountId) { mutableStateOf(false) }
    var showAudioSettings by showAudioSettingsState

    if (showAudioSettings) {
        VoiceAudioSettings(
            state = state,
            call = call,
            onClose = { showAudioSettings = false },
        )
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        // Anchored to the right edge of the screen.
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Half the available space, capped.
        val openWidth = minOf(maxWidth / 2, 300.dp)
        // With a maxWidth of 400dp, openWidth is 200dp, the tab is 36dp and the panel is 164dp.
        val tabWidth = minOf(openWidth, 36.dp)
        // With a maxHeight of 500dp this gives 250dp, and with 1000dp the cap of 360dp applies.
        val columnMaxHeight = minOf(maxHeight / 2, 360.dp)

        // The toggle tab, followed by the panel while it is open.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = LauncherButtonShape,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.width(tabWidth),
                    shape = LauncherButtonShape,
                ) {
                    Icon(
                        painter = painterResource(
                            if (expanded) R.drawable.voice_drawer_close
                            else R.drawable.voice_drawer_open,
                        ),
                        contentDescription = if (expanded) "Katılımcıları gizle" else "Katılımcıları göster",
                        tint = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }

            if (expanded) {
                Surface(
                    modifier = Modifier
                        .width(maxOf(openWidth - tabWidth, 0.dp))
                        .heightIn(max = columnMaxHeight),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    shadowElevation = 4.dp,
                ) { VoiceCallDrawerContent(state, voiceApi, skins, call, showAudioSettingsState) }
            }
        }
    }
}

/*
 * Builds a drawer panel for a voice call, with a header row showing the call target's label and a
 * settings button, a scrolling participant list, and the call controls beneath it. All three parts
 * read from the same state, so a new VoiceCallState value recomposes the header, list and controls
 * together.
 */
@Composable
private fun VoiceCallDrawerContent(
    state: VoiceCallState,
    api: VoiceApi,
    skins: MutableMap<String, Bitmap?>,
    call: VoiceCall,
    audioSettings: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = state.target?.label ?: "Sesli görüşme",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The drawer closes from its tab; this button opens the audio settings.
            IconButton(
                onClick = { audioSettings.value = true },
                shape = LauncherButtonShape,
                content = VoiceScreenTexts.audioSettingsIcon,
            )
        }
        // weight(1f) lets the list take the column height left over after the header and controls,
        // which keeps the controls below the list.
        LazyColumn(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 8.dp)) {
            // Participant rows are added by voiceParticipants, using the same api and skins this
            // drawer receives.
            voiceParticipants(state, api, skins)
        }
        VoiceCallControls(state, call, modifier = Modifier.fillMaxWidth())
    }
}

/*
 * Builds the in-call part of the voice screen: a row of mute, deafen and leave buttons, and
 * lazy-list rows for the local user, each peer and an optional failure hint. Both parts read a
 * single VoiceCallState snapshot and send user actions to VoiceCall, so what the buttons show
 * always comes from state, never from local toggle values. Participant rows are added only when
 * the state has a self member.
 */
@Composable
private fun VoiceCallControls(state: VoiceCallState, call: VoiceCall, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Deafening also shows as muted, so the mic button looks off while deafened even if muted
        // is false.
        val muted = state.muted || state.deafened
        // The boolean passed to onCheckedChange is ignored; the click only calls call.mute(), and
        // the checked look updates when new state arrives. The button is disabled while deafened,
        // so mute cannot be changed then.
        FilledTonalIconToggleButton(
            checked = muted,
            onCheckedChange = { call.mute() },
            modifier = Modifier.weight(1f),
            enabled = !state.deafened,
            shape = LauncherButtonShape,
        ) {
            Icon(
                painter = painterResource(if (muted) R.drawable.voice_mic_off else R.drawable.voice_mic),
                contentDescription = if (muted) "Mikrofonu aç" else "Mikrofonu sessize al",
            )
        }

        FilledTonalIconToggleButton(
            checked = state.deafened,
            onCheckedChange = { call.deafen() },
            modifier = Modifier.weight(1f),
            shape = LauncherButtonShape,
        ) {
            Icon(
                painter = painterResource(
                    if (state.deafened) R.drawable.voice_headphones_off else R.drawable.voice_headphones,
                ),
                contentDescription = if (state.deafened) "Görüşme sesini aç" else "Görüşme sesini kapat",
            )
        }
        // Each of the three buttons has weight 1f, so they split the row width equally.
        FilledIconButton(
            onClick = { call.stop() },
            modifier = Modifier.weight(1f),
            shape = LauncherButtonShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            content = VoiceScreenTexts.hangUpIcon,
        )
    }
}

private fun LazyListScope.voiceParticipants(
    state: VoiceCallState,
    api: VoiceApi,
    skins: MutableMap<String, Bitmap?>,
) {
    // With no self member, nothing is added, not even peers or the hint.
    val self = state.self ?: return
    // Keys must be unique in the lazy list, so the self id must not match any peer member id.
    item(key = self.id) {
        // The first matching case wins: a user who is deafened, muted and speaking shows the
        // deafened text.
        val status = when {
            state.deafened -> "Ses kapalı"
            state.muted -> "Mikrofon sessizde"
            state.localSpeaking -> "Konuşuyor"
            else -> "Odada"
        }
        VoiceParticipant(
            api,
            self.id,
            self,
            "${self.nickname} (sen)",
            status,
            state.localSpeaking,
            skins,
        )
    }
    items(state.peers, key = { it.member.id }) { peer ->
        val status = when (peer.status) {
            VoicePeerStatus.CONNECTING -> "Bağlanıyor…"
            VoicePeerStatus.CONNECTED -> if (peer.speaking) "Konuşuyor" else "Bağlandı"
            VoicePeerStatus.DISCONNECTED -> "Bağlantı kesildi"
            VoicePeerStatus.FAILED -> "Bağlantı kurulamadı"
        }
        // self.id is passed for peers as well as for the local row.
        VoiceParticipant(api, self.id, peer.member, peer.member.nickname, status, peer.speaking, skins)
    }
    // The hint is shown once if any peer failed, however many did; its text depends on
    // relayAvailable.
    if (state.peers.any { it.status == VoicePeerStatus.FAILED }) {
        item {
            Text(
                if (state.relayAvailable) {
                    "Yeniden denemek için ayrılıp tekrar katıl."
                } else {
                    "Bu ağda ses bağlantısı için TURN gerekebilir."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Renders a voice participant row, showing the member's skin bitmap once loaded and initials until
 * then or on failure. The caller owns a map from member id to bitmap that is shared across rows.
 * produceState reads that map first and calls VoiceApi.memberSkin only on a miss, so each member
 * is fetched once. The speaking flag colors both the avatar border and the status text.
 */
// Draws one voice participant row: a small head or initials on the left,
// then the name and status text. Its skin bitmap is loaded through a cache held by the caller.
@Composable
private fun VoiceParticipant(
    api: VoiceApi,
    selfId: String,
    member: VoiceMember,
    name: String,
    status: String,
    speaking: Boolean,
    cache: MutableMap<String, Bitmap?>
) {
    // The first argument is only the initial value, so a cached bitmap shows immediately; loading
    // restarts when api, selfId or member.id change.
    val skin by produceState<Bitmap?>(cache[member.id], api, selfId, member.id) {
        // containsKey separates a cached failure (null) from a member never loaded.
        if (cache.containsKey(member.id)) {
            value = cache[member.id]
            return@produceState
        }
        // A failed load is cached as null so it is not retried
        val loaded = try {
            api.memberSkin(selfId, member.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A plain map write triggers no recomposition; the value assignment below updates the row.
        cache[member.id] = loaded
        value = cache[member.id]
    }
    val shape = RoundedCornerShape(8.dp)
    val colorScheme = MaterialTheme.colorScheme

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 32dp minus 4dp padding per side leaves 24dp inside, the size given to PlayerHead.
        Box(
            modifier = Modifier
                .size(32.dp)
                .border(
                    2.dp,
                    if (speaking) colorScheme.primary else colorScheme.outlineVariant,
                    shape
                )
                .padding(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = skin
            if (bitmap != null) {
                PlayerHead(Modifier.size(24.dp), bitmap, false)
            } else {
                // Nickname "alex" gives "AL"; Locale.ROOT keeps the casing independent of the
                // device language.
                Text(
                    text = member.nickname.take(2).uppercase(Locale.ROOT),
                    color = colorScheme.onSurfaceVariant
                )
            }
        }
        // Takes the remaining row width, so a long name ellipsizes on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = status,
                color = if (speaking) colorScheme.primary else colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/*
 * Shows a modal dialog built from a VoiceCallState snapshot and sends device choices back through
 * VoiceCall, so the call changes the selection and this UI only redraws from new state. Dismissal
 * and the confirm button both just call onClose.
 */
// Audio settings dialog: lists the input and output devices and shows any error.
@Composable
private fun VoiceAudioSettings(state: VoiceCallState, call: VoiceCall, onClose: () -> Unit) {
    val audio = state.audio
    // Tapping outside and pressing "Kapat" both call onClose. The dialog keeps no state of its
    // own, so closing it discards nothing.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose, shape = LauncherButtonShape, content = VoiceScreenTexts.closeAudioSettingsLabel)
        },
        title = VoiceScreenTexts.audioSettingsTitle,
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The input callback drops a null id, so selectInput is only ever called with a
                // non-null device.
                VoiceDevicePicker(
                    "Mikrofon",
                    audio.activeInput,
                    audio.inputs,
                    audio.preferredInput,
                    false,
                ) { id -> if (id != null) call.selectInput(id) }
                // selectOutput is passed directly, unlike the input picker, so any id the picker
                // emits, including null, reaches the call unchanged.
                VoiceDevicePicker(
                    "Ses çıkışı",
                    audio.activeOutput,
                    audio.outputs,
                    audio.preferredOutput,
                    true,
                    call::selectOutput,
                )
                // The error line appears only while audio.error is non-null, in the error colour
                // below both pickers.
                audio.error?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/*
 * Renders a labelled dropdown for choosing a voice audio device. The button shows the current
 * preference, and menu picks reach the caller through onSelected as a device id, or null for
 * automatic. Only the open flag is local state; the caller owns the selection and passes it back
 * as selectedId.
 */
// Picker for a voice audio device: offers an optional automatic choice and the available devices,
// and shows the device currently in use.
@Composable
private fun VoiceDevicePicker(
    title: String,
    usedDevice: String?,
    devices: List<VoiceAudioDevice>,
    selectedId: Int?,
    showAutomatic: Boolean,
    onSelected: (Int?) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    // If selectedId matches no listed device, selected is null. With selectedId 5 and ids [1, 2],
    // the button shows the prefixed automatic label.
    val selected = devices.firstOrNull { it.id == selectedId }
    val selectedLabel = selected?.label ?: "Android seçimi"
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Box(contentAlignment = Alignment.TopStart) {
            // With no devices the button is disabled and no menu is composed, so open only becomes
            // true when there is something to pick.
            OutlinedButton(
                onClick = { open = true },
                enabled = devices.isNotEmpty(),
                shape = LauncherButtonShape
            ) {
                Text(
                    if (selectedId == null) {
                        selectedLabel
                    } else {
                        "Tercih · $selectedLabel"
                    }
                )
            }
            if (devices.isNotEmpty()) {
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    if (showAutomatic) {
                        // Without showAutomatic, this menu can only report a listed device id,
                        // never null.
                        DropdownMenuItem(
                            text = VoiceScreenTexts.androidChoiceLabel,
                            onClick = {
                                open = false
                                onSelected(null)
                            }
                        )
                    }
                    devices.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(device.label) },
                            onClick = {
                                open = false
                                onSelected(device.id)
                            }
                        )
                    }
                }
            }
        }
        // This caption reflects usedDevice alone, not selectedId. A null here means no active
        // device was reported, not that automatic was chosen.
        Text(
            usedDevice?.let { "Kullanılan aygıt · $it" } ?: "Android etkin aygıtı bildirmedi.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/*
 * Wraps reads and writes of Compose state values in private typed helpers that hold no state of
 * their own, and writes through MutableState let Compose recompose the readers.
 */
/**
 * Small state helpers that read and write
 * the Compose state used by the voice call screens: the call state, the callback,
 * the consent, the text fields, the invitations and the participant's bitmap.
 */
private fun readCallState(s: State<VoiceCallState>) = s.value

/**
 * Returns the stored lambda without invoking it, so the caller must call it.
 */
private fun readCallback(s: State<() -> Unit>) = s.value

private fun setConsent(s: MutableState<VoiceConsent?>, value: VoiceConsent?) {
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

private fun setMessage(s: MutableState<String?>, value: String?) {
    s.value = value
}

/**
 * The result is nullable, so callers must handle a missing bitmap.
 */
private fun readAvatar(s: State<Bitmap?>) = s.value
