/* Stand-in for the game's class_3887: a render feature drawn after its renderer's model. */
package net.minecraft;

public abstract class class_3887<S, M> {
    private final class_3883<S, M> parent;

    protected class_3887(class_3883<S, M> parent) {
        this.parent = parent;
    }

    public M method_17165() {
        return parent.model();
    }

    public abstract void method_4199(class_4587 stack, class_11659 collector, int light, S state, float yaw, float pitch);
}
