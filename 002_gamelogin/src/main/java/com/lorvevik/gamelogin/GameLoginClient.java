/*
 * Answers a server's signed login challenge by passing it to a launcher process on the loopback
 * interface and sending back the token that process returns. The handoff port and capability come
 * from the environment at startup, and without them nothing is registered. A challenge is accepted
 * only from the listed server address, only if it matches the signed format, and only one at a
 * time through a single-permit semaphore that the worker thread releases. While an answer is
 * pending, the shared manualPromptAfter deadline hides the server's manual login prompt for three
 * seconds, and a disconnect or a failed proof clears it.
 */
package com.lorvevik.gamelogin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class GameLoginClient implements ClientModInitializer {
    /**
     * A reply must be exactly 43 URL-safe characters, the same shape as the capability that
     * fromEnvironment checks.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * The longest possible match is 43+13+16+16+64 characters plus four dots, which is 156 bytes,
     * the same limit the decoder enforces.
     */
    private static final Pattern SIGNED_CHALLENGE = Pattern.compile(
        "[A-Za-z0-9_-]{43}\\.[0-9]{13}\\.[a-z0-9_]{3,16}\\.[0-9]{1,16}\\.[a-f0-9]{64}");
    private static final class_8710.class_9154<Payload> CHALLENGE = channel("login_challenge");
    private static final class_8710.class_9154<Payload> PROOF = channel("login_proof");
    /**
     * With a single permit, overlapping challenges are dropped rather than queued, and tryAcquire
     * never blocks the network thread.
     */
    private static final Semaphore pending = new Semaphore(1);
    // Deadline (nanoTime) until which the server's manual login prompt is hidden; 0 when inactive.
    private static volatile long manualPromptAfter;

    @Override
    public void onInitializeClient() {
        Handoff handoff = Handoff.fromEnvironment();
        if (handoff == null) {
            System.out.println("[JozzLaunch] Game login unavailable for this profile.");
            return;
        }
        PayloadTypeRegistry.playS2C().register(CHALLENGE, codec(CHALLENGE));
        PayloadTypeRegistry.playC2S().register(PROOF, codec(PROOF));
        // Clearing the deadline here stops a leftover window from hiding the prompt on the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((h, m) -> manualPromptAfter = 0L);
        // Returning false drops the message, so overlay messages always pass and only other game
        // messages go through the filter.
        ClientReceiveMessageEvents.ALLOW_GAME.register((m, overlay) -> overlay || showSystemMessage(m.getString()));
        System.out.println("[JozzLaunch] Game login receiver ready.");
        ClientPlayNetworking.registerGlobalReceiver(CHALLENGE, (payload, context) -> {
            class_310 client = context.client();
            class_634 connection = client.method_1562();
            if (connection == null) return;
            class_642 server = connection.method_45734();
            if (server == null || !isLorveVikAddress(server.field_3761)) return;
            String challenge = new String(payload.data(), StandardCharsets.US_ASCII);
            // An oversized payload decodes as empty, so it fails this pattern. The permit is taken
            // only after validation, so invalid data never holds it.
            if (!SIGNED_CHALLENGE.matcher(challenge).matches() || !pending.tryAcquire()) return;
            manualPromptAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            System.out.println("[JozzLaunch] Received Hub login challenge.");
            // The launcher round trip can block for several seconds because of the 500 ms connect
            // and 8 s read timeouts, so it runs off the client thread. As a daemon thread, it does
            // not keep the JVM alive at exit.
            Thread worker = new Thread(() -> {
                try {
                    byte[] token = handoff.proof(payload.data());
                    if (token == null) {
                        manualPromptAfter = 0L;
                        System.out.println("[JozzLaunch] Launcher could not authorize this login.");
                        return;
                    }
                    client.execute(() -> {
                        // Only answer if still on the same connection the challenge arrived on.
                        if (client.method_1562() == connection) {
                            context.responseSender().sendPacket(new Payload(PROOF, token));
                            System.out.println("[JozzLaunch] Submitted Hub login proof.");
                        }
                    });
                } finally {
                    // The release is in finally so that a runtime exception cannot lock out every
                    // later challenge.
                    pending.release();
                }
            }, "JozzLaunch game login");
            worker.setDaemon(true);
            worker.start();
        });
    }

    static boolean isLorveVikAddress(String serverAddress) {
        // The check accepts only the exact host, with or without the default port and ignoring
        // case. Any other spelling, such as a bare IP, is rejected.
        return "play.harborland.example".equalsIgnoreCase(serverAddress)
            || "play.harborland.example:25565".equalsIgnoreCase(serverAddress);
    }

    private static boolean showSystemMessage(String message) {
        // The subtraction keeps the check correct when nanoTime wraps. For example, one second
        // after a three-second deadline is set the difference is -2s, so the prompt is hidden.
        // Only this exact prompt text is ever suppressed.
        return manualPromptAfter == 0L
            || System.nanoTime() - manualPromptAfter >= 0L
            || !message.equals("Lutfen giris komutunu kullanin \"/login <sifre>\"");
    }

    private static class_8710.class_9154<Payload> channel(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655("lorvevik", path));
    }

    private static class_9139<class_9129, Payload> codec(class_8710.class_9154<Payload> type) {
        return class_9139.method_56437(
            (buffer, payload) -> buffer.writeBytes(payload.data()),
            buffer -> {
                // The skipBytes call consumes the whole buffer even when the data is discarded.
                int readable = buffer.readableBytes();
                // Oversized payloads are discarded and decoded as empty.
                if (readable > 156) {
                    buffer.skipBytes(readable);
                    return new Payload(type, new byte[0]);
                }
                byte[] data = new byte[readable];
                buffer.readBytes(data);
                return new Payload(type, data);
            });
    }

    private record Payload(class_8710.class_9154<Payload> type, byte[] data) implements class_8710 {
        @Override
        public class_8710.class_9154<Payload> method_56479() {
            return type;
        }
    }

    private record Handoff(int port, byte[] capability) {
        static Handoff fromEnvironment() {
            String value = System.getenv("JOZZ_GAME_LOGIN");
            // A value such as "25565:" followed by 43 token characters passes. Five digits cannot
            // overflow parseInt, but 0 or 70000 still match the pattern and are rejected below.
            if (value == null || !value.matches("[0-9]{1,5}:[A-Za-z0-9_-]{43}")) return null;
            int mark = value.indexOf(':');
            int port = Integer.parseInt(value.substring(0, mark));
            if (port < 1 || port > 65535) return null;
            return new Handoff(port, value.substring(mark + 1).getBytes(StandardCharsets.US_ASCII));
        }

        // Sends capability, one length byte and the challenge to the local launcher; expects a 43-char token back.
        byte[] proof(byte[] challenge) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 500);
                socket.setSoTimeout(8000);
                OutputStream out = socket.getOutputStream();
                out.write(capability);
                // A challenge is at most 156 bytes, so its length fits in the one unsigned byte
                // that write emits.
                out.write(challenge.length);
                out.write(challenge);
                // If the launcher closes early, readNBytes returns fewer than 43 bytes, the TOKEN
                // match fails and the method returns null, just as it does on a timeout.
                byte[] token = new DataInputStream(socket.getInputStream()).readNBytes(43);
                return TOKEN.matcher(new String(token, StandardCharsets.US_ASCII)).matches() ? token : null;
            } catch (IOException ignored) {
                return null;
            }
        }
    }
}
