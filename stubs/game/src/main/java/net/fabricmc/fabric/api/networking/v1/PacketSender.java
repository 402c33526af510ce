/* Stand-in for the mod API's PacketSender: sends a payload on a connection. */
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

public interface PacketSender {
    void sendPacket(class_8710 payload);
}
