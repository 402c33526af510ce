/*
 * The game's side of the host example, run by the stand-in loader after the mods' initializers:
 * drives the stand-in game and prints what each job of the mods did. A world with the local
 * player and one other player, client ticks until the other player's appearance and skin arrive (at
 * most 6 s), both players rendered, the login challenge (args[1]) delivered from the server at
 * args[0] with the server's login prompt, then a disconnect and the prompt again.
 * Arguments: server address, challenge, local player UUID, other player UUID.
 */
package com.lorvevik.modhost;

import com.lorvevik.cosmetics.LocalEquipment;
import com.lorvevik.cosmetics.RemoteAppearances;
import com.lorvevik.cosmetics.render.CosmeticRenderState;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1007;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12079;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.minecraft.class_898;

public final class Game {
    private static final class_2561 PROMPT = () -> "Lutfen giris komutunu kullanin \"/login <sifre>\"";

    public static void main(String[] args) throws InterruptedException {
        UUID self = UUID.fromString(args[2]);
        class_310 client = new class_310(new class_320(self));
        class_2960 steve = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
        class_8685 skin = new class_8685(new class_12079.class_10726(steve, steve), null, null, class_7920.field_41123, true);
        class_742 me = new class_742(self, 1, skin), other = new class_742(UUID.fromString(args[3]), 2, skin);
        me.age = other.age = 20;
        other.x = 3.0;
        class_638 world = new class_638();
        class_634 connection = new class_634(client, new class_642(args[0]));
        client.join(connection, world, me);
        world.spawn(other);
        print("local equipment: " + Stream.of("pet_amethyst_fox", "cape_midnight", "animation_wave", "headphones_echo",
                "wings_dusk", "tail_comet").filter(item -> LocalEquipment.isEquipped(self, item)).toList());

        long end = System.nanoTime() + 6_000_000_000L;
        int ticks = 0;
        while ((RemoteAppearances.equipped(other).isEmpty() || client.method_1531().textures.isEmpty())
                && System.nanoTime() < end) {
            client.method_1574();
            ticks++;
            // Ticks come every 20 ms plus the tick's own time, more often than the game's 50 ms
            // tick (20 a second), so the 6 s limit allows about 300 ticks at most.
            Thread.sleep(20);
        }
        print(ticks + " client ticks; textures loaded: " + client.method_1531().textures.entrySet().stream()
                .map(entry -> entry.getKey() + " " + entry.getValue().image.width + "x" + entry.getValue().image.height).toList());

        class_5617.class_5618 context = new class_5617.class_5618();
        Map<class_7920, class_1007<class_742>> renderers = Map.of(
                class_7920.field_41123, new class_1007<>(context, false), class_7920.field_41122, new class_1007<>(context, true));
        for (class_742 player : List.of(me, other)) {
            String who = player == me ? "local player" : "other player";
            class_1007<class_742> renderer = new class_898().method_74406(renderers, player);
            class_10055 state = new class_10055();
            renderer.method_62604(player, state, 0.0F);
            class_11659 collector = new class_11659();
            renderer.render(state, new class_4587(), collector, 0xF000F0);
            print(who + ": " + (renderer.slim ? "slim" : "wide") + " renderer, skin " + texture(state.field_53520.comp_1626())
                    + ", cape " + texture(state.field_53520.comp_1627()) + ", arms " + state.field_53520.comp_1629());
            print(who + " cosmetics: " + ((CosmeticRenderState) state).jozz$getCosmetics());
            for (Map.Entry<?, class_4588> layer : collector.flush().entrySet()) {
                print(who + " drew " + layer.getValue().vertices.size() + " vertices in "
                        + layer.getValue().vertices.stream().mapToInt(vertex -> vertex.color).distinct().count() + " colours on " + layer.getKey());
            }
            class_591 model = renderer.model();
            print(String.format("%s pose: right arm %.2f/%.2f, left arm %.2f/%.2f", who, model.field_3401.field_3654,
                    model.field_3401.field_3674, model.field_27433.field_3654, model.field_27433.field_3674));
        }

        connection.receive(class_2960.method_60655("lorvevik", "login_challenge"), args[1].getBytes(StandardCharsets.US_ASCII));
        print("login prompt " + (connection.gameMessage(PROMPT, false) ? "shown" : "hidden") + " while the answer is pending");
        for (end = System.nanoTime() + 2_000_000_000L; connection.sent.isEmpty() && System.nanoTime() < end; Thread.sleep(20)) {
            client.method_1574();
        }
        connection.sent.forEach(packet -> print("sent on " + packet.getKey() + ": " + new String(packet.getValue(), StandardCharsets.US_ASCII)));
        if (connection.sent.isEmpty()) print("no login proof sent");
        client.disconnect();
        print("login prompt " + (new class_634(client, new class_642(args[0])).gameMessage(PROMPT, false) ? "shown" : "hidden")
                + " after the disconnect");
    }

    private static String texture(class_12079.class_12081 asset) {
        return asset instanceof class_12079.class_10726 texture ? texture.texture().toString() : "none";
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }
}
