/*
 * Stand-in for the game's class_310, the client: its player, world, options, signed-in session,
 * textures and connection. Tasks handed to execute run on the client thread at the next tick
 * (method_1574); disconnect tells the connection's listeners and leaves the world.
 */
package net.minecraft;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public class class_310 {
    private static class_310 instance;
    public class_742 field_1724;
    public class_638 field_1687;
    /** The open screen (the game's class_437); only whether there is one matters. */
    public Object field_1755;
    public final class_315 field_1690 = new class_315();
    private final class_320 session;
    private final class_1060 textures = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 connection;

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** True for the signed-in account's UUID. */
    public boolean method_52701(UUID uuid) {
        return uuid.equals(session.method_44717());
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_634 method_1562() {
        return connection;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick. */
    public void method_1574() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
    }

    public void join(class_634 connection, class_638 world, class_742 player) {
        this.connection = connection;
        field_1687 = world;
        field_1724 = player;
        world.spawn(player);
    }

    public void disconnect() {
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.disconnected(connection, this);
        }
        connection = null;
        field_1687 = null;
        field_1724 = null;
    }
}
