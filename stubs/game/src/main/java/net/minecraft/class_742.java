/* Stand-in for the game's class_742: a player on the client, with its skin textures. */
package net.minecraft;

import java.util.UUID;

public class class_742 extends class_11890 implements class_11901 {
    private final class_8685 skin;

    public class_742(UUID uuid, int id, class_8685 skin) {
        super(uuid, id);
        this.skin = skin;
    }

    @Override
    public class_8685 skin() {
        return skin;
    }
}
