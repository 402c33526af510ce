/*
 * Stands in for the product's account server, https://account.example: registration with e-mail
 * verification, password reset, e-mail enrollment of an older separate (AuthMe) account, login
 * with PBKDF2 password hashes, rotating refresh tokens, logout, the account itself, its Hub profile
 * and game-login proofs. It cannot send mail: each mail goes to an in-memory outbox and stdout, and
 * its link points at a page this server serves.
 *
 * Sessions: a login opens one with an access token (15 minutes) and a refresh token (30 days when
 * remembered, else 12 hours). A refresh with the current refresh token rotates both and records the
 * retryId; the replaced refresh token sent again with that same retryId answers the same tokens
 * (the client lost the answer), and sent again otherwise ends the session as a reuse.
 *
 * The Hub (the game server) knows an account once it is linked to a game account: by enrolling or
 * linking an AuthMe account, or by the first game-login proof, which the Hub asks for when the
 * player joins. Hub status: unlinked, then not_joined, then ready after a proof.
 */
package com.lorvevik.stubs.server;

import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static com.lorvevik.stubs.server.StubServer.obj;
import static com.lorvevik.stubs.server.StubServer.token;

final class Accounts {
    static final String NAME = "[A-Za-z0-9_]{3,16}";
    private static final String ORIGIN = "https://account.example";
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final Pattern CHALLENGE = Pattern.compile(
        "[A-Za-z0-9_-]{43}\\.([0-9]{13})\\.([a-z0-9_]{3,16})\\.[0-9]{1,16}\\.[a-f0-9]{64}");

    /** A salted PBKDF2 hash. */
    record Password(byte[] salt, byte[] hash) {
        static Password of(String password) {
            byte[] salt = new byte[16];
            StubServer.RANDOM.nextBytes(salt);
            return new Password(salt, derive(password, salt));
        }

        boolean matches(String password) {
            return password != null && MessageDigest.isEqual(hash, derive(password, salt));
        }

        private static byte[] derive(String password, byte[] salt) {
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    record Skin(String sha256, String model, int height, byte[] png) {
    }

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String joinedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        final String nickname, email;
        Password password;
        String presence = "online";
        /** When the launcher last renewed presence, and whether it reported the user idle then. */
        long heartbeatAt;
        boolean autoIdle;
        long coins;
        boolean vip, verified, hubLinked, hubJoined;
        Skin skin;
        /** Equipped item per appearance slot, null when empty. */
        final Map<String, String> equipped = new LinkedHashMap<>();

        User(String nickname, String email, Password password) {
            this.nickname = nickname;
            this.email = email;
            this.password = password;
            for (String slot : List.of("pets", "capes", "animations", "headphones", "wings", "tails")) equipped.put(slot, null);
        }
    }

    /** An older separate account on the Hub: a nickname and its local password, no e-mail. */
    static final class AuthMe {
        final String nickname;
        final Password password;
        String userId;

        AuthMe(String nickname, Password password) {
            this.nickname = nickname;
            this.password = password;
        }
    }

    private static final class Session {
        final User user;
        final boolean remember;
        String access, refresh, previous, retryId;
        long accessUntil, refreshUntil;

        Session(User user, boolean remember) {
            this.user = user;
            this.remember = remember;
        }
    }

    private record Link(User user, String kind, long until) {
    }

    private record Mail(String to, String text) {
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** By lower-case nickname. */
    final Map<String, AuthMe> authMe = new HashMap<>();
    /** Access, refresh and replaced refresh tokens to their session. */
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final byte[] gameLoginKey = token("").getBytes(StandardCharsets.US_ASCII);
    /** Told when the Hub first sees the user's player join. */
    Consumer<User> joined = user -> { };

    Accounts(StubServer server) {
        server.route("POST", ORIGIN + "/v1/auth/register", this::register);
        server.route("POST", ORIGIN + "/v1/auth/verification/resend", this::resend);
        server.route("POST", ORIGIN + "/v1/auth/authme", this::enroll);
        server.route("POST", ORIGIN + "/v1/auth/login", this::login);
        server.route("POST", ORIGIN + "/v1/auth/refresh", this::refresh);
        server.route("POST", ORIGIN + "/v1/auth/logout", call -> end(session(call)));
        server.route("POST", ORIGIN + "/v1/auth/password/request", this::passwordRequest);
        server.route("GET", ORIGIN + "/v1/me", call -> obj("user", json(user(call))));
        server.route("PATCH", ORIGIN + "/v1/me", this::presence);
        server.route("POST", ORIGIN + "/v1/social/presence/heartbeat", this::heartbeat);
        server.route("DELETE", ORIGIN + "/v1/me", this::delete);
        server.route("GET", ORIGIN + "/v1/me/hub-profile", call -> hubProfile(user(call)));
        server.route("POST", ORIGIN + "/v1/game-login/proof", this::gameLoginProof);
        server.route("GET", ORIGIN + "/verify", this::verify);
        server.route("GET", ORIGIN + "/reset", this::resetPage);
        server.route("POST", ORIGIN + "/reset", this::reset);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static Fail bad(String message) {
        return new Fail(400, message, null);
    }

    static Map<String, Object> json(User user) {
        return obj("id", user.id, "nickname", user.nickname, "email", user.email, "joinedAt", user.joinedAt,
            "coins", user.coins, "vip", user.vip, "presence", user.presence);
    }

    /** The user of the call's access token; 401 when it is missing, replaced or expired. */
    User user(Call call) {
        return session(call).user;
    }

    private Session session(Call call) {
        String bearer = call.bearer();
        Session session = tokens.get(bearer);
        if (session == null || !bearer.equals(session.access) || now() >= session.accessUntil)
            throw new Fail(401, "Oturum doğrulanamadı.", "UNAUTHORIZED");
        return session;
    }

    boolean alive(User user) {
        return users.get(user.id) == user;
    }

    private User find(String identity) {
        for (User user : users.values())
            if (user.email.equalsIgnoreCase(identity) || user.nickname.equalsIgnoreCase(identity)) return user;
        return null;
    }

    private User newUser(String nickname, String email, String password) {
        if (!nickname.matches(NAME)) throw bad("Oyuncu adı 3–16 harf, rakam veya alt çizgi içermeli.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Geçerli bir e-posta adresi gir.");
        if (password.length() < 8) throw bad("Şifre en az 8 karakter olmalı.");
        for (User other : users.values()) {
            if (other.nickname.equalsIgnoreCase(nickname)) throw new Fail(409, "Bu oyuncu adı kullanılıyor.", "NICKNAME_TAKEN");
            if (other.email.equalsIgnoreCase(email)) throw new Fail(409, "Bu e-posta adresi kullanılıyor.", "EMAIL_TAKEN");
        }
        User user = new User(nickname, email, Password.of(password));
        users.put(user.id, user);
        return user;
    }

    private Object register(Call call) {
        String password = call.need("password");
        if (!password.equals(call.str("passwordConfirmation"))) throw bad("Şifreler eşleşmiyor.");
        mail(newUser(call.need("nickname").trim(), call.need("email").trim(), password), "verify");
        return obj("message", "Kayıt alındı. E-postana gelen doğrulama bağlantısını aç, ardından giriş yap.");
    }

    private Object resend(Call call) {
        User user = find(call.need("identity").trim());
        if (user != null && !user.verified) mail(user, "verify");
        return obj("message", "Hesap doğrulanmamışsa e-postana yeni bir doğrulama bağlantısı gönderdik.");
    }

    private Object passwordRequest(Call call) {
        User user = find(call.need("identity").trim());
        if (user != null) mail(user, "reset");
        return obj("message", "Bu bilgilerle bir hesap varsa e-postana şifre sıfırlama bağlantısı gönderdik.");
    }

    /** Makes a launcher account of an older AuthMe account, proven by its local password. */
    private Object enroll(Call call) {
        AuthMe old = authMe.get(call.need("nickname").trim().toLowerCase(Locale.ROOT));
        if (old == null || old.userId != null) throw new Fail(404, "Bu oyuncu adıyla bağlanacak eski bir hesap yok.", null);
        if (!old.password.matches(call.need("localPassword"))) throw new Fail(401, "Eski hesabın şifresi hatalı.", null);
        User user = newUser(old.nickname, call.need("email").trim(), call.need("password"));
        user.hubLinked = true;
        old.userId = user.id;
        mail(user, "verify");
        return obj("message", "Hesap bağlandı. E-postana gelen doğrulama bağlantısını aç, ardından giriş yap.");
    }

    private Object login(Call call) {
        String identity = call.need("identity").trim(), password = call.need("password"), local = call.str("localPassword");
        User user = find(identity);
        AuthMe old = authMe.get((user == null ? identity : user.nickname).toLowerCase(Locale.ROOT));
        if (old != null && old.userId != null) old = null;
        Fail wrong = new Fail(401, "Oyuncu adı, e-posta veya şifre hatalı.", "INVALID_CREDENTIALS");
        if (user == null) {
            if (old != null && old.password.matches(password))
                throw new Fail(403, "Bu eski hesap için e-posta kaydı gerekiyor.", "EMAIL_ENROLLMENT_REQUIRED");
            throw wrong;
        }
        if (!user.password.matches(password)) throw wrong;
        if (!user.verified) throw new Fail(403, "E-posta adresin henüz doğrulanmadı. Gelen kutundaki bağlantıyı aç.", "EMAIL_NOT_VERIFIED");
        if (old != null) {
            // The nickname also names an older AuthMe account: its local password links the two.
            if (local == null || local.isEmpty())
                throw new Fail(403, "Bu oyuncu adının eski bir hesabı var; onun şifresini de gir.", "LOCAL_PASSWORD_REQUIRED");
            if (!old.password.matches(local)) throw new Fail(401, "Eski hesabın şifresi hatalı.", "LOCAL_PASSWORD_REQUIRED");
            old.userId = user.id;
            user.hubLinked = true;
        }
        Session session = new Session(user, call.flag("remember"));
        rotate(session, null);
        return obj("accessToken", session.access, "refreshToken", session.refresh, "user", json(user));
    }

    private void rotate(Session session, String retryId) {
        tokens.remove(session.access);
        tokens.remove(session.previous);
        session.previous = session.refresh;
        session.retryId = retryId;
        session.access = token("at_");
        session.refresh = token("rt_");
        session.accessUntil = now() + 15 * MINUTE;
        session.refreshUntil = now() + (session.remember ? 30 * DAY : 12 * HOUR);
        tokens.put(session.access, session);
        tokens.put(session.refresh, session);
    }

    private Object end(Session session) {
        tokens.values().removeIf(other -> other == session);
        return obj();
    }

    private Object refresh(Call call) {
        String refresh = call.need("refreshToken"), retryId = call.str("retryId");
        if (retryId != null && !retryId.matches("[A-Za-z0-9_-]{43}")) throw bad("Geçersiz yeniden deneme kimliği.");
        Session session = refresh.startsWith("rt_") ? tokens.get(refresh) : null;
        if (session == null) throw new Fail(401, "Oturum geçerli değil.", "SESSION_ENDED");
        if (now() >= session.refreshUntil) {
            end(session);
            throw new Fail(401, "Oturumun sona erdi.", "SESSION_ENDED");
        }
        if (refresh.equals(session.refresh)) {
            rotate(session, retryId);
        } else if (retryId == null || !retryId.equals(session.retryId)) {
            end(session);
            throw new Fail(401, "Oturum güvenlik nedeniyle kapatıldı. Yeniden giriş yap.", "SESSION_ENDED");
        }
        return obj("accessToken", session.access, "refreshToken", session.refresh);
    }

    private Object presence(Call call) {
        User user = user(call);
        String presence = call.need("presence");
        if (!Set.of("online", "away", "dnd", "offline").contains(presence)) throw bad("Geçersiz durum.");
        user.presence = presence;
        return obj("user", json(user));
    }

    private Object heartbeat(Call call) {
        User user = user(call);
        user.heartbeatAt = System.currentTimeMillis();
        user.autoIdle = call.flag("autoIdle");
        return obj("status", socialStatus(user));
    }

    /** What others see: the chosen presence, idle when the launcher reports it, offline after a minute without heartbeat. */
    static String socialStatus(User user) {
        if (System.currentTimeMillis() - user.heartbeatAt > 60_000) return "offline";
        return switch (user.presence) {
            case "dnd" -> "dnd";
            case "offline" -> "invisible";
            case "away" -> "idle";
            default -> user.autoIdle ? "idle" : "online";
        };
    }

    private Object delete(Call call) {
        User user = user(call);
        if (!user.password.matches(call.str("password"))) throw new Fail(403, "Şifre hatalı.", null);
        users.remove(user.id);
        tokens.values().removeIf(session -> session.user == user);
        authMe.values().forEach(old -> old.userId = user.id.equals(old.userId) ? null : old.userId);
        return obj();
    }

    static Map<String, Object> hubProfile(User user) {
        if (!user.hubLinked) return obj("status", "unlinked");
        if (!user.hubJoined) return obj("status", "not_joined");
        Map<String, Object> profile = obj("status", "ready",
            "rank", user.vip ? obj("label", "VIP", "id", "vip") : obj("label", "Oyuncu", "id", "player"));
        if (user.skin != null) profile.put("skin", obj("url", Mojang.TEXTURES + user.skin.sha256(), "model", user.skin.model()));
        return profile;
    }

    /**
     * Answers the Hub's challenge (server capability, time in ms, lower-case player name, counter,
     * signature) for the signed-in player with an HMAC of it that the Hub checks.
     */
    private Object gameLoginProof(Call call) {
        User user = user(call);
        if (!user.id.equals(call.str("userId"))) throw new Fail(403, "Oyun girişi bu hesap için istenmedi.", null);
        Matcher challenge = CHALLENGE.matcher(call.need("challenge"));
        if (!challenge.matches()) throw bad("Oyun girişi isteği geçersiz.");
        if (!challenge.group(2).equals(user.nickname.toLowerCase(Locale.ROOT)))
            throw new Fail(403, "Oyun girişi başka bir oyuncu adı için.", null);
        if (Math.abs(now() - Long.parseLong(challenge.group(1))) > 2 * MINUTE)
            throw new Fail(409, "Oyun girişi isteğinin süresi doldu.", null);
        user.hubLinked = true;
        boolean first = !user.hubJoined;
        user.hubJoined = true;
        if (first) joined.accept(user);
        return obj("proof", proof(challenge.group()));
    }

    private String proof(String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(gameLoginKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(challenge.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void mail(User user, String kind) {
        String key = token("");
        boolean verify = kind.equals("verify");
        links.put(key, new Link(user, kind, now() + (verify ? DAY : HOUR)));
        String text = verify
            ? "JozzLaunch e-posta doğrulama\n\nMerhaba " + user.nickname + ", hesabını doğrulamak için bağlantıyı aç:\n"
            : "JozzLaunch şifre sıfırlama\n\nMerhaba " + user.nickname + ", yeni şifre belirlemek için bağlantıyı aç:\n";
        Mail mail = new Mail(user.email, text + ORIGIN + "/" + kind + "?token=" + key + "\n");
        outbox.add(mail);
        System.out.println("[mail to " + mail.to + "]\n" + mail.text);
    }

    private User redeem(String key, String kind, boolean use) {
        Link link = key == null ? null : links.get(key);
        if (link == null || !link.kind.equals(kind) || now() > link.until || !alive(link.user))
            throw bad("Bağlantı geçersiz ya da süresi dolmuş.");
        if (use) links.remove(key);
        return link.user;
    }

    private Object verify(Call call) {
        redeem(call.query.get("token"), "verify", true).verified = true;
        return Reply.html("E-posta adresin doğrulandı. Launcher’a dönüp giriş yapabilirsin.");
    }

    private Object resetPage(Call call) {
        String key = call.query.get("token");
        redeem(key, "reset", false);
        return Reply.html("<form method=post action=/reset><input type=hidden name=token value=" + key
            + "><input type=password name=password placeholder='Yeni şifre'><button>Şifreyi değiştir</button></form>");
    }

    /** Sets the new password (the link proves the mailbox) and ends every session of the account. */
    private Object reset(Call call) {
        Map<String, String> form = StubServer.form(new String(call.body, StandardCharsets.UTF_8));
        String password = form.getOrDefault("password", "");
        if (password.length() < 8) throw bad("Şifre en az 8 karakter olmalı.");
        User user = redeem(form.get("token"), "reset", true);
        user.password = Password.of(password);
        user.verified = true;
        tokens.values().removeIf(session -> session.user == user);
        return Reply.html("Şifren değiştirildi. Launcher’a dönüp yeni şifrenle giriş yapabilirsin.");
    }

    String latestMail(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).to.equalsIgnoreCase(address)) return outbox.get(i).text;
        return null;
    }

    String addAuthMe(String nickname, String localPassword) {
        if (!nickname.matches(NAME) || localPassword.isEmpty() || authMe.containsKey(nickname.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("AuthMe account " + nickname);
        authMe.put(nickname.toLowerCase(Locale.ROOT), new AuthMe(nickname, Password.of(localPassword)));
        return "ok";
    }

    boolean proofValid(String challenge, String proof) {
        return MessageDigest.isEqual(proof(challenge).getBytes(StandardCharsets.US_ASCII), proof.getBytes(StandardCharsets.US_ASCII));
    }
}
