/* Stand-in for the game's class_11890: a living, player-like entity and what its render state copies. */
package net.minecraft;

import java.util.UUID;

public class class_11890 extends class_1297 {
    public boolean field_6252, spectator, gliding, usingItem, invisible;
    public int age;
    public float limbSwing;
    public class_4050 pose = class_4050.field_18076;

    public class_11890(UUID uuid, int id) {
        super(uuid, id);
    }

    public boolean method_7325() {
        return spectator;
    }

    public boolean method_6128() {
        return gliding;
    }

    public boolean method_6115() {
        return usingItem;
    }
}
