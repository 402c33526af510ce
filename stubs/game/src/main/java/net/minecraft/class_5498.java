/* Stand-in for the game's class_5498: the camera perspective; method_31034 is true in first person. */
package net.minecraft;

public enum class_5498 {
    FIRST_PERSON, THIRD_PERSON;

    public boolean method_31034() {
        return this == FIRST_PERSON;
    }
}
