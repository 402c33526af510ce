/*
 * Stand-in for org.webrtc.PeerConnection: one audio link to one other peer, with no media. Offers
 * and answers are SDP text naming each end's ICE user fragment; setting the local description
 * gathers one host candidate, a UDP port on 127.0.0.1. Once the remote description and a remote
 * candidate are known, connectivity checks go to that port every 100 ms until the other end, which
 * knows both fragments, answers: CONNECTED. While connected each end sends its microphone level
 * every 100 ms in place of audio, which the other end's stats report as inbound-rtp; 3 s without a
 * packet from the other end is DISCONNECTED. Observer and stats callbacks come on the factory's
 * signaling thread.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onConnectionChange(PeerConnectionState state);
    }

    /** A STUN or TURN server; the stand-in's loopback link uses none. */
    public static class IceServer {
        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)\r?$");
    private static final Pattern HOST = Pattern.compile("candidate:\\S+ 1 udp \\d+ (\\S+) (\\d+) typ host");
    private static final long TICK_MS = 100, SILENCE_MS = 3_000;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final DatagramSocket socket;
    private final String ufrag = Long.toHexString(RANDOM.nextLong());
    private AudioTrack track;
    private SessionDescription remote;
    private String remoteUfrag;
    private SocketAddress remoteAddress;
    private boolean gathered;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private long heardAt;
    /** Level, total energy and total duration of what this end sent and what it received. */
    private final double[] sent = new double[3], received = new double[3];
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) throws IOException {
        this.factory = factory;
        this.observer = observer;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket.setSoTimeout((int) TICK_MS);
        Thread transport = new Thread(this::run, "webrtc-transport");
        transport.setDaemon(true);
        transport.start();
    }

    public synchronized void addTrack(AudioTrack track, List<String> streamIds) {
        this.track = track;
    }

    public synchronized void createOffer(SdpObserver result, MediaConstraints constraints) {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp());
        deliver(() -> result.onCreateSuccess(offer));
    }

    /** Fails unless the remote description is an offer. */
    public synchronized void createAnswer(SdpObserver result, MediaConstraints constraints) {
        boolean offered = remote != null && remote.type == SessionDescription.Type.OFFER;
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp());
        deliver(() -> {
            if (offered) result.onCreateSuccess(answer);
            else result.onCreateFailure("CreateAnswer needs a remote offer");
        });
    }

    public synchronized void setLocalDescription(SdpObserver result, SessionDescription description) {
        deliver(result::onSetSuccess);
        if (gathered) return;
        gathered = true;
        IceCandidate host = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host");
        deliver(() -> observer.onIceCandidate(host));
    }

    /** Fails for a description with no audio section or no ICE user fragment. */
    public synchronized void setRemoteDescription(SdpObserver result, SessionDescription description) {
        Matcher fragment = UFRAG.matcher(description.description);
        if (!description.description.contains("\nm=audio ") || !fragment.find()) {
            deliver(() -> result.onSetFailure("SessionDescription is malformed"));
            return;
        }
        remote = description;
        remoteUfrag = fragment.group(1);
        deliver(result::onSetSuccess);
    }

    /** False before the remote description, or for a candidate that is no UDP host candidate. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        Matcher host = HOST.matcher(candidate.sdp);
        if (remote == null || !host.find()) return false;
        remoteAddress = new InetSocketAddress(host.group(1), Integer.parseInt(host.group(2)));
        if (state == PeerConnectionState.NEW) change(PeerConnectionState.CONNECTING);
        return true;
    }

    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        if (track != null) stats.put("S1", audio("media-source", "S1", sent));
        if (received[2] > 0) stats.put("IT" + remoteUfrag, audio("inbound-rtp", "IT" + remoteUfrag, received));
        RTCStatsReport report = new RTCStatsReport(stats);
        deliver(() -> callback.onStatsDelivered(report));
    }

    public void dispose() {
        disposed = true;
        socket.close();
    }

    private static RTCStats audio(String type, String id, double[] audio) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("kind", "audio");
        members.put("audioLevel", audio[0]);
        members.put("totalAudioEnergy", audio[1]);
        members.put("totalSamplesDuration", audio[2]);
        return new RTCStats(type, id, members);
    }

    private String sdp() {
        return "v=0\r\no=- " + Long.toUnsignedString(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:" + ufrag + "\r\n"
            + (track != null ? "a=sendrecv" : "a=recvonly") + "\r\na=rtpmap:111 opus/48000/2\r\n";
    }

    private void change(PeerConnectionState next) {
        state = next;
        deliver(() -> observer.onConnectionChange(next));
    }

    private void deliver(Runnable callback) {
        try {
            factory.signaling.execute(() -> {
                if (!disposed) callback.run();
            });
        } catch (RejectedExecutionException disposedFactory) {
            // The factory is gone, and with it every callback.
        }
    }

    /** Receives the other end's packets and, every 100 ms, sends checks or the level. */
    private void run() {
        byte[] buffer = new byte[256];
        long tick = 0;
        while (!disposed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split(" "), packet.getSocketAddress());
            } catch (SocketTimeoutException quiet) {
                // Time for the next tick.
            } catch (IOException | RuntimeException closed) {
                if (disposed) return;
            }
            if (System.nanoTime() - tick >= TICK_MS * 1_000_000) {
                tick = System.nanoTime();
                tick();
            }
        }
    }

    /** "check|ok|level <to fragment> <from fragment> [level]"; others' packets are dropped. */
    private synchronized void receive(String[] packet, SocketAddress from) {
        if (packet.length < 3 || !packet[1].equals(ufrag) || !packet[2].equals(remoteUfrag)) return;
        if (remoteAddress == null) remoteAddress = from;
        if (packet[0].equals("check")) send("ok " + remoteUfrag + " " + ufrag, from);
        if (packet[0].equals("level") && packet.length == 4) count(received, Double.parseDouble(packet[3]));
        heardAt = System.nanoTime();
        if (state != PeerConnectionState.CONNECTED) change(PeerConnectionState.CONNECTED);
    }

    private synchronized void tick() {
        if (track != null) count(sent, track.enabled && factory.device != null ? factory.device.level() : 0);
        if (remoteAddress == null) return;
        if (state == PeerConnectionState.CONNECTING) {
            send("check " + remoteUfrag + " " + ufrag, remoteAddress);
            return;
        }
        send("level " + remoteUfrag + " " + ufrag + " " + sent[0], remoteAddress);
        if (state == PeerConnectionState.CONNECTED && System.nanoTime() - heardAt > SILENCE_MS * 1_000_000)
            change(PeerConnectionState.DISCONNECTED);
    }

    /** One tick's worth (100 ms) of audio at this level. */
    private static void count(double[] audio, double level) {
        audio[0] = level;
        audio[1] += level * level * TICK_MS / 1000.0;
        audio[2] += TICK_MS / 1000.0;
    }

    private void send(String text, SocketAddress to) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException | RuntimeException lost) {
            // Lost like any datagram; the next tick sends again.
        }
    }
}
