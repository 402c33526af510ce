/* Stand-in for the game's class_898: picks a player's renderer by its skin's arm model. */
package net.minecraft;

import java.util.Map;

public class class_898 {
    public <T extends class_11890 & class_11901> class_1007<T> method_74406(Map<class_7920, class_1007<T>> models, T entity) {
        return models.get(entity.skin().comp_1629());
    }
}
