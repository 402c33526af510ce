/*
 * Stand-in for the game's class_11659, the queue renderers hand their drawing to. method_73483
 * keeps the current pose and the callback; flush later runs each callback with a vertex sink per
 * layer and returns those sinks.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_11659 {
    public interface Geometry {
        void emit(class_4587.class_4665 pose, class_4588 buffer);
    }

    private record Command(class_4587.class_4665 pose, class_12249 layer, Geometry geometry) {
    }

    private final List<Command> commands = new ArrayList<>();

    public void method_73483(class_4587 stack, class_12249 layer, Geometry geometry) {
        commands.add(new Command(stack.peek().copy(), layer, geometry));
    }

    public Map<class_12249, class_4588> flush() {
        Map<class_12249, class_4588> buffers = new LinkedHashMap<>();
        for (Command command : commands) {
            command.geometry.emit(command.pose, buffers.computeIfAbsent(command.layer, layer -> new class_4588()));
        }
        commands.clear();
        return buffers;
    }
}
