/* Stand-in for the game's class_12079: the texture assets a skin record points at. */
package net.minecraft;

public final class class_12079 {
    public interface class_12081 {
    }

    /** A texture asset: its id and the texture file it is read from. */
    public record class_10726(class_2960 id, class_2960 texture) implements class_12081 {
    }
}
