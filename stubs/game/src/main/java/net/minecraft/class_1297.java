/* Stand-in for the game's class_1297: an entity in a world, with the state the mods ask about. */
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private final int id;
    class_638 world;
    public double x, y, z;
    public boolean removed, riding, onGround = true;

    public class_1297(UUID uuid, int id) {
        this.uuid = uuid;
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public int method_5628() {
        return id;
    }

    public class_638 method_73183() {
        return world;
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_5765() {
        return riding;
    }

    public boolean method_24828() {
        return onGround;
    }

    /** Distance to another entity. */
    public float method_5739(class_1297 other) {
        return (float) Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y)
                + (z - other.z) * (z - other.z));
    }
}
