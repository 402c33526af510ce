/*
 * Stands in for the product's appearance service under https://account.example/v1/appearance:
 * each launcher user's skin and equipped items, and short-lived game-session tokens ("jg_", 15
 * minutes) that the cosmetics mod uses to look up other players. A token is bound to a game
 * profile when the server can tell the profile is the user's: "authme" binds the offline UUID of
 * the user's own nickname, "microsoft" the profile that joined the challenge's server id at the
 * session server; "viewer" binds none. A bound token makes that profile show the user's appearance.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.lorvevik.stubs.server.Accounts.Skin;
import com.lorvevik.stubs.server.Accounts.User;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Appearance {
    private static final String PREFIX = "https://account.example/v1/appearance";
    private final Accounts accounts;
    private final Mojang mojang;

    private record Challenge(User user, long until) {
    }

    private record GameSession(User user, String uuid, long until) {
    }

    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, GameSession> sessions = new HashMap<>();
    /** Dashed game profile UUID to the user its latest bound token belongs to. */
    private final Map<String, User> players = new HashMap<>();

    Appearance(StubServer server, Accounts accounts, Mojang mojang) {
        this.accounts = accounts;
        this.mojang = mojang;
        server.route("GET", PREFIX + "/me", call -> obj("equipped", accounts.user(call).equipped));
        server.route("PUT", PREFIX + "/me/skin", this::putSkin);
        server.route("DELETE", PREFIX + "/me/skin", call -> {
            accounts.user(call).skin = null;
            return obj();
        });
        server.route("POST", PREFIX + "/game-session/challenge", this::challenge);
        server.route("POST", PREFIX + "/game-session", this::session);
        server.route("POST", PREFIX + "/game-session/refresh", call -> {
            GameSession session = game(call);
            return issue(session.user, session.uuid);
        });
        server.route("POST", PREFIX + "/players/lookup", this::lookup);
        server.route("GET", PREFIX + "/players/{uuid}/skin/{sha256}", this::skin);
    }

    static String dashed(String hex) {
        return hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    /** A 64×64 PNG (or 64×32 for the classic model) of at most 24 KiB, as the mod draws it. */
    private Object putSkin(Call call) throws Exception {
        User user = accounts.user(call);
        String model = call.query.get("model");
        if (!"classic".equals(model) && !"slim".equals(model)) throw new Fail(400, "Model classic ya da slim olmalı.", null);
        byte[] png = call.body;
        if (png.length < 1 || png.length > 24_576) throw new Fail(413, "Skin en fazla 24 KB olabilir.", null);
        ByteBuffer head = ByteBuffer.wrap(png);
        boolean valid = png.length >= 33 && head.getLong() == 0x89504e470d0a1a0aL && head.getInt() == 13
            && head.getInt() == 0x49484452 && head.getInt() == 64;
        int height = valid ? head.getInt() : 0;
        if (height != 64 && (height != 32 || model.equals("slim")))
            throw new Fail(422, "Skin 64×64 bir PNG olmalı (klasik modelde 64×32 de olur).", null);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        user.skin = new Skin(sha256, model, height, png);
        mojang.textures.put(sha256, png);
        return obj("skin", obj("sha256", sha256, "model", model, "width", 64, "height", height));
    }

    /** A server id for the client to join at the session server within 30 seconds. */
    private Object challenge(Call call) {
        User user = accounts.user(call);
        if (!call.need("minecraftName").matches(Accounts.NAME)) throw new Fail(422, "Geçersiz oyuncu adı.", null);
        byte[] id = new byte[20];
        StubServer.RANDOM.nextBytes(id);
        String serverId = HexFormat.of().formatHex(id);
        long until = System.currentTimeMillis() + 30_000L;
        challenges.values().removeIf(old -> old.until < System.currentTimeMillis());
        challenges.put(serverId, new Challenge(user, until));
        return obj("serverId", serverId, "expiresAt", until, "expiresIn", 30);
    }

    private Object session(Call call) {
        User user = accounts.user(call);
        String uuid;
        switch (call.need("identity")) {
            case "viewer" -> uuid = null;
            case "authme" -> {
                if (!user.nickname.matches(Accounts.NAME)) throw new Fail(422, "Oyuncu adı bir oyun adı değil.", null);
                uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + user.nickname).getBytes(StandardCharsets.UTF_8)).toString();
            }
            case "microsoft" -> {
                String serverId = String.valueOf(call.str("serverId"));
                Challenge challenge = challenges.remove(serverId);
                if (challenge == null || challenge.user != user || challenge.until < System.currentTimeMillis())
                    throw new Fail(409, "Oyun profili doğrulama isteği geçersiz.", null);
                uuid = mojang.joins.remove(serverId);
                if (uuid == null) throw new Fail(403, "Oyun profili oturum sunucusunda doğrulanmadı.", null);
            }
            default -> throw new Fail(400, "Geçersiz kimlik türü.", null);
        }
        if (uuid != null) players.put(uuid, user);
        return issue(user, uuid);
    }

    private Object issue(User user, String uuid) {
        String token = StubServer.token("jg_");
        long until = System.currentTimeMillis() + 900_000L;
        sessions.values().removeIf(old -> old.until <= System.currentTimeMillis());
        sessions.put(token, new GameSession(user, uuid, until));
        return obj("accessToken", token, "expiresIn", 900, "expiresAt", until, "minecraftUuid", uuid);
    }

    /** The game session of the call's "jg_" token; the old token stays valid after a refresh until it expires. */
    private GameSession game(Call call) {
        GameSession session = sessions.get(call.bearer());
        if (session == null || session.until <= System.currentTimeMillis() || !accounts.alive(session.user))
            throw new Fail(401, "Görünüm oturumu geçersiz.", null);
        return session;
    }

    private User player(String uuid) {
        User user = players.get(uuid);
        return user != null && accounts.alive(user) ? user : null;
    }

    private Object lookup(Call call) {
        game(call);
        JsonElement uuids = call.json().get("uuids");
        if (uuids == null || !uuids.isJsonArray() || uuids.getAsJsonArray().isEmpty() || uuids.getAsJsonArray().size() > 16)
            throw new Fail(400, "1–16 oyuncu sorulabilir.", null);
        List<Object> found = new ArrayList<>();
        for (JsonElement element : uuids.getAsJsonArray()) {
            String uuid;
            try {
                uuid = UUID.fromString(element.getAsString()).toString();
            } catch (RuntimeException e) {
                throw new Fail(400, "Geçersiz UUID.", null);
            }
            User user = player(uuid);
            if (user == null) continue;
            String compact = uuid.replace("-", "");
            Map<String, Object> entry = obj("minecraftUuid", compact, "schemaVersion", 1, "equipped", user.equipped);
            if (user.skin != null) entry.put("skin", obj("sha256", user.skin.sha256(), "model", user.skin.model(),
                "width", 64, "height", user.skin.height(), "path", "/v1/appearance/players/" + compact + "/skin/" + user.skin.sha256()));
            found.add(entry);
        }
        return obj("players", found);
    }

    private Object skin(Call call) {
        game(call);
        String uuid = call.params.get(0);
        User user = uuid.matches("[0-9a-f]{32}") ? player(dashed(uuid)) : null;
        if (user == null || user.skin == null || !user.skin.sha256().equals(call.params.get(1)))
            throw new Fail(404, "Skin bulunamadı.", null);
        return Reply.png(user.skin.png());
    }
}
