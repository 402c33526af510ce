/* Stand-in for the game's class_315: the client options; here only the camera perspective. */
package net.minecraft;

public class class_315 {
    public class_5498 perspective = class_5498.THIRD_PERSON;

    public class_5498 method_31044() {
        return perspective;
    }
}
