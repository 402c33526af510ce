/* Stand-in for the game's class_320: the signed-in account's session; method_44717 is its UUID. */
package net.minecraft;

import java.util.UUID;

public record class_320(UUID method_44717) {
}
