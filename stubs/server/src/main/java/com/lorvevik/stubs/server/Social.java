/*
 * Stands in for the product's social service under https://account.example/v1/social: friends
 * (a request by nickname, accepting it, removing a friend or a request), requests to older Hub
 * (AuthMe) accounts that have no launcher account yet, deferred until that account enrolls,
 * blocks, groups with an owner, the messages of a friendship or a group (a direct voice call's
 * start and end among them), and player profiles with likes, visits and playstyle badges. Lists
 * page with ?limit= and an offset as cursor. Presence is Accounts.socialStatus, shown to friends
 * only; a user who blocked the caller is not found.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.lorvevik.stubs.server.Accounts.AuthMe;
import com.lorvevik.stubs.server.Accounts.User;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.lorvevik.stubs.server.StubServer.obj;
import static com.lorvevik.stubs.server.StubServer.token;

final class Social {
    private static final String PREFIX = "https://account.example/v1/social";
    private static final Comparator<User> BY_NAME = Comparator.comparing(user -> user.nickname.toLowerCase(Locale.ROOT));
    private final Accounts accounts;
    private final Progression progression;

    private static final class Group {
        final String id = UUID.randomUUID().toString(), name;
        String ownerId;
        final List<String> members = new ArrayList<>();

        Group(String name, User owner) {
            this.name = name;
            ownerId = owner.id;
            members.add(owner.id);
        }
    }

    private record Deferred(String key, String fromId, String nickname) {
    }

    private record Message(long id, User sender, String text, long createdAt, String event, String requestId) {
        Map<String, Object> json() {
            Map<String, Object> json = obj("id", id, "senderId", sender.id, "senderNickname", sender.nickname, "text", text, "createdAt", createdAt);
            if (event != null) json.put("systemEvent", event);
            return json;
        }
    }

    /** Each user's relation to others by id: outgoing, incoming or accepted. */
    private final Map<String, Map<String, String>> friends = new HashMap<>();
    private final Map<String, Set<String>> blocks = new HashMap<>();
    private final Map<String, Deferred> deferred = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Oldest first, by conversation: "direct:<id>:<id>" (ids in order) or "group:<id>", as voice rooms are keyed. */
    private final Map<String, List<Message>> chats = new HashMap<>();
    private long lastMessage;
    private final Map<String, Set<String>> likes = new HashMap<>();
    /** A profile's visitors, latest last, to the time of their visit. */
    private final Map<String, LinkedHashMap<String, Long>> visits = new HashMap<>();
    private final Map<String, List<String>> badges = new HashMap<>();

    Social(StubServer server, Accounts accounts, Progression progression, Voice voice) {
        this.accounts = accounts;
        this.progression = progression;
        voice.social = this;
        server.route("GET", PREFIX + "/friends", call -> page(call, "friends", friendList(accounts.user(call)), 100));
        server.route("GET", PREFIX + "/friends/discover", this::discover);
        server.route("POST", PREFIX + "/friends/request", this::request);
        server.route("GET", PREFIX + "/friends/deferred", this::deferredList);
        server.route("DELETE", PREFIX + "/friends/deferred/{key}", this::cancelDeferred);
        server.route("POST", PREFIX + "/friends/{id}/accept", this::accept);
        server.route("DELETE", PREFIX + "/friends/{id}", this::unfriend);
        server.route("GET", PREFIX + "/friends/{id}/messages", call -> messages(call, direct(call)));
        server.route("POST", PREFIX + "/friends/{id}/messages", call -> send(call, direct(call)));
        server.route("GET", PREFIX + "/blocks", this::blockList);
        server.route("PUT", PREFIX + "/blocks/{id}", this::block);
        server.route("DELETE", PREFIX + "/blocks/{id}", this::unblock);
        server.route("GET", PREFIX + "/groups", this::groupList);
        server.route("POST", PREFIX + "/groups", this::createGroup);
        server.route("GET", PREFIX + "/groups/{id}/members", this::members);
        server.route("POST", PREFIX + "/groups/{id}/members", this::addMember);
        server.route("DELETE", PREFIX + "/groups/{id}/members/{user}", this::removeMember);
        server.route("GET", PREFIX + "/groups/{id}/messages", call -> messages(call, "group:" + group(call).id));
        server.route("POST", PREFIX + "/groups/{id}/messages", call -> send(call, "group:" + group(call).id));
        server.route("GET", PREFIX + "/profile/me", call -> profile(call, true, false));
        server.route("GET", PREFIX + "/profile", call -> profile(call, false, false));
        server.route("GET", PREFIX + "/profile/me/details", call -> profile(call, true, true));
        server.route("GET", PREFIX + "/profile/details", call -> profile(call, false, true));
        server.route("PUT", PREFIX + "/profile/{id}/like", call -> like(call, true));
        server.route("DELETE", PREFIX + "/profile/{id}/like", call -> like(call, false));
        server.route("POST", PREFIX + "/profile/{id}/visit", this::visit);
        server.route("PUT", PREFIX + "/profile/me/badges", this::setBadges);
    }

    private static Fail missing(String message) {
        return new Fail(404, message, null);
    }

    /** A whole-number query parameter within 0..max, or the fallback when absent. */
    private static long number(Call call, String key, long fallback, long max) {
        try {
            long value = Long.parseLong(call.query.getOrDefault(key, String.valueOf(fallback)));
            if (value >= 0 && value <= max) return value;
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Fail(400, "Geçersiz " + key + ".", null);
    }

    /** One page of a list: ?limit= (1–100) items from the offset the cursor holds. */
    private static Object page(Call call, String field, List<Object> all, int limit) {
        int from = (int) Math.min(number(call, "cursor", 0, Integer.MAX_VALUE), all.size());
        int to = (int) Math.min(all.size(), from + Math.max(1, number(call, "limit", limit, 100)));
        return obj(field, all.subList(from, to), "nextCursor", to < all.size() ? String.valueOf(to) : null);
    }

    private Map<String, String> relations(User user) {
        return friends.computeIfAbsent(user.id, id -> new HashMap<>());
    }

    private Set<String> blocks(User user) {
        return blocks.computeIfAbsent(user.id, id -> new LinkedHashSet<>());
    }

    private void relate(User a, User b, String aSide, String bSide) {
        relations(a).put(b.id, aSide);
        relations(b).put(a.id, bSide);
    }

    private void unrelate(User a, String otherId) {
        relations(a).remove(otherId);
        friends.getOrDefault(otherId, new HashMap<>()).remove(a.id);
    }

    private boolean friends(User a, User b) {
        return "accepted".equals(relations(a).get(b.id));
    }

    /** A user's presence as the viewer sees it. */
    private String seen(User viewer, User user) {
        return viewer == user || friends(viewer, user) ? Accounts.socialStatus(user) : "offline";
    }

    private User byName(String nickname) {
        for (User user : accounts.users.values()) if (user.nickname.equalsIgnoreCase(nickname)) return user;
        return null;
    }

    /** The launcher user of the path's first parameter, unless they blocked the caller. */
    private User other(Call call, User me) {
        User user = accounts.users.get(call.params.get(0));
        return user == null || blocks(user).contains(me.id) ? null : user;
    }

    /** Deferred requests whose older account has since enrolled become requests to its launcher account. */
    private void settle() {
        deferred.values().removeIf(request -> {
            AuthMe old = accounts.authMe.get(request.nickname.toLowerCase(Locale.ROOT));
            User from = accounts.users.get(request.fromId), to = old == null || old.userId == null ? null : accounts.users.get(old.userId);
            if (to != null && from != null && from != to && !blocks(to).contains(from.id) && !blocks(from).contains(to.id)
                && relations(from).get(to.id) == null) relate(from, to, "outgoing", "incoming");
            return from == null || old == null || old.userId != null;
        });
    }

    private List<Object> friendList(User me) {
        settle();
        List<User> others = new ArrayList<>();
        for (String id : relations(me).keySet()) if (accounts.users.containsKey(id)) others.add(accounts.users.get(id));
        others.sort(BY_NAME);
        List<Object> list = new ArrayList<>();
        for (User other : others)
            list.add(obj("userId", other.id, "nickname", other.nickname, "status", relations(me).get(other.id), "presence", seen(me, other)));
        return list;
    }

    /** Users whose name holds q that the caller can ask: launcher accounts, then older accounts by their invite key. */
    private Object discover(Call call) {
        User me = accounts.user(call);
        String q = call.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<User> users = new ArrayList<>(accounts.users.values());
        users.sort(BY_NAME);
        List<Object> found = new ArrayList<>();
        for (User user : users)
            if (user != me && user.nickname.toLowerCase(Locale.ROOT).contains(q) && relations(me).get(user.id) == null && !blocks(user).contains(me.id))
                found.add(obj("nickname", user.nickname, "userId", user.id, "inviteKey", null));
        List<AuthMe> older = new ArrayList<>(accounts.authMe.values());
        older.sort(Comparator.comparing(old -> old.nickname.toLowerCase(Locale.ROOT)));
        for (AuthMe old : older)
            if (old.userId == null && old.nickname.toLowerCase(Locale.ROOT).contains(q))
                found.add(obj("nickname", old.nickname, "userId", null, "inviteKey", old.nickname.toLowerCase(Locale.ROOT)));
        return page(call, "users", found, 20);
    }

    /** {nickname, inviteKey?}: a request to a launcher user, or with an invite key one deferred for an older account. */
    private Object request(Call call) {
        User me = accounts.user(call);
        String nickname = call.need("nickname").trim(), inviteKey = call.str("inviteKey");
        if (inviteKey != null) {
            AuthMe old = accounts.authMe.get(inviteKey);
            if (old == null || old.userId != null || !old.nickname.equalsIgnoreCase(nickname)) throw missing("Bu davet artık geçerli değil.");
            if (deferred.values().stream().noneMatch(request -> request.fromId.equals(me.id) && request.nickname.equals(old.nickname))) {
                String key = token("dr_");
                deferred.put(key, new Deferred(key, me.id, old.nickname));
            }
            return obj();
        }
        User other = byName(nickname);
        if (other == null || blocks(other).contains(me.id)) throw missing("Bu adla bir oyuncu bulunamadı.");
        if (other == me) throw new Fail(400, "Kendine arkadaşlık isteği gönderemezsin.", null);
        if (blocks(me).contains(other.id)) throw new Fail(403, "Engellediğin bir oyuncuya istek gönderemezsin. Önce engeli kaldır.", null);
        String relation = relations(me).get(other.id);
        if (relation != null && !relation.equals("incoming"))
            throw new Fail(409, relation.equals("accepted") ? "Zaten arkadaşsınız." : "İsteğin zaten gönderildi.", null);
        // Asking someone who already asked you accepts their request.
        if (relation == null) relate(me, other, "outgoing", "incoming");
        else relate(me, other, "accepted", "accepted");
        return obj();
    }

    private Object deferredList(Call call) {
        User me = accounts.user(call);
        settle();
        List<Object> list = new ArrayList<>();
        for (Deferred request : deferred.values())
            if (request.fromId.equals(me.id)) list.add(obj("requestKey", request.key, "nickname", request.nickname));
        return page(call, "requests", list, 100);
    }

    private Object cancelDeferred(Call call) {
        User me = accounts.user(call);
        Deferred request = deferred.get(call.params.get(0));
        if (request == null || !request.fromId.equals(me.id)) throw missing("Bu istek artık yok.");
        deferred.remove(request.key);
        return obj();
    }

    private Object accept(Call call) {
        User me = accounts.user(call), other = other(call, me);
        if (other == null || !"incoming".equals(relations(me).get(other.id))) throw missing("Bekleyen bir arkadaşlık isteği yok.");
        relate(me, other, "accepted", "accepted");
        return obj();
    }

    /** Removes a friend, or an incoming or outgoing request. */
    private Object unfriend(Call call) {
        User me = accounts.user(call);
        if (relations(me).get(call.params.get(0)) == null) throw missing("Bu oyuncuyla arkadaşlık ya da istek yok.");
        unrelate(me, call.params.get(0));
        return obj();
    }

    private Object blockList(Call call) {
        List<Object> list = new ArrayList<>();
        for (String id : blocks(accounts.user(call)))
            if (accounts.users.containsKey(id)) list.add(obj("userId", id, "nickname", accounts.users.get(id).nickname));
        return page(call, "blocked", list, 100);
    }

    /** Blocking also ends the friendship and any request between the two. */
    private Object block(Call call) {
        User me = accounts.user(call), other = accounts.users.get(call.params.get(0));
        if (other == null) throw missing("Bu oyuncu bulunamadı.");
        if (other == me) throw new Fail(400, "Kendini engelleyemezsin.", null);
        blocks(me).add(other.id);
        unrelate(me, other.id);
        return obj();
    }

    private Object unblock(Call call) {
        if (!blocks(accounts.user(call)).remove(call.params.get(0))) throw missing("Bu oyuncu engelli değil.");
        return obj();
    }

    private static Map<String, Object> json(Group group) {
        return obj("id", group.id, "name", group.name, "ownerId", group.ownerId);
    }

    private Object groupList(Call call) {
        User me = accounts.user(call);
        List<Object> list = new ArrayList<>();
        for (Group group : groups.values()) if (group.members.contains(me.id)) list.add(json(group));
        return page(call, "groups", list, 100);
    }

    private Object createGroup(Call call) {
        String name = call.need("name").trim();
        if (name.length() > 32) throw new Fail(400, "Grup adı en fazla 32 karakter olabilir.", null);
        Group group = new Group(name, accounts.user(call));
        groups.put(group.id, group);
        return obj("group", json(group));
    }

    /** The path's group, when the caller is one of its members. */
    private Group group(Call call) {
        User me = accounts.user(call);
        Group group = groups.get(call.params.get(0));
        if (group == null || !group.members.contains(me.id)) throw missing("Grup bulunamadı.");
        return group;
    }

    private Map<String, Object> member(User viewer, Group group, User user) {
        return obj("userId", user.id, "nickname", user.nickname, "presence", seen(viewer, user), "role", user.id.equals(group.ownerId) ? "owner" : "member");
    }

    private Object members(Call call) {
        User me = accounts.user(call);
        Group group = group(call);
        List<Object> list = new ArrayList<>();
        for (String id : group.members) if (accounts.users.containsKey(id)) list.add(member(me, group, accounts.users.get(id)));
        return page(call, "members", list, 100);
    }

    /** {userId}: any member adds one of their friends. */
    private Object addMember(Call call) {
        User me = accounts.user(call);
        Group group = group(call);
        User other = accounts.users.get(call.need("userId"));
        if (other == null || !friends(me, other)) throw new Fail(403, "Gruba yalnız arkadaşlarını ekleyebilirsin.", null);
        if (group.members.contains(other.id)) throw new Fail(409, "Bu oyuncu zaten grupta.", null);
        group.members.add(other.id);
        return obj("member", member(me, group, other));
    }

    /** A member leaves by removing themselves; only the owner removes others. An owner who leaves hands the group on. */
    private Object removeMember(Call call) {
        User me = accounts.user(call);
        Group group = group(call);
        String id = call.params.get(1);
        if (!group.members.contains(id)) throw missing("Bu oyuncu grupta değil.");
        if (!id.equals(me.id) && !group.ownerId.equals(me.id)) throw new Fail(403, "Üyeleri yalnız grup sahibi çıkarabilir.", null);
        group.members.remove(id);
        if (group.members.isEmpty()) groups.remove(group.id);
        else if (id.equals(group.ownerId)) group.ownerId = group.members.get(0);
        return obj();
    }

    /** The conversation with the path's user, who must be a friend. */
    private String direct(Call call) {
        User me = accounts.user(call), other = other(call, me);
        if (other == null || !friends(me, other)) throw missing("Sohbet bulunamadı.");
        return "direct:" + (me.id.compareTo(other.id) < 0 ? me.id + ":" + other.id : other.id + ":" + me.id);
    }

    /** Newest first, at most ?limit= (1–50) older than ?before=; nextBefore continues while older ones remain. */
    private Object messages(Call call, String key) {
        List<Message> all = chats.getOrDefault(key, List.of());
        long limit = Math.max(1, number(call, "limit", 50, 50)), before = number(call, "before", Long.MAX_VALUE, Long.MAX_VALUE);
        int i = all.size() - 1;
        while (i >= 0 && all.get(i).id >= before) i--;
        List<Object> page = new ArrayList<>();
        for (; i >= 0 && page.size() < limit; i--) page.add(all.get(i).json());
        return obj("messages", page, "nextBefore", i >= 0 ? all.get(i + 1).id : null);
    }

    /** {text, requestId}: a request id sent again answers the message it sent. */
    private Object send(Call call, String key) {
        User me = accounts.user(call);
        String text = call.str("text"), requestId = call.need("requestId");
        if (text == null || text.isBlank()) throw new Fail(400, "Boş mesaj gönderilemez.", null);
        if (text.codePointCount(0, text.length()) > 2000) throw new Fail(400, "Mesaj en fazla 2000 karakter olabilir.", null);
        List<Message> chat = chats.computeIfAbsent(key, k -> new ArrayList<>());
        for (Message sent : chat) if (sent.sender == me && requestId.equals(sent.requestId)) return obj("message", sent.json());
        Message message = new Message(++lastMessage, me, text, System.currentTimeMillis(), null, requestId);
        chat.add(message);
        return obj("message", message.json());
    }

    /** A direct voice call's start or end, as a system message of the room's conversation. */
    void voiceEvent(String room, User user, String event) {
        String text = event.equals("voice_started") ? user.nickname + " sesli sohbet başlattı" : "Sesli sohbet sona erdi";
        chats.computeIfAbsent(room, k -> new ArrayList<>()).add(new Message(++lastMessage, user, text, System.currentTimeMillis(), event, null));
    }

    /** {player}: the caller's own, or by ?userId= or ?nickname= (also an older account's); with its details when asked. */
    private Object profile(Call call, boolean own, boolean details) {
        User me = accounts.user(call);
        String userId = call.query.get("userId"), nickname = call.query.get("nickname");
        User user = own ? me : userId != null ? accounts.users.get(userId) : nickname == null ? null : byName(nickname);
        Map<String, Object> player;
        if (user != null && !blocks(user).contains(me.id)) {
            Map<String, Object> hub = Accounts.hubProfile(user);
            hub.put("skinStatus", user.skin == null ? "missing" : "ready");
            player = obj("userId", user.id, "nickname", user.nickname, "launcherVerified", true, "presence", seen(me, user),
                "badges", progression.earned(user), "hub", hub);
            if (details) player.put("details", details(me, user));
        } else {
            AuthMe old = userId == null && nickname != null ? accounts.authMe.get(nickname.toLowerCase(Locale.ROOT)) : null;
            if (old == null || old.userId != null) throw missing("Oyuncu profili bulunamadı.");
            player = obj("userId", null, "nickname", old.nickname, "launcherVerified", false, "presence", "offline", "badges", List.of(),
                "hub", obj("status", "ready", "rank", obj("label", "Oyuncu"), "skinStatus", "missing"));
            if (details) player.put("details", obj("canInteract", false, "canEdit", false, "playstyleBadges", List.of()));
        }
        return obj("player", player);
    }

    private Map<String, Object> details(User me, User user) {
        boolean own = me == user;
        Set<String> liked = likes.computeIfAbsent(user.id, id -> new HashSet<>());
        Map<String, Object> details = obj("canInteract", !own && !blocks(me).contains(user.id), "canEdit", own,
            "likes", obj("count", liked.size(), "viewerLiked", liked.contains(me.id)), "playstyleBadges", badges.getOrDefault(user.id, List.of()));
        if (own) {
            List<Object> visitors = new ArrayList<>();
            visits.getOrDefault(me.id, new LinkedHashMap<>()).forEach((id, at) -> {
                if (accounts.users.containsKey(id)) visitors.add(0, obj("userId", id, "nickname", accounts.users.get(id).nickname, "visitedAt", at));
            });
            details.put("recentVisitors", visitors.subList(0, Math.min(10, visitors.size())));
        }
        return details;
    }

    private Object like(Call call, boolean liked) {
        User me = accounts.user(call), user = other(call, me);
        if (user == null) throw missing("Oyuncu profili bulunamadı.");
        if (user == me) throw new Fail(403, "Kendi profilini beğenemezsin.", null);
        Set<String> likers = likes.computeIfAbsent(user.id, id -> new HashSet<>());
        if (liked) likers.add(me.id);
        else likers.remove(me.id);
        return obj("count", likers.size(), "viewerLiked", liked);
    }

    private Object visit(Call call) {
        User me = accounts.user(call), user = other(call, me);
        if (user == null) throw missing("Oyuncu profili bulunamadı.");
        if (user != me) {
            LinkedHashMap<String, Long> visitors = visits.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
            visitors.remove(me.id);
            visitors.put(me.id, System.currentTimeMillis());
        }
        return obj();
    }

    /** {badgeIds}: the caller's playstyle badges, pvp and builder. */
    private Object setBadges(Call call) {
        User me = accounts.user(call);
        JsonElement ids = call.json().get("badgeIds");
        if (ids == null || !ids.isJsonArray()) throw new Fail(400, "Eksik alan: badgeIds.", null);
        List<String> set = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) {
            String badge = id.isJsonPrimitive() ? id.getAsString() : "";
            if (!List.of("pvp", "builder").contains(badge)) throw new Fail(400, "Bilinmeyen rozet.", null);
            if (!set.contains(badge)) set.add(badge);
        }
        badges.put(me.id, set);
        return obj("badgeIds", set);
    }
}
