/* Stand-in for the game's class_1011: a decoded image, ARGB pixels in rows. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 {
    public final int width, height;
    final int[] pixels;
    boolean closed;

    class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static class_1011 method_49277(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("Not an image");
        class_1011 result = new class_1011(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
        return result;
    }

    /**
     * Only sets a flag; the game's image frees its pixel memory on close.
     */
    public void close() {
        closed = true;
    }
}
