/*
 * Stand-in for the game's class_8685: a player's skin textures, as the mods read them: skin, cape,
 * a third texture they keep, the arm model and a flag they keep or clear.
 */
package net.minecraft;

public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627,
        class_12079.class_12081 comp_1628, class_7920 comp_1629, boolean comp_1630) {
}
