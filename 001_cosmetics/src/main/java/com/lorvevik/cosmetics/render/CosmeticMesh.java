/*
 * Holds a list of colored axis-aligned boxes and draws them as flat-colored cubes. submit hands a
 * callback to the collector. emit later writes 24 vertices per box, each with the box color, one
 * fixed texture point and a normal transformed by the pose.
 */
package com.lorvevik.cosmetics.render;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Vector3f;

final class CosmeticMesh {
    /**
     * Coordinates are in model pixels, with x0, y0 and z0 expected to be the low bounds; rgb is a
     * 24-bit color.
     */
    record Box(float x0, float y0, float z0, float x1, float y1, float z1, int rgb) {
        Box mirrored() {
            // Negates and swaps the x bounds so x0 stays below x1; for example, 0 to 4.8 becomes
            // -4.8 to 0.
            return new Box(-x1, y0, z0, -x0, y1, z1, rgb);
        }
    }

    // Corner indices: bit 0 selects x1, bit 1 selects y1, bit 2 selects z1.
    private static final int[][] FACES = {
            { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 4, 6, 2 },
            { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }
    };
    /**
     * Row i is the outward normal of FACES row i. Face 0 uses corners 0, 2, 3 and 1, which all
     * have the z bit clear, so its normal points toward -z.
     */
    private static final int[][] NORMALS = {
            { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 },
            { 1, 0, 0 }, { 0, -1, 0 }, { 0, 1, 0 }
    };
    private static final class_2960 WHITE = class_2960.method_60655("jozz_cosmetics", "textures/solid.png");
    private final Box[] boxes;

    CosmeticMesh(Box... boxes) {
        // Copies the array so later changes to the caller's array cannot alter the mesh.
        this.boxes = boxes.clone();
    }

    CosmeticMesh mirrored() {
        Box[] result = new Box[boxes.length];
        for (int i = 0; i < boxes.length; i++) result[i] = boxes[i].mirrored();
        return new CosmeticMesh(result);
    }

    void submit(class_4587 stack, class_11659 collector, int light) {
        // Drawing is deferred: the lambda captures light and runs only when the collector calls it
        // with a pose and a buffer.
        collector.method_73483(stack, class_12249.method_75982(WHITE),
                (pose, buffer) -> emit(pose, buffer, light));
    }

    private void emit(class_4587.class_4665 pose, class_4588 buffer, int light) {
        Vector3f normal = new Vector3f();
        for (Box box : boxes) {
            for (int face = 0; face < FACES.length; face++) {
                int[] n = NORMALS[face];
                // One vector is reused for every face and holds that face's pose-transformed
                // normal.
                pose.method_56820(n[0], n[1], n[2], normal);
                for (int corner : FACES[face]) {
                    // For example, corner 5 is binary 101, which selects x1, y0 and z1.
                    float x = (corner & 1) == 0 ? box.x0 : box.x1;
                    float y = (corner & 2) == 0 ? box.y0 : box.y1;
                    float z = (corner & 4) == 0 ? box.z0 : box.z1;
                    // Dividing by 16 turns pixels into model units. The alpha byte is forced to
                    // 0xFF, and every vertex samples the same 0.5, 0.5 point of WHITE, so the
                    // visible color comes from the vertex.
                    buffer.method_56824(pose, x / 16.0F, y / 16.0F, z / 16.0F)
                            .method_39415(0xFF000000 | box.rgb)
                            .method_22913(0.5F, 0.5F)
                            .method_22922(class_4608.field_21444)
                            .method_60803(light)
                            .method_22914(normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
