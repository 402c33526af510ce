/*
 * Stand-in for the engine's game activity: instead of starting the game it shows what the launcher
 * handed over. The real engine passes jozz_game_login to the game as the environment variable
 * JOZZ_GAME_LOGIN, starts it with java.io.tmpdir = the app's cache folder (where the launcher
 * writes jozz-appearance-session.properties) and loads the jars of jozz_fabric_mods.
 */
package net.kdt.pojavlaunch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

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
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
