/*
 * Adapts a MinecraftVault to a JSONObject consumer that writes each session to the vault.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.MinecraftVault

import org.json.JSONObject

private class VaultSessionWriter(private val vault: MinecraftVault) : (JSONObject) -> Unit {
    override fun invoke(session: JSONObject) {
        vault.write(session)
    }
}
