/* Stand-in for the game's class_12249: render layers; method_75982 gives the layer for one texture. */
package net.minecraft;

public record class_12249(class_2960 texture) {
    public static class_12249 method_75982(class_2960 texture) {
        return new class_12249(texture);
    }
}
