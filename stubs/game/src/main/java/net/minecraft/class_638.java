/* Stand-in for the game's class_638: the client's world and the players in it. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 {
    private final List<class_742> players = new ArrayList<>();

    public void spawn(class_742 player) {
        player.world = this;
        players.add(player);
    }

    public List<class_742> method_18456() {
        return players;
    }

    public class_1297 method_8469(int id) {
        for (class_742 player : players) if (player.method_5628() == id) return player;
        return null;
    }
}
