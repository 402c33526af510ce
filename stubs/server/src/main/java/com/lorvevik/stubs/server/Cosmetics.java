/*
 * Stands in for the product's cosmetics store under https://account.example/v1/cosmetics (catalog 2,
 * the only one it keeps): the six starter items the cosmetics mod draws, bought with the account's
 * coins (the only currency) or claimed when free, and equipped one per category. The equipped items
 * are the account's appearance (what /v1/appearance and the mod's lookups answer). A purchase names
 * the price the player saw and a request id: a changed price or too few coins refuses it, and the
 * same request id sent again answers without charging twice.
 */
package com.lorvevik.stubs.server;

import com.google.gson.JsonElement;
import com.lorvevik.stubs.server.Accounts.User;
import com.lorvevik.stubs.server.StubServer.Call;
import com.lorvevik.stubs.server.StubServer.Fail;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Cosmetics {
    private static final String PREFIX = "https://account.example/v1/cosmetics";

    private record Item(String id, String category, String name, long priceCoins) {
    }

    private static final Map<String, Item> CATALOG = new LinkedHashMap<>();

    static {
        for (Item item : List.of(
            new Item("pet_amethyst_fox", "pets", "Ametist Tilki", 600),
            new Item("cape_midnight", "capes", "Gece Yarısı Pelerini", 400),
            new Item("animation_wave", "animations", "El Sallama", 0),
            new Item("headphones_echo", "headphones", "Yankı Kulaklık", 250),
            new Item("wings_dusk", "wings", "Alacakaranlık Kanatları", 500),
            new Item("tail_comet", "tails", "Kuyruklu Yıldız", 100))) CATALOG.put(item.id, item);
    }

    private final Accounts accounts;
    /** User id to the items it owns, and to its purchase request ids with the item each bought. */
    private final Map<String, Set<String>> owned = new HashMap<>();
    private final Map<String, Map<String, String>> requests = new HashMap<>();

    Cosmetics(StubServer server, Accounts accounts) {
        this.accounts = accounts;
        server.route("GET", PREFIX + "/state", call -> state(user(call)));
        server.route("POST", PREFIX + "/purchase", this::purchase);
        server.route("PUT", PREFIX + "/equip", this::equip);
        server.route("POST", PREFIX + "/claim", this::claim);
    }

    private User user(Call call) {
        User user = accounts.user(call);
        if (!"2".equals(call.query.get("catalog")))
            throw new Fail(400, "Bu kozmetik kataloğu artık sunulmuyor. Launcher'ı güncelle.", "CATALOG_UNSUPPORTED");
        return user;
    }

    private Set<String> owned(User user) {
        return owned.computeIfAbsent(user.id, id -> new HashSet<>());
    }

    private static Item item(String id) {
        Item item = CATALOG.get(id);
        if (item == null) throw new Fail(404, "Kozmetik bulunamadı.", "ITEM_NOT_FOUND");
        return item;
    }

    private Map<String, Object> state(User user) {
        List<Object> items = new ArrayList<>();
        for (Item item : CATALOG.values()) {
            boolean mine = owned(user).contains(item.id);
            items.add(obj("id", item.id, "category", item.category, "name", item.name, "priceCoins", item.priceCoins,
                "deliveryReady", true, "owned", mine, "purchasable", !mine && item.priceCoins > 0, "claimable", !mine && item.priceCoins == 0));
        }
        return obj("coins", user.coins, "items", items, "equipped", user.equipped);
    }

    private Object purchase(Call call) {
        User user = user(call);
        Item item = item(call.need("itemId"));
        String requestId = call.need("requestId");
        Map<String, String> done = requests.computeIfAbsent(user.id, id -> new HashMap<>());
        if (done.containsKey(requestId)) {
            if (!done.get(requestId).equals(item.id)) throw new Fail(409, "Bu satın alma isteği başka bir kozmetik için.", "REQUEST_REUSED");
            return obj("state", state(user));
        }
        if (owned(user).contains(item.id)) throw new Fail(409, "Bu kozmetik zaten koleksiyonunda.", "ALREADY_OWNED");
        if (item.priceCoins == 0) throw new Fail(409, "Bu kozmetik satılmıyor; ücretsiz ekleyebilirsin.", "NOT_PURCHASABLE");
        JsonElement expected = call.json().get("expectedPriceCoins");
        if (expected == null || !expected.isJsonPrimitive() || expected.getAsJsonPrimitive().isString() || expected.getAsLong() != item.priceCoins)
            throw new Fail(409, "Fiyat değişti: " + item.name + " artık " + item.priceCoins + " coin.", "PRICE_CHANGED");
        if (user.coins < item.priceCoins) throw new Fail(409, "Yeterli coinin yok.", "INSUFFICIENT_COINS");
        user.coins -= item.priceCoins;
        owned(user).add(item.id);
        done.put(requestId, item.id);
        return obj("state", state(user));
    }

    private Object equip(Call call) {
        User user = user(call);
        String category = call.need("category"), itemId = call.str("itemId");
        if (!user.equipped.containsKey(category)) throw new Fail(400, "Geçersiz kategori.", null);
        if (itemId != null) {
            if (!item(itemId).category.equals(category)) throw new Fail(400, "Kozmetik bu kategoride değil.", null);
            if (!owned(user).contains(itemId)) throw new Fail(403, "Bu kozmetik koleksiyonunda değil.", "NOT_OWNED");
        }
        user.equipped.put(category, itemId);
        return state(user);
    }

    private Object claim(Call call) {
        User user = user(call);
        Item item = item(call.need("itemId"));
        if (owned(user).contains(item.id)) throw new Fail(409, "Bu kozmetik zaten koleksiyonunda.", "ALREADY_OWNED");
        if (item.priceCoins > 0) throw new Fail(409, "Bu kozmetik ücretsiz değil.", "NOT_CLAIMABLE");
        owned(user).add(item.id);
        return state(user);
    }
}
