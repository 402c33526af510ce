/*
 * Each job of the two mods through the host example (ModHost starting Game with the mixins
 * applied), then the error paths the mods check. The appearance endpoints come from a small HTTPS
 * server in this test, with a certificate keytool makes for localhost.
 */
package com.lorvevik.modhost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModHostTest {
    private static final String TOKEN = "jg_" + ModHost.token(), REFRESHED = "jg_" + ModHost.token();
    private static final String CHALLENGE = ModHost.challenge(), REPLY = ModHost.token();
    private static final String NONE = "PlayerCosmetics[headphones=false, wings=false, tail=false, fox=false, dance=false]";
    private static String origin, skin, trustStore;
    private static List<String> good, bad;

    @BeforeClass
    public static void start() throws Exception {
        Path dir = Files.createTempDirectory("jozz-host-test");
        trustStore = dir.resolve("tls.p12").toString();
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "tls", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new java.io.File(trustStore), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        skin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png.toByteArray()));
        String other = ModHost.OTHER.toString().replace("-", ""), skinPath = "/v1/appearance/players/" + other + "/skin/" + skin;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/appearance/", exchange -> {
            String path = exchange.getRequestURI().getPath(), bearer = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = ("{\"accessToken\":\"" + REFRESHED + "\",\"expiresAt\":" + (System.currentTimeMillis() + 600_000) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.endsWith("/players/lookup") && bearer.equals("Bearer " + REFRESHED)) {
                body = ("{\"players\":[{\"minecraftUuid\":\"" + other + "\",\"schemaVersion\":1,\"equipped\":{\"wings\":\"wings_dusk\","
                        + "\"capes\":\"cape_midnight\",\"animations\":\"animation_wave\"},\"skin\":{\"sha256\":\"" + skin
                        + "\",\"model\":\"slim\",\"width\":64,\"height\":64,\"path\":\"" + skinPath + "\"}}]}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(skinPath) && bearer.equals("Bearer " + REFRESHED)) {
                body = png.toByteArray();
            } else if (!path.endsWith("/game-session/refresh") || !bearer.equals("Bearer " + TOKEN)) {
                status = 404;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals(skinPath) ? "image/png" : "application/json");
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        origin = "https://localhost:" + server.getAddress().getPort();
        // Expiring within 90 seconds, the session is refreshed before the lookup.
        good = run(ModHost.EQUIPMENT, ModHost.session(origin, TOKEN, System.currentTimeMillis() + 60_000), "play.harborland.example:25565",
                CHALLENGE, REPLY);
    }

    private static List<String> run(String equipment, String session, String server, String challenge, String reply) throws Exception {
        return ModHost.run(Files.createTempDirectory("jozz-game"), equipment, session, server, challenge, reply,
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit");
    }

    /** Equipment with an uppercase UUID, a session with an http origin, and a challenge that is not signed. */
    private static synchronized List<String> bad() throws Exception {
        if (bad == null) bad = run(ModHost.EQUIPMENT.replace(ModHost.SELF.toString(), ModHost.SELF.toString().toUpperCase()),
                ModHost.session(origin.replace("https", "http"), TOKEN, System.currentTimeMillis() + 60_000),
                "play.harborland.example", "not.a.signed.challenge", REPLY);
        return bad;
    }

    private static void assertLine(List<String> lines, String line) {
        assertTrue(line + " in " + lines, lines.contains(line));
    }

    @Test
    public void readsLocalEquipment() {
        assertLine(good, "[game] local equipment: [pet_amethyst_fox, cape_midnight, animation_wave, headphones_echo, wings_dusk, tail_comet]");
    }

    @Test
    public void givesTheLocalPlayerTheCape() {
        assertLine(good, "[game] local player: wide renderer, skin minecraft:textures/entity/player/wide/steve.png,"
                + " cape jozz_cosmetics:textures/cape_midnight.png, arms field_41123");
    }

    @Test
    public void capturesCosmeticsOnTheRenderState() {
        assertLine(good, "[game] local player cosmetics: PlayerCosmetics[headphones=true, wings=true, tail=true, fox=true, dance=true]");
    }

    @Test
    public void drawsTheMeshes() {
        // 52 boxes of 24 vertices: headphones 7, wings 2 x 9, tail 6, fox 4 + 9 + 4 x 2.
        assertLine(good, "[game] local player drew 1248 vertices in 12 colours on class_12249[texture=jozz_cosmetics:textures/solid.png]");
    }

    @Test
    public void posesTheWave() {
        // At tick 20 the wave is at its peak (t = 1).
        assertLine(good, "[game] local player pose: right arm -1.35/0.85, left arm -0.75/0.54");
    }

    @Test
    public void fetchesOtherPlayersAppearance() {
        String texture = "jozz_cosmetics:remote/" + ModHost.OTHER + "/" + skin;
        assertTrue(good.stream().anyMatch(line -> line.endsWith("textures loaded: [" + texture + " 64x64]")));
        assertLine(good, "[game] other player: slim renderer, skin " + texture + ", cape jozz_cosmetics:textures/cape_midnight.png, arms field_41122");
        assertLine(good, "[game] other player cosmetics: PlayerCosmetics[headphones=false, wings=true, tail=false, fox=false, dance=true]");
    }

    @Test
    public void answersTheLoginChallenge() {
        assertLine(good, "[launcher] challenge from the mod: " + CHALLENGE);
        assertLine(good, "[game] login prompt hidden while the answer is pending");
        assertLine(good, "[game] sent on lorvevik:login_proof: " + REPLY);
        assertLine(good, "[game] login prompt shown after the disconnect");
    }

    @Test
    public void ignoresABadEquipmentFile() throws Exception {
        assertLine(bad(), "[game] local equipment: []");
        assertLine(bad(), "[game] local player cosmetics: " + NONE);
        assertTrue(bad().stream().anyMatch(line -> line.startsWith("[game] local player: wide renderer") && line.contains("cape none")));
    }

    @Test
    public void ignoresABadSessionFile() throws Exception {
        assertTrue(bad().stream().anyMatch(line -> line.endsWith("textures loaded: []")));
        assertLine(bad(), "[game] other player cosmetics: " + NONE);
    }

    @Test
    public void ignoresABadChallenge() throws Exception {
        assertLine(bad(), "[game] login prompt shown while the answer is pending");
        assertLine(bad(), "[game] no login proof sent");
        assertFalse(bad().stream().anyMatch(line -> line.startsWith("[launcher] challenge")));
    }

    @Test
    public void answersOnlyTheProductsServer() throws Exception {
        List<String> lines = run(null, null, "play.other.example", CHALLENGE, REPLY);
        assertLine(lines, "[game] no login proof sent");
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("[launcher] challenge")));
    }

    @Test
    public void sendsNoProofForAReplyThatIsNotAToken() throws Exception {
        List<String> lines = run(null, null, "play.harborland.example", CHALLENGE, "not a token");
        assertLine(lines, "[JozzLaunch] Launcher could not authorize this login.");
        assertLine(lines, "[game] no login proof sent");
        assertLine(lines, "[game] login prompt shown after the disconnect");
    }
}
