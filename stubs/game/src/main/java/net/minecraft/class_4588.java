/* Stand-in for the game's class_4588, a vertex sink: it records every vertex it is given. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Unlike the game's class_4588, which is an interface, this stub is a class that keeps each vertex
 * in a list.
 */
public class class_4588 {
    public static final class Vertex {
        public final Vector3f position = new Vector3f();
        public final Vector3f normal = new Vector3f();
        public int color, overlay, light;
        public float u, v;
    }

    public final List<Vertex> vertices = new ArrayList<>();
    private Vertex last;

    public class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        vertices.add(last = new Vertex());
        pose.pose.transformPosition(x, y, z, last.position);
        return this;
    }

    public class_4588 method_39415(int argb) {
        last.color = argb;
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        last.u = u;
        last.v = v;
        return this;
    }

    public class_4588 method_22922(int overlay) {
        last.overlay = overlay;
        return this;
    }

    public class_4588 method_60803(int light) {
        last.light = light;
        return this;
    }

    public class_4588 method_22914(float x, float y, float z) {
        last.normal.set(x, y, z);
        return this;
    }
}
