/* Stand-in for the mod API's ClientReceiveMessageEvents: listeners that may drop a game message. */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>();

    public interface AllowGame {
        boolean allow(class_2561 message, boolean overlay);
    }
}
