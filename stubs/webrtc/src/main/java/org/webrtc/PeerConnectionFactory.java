/*
 * Stand-in for org.webrtc.PeerConnectionFactory: makes connections, sources and tracks. Its one
 * "signaling" thread delivers every observer and stats callback, as the real factory's does.
 */
package org.webrtc;

import android.content.Context;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Keeps the builder's audio module for its connections, and a single daemon thread on which their
 * callbacks run.
 */
public class PeerConnectionFactory {
    final JavaAudioDeviceModule device;
    final ExecutorService signaling = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory(JavaAudioDeviceModule device) {
        this.device = device;
    }

    /**
     * Does nothing here, unlike the real factory, which must load its native library before use.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private JavaAudioDeviceModule device;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule device) {
            this.device = device;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(device);
        }
    }

    /** Null when no loopback port can be had, as the real factory answers null on failure. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        try {
            return new PeerConnection(this, observer);
        } catch (IOException e) {
            return null;
        }
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
        signaling.shutdown();
    }
}
