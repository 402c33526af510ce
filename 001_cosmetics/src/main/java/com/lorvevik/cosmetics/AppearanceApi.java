/*
 * Fetches cosmetic profiles and skins from an HTTPS appearance service and checks everything it
 * receives. readSession builds a Session from a small properties file, and refresh replaces that
 * Session. lookup posts up to BATCH_SIZE UUIDs and turns the reply into Profiles through
 * parseProfiles and skin. download fetches a Profile's skin, and validateSkin checks its PNG
 * header and SHA-256. Every network call goes through request, which bounds size and time and
 * throws HttpFailure for any non-200 reply.
 */
package com.lorvevik.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

final class AppearanceApi {
	private static final String PREFIX = "/v1/appearance";
	/**
	 * lookup rejects larger lists, so callers must split their UUIDs into chunks of at most this
	 * size.
	 */
	static final int BATCH_SIZE = 16;
	private static final int SKIN_LIMIT = 24 * 1024;
	private static final long PNG_SIGNATURE = 0x89504e470d0a1a0aL;
	/**
	 * The only item recognized for each slot; any other value in a slot is ignored.
	 */
	private static final Map<String, String> STARTER_ITEMS = Map.of(
		"pets", "pet_amethyst_fox",
		"capes", "cape_midnight",
		"animations", "animation_wave",
		"headphones", "headphones_echo",
		"wings", "wings_dusk",
		"tails", "tail_comet");

	record Session(URI origin, String token, long expiresAt) {
		@Override
		public String toString() {
			// A fixed label keeps the token out of anything that prints a Session.
			return "Appearance session";
		}
	}

	record Skin(String hash, boolean slim, int height, String path) {
	}

	record Profile(Set<String> equipped, Skin skin) {
	}

	/**
	 * request also throws this with 401, before connecting, when the session has already expired.
	 */
	static final class HttpFailure extends IOException {
		final int status;

		HttpFailure(int status) {
			this.status = status;
		}
	}

	/**
	 * Returns null for an absent, oversized or foreign file, or when the origin or token check
	 * fails.
	 */
	static Session readSession(Path path, UUID uuid) throws IOException {
		Properties properties = new Properties();
		try (InputStream stream = Files.newInputStream(path)) {
			// Reading one byte past 2048 detects an oversized file without loading all of it.
			byte[] bytes = stream.readNBytes(2049);
			if (bytes.length > 2048) return null;
			properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
		} catch (NoSuchFileException ignored) {
			return null;
		}
		if (!"1".equals(properties.getProperty("schema"))
			|| !uuid.toString().equals(properties.getProperty("playerUuid"))) return null;
		URI origin = URI.create(properties.getProperty("origin", ""));
		String originPath = origin.getRawPath();
		// The origin must be a bare https host (a port is allowed) whose path is "" or "/".
		// request resolves absolute paths against it and casts the connection to
		// HttpsURLConnection.
		if (!"https".equalsIgnoreCase(origin.getScheme()) || origin.getHost() == null
			|| origin.getUserInfo() != null || origin.getRawQuery() != null || origin.getRawFragment() != null
			|| (!originPath.isEmpty() && !"/".equals(originPath))) return null;
		return session(origin, properties.getProperty("token", ""),
			Long.parseLong(properties.getProperty("expiresAt", "0")));
	}

	// Accepts only well-formed tokens that expire no more than 16 minutes from now.
	private static Session session(URI origin, String token, long expiresAt) {
		// The token is "jg_" plus 43 characters. Compared with millisecond time, the cap is now +
		// 960000. An expiry already in the past passes here and is refused later by request.
		if (!token.matches("jg_[A-Za-z0-9_-]{43}") || expiresAt < 1
			|| expiresAt > System.currentTimeMillis() + 16L * 60L * 1000L) return null;
		return new Session(origin, token, expiresAt);
	}

	/**
	 * Keeps the old origin, and returns null if the new token or expiry fails session.
	 */
	static Session refresh(Session current) throws IOException {
		JsonObject object = object(request(current, PREFIX + "/game-session/refresh", "POST", null,
			4096, "application/json"));
		return session(current.origin(), string(object, "accessToken"), number(object, "expiresAt"));
	}

	static Map<UUID, Profile> lookup(Session session, List<UUID> uuids) throws IOException {
		if (uuids.isEmpty() || uuids.size() > BATCH_SIZE) {
			throw new IllegalArgumentException("Appearance batch size");
		}
		JsonObject body = new JsonObject();
		JsonArray values = new JsonArray();
		for (UUID uuid : uuids) values.add(uuid.toString());
		body.add("uuids", values);
		byte[] response = request(session, PREFIX + "/players/lookup", "POST",
			body.toString().getBytes(StandardCharsets.UTF_8), 32 * 1024, "application/json");
		return parseProfiles(response, uuids);
	}

	/**
	 * Players absent from the reply, sent as non-objects, or with a schemaVersion other than 1
	 * simply get no entry in the map.
	 */
	static Map<UUID, Profile> parseProfiles(byte[] response, List<UUID> uuids) throws IOException {
		JsonObject object = object(response);
		JsonElement players = object.get("players");
		if (players == null || !players.isJsonArray() || players.getAsJsonArray().size() > uuids.size()) {
			throw new IOException("Invalid appearance response");
		}
		Map<String, UUID> requested = new HashMap<>();
		for (UUID uuid : uuids) requested.put(compact(uuid), uuid);
		Map<UUID, Profile> result = new HashMap<>();
		for (JsonElement element : players.getAsJsonArray()) {
			if (!element.isJsonObject()) continue;
			JsonObject player = element.getAsJsonObject();
			String minecraftUuid = string(player, "minecraftUuid");
			// remove lets each UUID match only once. A later entry for the same player finds
			// nothing and is skipped, even when the first entry was dropped for its schemaVersion.
			UUID uuid = requested.remove(minecraftUuid);
			if (uuid == null || number(player, "schemaVersion") != 1L) continue;
			Set<String> equipped = new HashSet<>();
			JsonElement equip = player.get("equipped");
			if (equip != null && equip.isJsonObject()) {
				// For example, {"capes":"cape_midnight","pets":"pet_other"} yields only
				// cape_midnight.
				STARTER_ITEMS.forEach((slot, item) -> {
					if (item.equals(string(equip.getAsJsonObject(), slot))) equipped.add(item);
				});
			}
			result.put(uuid, new Profile(Set.copyOf(equipped), skin(player.get("skin"), minecraftUuid)));
		}
		return result;
	}

	/**
	 * Returns null unless the hash is 64 lowercase hex digits and the model is classic or slim.
	 * The size must be 64x64, or 64x32 for classic only, and the given path must equal the one
	 * built here. So download can only fetch this player's skin for that hash.
	 */
	private static Skin skin(JsonElement element, String compactUuid) {
		if (element == null || !element.isJsonObject()) return null;
		JsonObject skin = element.getAsJsonObject();
		String hash = string(skin, "sha256");
		String model = string(skin, "model");
		long height = number(skin, "height");
		if (!hash.matches("[0-9a-f]{64}") || (!"classic".equals(model) && !"slim".equals(model))
			|| number(skin, "width") != 64L || (height != 64L && height != 32L)
			|| (height == 32L && "slim".equals(model))) return null;
		String path = PREFIX + "/players/" + compactUuid + "/skin/" + hash;
		if (!path.equals(string(skin, "path"))) return null;
		return new Skin(hash, "slim".equals(model), (int) height, path);
	}

	static byte[] download(Session session, Skin skin) throws IOException {
		byte[] png = request(session, skin.path(), "GET", null, SKIN_LIMIT, "image/png");
		validateSkin(skin, png);
		return png;
	}

	static void validateSkin(Skin skin, byte[] png) throws IOException {
		// 33 bytes fits the 8-byte signature plus a whole IHDR chunk: 4 bytes of length, 4 of
		// type, 13 of data and 4 of CRC.
		if (png.length < 33 || png.length > SKIN_LIMIT) throw new IOException("Invalid skin size");
		ByteBuffer buffer = ByteBuffer.wrap(png);
		// PNG signature, IHDR chunk length and type, then width and height.
		if (buffer.getLong() != PNG_SIGNATURE || buffer.getInt() != 13
			|| buffer.getInt() != 0x49484452 || buffer.getInt() != 64
			|| buffer.getInt() != skin.height()) throw new IOException("Invalid skin header");
		try {
			// The lowercase hex digest of the whole file must equal the hash from the lookup
			// reply.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(png);
			if (!skin.hash().equals(HexFormat.of().formatHex(digest))) {
				throw new IOException("Invalid skin digest");
			}
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required on every Java platform, so its absence is a state error rather
			// than an I/O failure.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * accept is both the Accept header and the only Content-Type allowed back; limit caps the body
	 * in bytes.
	 */
	private static byte[] request(Session session, String path, String method, byte[] body,
		int limit, String accept) throws IOException {
		if (session.expiresAt() <= System.currentTimeMillis()) throw new HttpFailure(401);
		HttpsURLConnection connection =
			(HttpsURLConnection) session.origin().resolve(path).toURL().openConnection();
		try {
			long start = System.nanoTime();
			// Any 3xx reply becomes an HttpFailure instead of a request elsewhere.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestMethod(method);
			// These bound single waits. The 8 second check below counts from before connecting,
			// but it runs only while the body is read.
			connection.setConnectTimeout(3500);
			connection.setReadTimeout(3500);
			connection.setRequestProperty("Authorization", "Bearer " + session.token());
			connection.setRequestProperty("Accept", accept);
			connection.setRequestProperty("Cache-Control", "no-store");
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body);
				}
			}
			int status = connection.getResponseCode();
			if (status != 200) throw new HttpFailure(status);
			String type = connection.getContentType();
			// Only the media type before ';' is compared, so "application/json; charset=utf-8"
			// passes. A declared length over limit fails early, and an unknown length of -1 is
			// left to the loop.
			if (type == null || !accept.equalsIgnoreCase(type.split(";", 2)[0].trim())
				|| connection.getContentLengthLong() > limit) {
				throw new IOException("Invalid appearance response type or size");
			}
			try (InputStream input = connection.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = input.read(buffer)) != -1;) {
					// Example: with limit 4096 and 4000 bytes stored, a 200-byte read makes 4200
					// and fails before writing.
					if (output.size() + read > limit
						|| System.nanoTime() - start > 8_000_000_000L) {
						throw new IOException("Appearance response exceeded limits");
					}
					output.write(buffer, 0, read);
				}
				return output.toByteArray();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Accepts exactly one JSON object, strict and nested at most 8 deep, with nothing after it;
	 * Gson runtime errors become IOException.
	 */
	private static JsonObject object(byte[] bytes) throws IOException {
		try {
			String json = new String(bytes, StandardCharsets.UTF_8);
			JsonReader reader = new JsonReader(new StringReader(json));
			reader.setStrictness(Strictness.STRICT);
			reader.setNestingLimit(8);
			JsonElement element = JsonParser.parseReader(reader);
			if (element.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT) {
				return element.getAsJsonObject();
			}
		} catch (RuntimeException e) {
			throw new IOException("Invalid appearance JSON");
		}
		throw new IOException("Invalid appearance object");
	}

	/**
	 * A value of the wrong type is treated like a missing key.
	 */
	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive()
			&& value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
	}

	/**
	 * Returns -1 for missing, non-number or non-integral values such as 1.5; no caller accepts -1.
	 */
	private static long number(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive()
			|| !value.getAsJsonPrimitive().isNumber()) return -1L;
		try {
			return Long.parseLong(value.getAsString());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	/**
	 * Reply entries and skin paths name players in this dashless 32-character form.
	 */
	private static String compact(UUID uuid) {
		return uuid.toString().replace("-", "");
	}
}
