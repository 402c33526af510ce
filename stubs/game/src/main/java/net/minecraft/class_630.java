/* Stand-in for the game's class_630: a model part, turned about x (field_3654) and z (field_3674). */
package net.minecraft;

import org.joml.Quaternionf;

public class class_630 {
    public float field_3654, field_3674;
    public boolean field_3665 = true;

    public void method_22703(class_4587 stack) {
        stack.method_22907(new Quaternionf().rotationZYX(field_3674, 0.0F, field_3654));
    }
}
