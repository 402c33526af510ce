/* Stand-in for the mod API's ClientPlayConnectionEvents: the disconnect event. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    public interface Disconnect {
        void disconnected(class_634 handler, class_310 client);
    }
}
