/*
 * The host example of the two mods: does the launcher's part and starts the game. It writes a
 * game folder with the launcher's equipment file and the appearance session file (in the game's
 * temp folder), listens on a loopback port as the launcher's GameLoginHandoff does, and starts
 * the stand-in game in its own JVM, in the game folder, with JOZZ_GAME_LOGIN=port:capability and
 * java.io.tmpdir set, as the engine does. The game side is Game. The session comes from the
 * stand-in server at https://account.example: sign-in with env JOZZ_HOST_ACCOUNT=identity:password
 * (a verified account), then a viewer game session.
 */
package com.lorvevik.modhost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public final class ModHost {
    static final UUID SELF = UUID.fromString("6f0c2a5e-3b1d-4c8e-9a7f-1e2d3c4b5a60");
    static final UUID OTHER = UUID.fromString("0b9e8d7c-6a5f-4e3d-8c2b-1a0f9e8d7c6b");
    static final String EQUIPMENT = "schema=1\nplayerUuid=" + SELF + "\npets=pet_amethyst_fox\ncapes=cape_midnight\n"
            + "animations=animation_wave\nheadphones=headphones_echo\nwings=wings_dusk\ntails=tail_comet\n";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String session = null;
        try {
            session = standInSession(System.getenv("JOZZ_HOST_ACCOUNT"));
        } catch (IOException e) {
            System.out.println("[launcher] stand-in server not running at https://account.example (" + e + "); no appearance session");
        }
        run(Files.createTempDirectory("jozz-game"), EQUIPMENT, session, "play.harborland.example", challenge(), token());
    }

    /** A session file from the stand-in server, or null when no account is given or sign-in fails. */
    private static String standInSession(String account) throws IOException, InterruptedException {
        HttpClient http = HttpClient.newHttpClient();
        http.send(HttpRequest.newBuilder(URI.create("https://account.example/v1/me")).build(), HttpResponse.BodyHandlers.discarding());
        if (account == null || !account.contains(":")) {
            System.out.println("[launcher] stand-in server is up; set JOZZ_HOST_ACCOUNT=identity:password for an appearance session");
            return null;
        }
        JsonObject login = post(http, "/v1/auth/login", null, "{\"identity\":\"" + account.substring(0, account.indexOf(':'))
                + "\",\"password\":\"" + account.substring(account.indexOf(':') + 1) + "\"}");
        JsonObject game = login.has("accessToken")
                ? post(http, "/v1/appearance/game-session", login.get("accessToken").getAsString(), "{\"identity\":\"viewer\"}") : login;
        System.out.println("[launcher] stand-in server: " + (game.has("accessToken") ? "appearance session issued" : game));
        return game.has("accessToken") ? session("https://account.example", game.get("accessToken").getAsString(),
                game.get("expiresAt").getAsLong()) : null;
    }

    private static JsonObject post(HttpClient http, String path, String bearer, String json) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://account.example" + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        return JsonParser.parseString(http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    static String session(String origin, String token, long expiresAt) {
        return "schema=1\norigin=" + origin + "\ntoken=" + token + "\nexpiresAt=" + expiresAt + "\nplayerUuid=" + SELF + "\n";
    }

    /** A challenge in the signed shape the game server sends: capability.time.name.number.hex64. */
    static String challenge() {
        return token() + "." + System.currentTimeMillis() + ".host_player.1." + HexFormat.of().formatHex(random());
    }

    static String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random());
    }

    private static byte[] random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Runs the game with these inputs (null leaves a file out) and returns every line the launcher
     * and the game printed. reply is what the launcher answers on the loopback.
     */
    static List<String> run(Path game, String equipment, String session, String server, String challenge, String reply,
            String... jvmOptions) throws IOException, InterruptedException {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        Path temp = Files.createDirectories(game.resolve("tmp"));
        if (equipment != null) write(game.resolve("config/jozz-cosmetics/equipment.properties"), equipment);
        if (session != null) write(temp.resolve("jozz-appearance-session.properties"), session);
        try (ServerSocket loopback = new ServerSocket(0, 4, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}))) {
            String capability = token();
            Thread launcher = new Thread(() -> answer(loopback, capability, reply, lines), "launcher loopback");
            launcher.setDaemon(true);
            launcher.start();
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + temp));
            Stream.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
                    .filter(key -> System.getProperty(key) != null).forEach(key -> command.add("-D" + key + "=" + System.getProperty(key)));
            command.addAll(Arrays.asList(jvmOptions));
            command.addAll(List.of("com.lorvevik.stubs.loader.GameLauncher", Game.class.getName(), server, challenge,
                    SELF.toString(), OTHER.toString()));
            ProcessBuilder builder = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true);
            builder.environment().put("JOZZ_GAME_LOGIN", loopback.getLocalPort() + ":" + capability);
            Process process = builder.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                output.lines().forEach(line -> print(lines, line));
            }
            print(lines, "[launcher] game exited with " + process.waitFor());
        }
        return lines;
    }

    /** The launcher's side of the loopback: capability, one length byte and the challenge in; reply out. */
    private static void answer(ServerSocket loopback, String capability, String reply, List<String> lines) {
        while (true) {
            try (Socket socket = loopback.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (!Arrays.equals(in.readNBytes(43), capability.getBytes(StandardCharsets.US_ASCII))) {
                    print(lines, "[launcher] loopback refused: wrong capability");
                    continue;
                }
                print(lines, "[launcher] challenge from the mod: " + new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII));
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                print(lines, "[launcher] answered " + reply);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.US_ASCII);
    }

    private static void print(List<String> lines, String line) {
        System.out.println(line);
        lines.add(line);
    }
}
