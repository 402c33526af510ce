/*
 * Stands in for the product's voice signalling under https://account.example/v1/social/voice. A
 * room is a direct call between two users or a group's call; each client joins it as a member with
 * an id of its own choosing, then polls "exchange" to send its offers, answers and ICE candidates to
 * other members and to fetch the ones sent to it, numbered by the room's sequence (seq) and fetched
 * after the cursor the client sends. Joining a direct room invites the other user until they join
 * or the room ends; an invitation is only good for its own room. A member that leaves, or that has
 * not polled for 20 s, is gone; the room ends with its last member. There are no STUN or TURN
 * servers. Friendship and group membership are not checked here.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvevik.stubs.server.Accounts.User;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Voice {
    private static final String PREFIX = "https://account.example/v1/social/voice";
    private static final long IDLE_MS = 20_000;
    private final Accounts accounts;

    private static final class Room {
        final String key;
        final Map<String, Member> members = new LinkedHashMap<>();
        long seq;

        Room(String key) {
            this.key = key;
        }
    }

    private static final class Member {
        final String id;
        final User user;
        final Room room;
        final List<Map<String, Object>> inbox = new ArrayList<>();
        long seenAt = System.currentTimeMillis();

        Member(String id, User user, Room room) {
            this.id = id;
            this.user = user;
            this.room = room;
        }
    }

    private record Invite(String id, Room room, User from, String to) {
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    /** Keeps a direct call's start and end in the two users' chat. */
    Social social;

    Voice(StubServer server, Accounts accounts) {
        this.accounts = accounts;
        server.route("GET", PREFIX + "/invitations", this::invitations);
        server.route("POST", PREFIX + "/join", this::join);
        server.route("POST", PREFIX + "/members/{id}/exchange", this::exchange);
        server.route("DELETE", PREFIX + "/members/{id}", call -> {
            leave(member(call));
            return obj();
        });
        server.route("GET", PREFIX + "/members/{id}/skins/{target}", this::skin);
    }

    private Object invitations(Call call) {
        User user = accounts.user(call);
        prune();
        List<Object> open = new ArrayList<>();
        for (Invite invite : invites.values())
            if (invite.to.equals(user.id)) open.add(obj("inviteId", invite.id, "friendId", invite.from.id, "nickname", invite.from.nickname));
        return obj("invites", open);
    }

    /** {kind: direct|group, targetId, memberId, inviteId?}; a user's earlier member in the room is replaced. */
    private Object join(Call call) {
        User user = accounts.user(call);
        prune();
        String kind = call.need("kind"), target = call.need("targetId"), id = call.need("memberId"), inviteId = call.str("inviteId");
        String key = switch (kind) {
            case "direct" -> "direct:" + (user.id.compareTo(target) < 0 ? user.id + ":" + target : target + ":" + user.id);
            case "group" -> "group:" + target;
            default -> throw new Fail(400, "Geçersiz görüşme türü.", null);
        };
        Invite invite = inviteId == null ? null : invites.get(inviteId);
        if (inviteId != null && (invite == null || !invite.to.equals(user.id) || !invite.room.key.equals(key)))
            throw new Fail(410, "Bu davet artık geçerli değil.", null);
        if (members.containsKey(id)) throw new Fail(409, "Bu üye kimliği kullanılıyor.", null);
        Room earlier = rooms.get(key);
        if (earlier != null) earlier.members.values().stream().filter(other -> other.user == user).toList().forEach(this::leave);
        Room room = rooms.computeIfAbsent(key, Room::new);
        Member member = new Member(id, user, room);
        room.members.put(id, member);
        members.put(id, member);
        if (kind.equals("direct") && room.members.size() == 1) social.voiceEvent(key, user, "voice_started");
        invites.values().removeIf(open -> open.room == room && open.to.equals(user.id));
        if (kind.equals("direct") && room.members.values().stream().noneMatch(other -> other.user.id.equals(target))
            && invites.values().stream().noneMatch(open -> open.room == room && open.to.equals(target))) {
            String invitation = UUID.randomUUID().toString();
            invites.put(invitation, new Invite(invitation, room, user, target));
        }
        return obj("members", list(room), "iceServers", List.of());
    }

    /** {after, signals: [{to, type: offer|answer, sdp} | {to, type: "ice", candidate, mid, line}]}. */
    private Object exchange(Call call) {
        Member member = member(call);
        JsonElement after = call.json().get("after"), signals = call.json().get("signals");
        if (after == null || !after.isJsonPrimitive() || signals == null || !signals.isJsonArray()) throw new Fail(400, "Geçersiz sinyal isteği.", null);
        for (JsonElement element : signals.getAsJsonArray()) {
            JsonObject signal = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            String type = text(signal, "type");
            Map<String, Object> sent = obj("seq", 0L, "from", member.id, "type", type);
            if ("offer".equals(type) || "answer".equals(type)) sent.put("sdp", need(signal, "sdp"));
            else if ("ice".equals(type)) {
                sent.put("candidate", need(signal, "candidate"));
                sent.put("mid", need(signal, "mid"));
                sent.put("line", Integer.parseInt(need(signal, "line")));
            } else throw new Fail(400, "Geçersiz sinyal türü.", null);
            Member to = member.room.members.get(text(signal, "to"));
            if (to == null || to == member) continue;
            sent.put("seq", ++member.room.seq);
            to.inbox.add(sent);
        }
        long cursor = after.getAsLong();
        member.inbox.removeIf(signal -> (long) signal.get("seq") <= cursor);
        return obj("members", list(member.room), "signals", new ArrayList<>(member.inbox));
    }

    /** {skin: {url, model}} of a member of the caller's room, or {} when they have none. */
    private Object skin(Call call) {
        Member member = member(call), target = member.room.members.get(call.params.get(1));
        if (target == null) throw new Fail(404, "Üye bu görüşmede değil.", null);
        return target.user.skin == null ? obj() : obj("skin", obj("url", Mojang.TEXTURES + target.user.skin.sha256(), "model", target.user.skin.model()));
    }

    /** The caller's own member of the path, seen now; 404 for any other. */
    private Member member(Call call) {
        User user = accounts.user(call);
        prune();
        Member member = members.get(call.params.get(0));
        if (member == null || member.user != user) throw new Fail(404, "Görüşme üyeliği bulunamadı.", null);
        member.seenAt = System.currentTimeMillis();
        return member;
    }

    private void leave(Member member) {
        members.remove(member.id);
        member.room.members.remove(member.id);
        if (!member.room.members.isEmpty()) return;
        rooms.remove(member.room.key);
        if (member.room.key.startsWith("direct:")) social.voiceEvent(member.room.key, member.user, "voice_ended");
        invites.values().removeIf(invite -> invite.room == member.room);
    }

    private void prune() {
        long now = System.currentTimeMillis();
        new ArrayList<>(members.values()).stream().filter(member -> now - member.seenAt > IDLE_MS || !accounts.alive(member.user)).forEach(this::leave);
    }

    private static List<Object> list(Room room) {
        List<Object> list = new ArrayList<>();
        for (Member member : room.members.values()) list.add(obj("memberId", member.id, "nickname", member.user.nickname));
        return list;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String need(JsonObject json, String key) {
        String value = text(json, key);
        if (value == null || value.isEmpty()) throw new Fail(400, "Eksik alan: " + key + ".", null);
        return value;
    }
}
