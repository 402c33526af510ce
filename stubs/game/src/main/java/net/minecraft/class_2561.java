/* Stand-in for the game's class_2561: a chat text. */
package net.minecraft;

public interface class_2561 {
    String getString();
}
