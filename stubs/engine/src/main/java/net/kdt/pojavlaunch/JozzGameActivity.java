/*
 * Stand-in for the engine's game activity: instead of starting the game it shows what the launcher
 * handed over. The real engine passes jozz_game_login to the game as the environment variable
 * JOZZ_GAME_LOGIN, starts it with java.io.tmpdir = the app's cache folder (where the launcher
 * writes jozz-appearance-session.properties) and loads the jars of jozz_fabric_mods. Like the
 * engine's loader once the game has loaded them, it records the game, loader and mod versions in
 * no_backup/jozz-fabric-client.properties, which the launcher's mod status reads.
 */
package net.kdt.pojavlaunch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONException;
import org.json.JSONObject;

public class JozzGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Oyun motoru (stand-in)\n");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.equals("jozz_game_login")) {
                    text.append("env JOZZ_GAME_LOGIN=").append(extras.getString(key)).append('\n');
                } else {
                    text.append(key).append('=').append(extras.get(key)).append('\n');
                }
            }
        }
        text.append("java.io.tmpdir=").append(getCacheDir().getAbsolutePath()).append('\n');
        try {
            recordLoadedMods();
        } catch (IOException | JSONException e) {
            text.append("Mod kaydı yazılamadı: ").append(e.getMessage()).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    private void recordLoadedMods() throws IOException, JSONException {
        String profile = getIntent().getStringExtra("profileId");
        ArrayList<String> mods = getIntent().getStringArrayListExtra("jozz_fabric_mods");
        if (profile == null || !profile.startsWith("fabric-loader-") || mods == null) return;
        String[] versions = profile.substring("fabric-loader-".length()).split("-", 2);
        Properties loaded = new Properties();
        loaded.setProperty("fabricloader", versions[0]);
        loaded.setProperty("minecraft", versions[1]);
        for (String path : mods) {
            try (ZipFile jar = new ZipFile(path)) {
                ZipEntry entry = jar.getEntry("fabric.mod.json");
                if (entry == null) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    JSONObject mod = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    loaded.setProperty(mod.getString("id"), mod.optString("version"));
                }
            }
        }
        try (OutputStream out = new FileOutputStream(new File(getNoBackupFilesDir(), "jozz-fabric-client.properties"))) {
            loaded.store(out, null);
        }
    }
}
