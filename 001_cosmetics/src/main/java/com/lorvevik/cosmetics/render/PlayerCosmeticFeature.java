/*
 * Draws the cosmetic meshes for one player state as a render feature of a class_591 model. It
 * reads the flags that PlayerCosmetics.capture stored in the state. Each enabled item is drawn
 * between a method_22903 and method_22909 pair, so no item's transforms leak into the next.
 * Headphones follow field_3398, wings and tail follow field_3391, and the fox is placed from the
 * root stack; every animation is driven by state.field_53328.
 */
package com.lorvevik.cosmetics.render;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_591;

import org.joml.Quaternionf;

public final class PlayerCosmeticFeature extends class_3887<class_10055, class_591> {
    public PlayerCosmeticFeature(class_3883<class_10055, class_591> parent) {
        super(parent);
    }

    @Override
    public void method_4199(class_4587 stack, class_11659 collector, int light, class_10055 state,
            float yaw, float pitch) {
        PlayerCosmetics cosmetics = PlayerCosmetics.from(state);
        class_591 model = method_17165();
        float time = state.field_53328;
        // Skipped when field_3398.field_3665 is false. Otherwise the method_63512 and field_3398
        // transforms are applied, in that order, so the mesh moves with that part.
        if (cosmetics.headphones() && model.field_3398.field_3665) {
            stack.method_22903();
            model.method_63512().method_22703(stack);
            model.field_3398.method_22703(stack);
            StarterModels.HEADPHONES.submit(stack, collector, light);
            stack.method_22909();
        }
        // Wings and tail share one outer bracket and one field_3391 transform, and each sits in
        // its own inner bracket.
        if ((cosmetics.wings() || cosmetics.tail()) && model.field_3391.field_3665) {
            stack.method_22903();
            model.method_63512().method_22703(stack);
            model.field_3391.method_22703(stack);
            if (cosmetics.wings()) {
                // flutter swings between 0.11 and 0.33 radians; when the sine is 1, flutter is
                // 0.33.
                float flutter = 0.22F + 0.11F * (float) Math.sin(time * 0.24F);
                // RIGHT_WING is the mirrored mesh and is drawn on side -1.
                wing(stack, collector, light, -1, flutter, StarterModels.RIGHT_WING);
                wing(stack, collector, light, 1, flutter, StarterModels.LEFT_WING);
            }
            if (cosmetics.tail()) {
                stack.method_22903();
                // The tail sits 9.7 pixels along y and 2.35 along z from the part origin, and
                // sways about Y by up to 0.19 radians.
                shift(stack, 0.0F, 9.7F, 2.35F);
                stack.method_22907(new Quaternionf().rotateY(0.19F * (float) Math.sin(time * 0.21F)));
                StarterModels.TAIL.submit(stack, collector, light);
                stack.method_22909();
            }
            stack.method_22909();
        }
        // The fox is drawn outside any part transform, so it does not follow field_3398 or
        // field_3391.
        if (cosmetics.fox()) fox(stack, collector, light, time, state.field_53448);
    }

    private static void wing(class_4587 stack, class_11659 collector, int light, int side, float flutter,
            CosmeticMesh mesh) {
        stack.method_22903();
        // Side -1 shifts x by -2.2 pixels and rotates by +flutter; side 1 does the reverse, so the
        // two wings turn in opposite directions.
        shift(stack, side * 2.2F, 2.1F, 2.7F);
        stack.method_22907(new Quaternionf().rotateY(-side * flutter));
        mesh.submit(stack, collector, light);
        stack.method_22909();
    }

    private static void fox(class_4587 stack, class_11659 collector, int light, float time, float swinging) {
        // field_53448 is clamped to 0..1 and scales both the bob and the paw motion, so a value of
        // 0 keeps the body and paws still.
        float amount = Math.clamp(swinging, 0.0F, 1.0F);
        stack.method_22903();
        shift(stack, -12.5F, 23.9F, 4.0F);
        float leg = (float) Math.sin(time * 0.44F);
        // The bob depth is the absolute value of leg times amount times 0.95; with both at 1, the
        // body moves by -0.95 pixels along y.
        shift(stack, 0.0F, -Math.abs(leg) * amount * 0.95F, 0.0F);
        StarterModels.FOX_BODY.submit(stack, collector, light);
        stack.method_22903();
        // Only the head turns about Y, by up to 0.13 radians, and it does so inside its own
        // bracket so the paws are not rotated.
        stack.method_22907(new Quaternionf().rotateY(0.13F * (float) Math.sin(time * 0.1F)));
        StarterModels.FOX_HEAD.submit(stack, collector, light);
        stack.method_22909();
        float motion = leg * amount * 0.85F;
        // The paws at (-1.65, -0.7) and (1.65, 4.05) get +motion and the other two get -motion, so
        // diagonal pairs step together by up to 0.85 pixels.
        paw(stack, collector, light, -1.65F, -0.7F + motion);
        paw(stack, collector, light, 1.65F, -0.7F - motion);
        paw(stack, collector, light, -1.65F, 4.05F - motion);
        paw(stack, collector, light, 1.65F, 4.05F + motion);
        stack.method_22909();
    }

    /**
     * Offsets one paw mesh in pixels inside its own bracket, which leaves the fox transform
     * unchanged for the next paw.
     */
    private static void paw(class_4587 stack, class_11659 collector, int light, float x, float z) {
        stack.method_22903();
        shift(stack, x, 0.0F, z);
        StarterModels.FOX_PAW.submit(stack, collector, light);
        stack.method_22909();
    }

    // Translates by model pixels (1/16 of a block).
    private static void shift(class_4587 stack, float x, float y, float z) {
        stack.method_46416(x / 16.0F, y / 16.0F, z / 16.0F);
    }
}
