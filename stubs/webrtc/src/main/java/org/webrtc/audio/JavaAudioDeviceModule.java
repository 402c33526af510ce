/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule: the audio device of a factory. The JVM has
 * no microphone or speaker, so nothing is recorded or played and no error callback ever fires; what
 * the microphone hears is inputLevel (0..1, silence unless set), muted by setMicrophoneMute.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;

public class JavaAudioDeviceModule {
    /** The level the stand-in microphone hears, as an RMS amplitude from 0 to 1. */
    public static volatile double inputLevel;
    private volatile boolean microphoneMuted, released;

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String message);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String message);

        void onWebRtcAudioRecordError(String message);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String message);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String message);

        void onWebRtcAudioTrackError(String message);
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setAudioSource(int source) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes attributes) {
            return this;
        }

        public Builder setEnableVolumeLogger(boolean enabled) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    /** What this device's microphone sends now: silence while muted or released. */
    public double level() {
        return microphoneMuted || released ? 0 : inputLevel;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMuted = mute;
    }

    /** Playback is silent here either way. */
    public void setSpeakerMute(boolean mute) {
    }

    public void setPreferredInputDevice(AudioDeviceInfo device) {
    }

    public void release() {
        released = true;
    }
}
