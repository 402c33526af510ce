/* Stand-in for the game's class_11901: what a player renderer needs of its entity, its skin. */
package net.minecraft;

public interface class_11901 {
    class_8685 skin();
}
