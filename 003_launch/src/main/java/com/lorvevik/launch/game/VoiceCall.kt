/*
 * Runs at most one voice call at a time for the signed-in account. start creates a Session,
 * acquires a foreground-service lease, joins through VoiceApi, opens WebRTC media and then polls
 * the server for members and signals until the job ends. Every UI-visible change goes through one
 * VoiceCallState flow. The active Session is the shared handle, and callbacks compare against it
 * by identity so that an ended session cannot affect a newer one. stop releases local resources
 * and cancels the job, whose finally block leaves the room on the server and clears the session.
 */
package com.lorvevik.launch.game

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceIceServer
import com.lorvevik.launch.data.VoiceMember
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.data.voiceErrorLabel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceCall private constructor(
    private val context: Context,
    private val account: AccountApi,
) {
    /**
     * Holds per-call state. id is a random UUID used as this client's member id and as the
     * foreground-service key. lastResponseAt starts at construction and is refreshed after server
     * replies; the guard in run measures silence from it.
     */
    private class Session(val id: String, val target: VoiceTarget, val accountId: String) {
        var media: VoiceRtc? = null
        var foreground: VoiceForegroundService.Lease? = null
        var job: Job? = null
        var joinAttempted = false
        var message: String? = null
        var lastResponseAt = SystemClock.elapsedRealtime()
    }

    private val api = VoiceApi(account)
    /**
     * Because this is a SupervisorJob, a failing child such as a call job does not cancel the
     * sign-in collector or later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(VoiceCallState())
    private var active: Session? = null
    /** The signed-in account calls run as, and the view model's way to end one (see bind). */
    private var boundAs: String? = null
    private var end: (String) -> Unit = {}
    val state: StateFlow<VoiceCallState> = mutableState.asStateFlow()

    init {
        scope.launch {
            // stop returns immediately when no call is active, so this only ends an ongoing call.
            account.sessionActive.collect { valid ->
                if (!valid && !account.hasSession) stop("Sesli görüşme için yeniden giriş yapmalısın.")
            }
        }
    }

    /**
     * Called whenever the signed-in user changes. A call made as another account, or any call
     * once signed out, ends at once. The notification's end action ends the call through end,
     * given the account the call runs as; displayName is not used, as the server names members.
     */
    fun bind(accountId: String?, displayName: String?, end: (String) -> Unit) {
        boundAs = accountId
        this.end = end
        if (active?.accountId != accountId) stop()
    }

    /** Ends the running call, as stop with no message. */
    fun callEnd() = stop()

    /**
     * Returns null once the call is leaving, even for a matching id.
     */
    fun targetFor(id: String): VoiceTarget? = active
        ?.takeIf { it.id == id }
        ?.takeIf { state.value.phase != VoiceCallPhase.LEAVING }
        ?.target

    fun start(target: VoiceTarget, inviteId: String?) {
        // A second start while a session exists is ignored without any state change.
        if (active != null || !account.hasSession) return
        val accountId = boundAs ?: return
        if (!microphoneAllowed()) {
            mutableState.value = VoiceCallState(message = "Görüşme için mikrofon izni gerekiyor.")
            return
        }
        val session = Session(UUID.randomUUID().toString(), target, accountId)
        active = session
        mutableState.value = VoiceCallState(VoiceCallPhase.JOINING, target)
        // UNDISPATCHED runs the body up to its first suspension before start returns, so the
        // foreground service is begun synchronously.
        session.job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // The identity check keeps a late message from an older lease from ending a newer
                // call.
                val foreground = VoiceForegroundService.begin(context, session.id) { message ->
                    if (active === session) if (message == null) end(accountId) else stop(message)
                }
                session.foreground = foreground
                // A timeout after 5 seconds yields null, which becomes an audio failure message.
                val ready = withTimeoutOrNull(5_000) { foreground.ready.await() }
                if (ready == null) {
                    throw VoiceAudioFailure("Android mikrofon hizmetini başlatamadı. Uygulama açıkken tekrar dene.")
                }
                // Restarts the silence clock so the 12 second guard counts from service readiness,
                // not from session creation.
                session.lastResponseAt = SystemClock.elapsedRealtime()
                run(session, inviteId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: VoiceAudioFailure) {
                session.message = cause.message
            } catch (cause: Exception) {
                session.message = voiceErrorLabel(cause)
            } catch (cause: LinkageError) {
                session.message = "WebRTC ses bileşeni bu cihazda başlatılamadı."
            } finally {
                // The job is usually cancelled here. For that reason the server leave runs under
                // NonCancellable, because otherwise the suspending call would throw at once.
                releaseLocal(session)
                showLeaving(session)
                try {
                    if (session.joinAttempted) withContext(NonCancellable) { api.leave(session.id) }
                } catch (cause: Exception) {
                    // Leaving the room on the server is best effort.
                } finally {
                    // active is cleared only after the leave attempt, so start cannot begin a new
                    // call while the old one is still leaving.
                    active = null
                    mutableState.value = VoiceCallState(message = session.message)
                }
            }
        }
    }

    fun mute() {
        val current = state.value
        // Muting is blocked while deafened, because deafening already holds the microphone muted.
        if (current.phase != VoiceCallPhase.IN_ROOM || current.deafened) return
        val muted = !current.muted
        mutableState.value = current.copy(localSpeaking = false, muted = muted)
        active?.media?.mute(muted)
    }

    fun deafen() {
        val current = state.value
        if (current.phase != VoiceCallPhase.IN_ROOM) return
        val deafened = !current.deafened
        mutableState.value = current.copy(localSpeaking = false, deafened = deafened)
        active?.media?.apply {
            // Undeafening restores the earlier mute choice. For example, with muted=false,
            // deafening calls mute(true) and deafen(true), and undeafening calls mute(false).
            mute(current.muted || deafened)
            deafen(deafened)
        }
    }

    fun selectInput(id: Int) {
        active?.media?.audioRoutes?.selectInput(id)
    }

    fun selectOutput(id: Int?) {
        active?.media?.audioRoutes?.selectOutput(id)
    }

    /**
     * Only the first message is kept. Repeated calls are harmless because releaseLocal nulls what
     * it closes. Cancelling the job triggers the cleanup in start's finally block.
     */
    fun stop(message: String? = null) {
        val session = active ?: return
        if (message != null && session.message == null) session.message = message
        showLeaving(session)
        releaseLocal(session)
        session.job?.cancel()
    }

    private suspend fun run(session: Session, inviteId: String?) = coroutineScope {
        // Checks every 500 ms. For example, with lastResponseAt=10000 at elapsed time 22000, the
        // gap is 12000 and the call stops.
        val guard = launch {
            while (isActive) {
                delay(500)
                if (!microphoneAllowed()) {
                    stop("Mikrofon izni kaldırıldı.")
                    return@launch
                }
                if (SystemClock.elapsedRealtime() - session.lastResponseAt >= 12_000) {
                    stop("Sesli görüşme sunucusu yanıt vermedi.")
                    return@launch
                }
            }
        }
        try {
            // This is set before the request, so a join that fails or is cancelled midway still
            // sends a leave.
            session.joinAttempted = true
            val joined = api.join(session.target, session.id, inviteId)
            session.lastResponseAt = SystemClock.elapsedRealtime()
            if (!microphoneAllowed()) throw VoiceAudioFailure("Mikrofon izni kaldırıldı.")
            // The server's member list must contain this session's own id; without it the call
            // fails.
            val self = joined.members.firstOrNull { it.id == session.id }
                ?: throw VoiceAudioFailure("Görüşmede kendi kullanıcı bilgilerin bulunamadı.")
            val media = openMedia(session, joined.iceServers)
            session.media = media
            val current = state.value
            // relayAvailable is true when any ICE URL starts with "turn" in any case, so "turns:"
            // URLs also count.
            mutableState.value = current.copy(
                phase = VoiceCallPhase.IN_ROOM,
                self = self,
                relayAvailable = joined.iceServers.any { it.urls.any { url -> url.startsWith("turn", true) } },
            )
            media.audioRoutes.start()
            // Activity is polled every 250 ms and stops when exchange ends.
            val activity = launch {
                while (isActive) {
                    media.pollActivity()
                    delay(250)
                }
            }
            try {
                exchange(session, media, joined.members)
            } finally {
                activity.cancel()
            }
        } finally {
            guard.cancel()
        }
    }

    /**
     * Never returns normally; it ends only by an exception or cancellation. after becomes the
     * largest sequence received, so the next request starts from there. The 1.1 second
     * pause keeps replies well inside the 12 second guard.
     */
    private suspend fun exchange(session: Session, media: VoiceRtc, members: List<VoiceMember>) {
        media.reconcile(members)
        var after = 0L
        while (true) {
            val response = api.exchange(session.id, after, media.outgoing())
            session.lastResponseAt = SystemClock.elapsedRealtime()
            media.reconcile(response.members)
            response.signals.forEach {
                media.receive(it)
                after = maxOf(after, it.sequence)
            }
            delay(1_100)
        }
    }

    private fun openMedia(session: Session, servers: List<VoiceIceServer>): VoiceRtc {
        // Callbacks may fire before open() returns; they are ignored until the media is known.
        var media: VoiceRtc? = null
        // Each callback acts only while this media is still the session's current one, so events
        // from closed media are dropped.
        val opened = VoiceRtc.open(
            context,
            session.id,
            servers,
            onParticipants = { peers, speaking ->
                if (media != null && session.media === media) {
                    mutableState.value = state.value.copy(
                        peers = peers,
                        localSpeaking = speaking,
                    )
                }
            },
            onRoutes = { routes ->
                if (media != null && session.media === media) {
                    mutableState.value = state.value.copy(audio = routes)
                }
            },
            onAudioStopped = { message -> if (media != null && session.media === media) stop(message) },
        )
        media = opened
        return opened
    }

    private fun microphoneAllowed() = context.checkSelfPermission(
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    private fun showLeaving(session: Session) {
        mutableState.value = VoiceCallState(
            phase = VoiceCallPhase.LEAVING,
            target = session.target,
            message = session.message,
        )
    }

    /**
     * The field is cleared before close, so an onAudioStopped fired during close fails the identity
     * check and does not re-enter stop.
     */
    private fun releaseMedia(session: Session) {
        val media = session.media
        session.media = null
        media?.close()
    }

    private fun releaseLocal(session: Session) {
        // The foreground lease is closed even when media cleanup throws a RuntimeException, which
        // is only logged.
        try {
            releaseMedia(session)
        } catch (cause: RuntimeException) {
            Log.w("JozzVoice", "WebRTC cleanup failed", cause)
        } finally {
            session.foreground?.close()
            session.foreground = null
        }
    }

    companion object {
        private var instance: VoiceCall? = null

        /**
         * The instance is built lazily with the application context, so it does not keep an
         * Activity alive.
         */
        fun get(context: Context): VoiceCall = instance ?: VoiceCall(
            context.applicationContext,
            AccountApi.get(context),
        ).also { instance = it }
    }
}
