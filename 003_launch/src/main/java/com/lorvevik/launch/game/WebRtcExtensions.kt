/*
 * Turns WebRTC's callback-based SDP observer into suspend functions and reads numeric values out
 * of RTCStats members.
 */
package com.lorvevik.launch.game

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.RTCStats
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Returns null unless the field holds a Number that is finite and at least zero, so NaN, -1.0 or a
 * string value all give null.
 */
internal fun RTCStats.level(field: String): Double? = (members[field] as? Number)?.toDouble()
    ?.takeIf { it.isFinite() && it >= 0.0 }

/**
 * The run lambda must start the create call with the given observer, and the coroutine stays
 * suspended until a create callback fires. Set callbacks are ignored.
 */
internal suspend fun createDescription(
    run: (SdpObserver) -> Unit,
): SessionDescription = suspendCancellableCoroutine { continuation ->
    run(object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) =
            continuation.resume(description)

        // The WebRTC message is dropped, so callers only ever see this generic exception.
        override fun onCreateFailure(message: String) =
            continuation.resumeWithException(IllegalStateException("SDP creation failed"))

        override fun onSetSuccess() = Unit
        override fun onSetFailure(message: String) = Unit
    })
}

/**
 * Same pattern as createDescription, but it resumes on the set callbacks and ignores the create
 * ones.
 */
internal suspend fun setDescription(run: (SdpObserver) -> Unit) =
    suspendCancellableCoroutine { continuation ->
        run(object : SdpObserver {
            override fun onSetSuccess() = continuation.resume(Unit)
            override fun onSetFailure(message: String) =
                continuation.resumeWithException(IllegalStateException("SDP setup failed"))

            override fun onCreateSuccess(description: SessionDescription) = Unit
            override fun onCreateFailure(message: String) = Unit
        })
    }
