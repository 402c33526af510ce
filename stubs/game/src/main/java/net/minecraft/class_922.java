/* Stand-in for the game's class_922: a renderer with a model and its features (method_4046 adds one). */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T, S, M> implements class_3883<S, M> {
    private final M model;
    protected final List<class_3887<S, M>> features = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadow) {
        this.model = model;
    }

    @Override
    public M model() {
        return model;
    }

    protected final boolean method_4046(class_3887<S, M> feature) {
        return features.add(feature);
    }
}
