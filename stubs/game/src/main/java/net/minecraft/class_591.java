/* Stand-in for the game's class_591: the player model's parts; method_62110 sets the base pose. */
package net.minecraft;

import java.util.List;

public class class_591 {
    public final class_630 field_3398 = new class_630(), field_3391 = new class_630(),
            field_3401 = new class_630(), field_27433 = new class_630(),
            field_3392 = new class_630(), field_3397 = new class_630();
    private final class_630 root = new class_630();

    public class_630 method_63512() {
        return root;
    }

    /**
     * Ignores the state; the game's model poses head and limbs from it.
     */
    public void method_62110(class_10055 state) {
        for (class_630 part : List.of(root, field_3398, field_3391, field_3401, field_27433, field_3392, field_3397)) {
            part.field_3654 = 0.0F;
            part.field_3674 = 0.0F;
        }
    }
}
