/*
 * Stand-in for the game's class_10055: what a player renderer copies from the entity before
 * drawing: skin textures, age in ticks, hidden, limb swing and pose.
 */
package net.minecraft;

public class class_10055 {
    public class_8685 field_53520;
    public float field_53328, field_53448;
    public boolean field_53333;
    class_4050 pose;

    public boolean method_62613(class_4050 pose) {
        return this.pose == pose;
    }
}
