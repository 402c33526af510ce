/*
 * Plain stand-ins for two of the game maker's hosts. sessionserver.mojang.com: the join that proves
 * a game profile to a server id answers 204 and records which profile joined which server id; the
 * game's access token must be one the sign-in stand-in issued for that profile.
 * textures.minecraft.net: serves each skin uploaded to the appearance service by its SHA-256.
 */
package com.lorvevik.stubs.server;

import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.util.HashMap;
import java.util.Map;

final class Mojang {
    static final String TEXTURES = "https://textures.minecraft.net/texture/";
    /** Server id to the dashed UUID of the profile that joined it. */
    final Map<String, String> joins = new HashMap<>();
    /** SHA-256 (hex) to PNG. */
    final Map<String, byte[]> textures = new HashMap<>();

    private final Microsoft microsoft;

    Mojang(StubServer server, Microsoft microsoft) {
        this.microsoft = microsoft;
        server.route("POST", "https://sessionserver.mojang.com/session/minecraft/join", this::join);
        server.route("GET", TEXTURES + "{hash}", this::texture);
    }

    private Object join(Call call) {
        String token = call.str("accessToken"), profile = call.str("selectedProfile"), serverId = call.str("serverId");
        Microsoft.Profile owner = token == null ? null : microsoft.gameProfile(token);
        if (owner == null || !owner.id().equals(profile) || serverId == null || serverId.isEmpty())
            throw new Fail(403, "Invalid session.", "ForbiddenOperationException");
        joins.put(serverId, Appearance.dashed(profile));
        return new Reply(204, null, new byte[0]);
    }

    private Object texture(Call call) {
        byte[] png = textures.get(call.params.get(0));
        if (png == null) throw new Fail(404, "Not found.", null);
        return Reply.png(png);
    }
}
