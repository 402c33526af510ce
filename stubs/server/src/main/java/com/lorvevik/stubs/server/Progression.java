/*
 * Stands in for the product's levels and rewards under https://account.example/v1: launcher time
 * counted from the launcher's heartbeats, XP, levels, and what each level grants: coins on reaching
 * it and the reward items of the rewards inventory. A run's heartbeats count in sequence, each
 * crediting the time since the one before (at most a minute); a heartbeat out of sequence asks the
 * launcher to start a new run (FOREGROUND_RESET). A minute of launcher time is one XP, up to an hour
 * a day. The Hub observes the game: a player it has seen join (a game-login proof) has played one
 * server; game time is not reported to this stand-in.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.lorvevik.stubs.server.Accounts.User;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Progression {
    private static final String PREFIX = "https://account.example/v1";
    private static final ZoneId ZONE = ZoneId.of("Europe/Istanbul");
    private static final long LAUNCHER_CAP = 3600, GAME_CAP = 7200;
    private static final int MAX_LEVEL = 50;

    private record Reward(String id, String kind, String name, String rarity, int level) {
    }

    private static final List<Reward> REWARDS = List.of(
        new Reward("skin_harbor_sailor", "skin", "Liman Denizcisi", "common", 2),
        new Reward("accessory_lantern", "accessory", "Gemici Feneri", "rare", 5),
        new Reward("skin_amethyst_knight", "skin", "Ametist Şövalye", "epic", 10));

    private static final class Progress {
        String runId;
        int sequence, rewardedLevel = 1;
        long lastBeat, launcherSeconds, xpSeconds, todayLauncher;
        LocalDate today;
    }

    private final Accounts accounts;
    private final Map<String, Progress> progress = new HashMap<>();

    Progression(StubServer server, Accounts accounts) {
        this.accounts = accounts;
        accounts.joined = this::state;
        server.route("GET", PREFIX + "/progression", call -> state(accounts.user(call)));
        server.route("POST", PREFIX + "/progression/heartbeat", this::heartbeat);
        server.route("GET", PREFIX + "/rewards/state", call -> {
            int level = (int) state(accounts.user(call)).get("level");
            return obj("inventory", REWARDS.stream().filter(reward -> reward.level <= level).map(Reward::id).toList());
        });
        server.route("GET", PREFIX + "/rewards/catalog", call -> obj("rewards", REWARDS.stream()
            .map(reward -> obj("id", reward.id, "kind", reward.kind, "name", reward.name, "rarity", reward.rarity)).toList()));
    }

    /** The XP a level starts at: 0, 100, 300, 600… */
    private static long start(int level) {
        return 50L * level * (level - 1);
    }

    private static long coins(int level) {
        return 50L * level;
    }

    private Progress of(User user) {
        Progress mine = progress.computeIfAbsent(user.id, id -> new Progress());
        LocalDate today = LocalDate.now(ZONE);
        if (!today.equals(mine.today)) {
            mine.today = today;
            mine.todayLauncher = 0;
        }
        return mine;
    }

    private Object heartbeat(Call call) {
        User user = accounts.user(call);
        String runId = call.need("runId");
        JsonElement number = call.json().get("sequence");
        if (number == null || !number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber() || number.getAsInt() < 0)
            throw new Fail(400, "Geçersiz sıra numarası.", null);
        int sequence = number.getAsInt();
        Progress mine = of(user);
        long now = System.currentTimeMillis();
        if (sequence == 0 && !runId.equals(mine.runId)) {
            mine.runId = runId;
            mine.sequence = 0;
            mine.lastBeat = now;
        } else if (runId.equals(mine.runId) && sequence == mine.sequence + 1) {
            long seconds = Math.min((now - mine.lastBeat) / 1000, 60);
            mine.launcherSeconds += seconds;
            mine.xpSeconds += Math.max(0, Math.min(seconds, LAUNCHER_CAP - mine.todayLauncher));
            mine.todayLauncher += seconds;
            mine.sequence = sequence;
            mine.lastBeat = now;
        } else if (!runId.equals(mine.runId) || sequence != mine.sequence) {
            throw new Fail(409, "Launcher oturumu yeniden başlamalı.", "FOREGROUND_RESET");
        }
        return state(user);
    }

    /** The reward items the user's level has granted, as player profiles list them. */
    List<Object> earned(User user) {
        int level = (int) state(user).get("level");
        return REWARDS.stream().filter(reward -> reward.level <= level)
            .map(reward -> (Object) obj("id", reward.id, "name", reward.name, "kind", reward.kind, "rarity", reward.rarity)).toList();
    }

    /** The progression as the launcher reads it; coins for levels newly reached go to the balance. */
    private Map<String, Object> state(User user) {
        Progress mine = of(user);
        int servers = user.hubJoined ? 1 : 0;
        List<Object> tasks = new ArrayList<>();
        long xp = mine.xpSeconds / 60;
        for (Object[] task : new Object[][] {{"first_server", 100, servers >= 1}, {"three_servers", 200, servers >= 3}}) {
            tasks.add(obj("id", task[0], "xp", task[1], "completed", task[2]));
            if ((boolean) task[2]) xp += (int) task[1];
        }
        int level = 1;
        while (level < MAX_LEVEL && xp >= start(level + 1)) level++;
        for (; mine.rewardedLevel < level; mine.rewardedLevel++) user.coins += coins(mine.rewardedLevel + 1);
        boolean top = level == MAX_LEVEL;
        return obj("observedAt", System.currentTimeMillis(), "level", level, "xp", xp, "levelStartXp", start(level),
            "nextLevelXp", top ? null : start(level + 1), "nextRewardCoins", top ? null : coins(level + 1),
            "launcherSeconds", mine.launcherSeconds, "gameSeconds", 0, "observedServerCount", servers,
            "today", obj("launcherSeconds", mine.todayLauncher, "gameSeconds", 0, "launcherXpCapSeconds", LAUNCHER_CAP, "gameXpCapSeconds", GAME_CAP),
            "tasks", tasks);
    }
}
