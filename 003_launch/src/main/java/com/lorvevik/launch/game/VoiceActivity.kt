/*
 * Decides whether a WebRTC audio source is speaking from successive stats samples. measure derives
 * a level from each sample and extends a speaking window by 450 past now when the level crosses
 * the threshold. speaking compares a time against that window, and clear resets both the window
 * and the stored sample.
 */
package com.lorvevik.launch.game

import kotlin.math.sqrt
import org.webrtc.RTCStats

internal class VoiceActivity {
    private var sample: AudioEnergy? = null
    private var speakingUntil = 0L

    fun speaking(now: Long): Boolean = now < speakingUntil

    fun clear() {
        sample = null
        speakingUntil = 0
    }

    fun measure(stats: RTCStats?, now: Long) {
        stats ?: return
        val previous = sample
        val current = AudioEnergy.read(stats)
        sample = current
        // The energy-based level needs two samples from the same stats id, so it falls back to
        // audioLevel after a reset, when a sample is missing or when the id changes.
        val inputLevel = if (previous == null || current == null || previous.stream != current.stream) {
            stats.level("audioLevel") ?: 0.0
        } else {
            val duration = current.duration - previous.duration
            // This is the RMS level over the interval. For example, energy rising by 0.0004 over
            // 1.0 of duration gives sqrt(0.0004) = 0.02, which is above 0.018. A negative energy
            // change is clamped to 0.
            if (duration > 0) sqrt((current.energy - previous.energy).coerceAtLeast(0.0) / duration) else 0.0
        }
        // Hysteresis prevents measurement noise from turning one word into rapid on/off flicker.
        val threshold = if (speaking(now)) 0.01 else 0.018
        if (inputLevel >= threshold) speakingUntil = now + 450L
    }

    private data class AudioEnergy(
        val stream: String,
        val duration: Double,
        val energy: Double,
    ) {
        companion object {
            fun read(stats: RTCStats): AudioEnergy? {
                val duration = stats.level("totalSamplesDuration") ?: return null
                val energy = stats.level("totalAudioEnergy") ?: return null
                return AudioEnergy(stats.id, duration, energy)
            }
        }
    }
}
