/*
 * Stand-in for the game's class_634, the connection to a server (method_45734). receive decodes a
 * payload with the registered codec and hands it to the receiver for its type; sendPacket encodes
 * one into sent; gameMessage tells whether a chat line is shown or a listener drops it.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_634 implements PacketSender {
    private final class_642 server;
    private final class_310 client;
    public final List<Map.Entry<class_2960, byte[]>> sent = new ArrayList<>();

    public class_634(class_310 client, class_642 server) {
        this.client = client;
        this.server = server;
    }

    public class_642 method_45734() {
        return server;
    }

    public void receive(class_2960 channel, byte[] data) {
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(channel, new class_9129().writeBytes(data));
        if (payload != null) ClientPlayNetworking.receive(payload, client, this);
    }

    @Override
    public void sendPacket(class_8710 payload) {
        class_9129 buffer = new class_9129();
        PayloadTypeRegistry.playC2S().encode(buffer, payload);
        byte[] data = new byte[buffer.readableBytes()];
        buffer.readBytes(data);
        sent.add(Map.entry(payload.method_56479().id(), data));
    }

    public boolean gameMessage(class_2561 message, boolean overlay) {
        for (ClientReceiveMessageEvents.AllowGame listener : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) {
            if (!listener.allow(message, overlay)) return false;
        }
        return true;
    }
}
