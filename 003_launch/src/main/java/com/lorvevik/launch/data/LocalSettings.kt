/*
 * The launcher's settings on this device, in private SharedPreferences: memory, motion, network,
 * touch controls, the chosen game mode and offline name, the Microsoft client id, the servers the
 * user added and the library switches. addServer checks the name and the address before saving.
 */
package com.lorvevik.launch.data

import android.content.Context
import com.lorvevik.launch.BuildConfig
import com.lorvevik.launch.core.MemoryPolicy
import com.lorvevik.launch.game.GameMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Never under the smallest heap the memory policy accepts, whatever was stored. */
    var heapMiB: Int
        get() = prefs.getInt("heapMiB", 2048).coerceAtLeast(MemoryPolicy.MIN_HEAP_MIB)
        set(value) = prefs.edit().putInt("heapMiB", value).apply()
    /** True once a heap was saved, by the user or from the first recommendation. */
    val hasHeapSelection: Boolean get() = prefs.contains("heapMiB")
    var reducedMotion: Boolean
        get() = prefs.getBoolean("reducedMotion", false)
        set(value) = prefs.edit().putBoolean("reducedMotion", value).apply()
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifiOnly", true)
        set(value) = prefs.edit().putBoolean("wifiOnly", value).apply()
    var touchOptions: TouchOptions
        get() = TouchOptions.fromJson(prefs.getString("touch", null))
        set(value) = prefs.edit().putString("touch", value.toJson()).apply()
    var gameMode: GameMode?
        get() = prefs.getString("gameMode", null)?.let { name -> GameMode.entries.firstOrNull { it.name == name } }
        set(value) = prefs.edit().putString("gameMode", value?.name).apply()
    var offlineName: String
        get() = prefs.getString("offlineName", null) ?: "Oyuncu"
        set(value) = prefs.edit().putString("offlineName", value).apply()
    var microsoftClientId: String
        get() = prefs.getString("microsoftClientId", null) ?: BuildConfig.MICROSOFT_CLIENT_ID
        set(value) = prefs.edit().putString("microsoftClientId", value).apply()
    var includeUserMods: Boolean
        get() = prefs.getBoolean("includeUserMods", true)
        set(value) = prefs.edit().putBoolean("includeUserMods", value).apply()
    var experimentalShaders: Boolean
        get() = prefs.getBoolean("experimentalShaders", false)
        set(value) = prefs.edit().putBoolean("experimentalShaders", value).apply()

    /** The offline name becomes the game's name and the offline mode the selected one. */
    fun selectOfflineProfile(name: String) {
        prefs.edit().putString("offlineName", name).putString("gameMode", GameMode.OFFLINE.name).apply()
    }

    fun customServers(): List<ServerEntry> {
        val saved = JSONArray(prefs.getString("servers", null) ?: "[]")
        return (0 until saved.length()).map { index ->
            val server = saved.getJSONObject(index)
            ServerEntry(server.getString("id"), server.getString("name"), server.getString("host"), server.getInt("port"))
        }
    }

    /** Throws IllegalArgumentException, with the message to show, for a blank name or a bad address. */
    fun addServer(name: String, address: String) {
        val title = name.trim()
        require(title.isNotEmpty()) { "Sunucuya bir ad ver." }
        val (host, port) = ServerAddress.parse(address)
        val saved = JSONArray(prefs.getString("servers", null) ?: "[]")
        saved.put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", title).put("host", host).put("port", port))
        prefs.edit().putString("servers", saved.toString()).apply()
    }

    fun removeServer(id: String) {
        val saved = JSONArray(prefs.getString("servers", null) ?: "[]")
        val kept = JSONArray()
        for (index in 0 until saved.length()) saved.getJSONObject(index).takeIf { it.getString("id") != id }?.let(kept::put)
        prefs.edit().putString("servers", kept.toString()).apply()
    }
}
