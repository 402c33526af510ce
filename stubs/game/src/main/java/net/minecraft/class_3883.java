/* Stand-in for the game's class_3883: what a render feature asks its renderer for, the model. */
package net.minecraft;

public interface class_3883<S, M> {
    M model();
}
