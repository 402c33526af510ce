/*
 * Tracks the user's presence status and whether inactivity has made the client idle, and runs a
 * loop that periodically renews presence. recordInteraction stamps the monotonic time of the last
 * input. maintain watches that stamp, sets the auto-idle flag when the five-minute deadline
 * passes, and wakes the renewal loop early on each idle change. reset clears the stamp and goes
 * offline. A later maintain call seeds a new stamp, so a fresh session starts with a full idle
 * window.
 */
package com.lorvevik.launch.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Renew at least every 30 s while presence is maintained. */
private const val PresenceHeartbeatMillis = 30_000L

/** Inactivity after which the client reports idle (5 min). */
const val SocialIdleAfterMillis = 5 * 60 * 1000L

/**
 * Owns the effective presence status and inactivity idle (5 min).
 * Pure state + a heartbeat loop.
 */
class SocialPresenceController(
    /** Monotonic clock in milliseconds. */
    private val elapsedRealtime: () -> Long,
) {
    /**
     * Null means no interaction has been recorded since construction or reset, and isIdleNow then
     * reports not idle.
     */
    private val lastInput = MutableStateFlow<Long?>(null)
    private val mutableStatus = MutableStateFlow(SocialPresence.OFFLINE)
    private val mutableAutoIdle = MutableStateFlow(false)

    /** The effective status. */
    val status: StateFlow<SocialPresence> = mutableStatus.asStateFlow()

    /** Whether the client currently reports auto-idle. */
    val autoIdle: StateFlow<Boolean> = mutableAutoIdle.asStateFlow()

    /** Whether the acting user's client plays social sounds. */
    val soundsAllowed: Boolean
        get() = status.value != SocialPresence.DND && status.value != SocialPresence.OFFLINE

    /** User activity resets the idle timer and clears auto-idle. */
    fun recordInteraction() {
        lastInput.value = elapsedRealtime()
        mutableAutoIdle.value = false
    }

    fun update(value: SocialPresence) {
        mutableStatus.value = value
    }

    /** Sign-out: forget state and go offline. */
    fun reset() {
        lastInput.value = null
        mutableAutoIdle.value = false
        update(SocialPresence.OFFLINE)
    }

    /** Re-evaluate the idle deadline without user input (e.g. on refresh). */
    fun refreshInactivity() {
        mutableAutoIdle.value = isIdleNow()
    }

    /** Time remaining until the idle deadline, never negative. */
    internal fun millisUntilIdle(lastInteraction: Long): Long =
        (SocialIdleAfterMillis - (elapsedRealtime() - lastInteraction)).coerceAtLeast(0L)

    /**
     * The presence maintenance loop: renews every [PresenceHeartbeatMillis]
     * and sooner when the idle state changes. [renew] receives the idle flag.
     * A 401 from [renew] stops renewing and suspends until cancelled; other
     * failures are retried on the next beat.
     */
    suspend fun maintain(renew: suspend (idle: Boolean) -> Unit) = coroutineScope {
        // Seeds the timer only when nothing was recorded, so a new session gets a full five
        // minutes instead of never going idle.
        lastInput.compareAndSet(null, elapsedRealtime())
        // Conflated, so several idle changes that arrive before the loop reads them collapse into
        // one early renewal.
        val wake = Channel<Unit>(Channel.CONFLATED)
        val idleWatcher = launch {
            // Only changes of the idle state wake the loop.
            lastInput.transformLatest { last ->
                val byInput = if (last != null) millisUntilIdle(last) else SocialIdleAfterMillis
                emit(byInput == 0L)
                // A null stamp or a passed deadline needs no timer. transformLatest cancels a
                // pending delay whenever new input arrives. Example: with the last input four
                // minutes ago, byInput is 60000, so true is emitted after one minute unless input
                // comes first.
                if (last == null || byInput <= 0L) return@transformLatest

                delay(byInput)
                emit(true) // deadline reached: now idle
            }.distinctUntilChanged().collect {
                refreshInactivity()
                wake.trySend(Unit)
            }
        }
        try {
            while (true) {
                // Returns on a wake signal or after 30 s, and either way a renewal follows.
                withTimeoutOrNull(PresenceHeartbeatMillis) { wake.receive() }
                try {
                    renew(isIdleNow())
                } catch (e: CancellationException) {
                    // Rethrown so that the general catch below does not swallow cancellation.
                    throw e
                } catch (e: Exception) {
                    // On a 401 the loop parks here until the caller cancels it. Any other failure
                    // just waits for the next beat.
                    if (e is ApiFailure && e.status == 401) awaitCancellation()
                }
            }
        } finally {
            // The watcher must be cancelled for coroutineScope to complete.
            idleWatcher.cancel()
            wake.cancel()
        }
    }

    private fun isIdleNow(): Boolean =
        lastInput.value?.let { millisUntilIdle(it) == 0L } ?: false
}
