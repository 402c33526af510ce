/*
 * Keeps an appearance (equipped cosmetics plus an optional uploaded skin texture) for each player
 * near the local owner, fetched from AppearanceApi on one background thread, and patches it into
 * render data. tick drives update, which about once a second rebuilds the nearby list, prunes
 * entries, applies a finished batch and submits at most one new fetch. fetch reads the session
 * file, may refresh the session, then looks up profiles and downloads a few changed skins. Each
 * batch carries the epoch it was started in and is discarded if the world or owner changed
 * meanwhile. marker, access and nextRefresh are touched only inside fetch, and the single worker
 * thread runs those calls one after another.
 */
package com.lorvevik.cosmetics;

import com.lorvevik.cosmetics.mixin.VanillaSkinPixels;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.class_10055;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11890;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

public final class RemoteAppearances {
    /**
     * Intervals below are milliseconds on the time() clock: nearby list and results are checked at
     * most once per second, and non-empty lookups start at least two seconds apart.
     */
    private static final long CHECK_INTERVAL = 1_000L;
    private static final long LOOKUP_INTERVAL = 2_000L;
    /**
     * A looked-up entry is requested again after 30 seconds and dropped after 55 unless replaced;
     * 30 seconds is also the back-off after a 429.
     */
    private static final long REFRESH_PROFILE = 30_000L;
    private static final long EXPIRE_PROFILE = 55_000L;
    private static final int SKINS_PER_BATCH = 3;
    private static final int MAX_PLAYERS = 96;

    // Session file in the temp directory; re-read to notice when the stored session changes.
    private static final Path SESSION_FILE = Path.of(
            System.getProperty("java.io.tmpdir"),
            "jozz-appearance-session.properties");

    private static final RemoteAppearances STATE = new RemoteAppearances();

    /**
     * One daemon worker, so fetch calls never overlap and the thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Jozz appearance I/O");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<UUID, Entry> entries = new HashMap<>();
    private class_638 world;
    private class_742 owner;
    /**
     * Snapshot of the last nearby list; visible and finish ignore anyone outside it.
     */
    private Set<UUID> observed = Set.of();
    /**
     * Round-robin cursor into the nearby list, kept across checks so every player gets a turn.
     */
    private int nextPlayer;
    /**
     * Bumped whenever the world or owner changes; volatile because fetch reads it on the worker to
     * abandon stale work.
     */
    private volatile long epoch;

    private long nextCheck;
    private long nextLookup;
    /**
     * Wall-clock milliseconds, copied from the session expiry; 0 means no authorization.
     */
    private long authorizedUntil;
    /**
     * At most one fetch is outstanding; it is cleared only in finish.
     */
    private Future<Batch> pending;

    private AppearanceApi.Session marker;
    private AppearanceApi.Session access;
    private long nextRefresh;

    private RemoteAppearances() {
    }

    public static void tick(class_310 client) {
        STATE.update(client);
    }

    public static Set<String> equipped(class_11890 state) {
        Entry entry = STATE.visible(state);
        return entry == null ? Set.of() : entry.profile.equipped();
    }

    /**
     * Returns null unless a skin texture was uploaded, so the arm model follows the remote skin
     * only when that skin is drawn.
     */
    public static class_7920 model(class_742 player) {
        Entry entry = STATE.visible(player);
        return entry == null || entry.texture == null ? null : arms(entry.profile.skin());
    }

    private static class_7920 arms(AppearanceApi.Skin skin) {
        return skin.slim() ? class_7920.field_41122 : class_7920.field_41123;
    }

    /**
     * Builds a replacement class_8685 only when there is an uploaded skin or the "cape_midnight"
     * cape; otherwise the defaults are left untouched.
     */
    public static void apply(class_11890 state, class_10055 data) {
        Entry entry = STATE.visible(state);
        class_8685 defaults = data.field_53520;
        if (entry == null || defaults == null) {
            return;
        }

        Texture texture = entry.texture;
        boolean cape = entry.profile.equipped().contains("cape_midnight");
        if (texture == null && !cape) {
            return;
        }

        // With an uploaded texture the last flag is always false; without one it keeps
        // defaults.comp_1630().
        data.field_53520 = new class_8685(
                texture == null ? defaults.comp_1626() : texture.asset,
                cape ? LocalCape.TEXTURE : defaults.comp_1627(),
                defaults.comp_1628(),
                texture == null ? defaults.comp_1629() : arms(entry.profile.skin()),
                texture == null && defaults.comp_1630());
    }

    /**
     * Returns an entry only while the client's current world and player are the tracked ones, the
     * subject is a different class_742 in that world whose id still resolves to it, and
     * authorization has not lapsed.
     */
    private Entry visible(class_11890 state) {
        class_310 client = class_310.method_1551();
        if (client == null || world == null || owner == null || client.field_1687 != world
                || client.field_1724 != owner || !(state instanceof class_742 player)
                || player == owner || player.method_73183() != world
                || player.method_31481() || world.method_8469(player.method_5628()) != player
                || System.currentTimeMillis() >= authorizedUntil) {
            return null;
        }

        UUID uuid = state.method_5667();
        if (!observed.contains(uuid) || uuid.equals(owner.method_5667())) {
            return null;
        }
        Entry entry = entries.get(uuid);
        // An expired entry is refused here even before reconcile removes it.
        return entry == null || entry.expiresAt <= time() ? null : entry;
    }

    private void update(class_310 client) {
        long now = time();
        // Bumping the epoch makes any in-flight batch stale; the pending future is not cancelled,
        // so no new fetch starts until it finishes.
        if (world != client.field_1687 || owner != client.field_1724) {
            world = client.field_1687;
            owner = client.field_1724;
            epoch++;
            clear(client);
            observed = Set.of();
            nextPlayer = 0;
            nextCheck = now;
            nextLookup = now;
        }
        // Authorization lapsed on the wall clock: drop all textures; clear resets authorizedUntil
        // to 0, so this runs once.
        if (authorizedUntil != 0L && authorizedUntil <= System.currentTimeMillis()) {
            clear(client);
        }

        if (now >= nextCheck) {
            List<UUID> online = world == null || owner == null
                    ? List.of()
                    : nearbyPlayers();
            reconcile(client, online, now);
            nextCheck = now + CHECK_INTERVAL;
            // Runs after reconcile, so results are applied against the current nearby set.
            finish(client, now);
            if (pending == null) {
                // nextLookup gates only non-empty batches; an empty batch is still submitted each
                // check, which lets fetch refresh the session.
                List<UUID> batch = now < nextLookup ? List.of() : due(online, now);
                if (!batch.isEmpty()) {
                    nextLookup = now + LOOKUP_INTERVAL;
                }
                // Hashes of skins already uploaded, so the worker skips downloading unchanged
                // skins.
                Map<UUID, String> known = new HashMap<>();
                for (UUID uuid : batch) {
                    Entry entry = entries.get(uuid);
                    if (entry != null && entry.texture != null) {
                        known.put(uuid, entry.texture.hash);
                    }
                }
                UUID authenticatedOwner = client.method_1548().method_44717();
                // Captured now; the worker compares it with the live epoch.
                long generation = epoch;
                // Fetches only when the account UUID from client.method_1548() matches the owner,
                // or when there is no owner yet.
                if (authenticatedOwner != null
                        && (owner == null || owner.method_5667().equals(authenticatedOwner))) {
                    pending = worker.submit(() -> fetch(generation, authenticatedOwner, batch, known));
                }
            }
        } else {
            finish(client, now);
        }
    }

    private List<UUID> nearbyPlayers() {
        List<class_742> players = new ArrayList<>(world.method_18456());
        // Ascending by method_5739(owner), so the 96 kept are the lowest values.
        players.sort(Comparator.comparingDouble(other -> other.method_5739(owner)));

        List<UUID> nearby = new ArrayList<>(Math.min(players.size(), MAX_PLAYERS));
        Set<UUID> seen = new HashSet<>();
        // Seeding with the owner excludes them and also skips duplicate UUIDs.
        seen.add(owner.method_5667());

        for (class_742 player : players) {
            if (!player.method_31481() && seen.add(player.method_5667())) {
                nearby.add(player.method_5667());
            }
            if (nearby.size() == MAX_PLAYERS) {
                break;
            }
        }
        return nearby;
    }

    /**
     * Each online player is visited at most once, starting at the cursor; for example with 5
     * players and nextPlayer 7 the scan begins at index 2. Up to 16 players with no entry or a due
     * lookup are taken.
     */
    private List<UUID> due(List<UUID> online, long now) {
        List<UUID> batch = new ArrayList<>(AppearanceApi.BATCH_SIZE);
        for (int i = 0; i < online.size(); i++) {
            nextPlayer %= online.size();
            UUID uuid = online.get(nextPlayer++);
            Entry entry = entries.get(uuid);
            if (entry == null || entry.nextLookup <= now) {
                batch.add(uuid);
            }
            if (batch.size() == AppearanceApi.BATCH_SIZE) {
                break;
            }
        }
        return batch;
    }

    private void reconcile(class_310 client, List<UUID> online, long now) {
        // Drop entries for players no longer nearby or whose data has expired.
        observed = Set.copyOf(online);
        Iterator<Map.Entry<UUID, Entry>> values = entries.entrySet().iterator();
        while (values.hasNext()) {
            Map.Entry<UUID, Entry> value = values.next();
            if (!observed.contains(value.getKey()) || value.getValue().expiresAt <= now) {
                // The texture is released before its entry is removed, so no registration is left
                // behind.
                release(client, value.getValue().texture);
                values.remove();
            }
        }
    }

    private void finish(class_310 client, long now) {
        if (pending == null || !pending.isDone()) {
            return;
        }
        // Closing the batch closes images still in pixels; upload takes its image out of the map
        // first, so nothing is closed twice.
        try (Batch batch = pending.get()) {
            if (batch.epoch != epoch) {
                return;
            }
            if (batch.reset || batch.authorizedUntil <= System.currentTimeMillis()) {
                clear(client);
            }
            if (batch.reset) {
                // A reset allows the next lookup at once, though the throttle below may still push
                // it later.
                nextLookup = now;
            }
            authorizedUntil = batch.authorizedUntil;
            nextLookup = Math.max(nextLookup, now + batch.throttle);
            if (authorizedUntil <= System.currentTimeMillis()) {
                return;
            }

            // requested is empty unless a lookup actually ran, so a refresh-only batch updates no
            // entries.
            for (UUID uuid : batch.requested) {
                if (!observed.contains(uuid)) {
                    continue;
                }
                Entry old = entries.get(uuid);
                AppearanceApi.Profile profile = batch.profiles.get(uuid);
                Texture previous = old == null ? null : old.texture;
                Texture texture = previous;
                if (profile != null && profile.skin() != null) {
                    String hash = profile.skin().hash();
                    // Same hash keeps the existing texture; a new hash uploads the downloaded
                    // image, or null if none arrived.
                    if (texture == null || !hash.equals(texture.hash)) {
                        class_1011 image = batch.pixels.remove(uuid);
                        texture = image == null ? null : upload(client, uuid, hash, image);
                    }
                } else {
                    texture = null;
                }

                if (texture != previous) {
                    release(client, previous);
                }
                // A profile with a skin but no texture is retried after 8 seconds instead of 30.
                boolean skinMissing = profile != null && profile.skin() != null && texture == null;
                entries.put(uuid, new Entry(
                        profile == null ? new AppearanceApi.Profile(Set.of(), null) : profile,
                        texture,
                        now + (skinMissing ? 8_000L : REFRESH_PROFILE),
                        now + EXPIRE_PROFILE));
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            // fetch itself failed: hold lookups for 10 seconds.
            nextLookup = now + 10_000L;
        } finally {
            // Always cleared, so the next check can submit again.
            pending = null;
        }
    }

    private static Texture upload(class_310 client, UUID uuid, String hash, class_1011 image) {
        // The id includes the hash, so a changed skin gets a new id, e.g.
        // jozz_cosmetics:remote/<uuid>/<hash>.
        class_2960 id = class_2960.method_60655("jozz_cosmetics", "remote/" + uuid + "/" + hash);
        class_1043 texture = null;
        try {
            texture = new class_1043(() -> id.toString(), image);
            client.method_1531().method_4616(id, texture);
            return new Texture(hash, id, new class_12079.class_10726(id, id));
        } catch (RuntimeException exception) {
            // Until the texture wraps the image, the image must be closed directly.
            if (texture == null) {
                image.close();
            } else {
                texture.close();
            }
            // A null result makes finish treat the skin as missing and retry sooner.
            return null;
        }
    }

    private static void release(class_310 client, Texture texture) {
        if (texture != null) {
            client.method_1531().method_4615(texture.id);
        }
    }

    private void clear(class_310 client) {
        for (Entry entry : entries.values()) {
            release(client, entry.texture);
        }
        entries.clear();
        authorizedUntil = 0L;
    }

    /**
     * Runs on the worker. A session file that differs from marker is adopted as the new access
     * session and forces a reset. Work is done only if the session is unexpired, the epoch is
     * unchanged, and either players were requested or a refresh is due; e.g. expiry 60 s away with
     * nextRefresh passed triggers a refresh even for an empty list.
     */
    private Batch fetch(long generation, UUID uuid, List<UUID> requested, Map<UUID, String> known) {
        AppearanceApi.Session current = readMarker(uuid);
        boolean reset = !Objects.equals(marker, current);
        if (reset) {
            marker = current;
            access = current;
            nextRefresh = 0L;
        }

        Map<UUID, class_1011> pixels = new HashMap<>();
        Map<UUID, AppearanceApi.Profile> profiles = Map.of();
        List<UUID> found = List.of();
        long wait = 0L;
        long now = System.currentTimeMillis();
        boolean authorized = access != null && access.expiresAt() > now && generation == epoch
                && (!requested.isEmpty() || access.expiresAt() - now < 90_000L
                && now >= nextRefresh);

        try {
            if (authorized) {
                if (access.expiresAt() - now < 90_000L && now >= nextRefresh) {
                    // Refresh attempts are spaced at least 20 seconds apart.
                    nextRefresh = now + 20_000L;
                    AppearanceApi.Session refreshed = AppearanceApi.refresh(access);
                    if (refreshed == null) {
                        throw new AppearanceApi.HttpFailure(401);
                    }
                    if (refreshed.expiresAt() <= now) {
                        throw new AppearanceApi.HttpFailure(401);
                    }
                    // A refresh that does not extend expiry postpones further refreshes until that
                    // expiry.
                    if (refreshed.expiresAt() <= access.expiresAt()) {
                        nextRefresh = refreshed.expiresAt();
                    }
                    access = refreshed;
                }

                // Lookups run only if the session file still matches; after a reset known is
                // emptied so every skin is downloaded again.
                if (!requested.isEmpty() && generation == epoch && marker.equals(readMarker(uuid))) {
                    if (reset) {
                        known.clear();
                    }
                    profiles = AppearanceApi.lookup(access, requested);
                    found = new ArrayList<>(requested);
                }

                int downloads = 0;
                for (UUID target : requested) {
                    AppearanceApi.Profile profile = profiles.get(target);
                    AppearanceApi.Skin skin = profile == null ? null : profile.skin();
                    if (skin == null || skin.hash().equals(known.get(target))) {
                        continue;
                    }
                    // The post-increment breaks on the fourth candidate, so at most three skins
                    // are downloaded per batch.
                    if (downloads++ == SKINS_PER_BATCH || generation != epoch
                            || !marker.equals(readMarker(uuid))) {
                        break;
                    }
                    try {
                        class_1011 image = decode(AppearanceApi.download(access, skin));
                        if (image != null) {
                            pixels.put(target, image);
                        }
                    } catch (AppearanceApi.HttpFailure failure) {
                        if (failure.status == 404) {
                            // A missing skin file drops that profile, so the player gets no entry
                            // update from this batch.
                            profiles.remove(target);
                            found.remove(target);
                        } else {
                            throw failure;
                        }
                    } catch (IOException ignored) {
                        // Skipped; the entry is looked up again sooner because its skin is missing.
                    }
                }
            }
        } catch (AppearanceApi.HttpFailure exception) {
            // Rejected credentials drop the session and reset; the batch then reports
            // authorizedUntil 0, which clears entries.
            if (exception.status == 401 || exception.status == 403) {
                access = null;
                reset = true;
            } else {
                wait = exception.status == 429
                        ? REFRESH_PROFILE
                        : 10_000L;
            }
        } catch (IOException | RuntimeException exception) {
            wait = 10_000L;
        }
        // The session file changed while working: forget everything so the next fetch starts over.
        if (authorized && !Objects.equals(marker, readMarker(uuid))) {
            marker = null;
            access = null;
            reset = true;
        }
        return new Batch(generation, reset,
                access == null ? 0L : access.expiresAt(), wait,
                found, profiles, pixels);
    }

    /**
     * The decoded image is closed if normalizing throws, so no native image is left open.
     */
    private static class_1011 decode(byte[] bytes) throws IOException {
        class_1011 image = class_1011.method_49277(bytes);
        try {
            return VanillaSkinPixels.jozz$normalize(image, "Jozz appearance");
        } catch (RuntimeException exception) {
            image.close();
            throw exception;
        }
    }

    /**
     * Any read failure counts as no session, which differs from a held marker and forces a reset.
     */
    private static AppearanceApi.Session readMarker(UUID uuid) {
        try {
            return AppearanceApi.readSession(SESSION_FILE, uuid);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Monotonic milliseconds for scheduling, unaffected by wall-clock changes; authorization
     * expiry uses the wall clock instead.
     */
    private static long time() {
        return System.nanoTime() / 1_000_000L;
    }

    private record Texture(String hash, class_2960 id, class_12079.class_12081 asset) {
    }

    /**
     * nextLookup and expiresAt are on the time() clock.
     */
    private record Entry(AppearanceApi.Profile profile, Texture texture,
                         long nextLookup, long expiresAt) {
    }

    private record Batch(long epoch, boolean reset, long authorizedUntil, long throttle,
                         List<UUID> requested, Map<UUID, AppearanceApi.Profile> profiles,
                         Map<UUID, class_1011> pixels) implements AutoCloseable {
        @Override
        public void close() {
            pixels.values().forEach(class_1011::close);
        }
    }
}
