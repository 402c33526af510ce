/*
 * Stands in for the launcher's release storefront, https://storefront.example/launcher: the release
 * feed (schema 1) and the APK each release names. The stand-in cannot build and sign the app, so
 * each artifact is an APK-like ZIP whose AndroidManifest.xml names the package and version in plain
 * text; the feed states each artifact's real size and SHA-256.
 */
package com.lorvevik.stubs.server;

import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.lorvevik.stubs.server.StubServer.obj;

final class Releases {
    private static final String ORIGIN = "https://storefront.example";
    private static final String PACKAGE = "com.lorvevik.launch";

    private record Release(long code, String name, String publishedAt, List<String> notes, byte[] apk) {
    }

    /** Artifact file name to its release, in publishing order. */
    private final Map<String, Release> artifacts = new LinkedHashMap<>();

    Releases(StubServer server) {
        publish(19, "0.15.0", "2026-11-02T09:00:00Z", "Kozmetik mağazası ve koleksiyon.", "Topluluk etkinlikleri takvimi.");
        publish(20, "0.16.0", "2026-12-01T09:00:00Z", "Seviyeler ve ödüller.", "Launcher kendini uygulama içinden güncelliyor.");
        server.route("GET", ORIGIN + "/launcher/releases.json", call -> feed());
        server.route("GET", ORIGIN + "/launcher/artifacts/{name}", call -> {
            Release release = artifacts.get(call.params.get(0));
            if (release == null) throw new Fail(404, "Bulunamadı.", null);
            return new Reply(200, "application/vnd.android.package-archive", release.apk);
        });
    }

    private void publish(long code, String name, String publishedAt, String... notes) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(0);
            zip.putNextEntry(manifest);
            // Unlike a real APK, whose AndroidManifest.xml is compiled binary XML and which
            // carries a signature, this archive holds a text manifest and no signature, so
            // Android's package installer would refuse it.
            zip.write(("<manifest package=\"" + PACKAGE + "\" versionCode=\"" + code + "\" versionName=\"" + name + "\"/>\n")
                .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        artifacts.put("jozzlaunch-" + name + ".apk", new Release(code, name, publishedAt, List.of(notes), bytes.toByteArray()));
    }

    private Object feed() throws Exception {
        List<Object> releases = new ArrayList<>();
        for (Map.Entry<String, Release> entry : artifacts.entrySet()) {
            Release release = entry.getValue();
            releases.add(obj("versionCode", release.code, "versionName", release.name, "publishedAt", release.publishedAt,
                "notes", release.notes, "url", ORIGIN + "/launcher/artifacts/" + entry.getKey(), "size", release.apk.length,
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(release.apk))));
        }
        return obj("schemaVersion", 1, "releases", releases);
    }
}
