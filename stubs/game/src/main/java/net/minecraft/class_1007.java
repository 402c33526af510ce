/*
 * Stand-in for the game's class_1007, the player renderer, slim or wide. method_62604 copies the
 * entity into the state; render poses the model and draws the features.
 */
package net.minecraft;

public class class_1007<T extends class_11890 & class_11901> extends class_922<T, class_10055, class_591> {
    public final boolean slim;

    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591(), 0.5F);
        this.slim = slim;
    }

    public void method_62604(T entity, class_10055 state, float delta) {
        state.field_53520 = entity.skin();
        state.field_53328 = entity.age + delta;
        state.field_53333 = entity.invisible;
        state.field_53448 = entity.limbSwing;
        state.pose = entity.pose;
    }

    public void render(class_10055 state, class_4587 stack, class_11659 collector, int light) {
        model().method_62110(state);
        for (class_3887<class_10055, class_591> feature : features) {
            feature.method_4199(stack, collector, light, state, 0.0F, 0.0F);
        }
    }
}
