/* Stand-in for the game's class_7920: the arm model of a skin, slim or wide. */
package net.minecraft;

public enum class_7920 {
    field_41122, field_41123
}
