/*
 * Stand-in for the game engine's bridge to the launcher: it keeps the game and Java runtime
 * folders under the app's files, unpacks a runtime archive (.tar.xz) into the runtime folder, and
 * prepareGame hands back an Intent to a stand-in game activity instead of starting a Java VM.
 * The real engine turns the extra jozz_game_login into the game's environment variable
 * JOZZ_GAME_LOGIN and starts the game with java.io.tmpdir set to the app's cache folder;
 * JozzGameActivity shows where it receives both.
 */
package net.kdt.pojavlaunch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public final class JozzEngineBridge {
    private static Application application;

    private JozzEngineBridge() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    public static File gameDirectory() {
        return folder("game");
    }

    public static File runtimeDirectory() {
        return folder("runtime");
    }

    private static File folder(String name) {
        File folder = new File(application.getFilesDir(), "engine/" + name);
        folder.mkdirs();
        return folder;
    }

    /** Replaces the runtime folder with the archive's contents. */
    public static void installRuntime(File archive) throws IOException {
        File runtime = runtimeDirectory();
        deleteTree(runtime);
        runtime.mkdirs();
        try (InputStream file = new BufferedInputStream(Files.newInputStream(archive.toPath()));
             TarArchiveInputStream tar = new TarArchiveInputStream(new XZCompressorInputStream(file))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                File target = new File(runtime, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    public static Intent prepareGame(Context context, String profileId, int heapMiB, String name, String uuid,
                                     String token, String xuid, String clientId, boolean microsoft, String server) {
        return new Intent(context, JozzGameActivity.class)
                .putExtra("profileId", profileId)
                .putExtra("heapMiB", heapMiB)
                .putExtra("name", name)
                .putExtra("uuid", uuid)
                .putExtra("xuid", xuid)
                .putExtra("clientId", clientId)
                .putExtra("microsoft", microsoft)
                .putExtra("server", server)
                .putExtra("hasToken", token != null && !token.isEmpty());
    }
}
