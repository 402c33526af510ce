/* Stand-in for the game's class_4608: the overlay value that draws no overlay. */
package net.minecraft;

public final class class_4608 {
    public static final int field_21444 = 0;
}
