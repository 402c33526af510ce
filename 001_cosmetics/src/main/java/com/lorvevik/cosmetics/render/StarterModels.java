/*
 * Defines the fixed meshes the feature draws, each built from colored boxes measured in model
 * pixels relative to where PlayerCosmeticFeature places them. Colors are 24-bit RGB, and
 * CosmeticMesh adds the opaque alpha.
 */
package com.lorvevik.cosmetics.render;

final class StarterModels {
    private static final int TEAL = 0x21D3C6;
    private static final int DEEP_TEAL = 0x16596D;
    private static final int COPPER = 0xDE915C;
    private static final int DARK_PURPLE = 0x462477;
    private static final int AMETHYST = 0x8D50C8;
    private static final int ORCHID = 0xBF82EC;
    private static final int CRYSTAL = 0xEAC6FF;
    private static final int IVORY = 0xFFE8CE;
    private static final int NIGHT = 0x201536;

    /**
     * Symmetric about x = 0: a band from -5.5 to 5.5, two thin bars at |x| 5.0 to 5.7, cups at 4.5
     * to 6.0 and pads at 6.0 to 6.4.
     */
    static final CosmeticMesh HEADPHONES = new CosmeticMesh(
            new CosmeticMesh.Box(-5.5F, -9.5F, -1.4F, 5.5F, -8.6F, 1.4F, COPPER),
            new CosmeticMesh.Box(-5.7F, -8.9F, -1.2F, -5.0F, -4.2F, 1.2F, COPPER),
            new CosmeticMesh.Box(5.0F, -8.9F, -1.2F, 5.7F, -4.2F, 1.2F, COPPER),
            new CosmeticMesh.Box(-6.0F, -6.1F, -2.5F, -4.5F, -1.7F, 2.5F, DEEP_TEAL),
            new CosmeticMesh.Box(4.5F, -6.1F, -2.5F, 6.0F, -1.7F, 2.5F, DEEP_TEAL),
            new CosmeticMesh.Box(-6.4F, -5.6F, -2.0F, -6.0F, -2.2F, 2.0F, TEAL),
            new CosmeticMesh.Box(6.0F, -5.6F, -2.0F, 6.4F, -2.2F, 2.0F, TEAL));

    /**
     * Every box has x at or above 0, spanning 0 to 14.6 pixels, so the wing grows out on one side
     * only; its mirror covers -14.6 to 0.
     */
    static final CosmeticMesh LEFT_WING = new CosmeticMesh(
            new CosmeticMesh.Box(0.0F, -1.0F, 0.0F, 4.8F, 3.2F, 1.7F, DARK_PURPLE),
            new CosmeticMesh.Box(2.8F, -2.8F, 0.6F, 8.3F, 0.0F, 2.1F, AMETHYST),
            new CosmeticMesh.Box(5.5F, -4.8F, 1.5F, 12.6F, -2.7F, 2.7F, ORCHID),
            new CosmeticMesh.Box(10.4F, -6.0F, 2.0F, 14.6F, -4.8F, 3.0F, CRYSTAL),
            new CosmeticMesh.Box(5.0F, 0.1F, 1.1F, 11.8F, 2.0F, 2.5F, AMETHYST),
            new CosmeticMesh.Box(9.8F, -1.0F, 1.7F, 13.7F, 0.1F, 2.7F, ORCHID),
            new CosmeticMesh.Box(3.3F, 2.1F, 0.9F, 9.4F, 4.2F, 2.2F, DARK_PURPLE),
            new CosmeticMesh.Box(7.4F, 2.1F, 1.5F, 11.1F, 3.0F, 2.5F, AMETHYST),
            new CosmeticMesh.Box(2.8F, 4.3F, 1.2F, 7.1F, 6.1F, 2.3F, AMETHYST));

    /**
     * Must stay below LEFT_WING, because static fields initialize in text order and LEFT_WING
     * would otherwise still be null here.
     */
    static final CosmeticMesh RIGHT_WING = LEFT_WING.mirrored();
    /**
     * Six segments run along +z from 0 to 16.5, each overlapping the one before by 0.1 pixels so
     * no gap shows; the hex literals are colors used only here.
     */
    static final CosmeticMesh TAIL = new CosmeticMesh(
            new CosmeticMesh.Box(-1.4F, -1.4F, 0.0F, 1.4F, 1.4F, 4.0F, DEEP_TEAL),
            new CosmeticMesh.Box(-1.45F, -0.9F, 3.9F, 1.45F, 1.9F, 7.1F, 0x169EAF),
            new CosmeticMesh.Box(-1.6F, 0.2F, 7.0F, 1.6F, 3.0F, 10.0F, TEAL),
            new CosmeticMesh.Box(-1.7F, 1.0F, 9.9F, 1.7F, 4.0F, 12.6F, 0x6BDABE),
            new CosmeticMesh.Box(-1.8F, 0.4F, 12.5F, 1.8F, 3.4F, 14.9F, 0xFFD17F),
            new CosmeticMesh.Box(-1.1F, -0.8F, 14.8F, 1.1F, 2.0F, 16.5F, IVORY));

    /**
     * A main block runs from z -1.5 to 5.0, then three narrower boxes step out to z 13.2, each
     * overlapping the one before by 0.1 or 0.2 pixels.
     */
    static final CosmeticMesh FOX_BODY = new CosmeticMesh(
            new CosmeticMesh.Box(-2.6F, -5.8F, -1.5F, 2.6F, -2.0F, 5.0F, AMETHYST),
            new CosmeticMesh.Box(-2.3F, -5.2F, 4.8F, 2.3F, -2.3F, 7.7F, DARK_PURPLE),
            new CosmeticMesh.Box(-1.9F, -6.1F, 7.6F, 1.9F, -2.7F, 11.0F, ORCHID),
            new CosmeticMesh.Box(-1.4F, -6.7F, 10.9F, 1.4F, -3.6F, 13.2F, CRYSTAL));

    /**
     * Built toward -z, reaching -7.1, and paired boxes mirror each other across x. The last two
     * are only 0.12 pixels deep and straddle the main block's -5.0 face, so they show on its
     * surface.
     */
    static final CosmeticMesh FOX_HEAD = new CosmeticMesh(
            new CosmeticMesh.Box(-2.9F, -7.0F, -5.0F, 2.9F, -3.0F, -1.0F, AMETHYST),
            new CosmeticMesh.Box(-1.8F, -5.0F, -6.8F, 1.8F, -3.5F, -4.9F, IVORY),
            new CosmeticMesh.Box(-0.65F, -4.7F, -7.1F, 0.65F, -3.9F, -6.7F, NIGHT),
            new CosmeticMesh.Box(-2.65F, -9.0F, -4.5F, -1.0F, -6.9F, -2.8F, ORCHID),
            new CosmeticMesh.Box(1.0F, -9.0F, -4.5F, 2.65F, -6.9F, -2.8F, ORCHID),
            new CosmeticMesh.Box(-2.4F, -10.0F, -4.2F, -1.15F, -8.9F, -3.1F, CRYSTAL),
            new CosmeticMesh.Box(1.15F, -10.0F, -4.2F, 2.4F, -8.9F, -3.1F, CRYSTAL),
            new CosmeticMesh.Box(-2.25F, -5.9F, -5.08F, -1.42F, -5.08F, -4.96F, NIGHT),
            new CosmeticMesh.Box(1.42F, -5.9F, -5.08F, 2.25F, -5.08F, -4.96F, NIGHT));

    /**
     * The lower box ends at y = 0, so the offsets that paw applies place the bottom of each paw.
     */
    static final CosmeticMesh FOX_PAW = new CosmeticMesh(
            new CosmeticMesh.Box(-0.68F, -2.25F, -0.8F, 0.68F, -0.48F, 0.8F, AMETHYST),
            new CosmeticMesh.Box(-0.72F, -0.55F, -1.0F, 0.72F, 0.0F, 0.8F, NIGHT));

    /**
     * The private constructor prevents instances, since the class only holds constants.
     */
    private StarterModels() {}
}
