/* Stand-in for the game's class_5617 and its class_5618, the context renderers are made with. */
package net.minecraft;

public final class class_5617 {
    public static final class class_5618 {
    }
}
