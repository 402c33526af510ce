/* Stand-in for the mod API's ClientPlayNetworking: one receiver per payload type, called for each payload of it. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        PacketSender responseSender();
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * The handler runs at once on the calling thread, unlike the mod API, which runs play payload
     * handlers on the client's main thread.
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload, class_310 client, PacketSender sender) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) receivers.get(payload.method_56479().id());
        if (handler == null) return;
        handler.receive(payload, new Context() {
            public class_310 client() {
                return client;
            }

            public PacketSender responseSender() {
                return sender;
            }
        });
    }
}
