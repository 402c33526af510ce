/*
 * Stand-in for the engine's touch controls: configure keeps the options the launcher chose, the
 * editor is the stand-in activity showing them, and reset keeps a backup of the selected layout's
 * options and puts them back to their default.
 */
package net.kdt.pojavlaunch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class JozzControls {
    private JozzControls() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("jozz-controls", Context.MODE_PRIVATE);
    }

    public static void configure(Context context, boolean joystick, int size, int opacity, int sensitivity, int deadzone,
                                 boolean fixedJoystick, boolean sprintLock, boolean autoChatKeyboard, boolean dragWithKeyboard) {
        preferences(context).edit()
                .putString("layout", joystick ? "joystick" : "dpad")
                .putString("options", "size=" + size + " opacity=" + opacity + " sensitivity=" + sensitivity
                        + " deadzone=" + deadzone + " fixedJoystick=" + fixedJoystick + " sprintLock=" + sprintLock
                        + " autoChatKeyboard=" + autoChatKeyboard + " dragWithKeyboard=" + dragWithKeyboard)
                .apply();
    }

    public static Intent editor(Context context) {
        SharedPreferences preferences = preferences(context);
        return new Intent(context, JozzGameActivity.class)
                .putExtra("controlsEditor", preferences.getString("layout", "dpad"))
                .putExtra("controls", preferences.getString("options", "default"))
                .putExtra("backup", preferences.getString("backup", null));
    }

    public static void reset(Context context) {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putString("backup", preferences.getString("options", null)).remove("options").apply();
    }
}
