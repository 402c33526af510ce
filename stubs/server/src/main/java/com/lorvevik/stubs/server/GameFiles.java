/*
 * Plain stand-in for the game maker's download hosts and the other hosts the installer fetches
 * pinned files from (version metadata, client, libraries, assets, the Java runtime, the managed
 * mods): each file is served from a folder, <folder>/<host>/<path>. The folder is
 * -Djozz.gameFiles, by default game-files beside the hosts file. A file the folder lacks answers
 * 404. Files pinned by a hash that only the maker's own file has can't be had here, so a launch
 * stops at the first such check and says so.
 */
package com.lorvevik.stubs.server;

import com.lorvevik.stubs.server.StubServer.Fail;
import com.lorvevik.stubs.server.StubServer.Reply;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class GameFiles {
    private static final List<String> HOSTS = List.of("piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
        "resources.download.minecraft.net", "maven.fabricmc.net", "github.com", "cdn.modrinth.com");

    GameFiles(StubServer server) {
        for (String host : HOSTS) server.route("GET", "https://" + host + "/{*}", call -> file(host, call.params.get(0)));
    }

    private static Path folder() {
        String hosts = System.getProperty("jdk.net.hosts.file", "hosts");
        return Path.of(System.getProperty("jozz.gameFiles", Path.of(hosts).toAbsolutePath().resolveSibling("game-files").toString()));
    }

    private Object file(String host, String path) throws IOException {
        Path root = folder().resolve(host).normalize();
        Path file = root.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) throw new Fail(404, "Not found.", null);
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file));
    }
}
