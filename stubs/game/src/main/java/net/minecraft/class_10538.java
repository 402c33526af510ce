/*
 * Stand-in for the game's class_10538: its skin check. A 64x64 skin passes as it is; a 64x32 one is
 * copied into the top of a 64x64 image; any other size is refused.
 */
package net.minecraft;

public class class_10538 {
    private static class_1011 method_65863(class_1011 image, String source) {
        if (image.width != 64 || image.height != 64 && image.height != 32) {
            throw new IllegalStateException("Wrong skin size from " + source);
        }
        if (image.height == 64) return image;
        class_1011 full = new class_1011(64, 64);
        System.arraycopy(image.pixels, 0, full.pixels, 0, image.pixels.length);
        image.close();
        return full;
    }
}
