/* Stand-in for the game's class_1043: a texture made from an image in memory; closing frees the image. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    public final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    public void close() {
        image.close();
    }
}
