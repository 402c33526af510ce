/* Stand-in for the game's class_4050: an entity pose; only the one the mods test exists. */
package net.minecraft;

public enum class_4050 {
    field_18076
}
