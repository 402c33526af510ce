/* Stand-in for the game's class_4587: a stack of transforms, each a pose and a normal matrix. */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * This stub has no scale method, unlike the game's transform stack, whose scale also adjusts the
 * normal matrix.
 */
public class class_4587 {
    public static final class class_4665 {
        public final Matrix4f pose;
        public final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public class_4665 copy() {
            return new class_4665(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Vector3f method_56820(float x, float y, float z, Vector3f result) {
            return normal.transform(result.set(x, y, z)).normalize();
        }
    }

    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public class_4665 peek() {
        return stack.peek();
    }

    public void method_22903() {
        stack.push(stack.peek().copy());
    }

    public void method_22909() {
        stack.pop();
    }

    public void method_22907(Quaternionf rotation) {
        stack.peek().pose.rotate(rotation);
        stack.peek().normal.rotate(rotation);
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }
}
