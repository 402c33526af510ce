/*
 * Runs one-to-one WebRTC audio links between this member and every other voice member, and turns
 * their state into a participant list with speaking flags. `open` takes audio focus, builds the
 * WebRTC factory, audio device and microphone track, and hands them to the instance, which owns
 * them until `close`. `reconcile` keeps one `Peer` per other member, `receive` applies signals
 * from the server, and `outgoing` drains queued offers, answers and candidates for sending. WebRTC
 * callbacks arrive on other threads and are posted to the main looper, so peer state is only
 * changed there. `pollActivity` gathers audio stats and `publish` reports the result through
 * `onParticipants`.
 */
package com.lorvevik.launch.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.lorvevik.launch.data.VoiceIceServer
import com.lorvevik.launch.data.VoiceIncomingSignal
import com.lorvevik.launch.data.VoiceMember
import com.lorvevik.launch.data.VoiceOutgoingSignal
import com.lorvevik.launch.data.VoiceSignal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

class VoiceRtc private constructor(
    private val memberId: String,
    private val configuration: PeerConnection.RTCConfiguration,
    private val audioManager: AudioManager,
    private val focus: AudioFocusRequest,
    private val device: JavaAudioDeviceModule,
    private val factory: PeerConnectionFactory,
    private val source: AudioSource,
    private val track: AudioTrack,
    private val onParticipants: (List<VoicePeer>, Boolean) -> Unit,
    internal val audioRoutes: VoiceAudioRoutes,
) {
    /**
     * Keyed by member id in insertion order, which is also the order `outgoing` drains and
     * `publish` lists peers. A FAILED peer stays here, so `reconcile` does not rebuild it until
     * its member leaves the list and comes back.
     */
    private val peers = linkedMapOf<String, Peer>()
    private var microphoneMuted = false
    private var closed = false
    private val localActivity = VoiceActivity()

    /**
     * The first CONNECTED peer, whose stats report supplies the local `media-source` level. When
     * it changes, `localActivity` is cleared so that readings from two reports never mix.
     */
    private var localStatsPeer: Peer? = null

    /**
     * Must run on the main looper, like the posted callbacks, because all of them share `peers`
     * without locking.
     */
    suspend fun reconcile(members: List<VoiceMember>) {
        val others = members.filterNot { it.id == memberId }
        val ids = others.mapTo(mutableSetOf()) { it.id }
        // Iterates over a copy of the keys so that entries can be removed during the loop. Late
        // callbacks from a removed peer are ignored because `peers[id]` no longer points to it.
        peers.keys.toList().forEach { id ->
            if (id !in ids) {
                peers.remove(id)?.connection?.dispose()
            }
        }

        others.forEach { member ->
            if (peers.containsKey(member.id)) return@forEach
            val peer = Peer(member)
            // The peer is stored before its connection exists, so a null connection still leaves a
            // FAILED entry rather than a retry on every call.
            peers[member.id] = peer
            val connection = factory.createPeerConnection(configuration, observer(peer))
            peer.connection = connection
            if (connection == null) {
                fail(peer)
                return@forEach
            }
            negotiate(peer) {
                connection.addTrack(track, listOf("jozz-voice"))
                // Only the side with the smaller id sends the offer.
                if (memberId < member.id) {
                    val local = createDescription {
                        connection.createOffer(it, MediaConstraints())
                    }
                    setLocal(peer, connection, local)
                }
            }
        }

        // The timeouts count from `statusSince`, which only `change` resets. A peer that entered
        // DISCONNECTED at t=100000 fails on the first call at or after t=112000, even if the
        // DISCONNECTED state is reported again in between.
        val now = SystemClock.elapsedRealtime()
        peers.values.forEach { peer ->
            when (peer.status) {
                VoicePeerStatus.CONNECTING -> if (now - peer.statusSince >= 30_000) fail(peer)
                VoicePeerStatus.DISCONNECTED -> if (now - peer.statusSince >= 12_000) fail(peer)
                else -> Unit
            }
        }
        publish()
    }

    /**
     * Signals from members without a peer, or from a peer whose connection was disposed by `fail`,
     * are dropped.
     */
    suspend fun receive(incoming: VoiceIncomingSignal) {
        val peer = peers[incoming.from] ?: return
        val connection = peer.connection ?: return
        when (val signal = incoming.signal) {
            is VoiceSignal.Description -> negotiate(peer) {
                val type = if (signal.offer) {
                    SessionDescription.Type.OFFER
                } else {
                    SessionDescription.Type.ANSWER
                }
                setDescription {
                    connection.setRemoteDescription(
                        it,
                        SessionDescription(type, signal.sdp),
                    )
                }
                // The connection may be failed or closed while `setDescription` is suspended.
                if (closed || peer.connection !== connection) return@negotiate
                // Set only after the remote description is applied. Candidates that arrive before
                // that are discarded, not buffered.
                peer.remoteDescription = true
                if (signal.offer) {
                    val answer = createDescription {
                        connection.createAnswer(it, MediaConstraints())
                    }
                    setLocal(peer, connection, answer)
                }
            }

            is VoiceSignal.Candidate -> {
                // The remote description must be set first, or WebRTC has no media section to
                // attach the candidate to.
                if (peer.remoteDescription) {
                    connection.addIceCandidate(
                        IceCandidate(signal.mid, signal.line, signal.sdp),
                    )
                }
            }
        }
    }

    // At most 16 signals per batch, and at most one session description among them.
    fun outgoing(): List<VoiceOutgoingSignal> {
        val result = mutableListOf<VoiceOutgoingSignal>()
        var description = false
        peers.forEach { (peerId, peer) ->
            while (result.size < 16) {
                val next = peer.outgoing.firstOrNull() ?: break
                if (next is VoiceSignal.Description) {
                    if (description) break
                    description = true
                }
                result += VoiceOutgoingSignal(peerId, peer.outgoing.removeFirst())
            }
        }
        return result
    }

    /**
     * The microphone is silenced twice, in the device and on the track. Clearing `localActivity`
     * makes the local speaking flag drop at once instead of fading out.
     */
    fun mute(muted: Boolean) {
        microphoneMuted = muted
        device.setMicrophoneMute(muted)
        track.setEnabled(!muted)
        if (muted) {
            localActivity.clear()
        }
        publish()
    }

    /**
     * This only mutes playback and does not call `publish`, because the participant list has no
     * deafened field.
     */
    fun deafen(deafened: Boolean) {
        device.setSpeakerMute(deafened)
    }

    /**
     * Stats are requested only for CONNECTED peers with no request in flight, so slow reports
     * never pile up. The final `publish` runs at once, and each report publishes again when it
     * lands.
     */
    fun pollActivity() {
        val activePeer = peers.values.firstOrNull { it.status == VoicePeerStatus.CONNECTED }
        if (localStatsPeer !== activePeer) {
            localStatsPeer = activePeer
            localActivity.clear()
        }

        peers.values.forEach { peer ->
            val connection = peer.connection ?: return@forEach
            if (peer.status != VoicePeerStatus.CONNECTED || peer.pendingStats) return@forEach
            peer.pendingStats = true
            connection.getStats { report ->
                main.post {
                    // The report may land after `close`, after the peer was replaced or removed,
                    // or after `fail` disposed this connection. In those cases the result is
                    // ignored and `pendingStats` is left as it is.
                    if (
                        closed ||
                        peers[peer.member.id] !== peer ||
                        peer.connection !== connection
                    ) {
                        return@post
                    }
                    peer.pendingStats = false
                    if (peer.status != VoicePeerStatus.CONNECTED) return@post
                    // Only audio entries count. `inbound-rtp` gives the remote member's level, and
                    // `media-source` gives our own microphone, read from one peer only to avoid
                    // sampling it several times.
                    val audioStats = report.statsMap.values
                        .filter { it.members["kind"] == "audio" }
                    val now = SystemClock.elapsedRealtime()
                    peer.activity.measure(
                        audioStats.firstOrNull { it.type == "inbound-rtp" },
                        now,
                    )
                    if (
                        localStatsPeer === peer &&
                        !microphoneMuted
                    ) {
                        localActivity.measure(
                            audioStats.firstOrNull { it.type == "media-source" },
                            now,
                        )
                    }
                    publish()
                }
            }
        }
        publish()
    }

    /**
     * `closed` is set before `mute(true)`, so that call's `publish` does nothing and no list is
     * sent after shutdown. Connections are disposed before the track, source and factory they use,
     * and the device is released last. The nested `finally` blocks still close routes and give up
     * audio focus if a disposal throws.
     */
    fun close() {
        if (closed) return
        closed = true
        try {
            mute(true)
            peers.values.forEach { it.connection?.dispose() }
            peers.clear()
            track.dispose()
            source.dispose()
            factory.dispose()
            device.release()
        } finally {
            try {
                audioRoutes.close()
            } finally {
                audioManager.abandonAudioFocusRequest(focus)
            }
        }
    }

    /**
     * The connection may be failed while the description is created or `setDescription` is
     * suspended. The identity checks then keep a dead connection from being used or its
     * description from being queued.
     */
    private suspend fun setLocal(
        peer: Peer,
        connection: PeerConnection,
        description: SessionDescription,
    ) {
        if (closed || peer.connection !== connection) return
        setDescription { connection.setLocalDescription(it, description) }
        if (peer.connection !== connection) return
        peer.outgoing += VoiceSignal.Description(
            offer = description.type == SessionDescription.Type.OFFER,
            sdp = description.description,
        )
        // `localDescription` is set and the early candidates are appended after the description,
        // so the remote side always gets the description before any candidate.
        peer.localDescription = true
        peer.outgoing += peer.earlyIce
        peer.earlyIce.clear()
    }

    /**
     * Gives each negotiation step 3000 ms. `TimeoutCancellationException` is a
     * `CancellationException`, so it must be caught first. Any other cancellation is rethrown so
     * the caller's coroutine can stop, and all other errors fail only this peer.
     */
    private suspend fun negotiate(peer: Peer, block: suspend () -> Unit) {
        try {
            withTimeout(3_000) { block() }
        } catch (_: TimeoutCancellationException) {
            fail(peer)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            fail(peer)
        }
    }

    private fun observer(peer: Peer) = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

        // A FAILED or CLOSED state disposes the connection through `fail`. Any other state besides
        // CONNECTED and DISCONNECTED, such as NEW or CONNECTING, counts as CONNECTING, which
        // starts the 30-second timer in `reconcile`.
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            main.post {
                if (
                    closed ||
                    peers[peer.member.id] !== peer ||
                    peer.connection == null
                ) {
                    return@post
                }
                when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED ->
                        change(peer, VoicePeerStatus.CONNECTED)
                    PeerConnection.PeerConnectionState.DISCONNECTED ->
                        change(peer, VoicePeerStatus.DISCONNECTED)
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.CLOSED -> fail(peer)
                    else -> change(peer, VoicePeerStatus.CONNECTING)
                }
                publish()
            }
        }

        override fun onIceConnectionChange(
            state: PeerConnection.IceConnectionState,
        ) = Unit

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) =
            Unit

        override fun onIceCandidate(candidate: IceCandidate) {
            main.post {
                // At most 64 candidates are kept per peer. Only candidates with a media id and
                // line index 0 are kept, which matches the single audio track added in
                // `reconcile`.
                if (
                    closed ||
                    peers[peer.member.id] !== peer ||
                    peer.connection == null ||
                    peer.candidateCount >= 64 ||
                    candidate.sdpMid.isNullOrEmpty() ||
                    candidate.sdpMLineIndex != 0
                ) {
                    return@post
                }
                peer.candidateCount += 1
                val signal = VoiceSignal.Candidate(
                    candidate.sdp,
                    candidate.sdpMid,
                    candidate.sdpMLineIndex,
                )
                // Candidates gathered before the local description is queued wait until it is sent.
                if (peer.localDescription) {
                    peer.outgoing += signal
                } else {
                    peer.earlyIce += signal
                }
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) =
            Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        // Data channels opened by the remote side are never used and are disposed at once.
        override fun onDataChannel(channel: DataChannel) {
            main.post { channel.dispose() }
        }

        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * `connection` is set to null before disposal, so posted callbacks and suspended negotiation
     * see the peer as dead. Clearing the queues keeps stale signals from being sent.
     */
    private fun fail(peer: Peer) {
        val connection = peer.connection
        peer.connection = null
        peer.outgoing.clear()
        peer.earlyIce.clear()
        connection?.dispose()
        change(peer, VoicePeerStatus.FAILED)
    }

    /**
     * Repeating the same status is a no-op, so `statusSince` keeps the time of the first change.
     * Leaving CONNECTED clears speaking data so a lost peer is never shown as speaking.
     */
    private fun change(peer: Peer, status: VoicePeerStatus) {
        if (peer.status == status) return
        peer.status = status
        peer.statusSince = SystemClock.elapsedRealtime()
        if (status != VoicePeerStatus.CONNECTED) {
            peer.activity.clear()
            if (localStatsPeer === peer) {
                localActivity.clear()
            }
        }
    }

    /**
     * A remote member is shown as speaking only while CONNECTED. The local flag is false whenever
     * the microphone is muted.
     */
    private fun publish() {
        if (closed) return
        val now = SystemClock.elapsedRealtime()
        onParticipants(
            peers.values.map {
                VoicePeer(
                    it.member,
                    it.status,
                    it.status == VoicePeerStatus.CONNECTED &&
                        it.activity.speaking(now),
                )
            },
            !microphoneMuted && localActivity.speaking(now),
        )
    }

    /**
     * Holds one remote member's connection and negotiation state. It is touched only on the main
     * looper.
     */
    private class Peer(val member: VoiceMember) {
        var connection: PeerConnection? = null
        var status = VoicePeerStatus.CONNECTING
        var statusSince = SystemClock.elapsedRealtime()
        var localDescription = false
        var remoteDescription = false
        var candidateCount = 0
        val earlyIce = mutableListOf<VoiceSignal.Candidate>()
        /**
         * Signals waiting for `outgoing`, in the order they must be sent. `earlyIce` holds
         * candidates gathered before the local description was queued.
         */
        val outgoing = ArrayDeque<VoiceSignal>()
        val activity = VoiceActivity()
        /**
         * True while a stats request is in flight, so `pollActivity` skips this peer until the
         * request is answered.
         */
        var pendingStats = false
    }

    companion object {
        /**
         * Every WebRTC callback posts here, so all state changes happen on the main thread.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * `PeerConnectionFactory.initialize` runs only once per process, and later `open` calls
         * skip it.
         */
        private var initialized = false

        @Throws(VoiceAudioFailure::class)
        fun open(
            context: Context,
            memberId: String,
            iceServers: List<VoiceIceServer>,
            onParticipants: (List<VoicePeer>, Boolean) -> Unit,
            onRoutes: (VoiceAudioState) -> Unit,
            onAudioStopped: (String) -> Unit,
        ): VoiceRtc {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val audioManager = context.getSystemService(AudioManager::class.java)
                ?: throw VoiceAudioFailure("Android ses hizmeti kullanılamıyor.")
            // Any negative focus change, whether a loss or a transient loss, ends the call through
            // `onAudioStopped`. The listener runs on `main`.
            val focus = AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener({ change ->
                    if (change < 0) {
                        onAudioStopped("Ses odağı değişti. Görüşme sonlandırıldı.")
                    }
                }, main)
                .build()
            // Nothing has been created yet at this point, so a refused request just throws.
            if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw VoiceAudioFailure("Ses odağı alınamadı. Biraz sonra tekrar dene.")
            }

            // These are nullable so the `catch` can release only what was built before a failure.
            var factory: PeerConnectionFactory? = null
            var device: JavaAudioDeviceModule? = null
            var source: AudioSource? = null
            var track: AudioTrack? = null
            try {
                if (!initialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions
                            .builder(context)
                            .createInitializationOptions(),
                    )
                    initialized = true
                }
                val servers = iceServers.map {
                    PeerConnection.IceServer
                        .builder(it.urls)
                        .setUsername(it.username)
                        .setPassword(it.credential)
                        .createIceServer()
                }
                val configuration = PeerConnection.RTCConfiguration(servers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                }
                // Every record or playback error posts the same message to `main`, matching the
                // thread of the other callbacks.
                val audioModule = JavaAudioDeviceModule.builder(context)
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioAttributes(audioAttributes)
                    .setEnableVolumeLogger(false)
                    .setAudioRecordErrorCallback(
                        object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                            override fun onWebRtcAudioRecordInitError(message: String) {
                                main.post {
                                    onAudioStopped("Mikrofon açılamadı veya bağlantısı kesildi.")
                                }
                            }

                            override fun onWebRtcAudioRecordStartError(
                                errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                                message: String,
                            ) {
                                main.post {
                                    onAudioStopped("Mikrofon açılamadı veya bağlantısı kesildi.")
                                }
                            }

                            override fun onWebRtcAudioRecordError(message: String) {
                                main.post {
                                    onAudioStopped("Mikrofon açılamadı veya bağlantısı kesildi.")
                                }
                            }
                        },
                    )
                    .setAudioTrackErrorCallback(
                        object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                            override fun onWebRtcAudioTrackInitError(message: String) {
                                main.post {
                                    onAudioStopped("Görüşme sesi oynatılamadı.")
                                }
                            }

                            override fun onWebRtcAudioTrackStartError(
                                errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
                                message: String,
                            ) {
                                main.post {
                                    onAudioStopped("Görüşme sesi oynatılamadı.")
                                }
                            }

                            override fun onWebRtcAudioTrackError(message: String) {
                                main.post {
                                    onAudioStopped("Görüşme sesi oynatılamadı.")
                                }
                            }
                        },
                    )
                    .createAudioDeviceModule()
                    .also { device = it }
                factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioModule)
                    .createPeerConnectionFactory()
                source = factory.createAudioSource(MediaConstraints())
                track = factory.createAudioTrack("jozz-mic", source)
                val routes = VoiceAudioRoutes(
                    audioManager,
                    requireNotNull(device),
                    main,
                    onRoutes,
                )

                // The values are wrapped in `requireNotNull` because they are mutable locals, and
                // `device` is captured by a lambda, so the compiler cannot treat them as non-null
                // here.
                return VoiceRtc(
                    memberId,
                    configuration,
                    audioManager,
                    focus,
                    requireNotNull(device),
                    requireNotNull(factory),
                    requireNotNull(source),
                    requireNotNull(track),
                    onParticipants,
                    routes,
                )
            } catch (error: Throwable) {
                // Releases resources in reverse order of creation, always gives up audio focus,
                // then rethrows the original error.
                try {
                    track?.dispose()
                    source?.dispose()
                    factory?.dispose()
                    device?.release()
                } finally {
                    audioManager.abandonAudioFocusRequest(focus)
                }
                throw error
            }
        }
    }
}
