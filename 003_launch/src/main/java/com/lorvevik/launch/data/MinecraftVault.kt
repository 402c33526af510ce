/*
 * Keeps the signed-in Microsoft game session (name, uuid, tokens, client id, expiry) as JSON in
 * private SharedPreferences; read gives null when none is stored.
 */
package com.lorvevik.launch.data

import android.content.Context
import org.json.JSONObject

class MinecraftVault(context: Context) {
    private val prefs = context.getSharedPreferences("minecraft-session", Context.MODE_PRIVATE)

    fun read(): JSONObject? = prefs.getString("session", null)?.let(::JSONObject)

    fun write(session: JSONObject) {
        prefs.edit().putString("session", session.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }
}
