/* Stand-in for the mod API's PayloadTypeRegistry: the codec of each payload type, one registry per direction. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    /**
     * Only the play-phase registries exist in this stub, while the mod API also offers
     * configuration-phase ones; decode and encode are stub helpers.
     */
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>(), C2S = new PayloadTypeRegistry<>();
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> type, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Registered twice: " + type.id());
    }

    /** Null for a channel nobody registered. */
    public class_8710 decode(class_2960 channel, B buffer) {
        class_9139<? super B, ? extends class_8710> codec = codecs.get(channel);
        return codec == null ? null : codec.decode(buffer);
    }

    @SuppressWarnings("unchecked")
    public void encode(B buffer, class_8710 payload) {
        class_9139<? super B, class_8710> codec = (class_9139<? super B, class_8710>) codecs.get(payload.method_56479().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload " + payload.method_56479().id());
        codec.encode(buffer, payload);
    }
}
