/*
 * Plain stand-in for Microsoft sign-in and the game maker's account services, enough for the
 * launcher's device-code sign-in to run: login.microsoftonline.com (device code, token polling and
 * refresh, and the page at /link where the user approves or declines a code, naming the game
 * profile), user.auth.xboxlive.com, xsts.auth.xboxlive.com and api.minecraftservices.com (login
 * with the Xbox token, entitlements, profile). Each token leads back to one profile; a profile
 * approved with owned=false has no entitlement.
 */
package com.lorvevik.stubs.server;

import static com.lorvevik.stubs.server.StubServer.obj;
import static com.lorvevik.stubs.server.StubServer.token;

import com.google.gson.JsonObject;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every token issued here stays valid for as long as the server runs, and expires_in is only
 * reported. Microsoft, Xbox and game tokens lapse after their lifetime.
 */
final class Microsoft {
    private static final String OAUTH = "https://login.microsoftonline.com/consumers/oauth2/v2.0";

    record Profile(String name, String id, String userHash, boolean owned) {
    }

    private static final class Device {
        final String code = Long.toString(StubServer.RANDOM.nextLong() & 0xffffffffL, 36).toUpperCase();
        final long expiresAt = System.currentTimeMillis() + 900_000;
        Profile approved;
        boolean declined;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Profile> profiles = new HashMap<>();
    /** Every token issued here (Microsoft access and refresh, Xbox, XSTS, game) to its profile. */
    private final Map<String, Profile> tokens = new HashMap<>();

    Microsoft(StubServer server) {
        server.route("POST", OAUTH + "/devicecode", this::deviceCode);
        server.route("GET", "https://login.microsoftonline.com/link", this::link);
        server.route("POST", OAUTH + "/token", this::oauthToken);
        server.route("POST", "https://user.auth.xboxlive.com/user/authenticate", this::xbox);
        server.route("POST", "https://xsts.auth.xboxlive.com/xsts/authorize", this::xsts);
        server.route("POST", "https://api.minecraftservices.com/authentication/login_with_xbox", this::gameLogin);
        server.route("GET", "https://api.minecraftservices.com/entitlements/mcstore", this::entitlements);
        server.route("GET", "https://api.minecraftservices.com/minecraft/profile", this::profile);
    }

    /** The profile a game access token belongs to, or null. */
    Profile gameProfile(String accessToken) {
        return tokens.get(accessToken);
    }

    private static Map<String, String> form(Call call) {
        return StubServer.form(new String(call.body, StandardCharsets.UTF_8));
    }

    /** OAuth errors are answered as {error} with status 400, as the token endpoint does. */
    private static Reply oauth(String error) {
        return Reply.json(400, obj("error", error));
    }

    private Object deviceCode(Call call) {
        if (form(call).getOrDefault("client_id", "").isBlank()) return oauth("invalid_client");
        Device device = new Device();
        String deviceCode = token("dc_");
        devices.put(deviceCode, device);
        return obj("device_code", deviceCode, "user_code", device.code, "verification_uri", "https://login.microsoftonline.com/link",
            "expires_in", 900, "interval", 5);
    }

    /** The user's page: ?otc=CODE&name=GameName approves (owned=false: without the game), decline=1 declines. */
    private Object link(Call call) {
        Device device = devices.values().stream().filter(it -> it.code.equalsIgnoreCase(call.query.getOrDefault("otc", ""))).findFirst()
            .orElseThrow(() -> new Fail(404, "Code not found.", null));
        if (call.query.containsKey("decline")) {
            device.declined = true;
            return Reply.html("Sign-in declined.");
        }
        String name = call.query.getOrDefault("name", "");
        if (!name.matches("[A-Za-z0-9_]{3,16}")) throw new Fail(400, "A game name of 3-16 letters, digits or _ is needed.", null);
        device.approved = profiles.computeIfAbsent(name.toLowerCase(), key -> new Profile(name,
            UUID.randomUUID().toString().replace("-", ""), Long.toString(StubServer.RANDOM.nextLong() & Long.MAX_VALUE),
            !"false".equals(call.query.get("owned"))));
        return Reply.html("Signed in as " + name + ". You can return to the launcher.");
    }

    private Object oauthToken(Call call) {
        Map<String, String> form = form(call);
        Profile profile;
        // Any grant_type other than refresh_token is taken as device-code polling, and client_id
        // goes unchecked. Microsoft's token endpoint rejects an unsupported grant type and
        // requires the client id.
        if ("refresh_token".equals(form.get("grant_type"))) {
            profile = tokens.remove(form.getOrDefault("refresh_token", ""));
            if (profile == null) return oauth("invalid_grant");
        } else {
            Device device = devices.get(form.getOrDefault("device_code", ""));
            if (device == null || System.currentTimeMillis() > device.expiresAt) return oauth("expired_token");
            if (device.declined) return oauth("authorization_declined");
            if (device.approved == null) return oauth("authorization_pending");
            devices.values().remove(device);
            profile = device.approved;
        }
        return obj("token_type", "Bearer", "access_token", issue("ms_", profile), "refresh_token", issue("msr_", profile), "expires_in", 3600);
    }

    private String issue(String prefix, Profile profile) {
        String value = token(prefix);
        tokens.put(value, profile);
        return value;
    }

    private Profile require(String token) {
        Profile profile = token == null ? null : tokens.get(token);
        if (profile == null) throw new Fail(401, "Unauthorized.", null);
        return profile;
    }

    /**
     * RelyingParty, AuthMethod and SiteName in the request are ignored here, though Xbox Live
     * requires them.
     */
    private Object xbox(Call call) {
        JsonObject properties = call.json().getAsJsonObject("Properties");
        String ticket = properties == null || !properties.has("RpsTicket") ? "" : properties.get("RpsTicket").getAsString();
        Profile profile = require(ticket.startsWith("d=") ? ticket.substring(2) : null);
        return obj("Token", issue("xbl_", profile), "DisplayClaims", obj("xui", List.of(obj("uhs", profile.userHash()))));
    }

    /**
     * RelyingParty and SandboxId are ignored. This stub never refuses with an XErr code, as Xbox
     * Live does for some accounts.
     */
    private Object xsts(Call call) {
        JsonObject properties = call.json().getAsJsonObject("Properties");
        Profile profile = require(properties == null ? null : properties.getAsJsonArray("UserTokens").get(0).getAsString());
        return obj("Token", issue("xsts_", profile), "DisplayClaims", obj("xui", List.of(obj("uhs", profile.userHash()))));
    }

    private Object gameLogin(Call call) {
        String identity = call.need("identityToken");
        int semicolon = identity.indexOf(';');
        Profile profile = require(semicolon < 0 ? null : identity.substring(semicolon + 1));
        if (!identity.startsWith("XBL3.0 x=" + profile.userHash() + ";")) throw new Fail(401, "Unauthorized.", null);
        return obj("username", profile.id(), "access_token", issue("mc_", profile), "expires_in", 86_400);
    }

    private Object entitlements(Call call) {
        Profile profile = require(call.bearer());
        return obj("items", profile.owned() ? List.of(obj("name", "product_minecraft"), obj("name", "game_minecraft")) : List.of());
    }

    /**
     * An account approved with owned=false still gets its profile here. A real account without the
     * game has no profile, and this endpoint answers it with 404.
     */
    private Object profile(Call call) {
        Profile profile = require(call.bearer());
        return obj("id", profile.id(), "name", profile.name());
    }
}
